/*
 * Home screen for the handheld scanner: it turns the server's scan-workbench child menus into a
 * two-column card grid with pending-task badges, and lets the user view, switch or resync the
 * current company. onCreate checks the login, binds the company bar and renders from the stored
 * session menus, then asks the server for fresh menus and re-renders only if the visible cards
 * changed. Each render rebuilds the badges map and calls loadCounts, which sends one list request
 * per badge. The shared countSeq counter is bumped by every render, every loadCounts and
 * onDestroy, so replies from an older round are dropped. The companySwitching flag keeps a company
 * switch and a manual resync from overlapping.
 */
package com.kj.gun.ui.home

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.kj.gun.GunConfig
import com.kj.gun.R
import com.kj.gun.Updater
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.settings.SettingsActivity
import com.kj.gun.ui.task.ItemQueryActivity
import com.kj.gun.ui.task.OutboundWorkActivity
import com.kj.gun.ui.task.TaskListActivity
import com.kj.gun.ui.widget.GunTitleBar

/**
 * 手枪端原生首页：把扫码工作台下发的子菜单转成原生卡片网格。
 *
 * 点卡片按 [Api.taskKeyOfMenu] 得到的 taskKey 打开对应页面：
 * 出库作业 → [OutboundWorkActivity]，非任务页 → 货品查询，其余 → [TaskListActivity]。
 * 卡片角标显示该类型的待处理任务数（列表接口的总数）。
 */
