/*
 * Shows a paged list of tasks for one task key taken from the launching Intent, loading pages
 * through ApiClient.getList in fetchPage and drawing each row in bindRow, both called by the
 * BaseListActivity machinery. onCreate wires the title, list, keyboard, scan box and refresh
 * button, checks the session, then triggers the first reload. The numberFilter field is shared
 * state: a scan or the refresh button sets it, and buildQueryParams adds it to the Api.taskFilter
 * conditions as an exact match on number. Tapping a row passes it as JSON to TaskDetailActivity,
 * and onSessionExpired clears both stores and opens LoginActivity.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiPage
import com.kj.gun.net.ApiResult
import com.kj.gun.ui.base.BaseListActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 任务列表页。
 *
 * 由上一页通过 Intent extra 传入 taskKey（默认 RECEIVE）。
 * 进入即按 [Api.taskFilter] 拉一次。
 *
 * 编号输入框：关键字=编号 + value，仅当已扫过或手动触发查询时才追加到 filters。
 *
 * 列表数据：ApiClient.getList(km_wms_task_list_query)
 * 行展示：编号 / 状态标签（DictStore: wms_task_status）/ 客户 / 仓库 / 负责人 / 备注。
 */
class TaskListActivity : BaseListActivity<TaskListActivity.TaskRow>() {

    /**
     * Created in onCreate before the login check, so it is set when onDestroy releases it even
     * after an early return.
     */
    private lateinit var keyboard: PdaKeyboard

    /**
     * Normalized in onCreate: trimmed, blank falls back to RECEIVE, then uppercased, so " pick "
     * becomes "PICK".
     */
    private var taskKey: String = "RECEIVE"
    /**
     * Empty means no number condition; it changes only on a scan or a refresh tap, not while
     * typing.
     */
    private var numberFilter: String = ""

    /**
     * Lets the first onResume, which directly follows onCreate, pass without a second reload.
     */
    private var resumedOnce: Boolean = false

    data class TaskRow(
        val id: String,
        val number: String,
        val type: String,
        val status: String,
        val statusDesc: String,
        val customerName: String,
        val warehouseName: String,
        val assignedToName: String,
        val remark: String,
        val documentNumber: String,
        val documentType: String,
        val containerCode: String,
        val createdAt: String
    ) {
        companion object {
            /**
             * Missing keys become empty strings, so the view code checks for "" rather than null.
             */
            fun from(json: JSONObject): TaskRow {
                // The status label is looked up once here, so a row keeps the label it got when it
                // was parsed.
                val status = json.optString("status")
                return TaskRow(
                    id = json.optString("id"),
                    number = json.optString("number"),
                    type = json.optString("type"),
                    status = status,
                    statusDesc = DictStore.desc("wms_task_status", status),
                    customerName = json.optString("customer_name"),
                    warehouseName = json.optString("warehouse_name"),
                    assignedToName = json.optString("assigned_to_name"),
                    remark = json.optString("remark"),
                    documentNumber = json.optString("document_number"),
                    documentType = json.optString("document_type"),
                    containerCode = json.optString("container_code"),
                    createdAt = json.optString("created_at")
                )
            }
        }
        /**
         * Writes the same keys that from() reads, except statusDesc, which from() derives from
         * status.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("number", number).put("type", type).put("status", status)
            .put("customer_name", customerName).put("warehouse_name", warehouseName)
            .put("assigned_to_name", assignedToName).put("remark", remark)
            .put("document_number", documentNumber).put("document_type", documentType)
            .put("container_code", containerCode).put("created_at", createdAt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_list)

        // A missing or blank extra gives "RECEIVE"; any other value is trimmed and uppercased
        // before it picks the title and filters.
        taskKey = intent?.getStringExtra(EXTRA_TASK_KEY)?.trim().orEmpty().ifEmpty { "RECEIVE" }.uppercase()

        findViewById<GunTitleBar>(R.id.titleBar).apply {
            setTitleText(Api.taskTitle(taskKey))
            showBack { finish() }
            hideRight()
        }

        // 列表容器
        val listContainer = findViewById<FrameLayout>(R.id.listContainer)
        setupList(listContainer, R.layout.item_task)
        setOnItemClick { idx -> onTaskClick(itemAt(idx)) }

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))

        // The scanned code replaces the number filter and reloads right away, so the list narrows
        // to that number.
        bindScanBox(R.id.etTaskNumber) { code ->
            // 扫码结果作为编号关键字
            numberFilter = code
            scanInput?.setText(code)
            // The whole text is selected so the next scan overwrites it instead of appending.
            scanInput?.focusAndSelectAll()
            reload()
        }

        findViewById<Button>(R.id.btnRefresh).setOnClickListener {
            // 手动点击刷新：把当前 EditText 文本作为关键字
            numberFilter = ownScanText()
            reload()
        }

        // If the session has expired, the method returns before any request and the activity
        // finishes.
        if (!SessionStore.isLoggedIn()) { onSessionExpired(); return }
        // 未选公司时提示用户先回首页选公司
        refreshCompanyWarn()
        reload()
    }

    /** 刷新公司未选提示条 */
    private fun refreshCompanyWarn() {
        // Returns quietly when the layout has no such view.
        val tv = findViewById<TextView?>(R.id.tvCompanyWarn) ?: return
        if (SessionStore.companyId.isEmpty()) {
            tv.visibility = View.VISIBLE
            tv.text = "未选择公司，任务列表会是空的：请回首页选择公司"
        } else {
            tv.visibility = View.GONE
        }
    }

    /** 编号框当前文本（清洗后） */
    private fun ownScanText(): String = ScanEditText.clean(scanInput?.text?.toString() ?: "")

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate, which has already loaded; later resumes refocus the
        // box and reload.
        if (!resumedOnce) { resumedOnce = true; return }
        if (isFinishing) return
        // 回到前台 → 焦点回到编号框 + 重拉
        scanInput?.focusAndSelectAll()
        refreshCompanyWarn()
        reload()
    }

