/*
 * Runs one pick line of a warehouse task on a scanner device. The line's JSON comes from the
 * launching intent and is rendered as a header and a quantity summary. Scanned item codes or
 * serial numbers are checked against it, and a pick is then posted to the scan-execute endpoint.
 * onCreate reads the extras, binds views, wires the scan boxes and renders the page in a fixed
 * order. On success, submit writes the returned quantity and status back into the shared item
 * object and re-renders from it. The busy flag blocks scanning, submitting, staging lookup and the
 * record page while a request is pending.
 */
package com.kj.gun.ui.task

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.base.itemTitleOf
import com.kj.gun.ui.base.itemUnitOf
import com.kj.gun.ui.base.plainQuantity
import com.kj.gun.ui.base.quantityWithUnit
import com.kj.gun.ui.base.taskStatusTextOf
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText

import java.math.BigDecimal
import java.util.LinkedHashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * 拣货执行页。
 *
 * 接收上一页传入的拣货明细原始 JSON（`itemJson`），以扫描枪为主输入完成
 * "扫码核对 → 调后端接口 → 刷新明细与状态"：
 *
 * - 展示明细基本信息（货品/编码/规格/型号/批次/库位/待拣/已拣）；
 * - 货品扫码框：普通任务核对货品编码/条码；SN 任务逐个扫 SN 并去重计数；
 * - 拣货数量：默认等于待拣数量；SN 任务数量等于已扫 SN 数；
 * - 容器码 / 出库暂存位至少填一项，源库位/源批号/源容器选填；
 * - 提交：调用 `km_wms_task_item_scan_execute`，成功后用返回的数量与状态刷新页面。
 *
 * ## 输入
 * - `EXTRA_ITEM_JSON`：拣货明细原始 JSON；
 * - `EXTRA_TASK_KEY`：任务类型 key，透传给 GunSound；
 * - `EXTRA_SERIAL_MANAGED`：是否为 SN 管理的明细。
 */
class PickActivity : ScanActivity() {

    /** 标题栏（返回 + 标题 + 记录按钮）。 */
    private lateinit var titleBar: GunTitleBar
    /** 货品展示标题（名称/编码/条码）。 */
    private lateinit var tvItemTitle: TextView
    /** 编码 + 规格 + 型号 + 批次 + 库位。 */
    private lateinit var tvItemInfo: TextView
    /** 待拣 / 已拣汇总。 */
    private lateinit var tvQtySummary: TextView
    /** 拣货录入区（明细已完成/已取消时隐藏）。 */
    private lateinit var llEntry: LinearLayout
    /** PDA 虚拟键盘。 */
    private lateinit var keyboard: PdaKeyboard
    /** 扫码框标题（SN 任务由"货品"切成"SN"）。 */
    private lateinit var tvItemCodeLabel: TextView
    /** 货品 / SN 扫码框。 */
    private lateinit var etItemCode: ScanEditText
    /** 拣货数量（默认=待拣数量）。 */
    private lateinit var etActual: EditText
    /** 拣货容器码（与出库暂存位至少填一项）。 */
    private lateinit var etContainerCode: ScanEditText
    /** 出库暂存位码（与容器码至少填一项）。 */
    private lateinit var etStagingCode: ScanEditText
    /** 拣货数量后的单位文字（为空则隐藏）。 */
    private lateinit var tvUnit: TextView
    /** 提交按钮。 */
    private lateinit var btnSubmit: Button
    /** 底部主反馈状态条。 */
    private lateinit var tvStatus: TextView

    /** 当前任务项明细（上一页传入）；成功提交后用后端返回的数量与状态更新。 */
    private var item: JSONObject = JSONObject()
    /** 任务类型 key，透传给 GunSound 选提示音。 */
    private var taskKey: String = "PICK"
    /** 当前明细是否按 SN 管理。 */
    private var serialManaged = false
    /** 请求中标记，防重复提交。 */
    private var busy = false