class NativeHomeActivity : ScanActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_home)
        // Returning here skips bindCompanyBar, so the lateinit company views are never set;
        // goLogin also finishes the activity, so nothing below may run in this case.
        if (!SessionStore.isLoggedIn()) { goLogin(); return }
        bindCompanyBar()
        // 登录/启动页带来的公司告警（如同步超时），公司上下文对齐后由 refreshMenusFromServer 收起
        showCompanyWarn(intent.getStringExtra(EXTRA_COMPANY_WARNING).orEmpty())
        // 该区块恒隐藏（不渲染）
        findViewById<View>(R.id.llCompanySection).visibility = View.GONE

        // Draw from the menus already in SessionStore first so the grid appears at once; the
        // server refresh below re-renders only when the card list actually differs.
        renderMenus()
        refreshMenusFromServer()

        val titleBar = findViewById<GunTitleBar>(R.id.titleBar)
        // Falls back to the fixed workbench title when no warehouse name is stored.
        titleBar.setTitleText(SessionStore.warehouseName.ifEmpty { TITLE })
        titleBar.setLeftText(GEAR) { openSettings() }
        titleBar.setRightButton("退出") { confirmLogout() }

        scheduleVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        if (!SessionStore.isLoggedIn()) {
            // 已经从其它界面回到首页时如果没登录，重新进登录页
            if (!isFinishing) goLogin()
            return
        }
        // The first onResume comes right after onCreate, whose renderMenus already called
        // loadCounts; skipping it avoids a second batch of count requests. Later resumes refresh
        // counts only, not menus.
        if (!resumedOnce) { resumedOnce = true; return } // onCreate 已刷，避免重复
        if (isFinishing) return
        loadCounts()
    }

    // ===== 公司切换 =====

    private lateinit var tvCompany: TextView
    private lateinit var tvCompanyAction: TextView
    private lateinit var tvCompanyWarn: TextView
    /**
     * Checked by switchCompany and retryCompanySync, so only one of those requests runs at a time;
     * refreshMenusFromServer does not check it.
     */
    private var companySwitching = false
    /**
     * Only used for the delayed version check; onDestroy removes its pending callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun bindCompanyBar() {
        tvCompany = findViewById(R.id.tvCompany)
        tvCompanyAction = findViewById(R.id.tvCompanyAction)
        tvCompanyWarn = findViewById(R.id.tvCompanyWarn)
        tvCompanyWarn.visibility = View.GONE
        renderCompanyBar()
        // The whole row and the action label open the same picker.
        val open: () -> Unit = { showCompanyPicker() }
        findViewById<View>(R.id.llCompanyRow).setOnClickListener { open() }
        tvCompanyAction.setOnClickListener { open() }
    }

    /**
     * 渲染顶部公司名：
     *  - 有公司名：正常显示，多家公司时可点此切换
     *  - 未选公司 + 公司列表非空：提示"选择"
     *  - 未选公司 + 公司列表也是空：按钮为"说明"
     */
    private fun renderCompanyBar() {
        val companies = SessionStore.companies()
        val cur = SessionStore.companyId
        // The display name comes from the list entry with the current id, falling back to the
        // stored companyName; an empty result counts as no company chosen.
        val item = companies.firstOrNull { it.id == cur }
        val name = item?.displayName ?: SessionStore.companyName
        if (name.isEmpty()) {
            tvCompany.text = "当前公司：未选择（任务列表会是空的）"
            tvCompany.setTextColor(ContextCompat.getColor(this, R.color.gun_status_error_text))
            tvCompanyAction.text = if (companies.isEmpty()) "说明" else "选择"
            tvCompanyAction.visibility = View.VISIBLE
        } else {
            tvCompany.setTextColor(ContextCompat.getColor(this, R.color.gun_status_text))
            tvCompany.text = if (companies.size > 1) "当前公司：$name（共 ${companies.size} 家，点此切换）"
            else "当前公司：$name"
            tvCompanyAction.text = "切换"
            // 公司列表只有一家时不显示「切换」按钮
            tvCompanyAction.visibility = if (companies.size > 1) View.VISIBLE else View.GONE
        }
    }

    /** 公司选择：[SessionStore.companies] 为空时弹说明框而不是静默 toast。 */
    private fun showCompanyPicker() {
        // Ignores taps while a switch or resync is still pending.
        if (companySwitching) return
        val companies = SessionStore.companies()
        if (companies.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("当前公司")
                .setMessage("本机没有拿到公司列表（登录响应里的 COMPANY 为空）。\n\n请让管理员确认该账号已分配公司，然后重新登录。")
                .setPositiveButton("知道了", null)
                .show()
            return
        }
        val curId = SessionStore.companyId
        // indexOfFirst gives -1 when the current id is not in the list, so the dialog then opens
        // with nothing preselected.
        val checked = companies.indexOfFirst { it.id == curId }
        AlertDialog.Builder(this)
            .setTitle("选择公司")
            .setSingleChoiceItems(
                companies.map { if (it.isDefault) "${it.displayName}（默认）" else it.displayName }.toTypedArray<CharSequence>(),
                checked
            ) { dlg, which ->
                dlg.dismiss()
                // getOrNull guards against an index outside the list.
                val chosen = companies.getOrNull(which) ?: return@setSingleChoiceItems
                // Picking the current company only shows a toast and sends no request.
                if (chosen.id == curId) { toast("已经是当前公司：${chosen.displayName}"); return@setSingleChoiceItems }
                switchCompany(chosen.id, chosen.displayName)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 切换公司：成功才更新界面，失败显示告警并可点击重试。 */
    private fun switchCompany(companyId: String, companyName: String) {
        if (companySwitching) return
        companySwitching = true
        showLoading("正在切换到 $companyName…")
        // The flag and loading indicator are reset before the isFinishing check, so they never
        // stay stuck. On success renderMenus runs unconditionally, which also reloads the counts;
        // on failure the stored company is unchanged and the warning becomes a tap-to-retry that
        // goes through retryCompanySync.
        ApiClient.switchCompany(companyId, companyName) { r ->
            companySwitching = false
            hideLoading()
            if (isFinishing) return@switchCompany
            if (r.ok) {
                hideCompanyWarn()
                renderCompanyBar()
                renderMenus()
                toast("已切换到 $companyName")
            } else {
                showCompanyWarn("切换公司失败：${r.msg}（当前公司未变），点此重试")
            }
        }
    }

    private fun showCompanyWarn(text: String) {
        // Empty text hides the warning instead of showing a blank bar.
        if (text.isEmpty()) { hideCompanyWarn(); return }
        tvCompanyWarn.text = text
        tvCompanyWarn.visibility = View.VISIBLE
        // Tapping the visible warning starts a resync, or opens the picker when no company is
        // chosen.
        tvCompanyWarn.setOnClickListener { retryCompanySync() }
    }

    private fun hideCompanyWarn() {
        tvCompanyWarn.visibility = View.GONE
        // Dropping the listener stops a hidden warning from still triggering a retry.
        tvCompanyWarn.setOnClickListener(null)
    }

    /**
     * 重试公司上下文同步：未选公司时改为弹出公司选择，
     * 否则调 [ApiClient.refreshMenus]，菜单有变化才重建。
     */
    private fun retryCompanySync() {
        val companyId = SessionStore.companyId
        // With no company there is nothing to sync, so this goes to the picker; the check comes
        // before the companySwitching guard.
        if (companyId.isEmpty()) { showCompanyPicker(); return }
        if (companySwitching) return
        companySwitching = true
        showLoading("正在同步公司上下文…")
        // The signature is taken before the request so that, after it succeeds, a rebuild happens
        // only when the displayable cards changed; rebuilding resets every badge and fires new
        // count requests.
        val before = menuSignature()
        ApiClient.refreshMenus(companyId) { r ->
            companySwitching = false
            hideLoading()
            if (isFinishing) return@refreshMenus
            if (r.ok) {
                hideCompanyWarn()
                renderCompanyBar()
                if (before != menuSignature()) renderMenus()
                toast("公司上下文已对齐")
            } else {
                showCompanyWarn("公司上下文仍未对齐：${r.msg}（任务可能为空），点此重试")
            }
        }
    }

    /** 扫码工作台左上齿轮：打开设置页。 */
    private fun openSettings() {
        runCatching {
            startActivity(Intent(this, SettingsActivity::class.java))
        }.onFailure { toast("打开设置页失败：${it.message ?: ""}") }
    }

    // ===== 菜单 =====
    /** 首页卡片：任务类型 + 标题。 */
    private class MenuEntry(val taskKey: String, val title: String)

    /** 可见任务类型的角标 TextView。key = taskKey；value = 对应卡片的角标 view。 */
    private val badges = LinkedHashMap<String, TextView>()

    /** 最新一轮 loadCounts 的递增 ID——旧请求回包时对比丢弃，避免后返的旧值覆盖新值。 */
    private var countSeq = 0

    /** 菜单签名：对齐前后比对，变化了才重建。 */
    private fun menuSignature(): String =
        displayableMenus().joinToString("") { "${it.taskKey}:${it.title}|" }

    /** 扫码工作台子菜单转成卡片（按 taskKey 去重）；有菜单时追加出库作业入口。 */
    private fun displayableMenus(): List<MenuEntry> {
        // seen dedups by taskKey; the first menu that maps to a key wins and later ones with the
        // same key are dropped.
        val out = mutableListOf<MenuEntry>()
        val seen = HashSet<String>()

        // 扫码工作台的子菜单
        for (menu in SessionStore.childMenus(Api.MENU_GUN_HOME)) {
            val taskKey = Api.taskKeyOfMenu(menu.name)
            if (taskKey.isEmpty()) {
                Log.i(TAG, "菜单 ${menu.name}(${menu.title}) 没有对应的原生页面，首页不显示")
                continue
            }
            // A menu with an empty title takes the default title for its task key.
            if (seen.add(taskKey)) out.add(MenuEntry(taskKey, if (menu.title.isNotEmpty()) menu.title else Api.taskTitle(taskKey)))
        }
        // 有任何菜单时追加出库作业入口（已有则不重复）
        if (SessionStore.menuCount() > 0 && seen.add(Api.KEY_OUTBOUND_WORK)) {
            out.add(MenuEntry(Api.KEY_OUTBOUND_WORK, "出库作业"))
        }
        return out
    }

    private fun renderMenus() {
        val grid = findViewById<LinearLayout>(R.id.gridContainer)
        val empty = findViewById<View>(R.id.emptyBox)
        // Old card views and their badges are discarded; bumping countSeq makes any count reply
        // still in flight for those views return early.
        grid.removeAllViews()
        badges.clear()
        countSeq++
        val entries = displayableMenus()
        if (entries.isEmpty()) {
            // 没有可用卡片，显示空提示
            grid.visibility = View.GONE
            empty.visibility = View.VISIBLE
            // loadCounts is not reached on this path, so an empty grid sends no count requests.
            Log.i(TAG, "首页没有可显示的枪端菜单（服务端下发 ${SessionStore.menuCount()} 条）")
            return
        }
        empty.visibility = View.GONE
        grid.visibility = View.VISIBLE

        val gap = resources.getDimensionPixelSize(R.dimen.gun_grid_gap)
        // Ceiling division: 5 entries with 2 columns gives (5 + 1) / 2 = 3 rows, the last holding
        // one card and one placeholder.
        val rows = (entries.size + COLUMNS - 1) / COLUMNS
        for (r in 0 until rows) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { if (r > 0) topMargin = gap }
            }
            for (c in 0 until COLUMNS) {
                // A fixed-width spacer of gap pixels between cells; the first column gets none.
                if (c > 0) {
                    // 列间分隔
                    row.addView(View(this), LinearLayout.LayoutParams(gap, 1))
                }
                val idx = r * COLUMNS + c
                if (idx < entries.size) {
                    // Width 0 with weight 1 gives every cell, placeholders included, an equal
                    // share of the row.
                    row.addView(createCard(entries[idx]), cellParams())
                } else {
                    // 占位空格，让最后一行左对齐
                    row.addView(View(this), cellParams())
                }
            }
            grid.addView(row)
        }
        // 菜单都是动态的；每次重渲染后按当前可见类型重新取 count
        loadCounts()
    }

    /** 可见任务类型卡片：标题 + 角标（角标在 loadCounts 回包后显示）。 */
    private fun createCard(entry: MenuEntry): View {
        // Inflated without a parent; its layout params come from cellParams when it is added to
        // the row.
        val card = layoutInflater.inflate(R.layout.item_home_card, null, false)
        card.findViewById<TextView>(R.id.tvCardTitle).text = entry.title
        card.contentDescription = entry.title
        card.setOnClickListener { openTaskList(entry.taskKey) }
        val badge = card.findViewById<TextView>(R.id.tvCardBadge)
        badge.visibility = View.GONE
        // 非任务页不显示待处理角标
        if (!Api.isNonTaskPageKey(entry.taskKey)) badges[entry.taskKey] = badge
        return card
    }

    private fun cellParams(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
    )

    /**
     * 拉待处理任务数——对每个可见类型调 getList 读总数，只用于角标；
     * 接口地址走 [Api.resolveApi]。
     */
    private fun loadCounts() {
        // No badges means no requests, and countSeq is left unchanged.
        if (badges.isEmpty()) return
        // renderMenus already bumped countSeq and this bumps it again; any later render,
        // loadCounts or onDestroy moves it on, so replies for this round are ignored.
        val opId = ++countSeq
        // One URL is shared by all types; only the params from taskCountParams differ per request.
        val url = Api.resolveApi(Api.MENU_TASK_LIST_QUERY, Api.PATH_TASK_LIST_QUERY)
        Log.i(TAG, "取待处理数量：共 ${badges.size} 个类型，path=$url base=${ApiClient.baseUrl()}")
        for ((taskKey, badge) in badges) {
            val params = Api.taskCountParams(taskKey)
            Log.i(TAG, "请求任务数 type=$taskKey params=$params")
            // Replies can arrive in any order; each callback writes only to the badge it captured.
            ApiClient.getList(url, params) { r ->
                if (isFinishing || opId != countSeq) return@getList // 已被 re-render 替代
                Log.i(
                    TAG,
                    "任务数响应 type=$taskKey http=${r.httpStatus} code=${r.code} msg=${r.msg} " +
                        "url=${r.url.ifEmpty { ApiClient.baseUrl() + url }}"
                )
                // On failure the badge keeps its current state, so after an onResume reload a
                // failed request leaves the previous count showing.
                if (!r.ok) {
                    // 请求失败：角标不显示
                    Log.i(TAG, "取待处理数量失败($taskKey): ${r.msg}（该角标不显示）")
                    return@getList
                }
                // totalCount > 0 取之，否则回退本页行数
                val count = r.data?.totalCount?.takeIf { it > 0 } ?: r.data?.size ?: 0
                Log.i(
                    TAG,
                    "任务数解析 type=$taskKey totalCount=${r.data?.totalCount ?: 0} rows=${r.data?.size ?: 0} 采用=$count"
                )
                // Example: totalCount 0 with 7 rows gives 7; totalCount 150 gives 150 and the
                // badge shows "99+"; no data gives 0 and hides the badge.
                applyCount(badge, count)
            }
        }
    }

    private fun applyCount(badge: TextView, count: Int) {
        // Zero or negative counts hide the badge.
        if (count <= 0) {
            badge.visibility = View.GONE
            Log.i(TAG, "角标隐藏（数量 0）")
            return
        }
        // Anything above MAX_BADGE_COUNT is capped: 100 shows "99+", 99 shows "99".
        badge.text = if (count > MAX_BADGE_COUNT) "$MAX_BADGE_COUNT+" else count.toString()
        badge.visibility = View.VISIBLE
        Log.i(
            TAG,
            "角标显示 text=${badge.text} 已挂载=${badge.parent != null} 宽高=${badge.width}x${badge.height}"
        )
    }

    /** 异步从服务端刷新菜单；未选公司时只显示告警。 */
    private fun refreshMenusFromServer() {
        val companyId = SessionStore.companyId
        // No request is made without a company; this text replaces any warning passed in through
        // the intent.
        if (companyId.isEmpty()) {
            showCompanyWarn("未选择公司，任务可能为空，点此选择公司")
            return
        }
        // 失败时显示告警，避免静默失败
        val before = menuSignature()
        // Unlike retryCompanySync there is no loading indicator and no companySwitching flag. A
        // rebuild needs both the server's menusUpdated flag and a changed signature.
        ApiClient.refreshMenus(companyId) { r ->
            if (isFinishing) return@refreshMenus
            if (r.ok) {
                hideCompanyWarn()
                if (r.menusUpdated && before != menuSignature()) renderMenus()
            } else {
                showCompanyWarn("公司上下文未对齐：${r.msg}（任务可能为空），点此重试")
            }
        }
    }

    // ===== 跳转 =====
    private fun openTaskList(taskKey: String) {
        // The outbound key is tested first, before the non-task-page check.
        if (taskKey == Api.KEY_OUTBOUND_WORK) {
            runCatching {
                startActivity(Intent(this, OutboundWorkActivity::class.java))
            }.onFailure {
                toast("打不开出库作业：${it.message ?: ""}")
            }
            return
        }
        if (Api.isNonTaskPageKey(taskKey)) {
            runCatching {
                startActivity(Intent(this, ItemQueryActivity::class.java))
            }.onFailure { toast("打开货品查询失败：${it.message ?: ""}") }
            return
        }
        runCatching {
            // TaskListActivity receives the key under the "taskKey" extra.
            startActivity(Intent(this, TaskListActivity::class.java).putExtra("taskKey", taskKey))
        }.onFailure {
            toast("打开任务列表失败：${it.message ?: ""}")
        }
    }

    private fun scheduleVersionCheck() {
        // versionChecked lives in the companion object, so it is shared across instances in the
        // process. It is set before the post, so if this activity is destroyed before the delay
        // ends, the check is not retried in this process.
        if (versionChecked) return
        versionChecked = true
        // 延迟 3s 再检查版本
        mainHandler.postDelayed({
            // Skips the prompt if the screen is closing when the delay ends.
            if (isFinishing) return@postDelayed
            // Any exception from loading the config or from the updater is swallowed.
            runCatching {
                Updater.checkAndPrompt(this, GunConfig.load(this))
            }
        }, VERSION_CHECK_DELAY_MS)
    }

    private fun confirmLogout() {
        runCatching {
            AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后需要重新输入账号密码，确定吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出") { _, _ -> doLogout() }
                .show()
        }
    }

    /** 清掉登录态与字典缓存后回登录页。 */
    private fun doLogout() {
        // Session and dictionary caches are cleared before leaving, so the next login starts
        // empty.
        SessionStore.clear()
        DictStore.clear()
        goLogin()
    }

    private fun goLogin() {
        runCatching {
            // CLEAR_TOP removes activities above an existing login screen in the task.
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        }.onFailure { toast("打开登录页失败：${it.message ?: ""}") }
        // Finishes even when starting the login screen failed.
        finish()
    }

    override fun onDestroy() {
        // Drops the pending version check so it cannot run against a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)
        // Bumping countSeq makes count replies that arrive after destruction return early.
        countSeq++ // 让任何挂起的回包变 stale
        super.onDestroy()
    }

    companion object {
        /**
         * Sets both the row count in renderMenus and the number of cells added to each row.
         */
        private const val COLUMNS = 2
        private const val MAX_BADGE_COUNT = 99
        private const val TAG = "KJGunHome"
        private const val GEAR = "\u2699"
        private const val TITLE = "扫码工作台"
        private const val VERSION_CHECK_DELAY_MS = 3000L
        /** 进程内只在第一次进首页时查版本；切走再回来不重复打扰用户。 */
        @Volatile private var versionChecked = false

        /**
         * Intent extra key whose text onCreate shows as the company warning.
         */
        const val EXTRA_COMPANY_WARNING = "companyWarning"
    }

    /** 首个 onResume 跳过 reload（onCreate 已刷过） */
    private var resumedOnce = false
}