    override fun onDestroy() {
        // Any failure while releasing is swallowed so super.onDestroy still runs.
        try { keyboard.release() } catch (_: Throwable) {}
        super.onDestroy()
    }

    /** 拉任务列表（分页） */
    override fun fetchPage(page: Int, size: Int, callback: BaseListActivity.PageCallback<TaskRow>) {
        val url = Api.resolveApi("km_wms_task_list_query", "/api/v3/wms/task/list/query")
        ApiClient.getList(url, buildQueryParams(page, size)) { result: ApiResult<ApiPage> ->
            if (!result.ok) {
                callback.onFailure(result.code, result.msg)
                return@getList
            }
            val rows = ArrayList<TaskRow>()
            // Missing data is treated as an empty page; entries that are not JSON objects are
            // skipped.
            val jsonRows = result.data?.rows ?: JSONArray()
            for (i in 0 until jsonRows.length()) {
                val rowJson = jsonRows.optJSONObject(i) ?: continue
                rows.add(TaskRow.from(rowJson))
            }
            // The total comes from the server and is 0 when absent.
            callback.onSuccess(rows, result.data?.totalCount ?: 0)
        }
    }

    /** 查询参数：taskFilter 的 filters，再追加 number 关键字 */
    private fun buildQueryParams(page: Int, size: Int): JSONObject {
        val filters = Api.taskFilter(taskKey)
        // With numberFilter "T001" this adds {"field":"number","value":"T001","op":"eq"} to the
        // key's conditions.
        if (numberFilter.isNotEmpty()) {
            filters.put(
                JSONObject().put("field", "number").put("value", numberFilter).put("op", "eq")
            )
        }
        val fields = JSONArray().apply { for (f in Api.TASK_FIELDS) put(f) }
        return JSONObject().put("filters", filters).put("fields", fields)
            .put("page", page).put("pageSize", size)
    }

    override fun bindRow(view: View, item: TaskRow, position: Int) {
        // 编号
        view.findViewById<TextView>(R.id.tvNumber).text = item.number

        // 状态标签：DictStore 拿到字典 desc 优先，没有时显示原始 status
        val tvStatus = view.findViewById<TextView>(R.id.tvStatus)
        // With an empty statusDesc and status "WAITING", the label shows "WAITING" on orange.
        val desc = item.statusDesc.ifEmpty { item.status }
        // If both are empty the label is hidden; visibility is set on both branches so a view's
        // earlier state never carries over.
        if (desc.isEmpty()) {
            tvStatus.visibility = View.GONE
        } else {
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = desc
            // 按原始 status 着色
            tvStatus.setBackgroundColor(statusColor(item.status))
        }

        bindOptionalRow(view, R.id.rowCustomer, R.id.tvCustomer, item.customerName)
        bindOptionalRow(view, R.id.rowWarehouse, R.id.tvWarehouse, item.warehouseName)
        bindOptionalRow(view, R.id.rowAssignedTo, R.id.tvAssignedTo, item.assignedToName)

        val tvRemark = view.findViewById<TextView>(R.id.tvRemark)
        if (item.remark.isEmpty()) tvRemark.visibility = View.GONE
        else {
            tvRemark.visibility = View.VISIBLE
            tvRemark.text = item.remark
        }
    }

    /**
     * Hides the whole row container, not just the value, when the value is empty.
     */
    private fun bindOptionalRow(parent: View, rowId: Int, valId: Int, value: String) {
        val row = parent.findViewById<View>(rowId)
        if (value.isEmpty()) row.visibility = View.GONE
        else {
            row.visibility = View.VISIBLE
            parent.findViewById<TextView>(valId).text = value
        }
    }

    /**
     * Matching ignores case; COMPLETED and CANCELLED share grey, and any unlisted status gets the
     * dark grey.
     */
    private fun statusColor(status: String): Int = when (status.uppercase()) {
        "NORMAL", "ASSIGNED", "PROCESSING" -> 0xFF2F7AE5.toInt() // 蓝
        "COMPLETED"  -> 0xFFC0C4CC.toInt()                        // 灰
        "WAITING"    -> 0xFFE6A23C.toInt()                        // 橙
        "CANCELLED"  -> 0xFFC0C4CC.toInt()                        // 灰
        else         -> 0xFF909399.toInt()                        // 深灰
    }

    /** 点击任务：把整条 row 序列化进 Intent 传给 detail（避免 detail 重新拉一遍） */
    private fun onTaskClick(row: TaskRow?) {
        // A null row, meaning no item was found for the tapped position, is ignored.
        if (row == null) return
        try {
            startActivity(
                Intent(this, TaskDetailActivity::class.java)
                    .putExtra("taskJson", row.toJson().toString())
            )
        } catch (t: Throwable) {
            // A failure to start the detail screen shows a toast instead of crashing, with a blank
            // reason if there is no message.
            toast("打开任务详情失败：${t.message ?: ""}")
        }
    }

    /** 登录失效：清 session 跳登录 */
    override fun onSessionExpired() {
        // Both stores are cleared before leaving, and the activity finishes even if LoginActivity
        // cannot be started.
        SessionStore.clear()
        DictStore.clear()
        toast("登录已失效，请重新登录")
        try { startActivity(Intent(this, LoginActivity::class.java)) } catch (_: Throwable) {}
        finish()
    }

    override fun emptyText(): String = "没有任务"

    companion object {
        /**
         * Intent extra key read in onCreate to choose the task key.
         */
        const val EXTRA_TASK_KEY = "taskKey"
    }
}