    /** SN 任务：本页已扫描的 SN 集合（保序、去重），录入数量取其大小。 */
    private val pickedSerials = LinkedHashSet<String>()
    /** SN 任务：当前页已扫描的 SN 数量。 */
    private var snScanned = 0
    /** 幂等请求标识：同一份待提交内容重试时复用同一请求 id，内容变化则换新。 */
    private var lastPickPayload = ""
    /**
     * This stays empty until the first submit. It is cleared together with lastPickPayload after a
     * successful submit or a record-page refresh, so the next pick always gets a fresh id.
     */
    private var lastPickRequestId = ""

    /**
     * The render calls at the end must follow bindViews and the extras parsing, because each of
     * them reads both the bound views and the parsed item.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick)

        item = parseItem(intent?.getStringExtra(EXTRA_ITEM_JSON))
        // A missing or blank extra falls back to PICK. Otherwise the key is trimmed and
        // upper-cased, so "pick " becomes "PICK" and passes the task-type check further down.
        taskKey = intent?.getStringExtra(EXTRA_TASK_KEY)?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
            ?: "PICK"
        serialManaged = intent?.getBooleanExtra(EXTRA_SERIAL_MANAGED, false) ?: false
        // serialManaged is read before bindViews because bindViews already calls setStatus, and
        // its first prompt text depends on serialManaged.
        bindViews()

        // 标题栏：返回 + 标题"拣货" + 记录按钮（查看当前拣货明细的操作记录）。
        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()
        titleBar.setRightButton(RECORD_BUTTON) { openOperationRecords() }

        // 数量输入走 PDA 虚拟键盘，屏蔽系统输入法。
        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        disableSystemIme(etActual)

        // 货品扫码框：扫码后做货品 / SN 核对。
        bindScanBox(R.id.etItemCode) { code -> onItemScanned(code) }
        // 容器码/暂存位码只在扫码提交时写入输入框。
        etContainerCode.setOnScanSubmit { value -> etContainerCode.setText(value.trim()) }
        etStagingCode.setOnScanSubmit { value -> etStagingCode.setText(value.trim()) }
        // 源库位/源批号/源容器是选填，只填充输入框，不触发页面任务动作。
        for (id in listOf(R.id.etPickSourceCode, R.id.etPickSourceBatch, R.id.etPickSourceContainer)) {
            val et = findViewById<ScanEditText>(id)
            et.setOnScanSubmit { value -> et.setText(value.trim()) }
        }
        // 出库暂存位：点按从接口取可用列表选择。
        findViewById<Button>(R.id.btnPickStaging).setOnClickListener { selectStaging() }
        btnSubmit.setOnClickListener { submit() }

        renderHeader()
        initUnit()
        applySerialMode()        // 根据是否 SN 管理切换货品栏标签（SN / 货品）
        fillDefaultQuantity()
        syncEntryVisibility()

        // The page stays usable for other task keys; this only warns. It runs after
        // syncEntryVisibility, so it replaces any locked-state message.
        if (taskKey != "PICK") setStatus("注意：本页只用于拣货任务，当前任务类型为 $taskKey", StatusState.WARN)
        // 未登录立即踢回登录页，避免用户填完数量才在提交时发现会话已失效。
        if (!SessionStore.isLoggedIn()) expireSession()
    }

    override fun onDestroy() {
        // runCatching also covers the case where onCreate stopped before keyboard was assigned.
        // Reading the lateinit property would otherwise throw
        // UninitializedPropertyAccessException.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    private fun openOperationRecords() {
        // Ignored while a request is pending, so the record page is not opened against an item
        // whose quantity is about to change.
        if (busy) return
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the record page triggers a reload; any other return leaves
        // the page as it is.
        if (requestCode != REQUEST_OPERATION_RECORD || resultCode != RESULT_OK) return
        TaskItemRefresh.refresh(item) { refreshed ->
            if (isFinishing || !refreshed) return@refresh
            // The request id pair is cleared so that a later submit with the same form content
            // still gets a new id after the data changed elsewhere.
            lastPickPayload = ""
            lastPickRequestId = ""
            renderHeader()
            fillDefaultQuantity()
            setStatus("已刷新明细数量与状态", StatusState.INFO)
            // This runs last, so for a COMPLETED or CANCELLED item the locked warning replaces the
            // refresh message.
            syncEntryVisibility()
        }
    }

    /** 绑定全部视图引用。 */
    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        tvItemTitle = findViewById(R.id.tvItemTitle)
        tvItemInfo = findViewById(R.id.tvItemInfo)
        tvQtySummary = findViewById(R.id.tvQtySummary)
        llEntry = findViewById(R.id.llEntry)
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        etContainerCode = findViewById(R.id.etPickContainerCode)
        etStagingCode = findViewById(R.id.etPickStagingCode)
        tvUnit = findViewById(R.id.tvUnit)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvStatus = findViewById(R.id.tvStatus)
        // The prompt mentions SN only when serialManaged is set, which onCreate has already read
        // at this point.
        setStatus("请扫描货品编码${if (serialManaged) " / SN" else ""}", StatusState.INFO)
    }

    // ─── 明细渲染 ──────────────

    /** 渲染标题、明细信息行与待拣/已拣汇总。 */
    private fun renderHeader() {
        tvItemTitle.text = itemDisplayTitle()

        val info = itemInfoLine()
        tvItemInfo.text = info
        // An item with no code, spec, model, batch or location collapses this row entirely instead
        // of showing an empty line.
        tvItemInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE

        val unit = unit()
        // remainingQty is clamped at zero, so an over-picked line (plan 10, picked 12) shows 0
        // left, not -2. The picked amount is shown from the raw actual_quantity string.
        val left = quantityWithUnit(remainingQty().toPlainString(), unit)
        val done = quantityWithUnit(item.optString("actual_quantity"), unit)
        tvQtySummary.text = "待拣 $left　已拣 $done"
    }

    /** 初始化拣货数量后的单位。 */
    private fun initUnit() {
        val unit = unit()
        if (unit.isEmpty()) {
            tvUnit.visibility = View.GONE
        } else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }
    }

    /** 按是否 SN 管理切换扫码区标签与提示。 */
    private fun applySerialMode() {
        tvItemCodeLabel.text = if (serialManaged) "SN" else "货品"
        etItemCode.hint = if (serialManaged) "扫描 SN（核对用）" else "扫描货品编码"
    }

    /** 拣货数量默认=待拣数量；无待拣则留空。 */
    private fun fillDefaultQuantity() {
        val remain = remainingQty()
        // A zero remaining amount leaves the field empty, so submit stops at "请输入拣货数量".
        // plainQuantity turns "5.000" into "5".
        val def = if (remain > BigDecimal.ZERO) plainQuantity(remain.toPlainString()) else ""
        // This runs after every successful submit and refresh, so a hand-typed quantity is
        // overwritten; plan 10 with 4 picked gives 6. In serial mode the first SN scan replaces
        // this default with the scanned count, and until then submit rejects the mismatch.
        etActual.setText(def)
    }

    /**
     * 根据明细状态切换录入区可见性：COMPLETED/CANCELLED 隐藏录入区，
     * 需要时在状态条给出提示。
     */
    private fun syncEntryVisibility(showWarning: Boolean = true) {
        // The status is upper-cased before comparing, so "completed" locks the entry area just as
        // "COMPLETED" does.
        val status = item.optString("status").uppercase()
        val locked = status == "COMPLETED" || status == "CANCELLED"
        llEntry.visibility = if (locked) View.GONE else View.VISIBLE
        // showWarning is false after a successful final pick, so the success message is kept
        // instead of being replaced by the locked warning.
        if (locked && showWarning) {
            setStatus("当前明细状态为 ${statusText()}，不能继续拣货", StatusState.WARN)
        }
    }

    // ─── 扫码核对 ──────────────

    /**
     * 货品扫码：校验是否匹配当前明细；SN 任务判重并按已扫 SN 数更新拣货数量。
     */
    private fun onItemScanned(code: String) {
        // The raw code is written back first, so the box shows what was scanned even when the scan
        // is then ignored because a request is pending.
        etItemCode.setText(code)
        if (busy) return
        // In serial mode validation only rejects blank input, so any non-blank value is taken as
        // an SN.
        val err = validateItemCode(code)
        if (err != null) {
            setStatus(err, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }
        if (serialManaged) {
            // 本页已扫过的 SN 再扫→拒绝；新 SN→纳入计数。
            if (!pickedSerials.add(code)) {
                setStatus("该SN已扫描：$code", StatusState.ERROR)
                return
            }
            // The quantity field is overwritten with the set size on each new SN; after scanning
            // A, B and C it reads 3.
            snScanned = pickedSerials.size
            etActual.setText(snScanned.toString())
            setStatus("已扫 SN $code（第 $snScanned 个），核对无误后按「提交」", StatusState.OK)
            etItemCode.focusAndSelectAll()     // 保焦点续扫
        } else {
            setStatus("已识别货品 $code，请确认数量后提交", StatusState.OK)
            // Normal items move focus to the quantity field, because the next step is confirming
            // the amount rather than scanning again.
            etActual.requestFocus()
        }
    }

    // ─── 提交 ──────────────

    /**
     * 提交拣货：校验录入 → 组装 `data` → 调用拣货执行接口。
     *
     * - 录入区隐藏（明细不可执行）时只提示；
     * - 明细 id、货品编码、数量（大于 0）必须有效；
     * - 容器码与出库暂存位至少填一项；
     * - 源库位/源批号/源容器、短拣完结有值才带；
     * - SN 任务数量必须等于已扫 SN 数，并带上 SN 列表；
     * - 带 `client_request_id` 以便重试幂等。
     */
    private fun submit() {
        if (busy) return
        // Entry visibility doubles as the lock state. It is hidden for COMPLETED or CANCELLED
        // items and after an error the server reports as invalidating the task.
        if (llEntry.visibility != View.VISIBLE) {
            setStatus("当前明细状态为 ${statusText()}，不能继续拣货", StatusState.WARN)
            return
        }
        val itemCode = normalizeCode(etItemCode.text?.toString() ?: "")
        val actualStr = etActual.text?.toString()?.trim() ?: ""
        val itemId = itemId()

        if (itemId.isEmpty()) {
            setStatus("明细数据缺少 id，无法提交", StatusState.ERROR)
            return
        }
        // Validation repeats here against the box's current text, not the result of the last scan
        // callback.
        validateItemCode(itemCode)?.let { err ->
            setStatus(err, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }
        if (actualStr.isEmpty()) {
            setStatus("请输入拣货数量", StatusState.ERROR)
            etActual.requestFocus()
            return
        }
        // The pattern is checked before constructing BigDecimal, so text like "1.2.3" gets this
        // message instead of an exception. "0" and "-2" pass the pattern but fail the
        // greater-than-zero test.
        if (!(actualStr.matches(DECIMAL_PATTERN) && BigDecimal(actualStr) > BigDecimal.ZERO)) {
            setStatus("拣货数量必须大于 0", StatusState.ERROR)
            etActual.requestFocus()
            return
        }
        val containerCode = etContainerCode.text.toString().trim()
        val stagingCode = etStagingCode.text.toString().trim()
        // Either code alone is enough; both are sent when both are filled.
        if (containerCode.isEmpty() && stagingCode.isEmpty()) {
            setStatus("请扫容器码或选择出库暂存位", StatusState.ERROR)
            etStagingCode.requestFocus()
            return
        }

        val payload = JSONObject()
        payload.put("id", itemId)
        payload.put("actual_quantity", actualStr)
        val srcLoc = findViewById<ScanEditText>(R.id.etPickSourceCode).text.toString().trim()
        val srcBatch = findViewById<ScanEditText>(R.id.etPickSourceBatch).text.toString().trim()
        val srcContainer = findViewById<ScanEditText>(R.id.etPickSourceContainer).text.toString().trim()
        if (srcLoc.isNotEmpty()) payload.put("source_location_code", srcLoc)
        if (srcBatch.isNotEmpty()) payload.put("source_batch_number", srcBatch)
        if (srcContainer.isNotEmpty()) payload.put("source_container_code", srcContainer)
        // finish_short is sent as "1" only when checked; an unchecked box leaves the key out
        // entirely.
        val finishShort = findViewById<CheckBox>(R.id.cbPickFinishShort)
        if (finishShort.isChecked) payload.put("finish_short", "1")
        if (containerCode.isNotEmpty()) payload.put("container_code", containerCode)
        if (stagingCode.isNotEmpty()) payload.put("staging_location_code", stagingCode)
        if (serialManaged) {
            // compareTo ignores scale, so typing "3.0" with three scanned SNs passes, whereas
            // BigDecimal.equals would reject it. This check runs only after the container and
            // staging check has passed.
            if (pickedSerials.isEmpty() || BigDecimal(actualStr).compareTo(BigDecimal(pickedSerials.size)) != 0) {
                setStatus("拣货数量必须等于已扫描SN数量", StatusState.ERROR); return
            }
            // The serial array keeps scan order, because LinkedHashSet preserves insertion order.
            payload.put("serial_numbers", JSONArray(pickedSerials.toList()))
        }
        // The comparison uses the payload before client_request_id is added. Retrying an unchanged
        // form after a failure therefore reuses the same id, while changing any field (say
        // quantity 5 to 4) draws a new UUID.
        val payloadText = payload.toString()
        if (payloadText != lastPickPayload) {
            lastPickPayload = payloadText
            lastPickRequestId = UUID.randomUUID().toString()
        }
        payload.put("client_request_id", lastPickRequestId)

        // busy is set before posting and cleared first thing in the callback, whichever way the
        // request ends.
        setBusy(true)
        setStatus("正在提交拣货...", StatusState.BUSY)
        val path = Api.resolveApi("km_wms_task_item_scan_execute", "/api/v3/wms/task/item/scan/execute")
        val wrapped = JSONObject().put("data", payload)
        ApiClient.post(path, wrapped) { result ->
            setBusy(false)
            if (!result.ok) {
                setStatus(if (result.msg.isEmpty()) "拣货失败" else result.msg, StatusState.ERROR)
                // If the failure message marks the task as invalidated, hiding the entry area
                // makes every later submit stop at the locked-status warning.
                if (TaskValidity.isInvalidated(result.msg)) llEntry.visibility = View.GONE
                return@post
            }
            // 响应里的 data 为最新明细；拿不到视为失败。
            val resData = result.data?.optJSONObject("data")
            if (resData == null) {
                setStatus("拣货失败：响应里没有 data", StatusState.ERROR)
                return@post
            }
            val newActual = resData.optString("actual_quantity")
            val newStatus = resData.optString("status")
            lastPickPayload = ""
            lastPickRequestId = ""
            // Only non-empty returned fields overwrite item. A response without status keeps the
            // old status, and completed stays false.
            if (newActual.isNotEmpty()) item.put("actual_quantity", newActual)

            if (newStatus.isNotEmpty()) item.put("status", newStatus)
            val completed = newStatus.equals("COMPLETED", true)
            // 成功后直接更新界面，不额外请求刷新。
            etItemCode.setText("")
            findViewById<ScanEditText>(R.id.etPickSourceCode).setText("")
            findViewById<ScanEditText>(R.id.etPickSourceBatch).setText("")
            findViewById<ScanEditText>(R.id.etPickSourceContainer).setText("")
            finishShort.isChecked = false
            snScanned = 0
            pickedSerials.clear()                 // 清已拣 SN 集合
            renderHeader()
            // This recomputes from the updated actual_quantity: plan 10 with 6 now picked gives a
            // new default of 4. Container and staging codes are not cleared, so consecutive picks
            // into the same container need no rescan.
            fillDefaultQuantity()
            setStatus("拣货成功${if (completed) "，本拣货任务已结束" else "，可继续拣货"}", StatusState.OK)
            GunSound.playOk(taskKey)
            if (completed) {
                // The COMPLETED status just stored hides the entry area, which blocks further
                // picks on this line.
                syncEntryVisibility(showWarning = false)
            } else {
                etItemCode.focusAndSelectAll()
            }
        }
    }

    /** 出库暂存位选择：从接口取可用暂存位列表，弹框选择后填入暂存位码。 */
    private fun selectStaging() {
        // A pending submit or lookup blocks a second lookup, since both share the busy flag.
        if (busy) return
        val payload = JSONObject()
            .put("warehouse_id", item.optString("warehouse_id"))
            .put("task_id", item.optString("task_id"))
            .put("staging_operation", "SHIPPING")   // 出库暂存位
        val path = Api.resolveApi("km_wms_location_receiving_list_query", "/api/v3/wms/location/receiving/list/query")
        setBusy(true)
        ApiClient.getList(path, payload) { result ->
            if (isFinishing || isDestroyed) return@getList
            setBusy(false)
            val rows = result.data?.rows
            // A failed call, a missing rows array and an empty one all end in the same warning,
            // using the server message when there is one.
            if (!result.ok || rows == null || rows.length() == 0) {
                setStatus(if (result.msg.isEmpty()) "没有可选暂存位，可直接扫库位码" else result.msg, StatusState.WARN)
                return@getList
            }
            val items = mutableListOf<JSONObject>()
            for (i in 0 until rows.length()) {
                rows.optJSONObject(i)?.let { items.add(it) }
            }
            // Rows without a code are dropped, and the dialog indexes this filtered list, not the
            // raw rows.
            val valid = items.filter { it.optString("code").isNotBlank() }
            if (valid.isEmpty()) {
                setStatus("没有可选暂存位，可直接扫库位码", StatusState.WARN)
                return@getList
            }
            val labels = valid.map { location ->
                val base = "${location.optString("code")} ${location.optString("name")}".trim()
                // A row whose default field is "1" gets a recommended suffix; its position in the
                // list is unchanged.
                if (location.optString("default") == "1") "$base（推荐）" else base
            }.toTypedArray()
            AlertDialog.Builder(this)
                .setTitle("选择出库暂存位")
                .setItems(labels) { _, which ->
                    etStagingCode.setText(valid[which].optString("code"))
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Only the submit button is disabled here; the scan, staging and record handlers check busy
     * themselves.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        btnSubmit.isEnabled = !value
    }

    // ─── 反馈 ──────────────

    /** 主状态条：按状态设置背景/描边/文字色；ERROR 补 toast；WARN/ERROR 播放提示音。 */
    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        // Each severity maps to a background, stroke and text colour resource, and they are
        // applied together below.
        val (bgRes, strokeRes, textRes) = when (state) {
            StatusState.INFO -> Triple(R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text)
            StatusState.BUSY -> Triple(R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text)
            StatusState.OK -> Triple(R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text)
            StatusState.WARN -> Triple(R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text)
            StatusState.ERROR -> Triple(R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text)
        }
        // A new drawable is built on each call, so the status view never shares a mutable
        // background with another view.
        val bg = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(bgRes))
            setStroke(dim(R.dimen.gun_card_border), color(strokeRes))
            cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.background = bg
        tvStatus.setTextColor(color(textRes))
        // Only non-empty errors are toasted, so an empty error text only recolours the bar.
        if (state == StatusState.ERROR && text.isNotEmpty()) {
            toast(text)
        }

        // 提示音：警告 / 失败。
        when (state) {
            // INFO, BUSY and OK play nothing here; a successful submit plays its own OK sound.
            StatusState.WARN -> GunSound.playWarn(taskKey)
            StatusState.ERROR -> GunSound.playFail(taskKey)
            else -> {}
        }
    }

    private enum class StatusState { INFO, BUSY, OK, WARN, ERROR }

    // ─── 工具 ──────────────

    private fun parseItem(text: String?): JSONObject = parseJsonObject(text, "明细")

    private fun itemId(): String = item.optString("id")

    /** 已拣数量。 */
    private fun doneQty(): BigDecimal = toDecimal(item.optString("actual_quantity"))

    /** 待拣数量 = 计划数 - 已拣（不小于 0）。 */
    private fun remainingQty(): BigDecimal {
        // With plan 10 and picked 3.5 this gives 6.5. A missing plan counts as 0, so any picked
        // amount clamps the result to 0.
        val remain = toDecimal(item.optString("plan_quantity")) - doneQty()
        return if (remain > BigDecimal.ZERO) remain else BigDecimal.ZERO
    }

    /** 字符串转 BigDecimal，非法/空转 0。 */
    private fun toDecimal(value: String): BigDecimal {
        // Empty text, "abc", ".5" and "1e3" all become zero, because the pattern requires digits
        // before an optional fraction. "-1" passes the pattern and stays negative until
        // remainingQty clamps the difference.
        if (value.isEmpty() || !value.matches(DECIMAL_PATTERN)) return BigDecimal.ZERO
        return try {
            BigDecimal(value)
        } catch (e: Throwable) {
            BigDecimal.ZERO
        }
    }

    /** 拣货数量后的单位：pack_name/uom_code/item_unit/inventory_unit 依次取第一个非空，
     *  最后兜底 unit（无则空=隐单位）。 */
    private fun unit(): String = itemUnitOf(item)

    private fun itemDisplayTitle(): String = itemTitleOf(item)

    /** 编码 + 规格 + 型号 + 批次 + 库位。 */
    private fun itemInfoLine(): String {
        val parts = mutableListOf<String>()
        item.optString("item_code").takeIf { it.isNotEmpty() }?.let { parts += "编码 $it" }
        item.optString("item_spec").takeIf { it.isNotEmpty() }?.let { parts += "规格 $it" }
        item.optString("item_model").takeIf { it.isNotEmpty() }?.let { parts += "型号 $it" }
        item.optString("batch_number").takeIf { it.isNotEmpty() }?.let { parts += "批次 $it" }
        // from_location_code is preferred; to_location_code is shown only when the first is empty.
        item.optString("from_location_code").ifEmpty { item.optString("to_location_code") }
            .takeIf { it.isNotEmpty() }?.let { parts += "库位 $it" }
        // Parts are joined with a full-width space, matching the spacing of the quantity summary
        // line.
        return parts.joinToString("　")
    }

    private fun statusText(): String = taskStatusTextOf(item)

    /**
     * 校验货品扫码：忽略大小写（统一转大写）后与明细 item_code/item_barcode 之一比较。
     * SN 任务直接放行。非空返回错误信息，合法返回 null。
     */
    private fun validateItemCode(scanned: String): String? {
        val code = normalizeCode(scanned)
        // The empty-input message depends on the mode, so the prompt names SN or item code
        // accordingly.
        if (code.isEmpty()) return if (serialManaged) "请扫描 SN" else "请输入或扫描货品编码"

        if (serialManaged) return null

        val expected = listOf(item.optString("item_code"), item.optString("item_barcode"))
            .map { normalizeCode(it) }.filter { it.isNotEmpty() }
        if (expected.isEmpty()) return null   // 明细无编码，放行由后端校验
        // Scanning " abc123 " matches an item_code of "ABC123", because both sides go through
        // normalizeCode before the membership test.
        return if (code in expected) null else "货品不匹配：当前明细货品为 ${itemDisplayTitle()}"
    }

    /** 货品编码规整：trim + uppercase。 */
    private fun normalizeCode(value: String): String =
        value.trim().uppercase()

    /** 禁用系统输入法（API 21+）：聚焦时不弹出系统软键盘。 */
    private fun disableSystemIme(edit: EditText) {
        // showSoftInputOnFocus exists only from API 21. On older devices the system keyboard may
        // still open alongside the PDA keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edit.showSoftInputOnFocus = false
        }
    }

    /** 读取颜色资源。 */
    private fun color(colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

    /**
     * getDimensionPixelSize rounds to whole pixels, and the corner radius is widened from that
     * integer to a float.
     */
    private fun dim(dimenRes: Int): Int = resources.getDimensionPixelSize(dimenRes)

    /**
     * The extra keys are public so launching screens can put values under the same names that
     * onCreate reads.
     */
    companion object {
        /** 传入的拣货明细原始 JSON。 */
        const val EXTRA_ITEM_JSON = "itemJson"
        /** 任务类型 key，透传给 GunSound。 */
        const val EXTRA_TASK_KEY = "taskKey"
        // A missing extra is read as false, so the page defaults to normal item-code checking.
        const val EXTRA_SERIAL_MANAGED = "serialManaged"

        /** 标题栏右侧按钮文字与页面标题。 */
        private const val RECORD_BUTTON = "记录"
        private const val TITLE = "拣货"
        // onActivityResult compares against this code to tell a return from the record page apart
        // from any other result.
        private const val REQUEST_OPERATION_RECORD = 114

        /** 十进制数（含负数/小数）正则。 */
        private val DECIMAL_PATTERN = Regex("^-?\\d+(\\.\\d+)?$")
    }

}
