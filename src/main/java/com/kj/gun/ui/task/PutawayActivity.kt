/*
 * Runs the putaway screen for one task item that arrives as JSON. The operator scans or picks a
 * target location, then scans either a pallet code (whole pallet) or an item code/SN (single item)
 * with a quantity, and submits to the scan-execute endpoint. The `item` object is the shared
 * state: the header, default quantity and entry visibility are all computed from it, together with
 * received/putaway figures loaded separately from the inbound order item. `onCreate` binds views
 * and scan handlers, preloads location candidates silently, renders once, then loads the inbound
 * figures and renders again. The `busy` flag blocks scan handling, location picking, record
 * opening and resubmission while a submit is in flight.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.base.itemInfoLineOf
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the location box is wired through the base class's `bindScanBox`; the pallet and item boxes
 * use their own `ScanEditText` submit callbacks.
 */
class PutawayActivity : ScanActivity() {

    private lateinit var titleBar: GunTitleBar
    private lateinit var tvItemTitle: TextView
    private lateinit var tvItemInfo: TextView
    private lateinit var tvQtySummary: TextView
    private lateinit var llEntry: LinearLayout
    private lateinit var etLocationCode: ScanEditText
    private lateinit var btnPickLocation: Button
    private lateinit var etContainerCode: ScanEditText
    private lateinit var tvItemCodeLabel: TextView
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView
    private lateinit var btnSubmit: Button
    private lateinit var tvStatus: TextView

    private lateinit var keyboard: PdaKeyboard

    /**
     * Starts empty and is replaced in `onCreate`. After each successful submit it is updated in
     * place with the returned `actual_quantity` and `status`, which every header and quantity
     * helper reads.
     */
    private var item: JSONObject = JSONObject()
    /**
     * Trimmed and uppercased, so " putaway " becomes "PUTAWAY". A missing or blank extra falls
     * back to "PUTAWAY". The value is passed to every sound call and to the records screen.
     */
    private var taskKey: String = "PUTAWAY"
    /**
     * When true, the item box expects an SN, code matching is skipped, and single-item submits
     * always send quantity "1".
     */
    private var serialManaged: Boolean = false
    /**
     * True only between submit's `post` and its callback. Scan handlers still write the scanned
     * text into their box but stop before acting on it.
     */
    private var busy: Boolean = false

    /** 目标库位下拉候选 */
    private var locationCandidates: List<PutawayLocationPicker.Candidate> = emptyList()
    /**
     * Set to true after the first response, whether it succeeded or failed. This lets
     * `pickLocation` tell "no answer yet" apart from "answered with nothing".
     */
    private var locationCandidatesLoaded: Boolean = false
    /**
     * Holds the message of the last failed candidate load and is cleared on success.
     * `pickLocation` shows it as the reason when the list is empty.
     */
    private var locationCandidateError: String = ""

    /**
     * Both values stay null until the inbound item query returns a row. An unparseable field turns
     * the value back to null, while a failed query leaves the previous values in place.
     */
    private var inboundReceived: BigDecimal? = null
    private var inboundPutaway: BigDecimal? = null

    /**
     * Chooses the background, stroke and text colours of the status box. WARN also plays the warn
     * sound; ERROR plays the fail sound and toasts non-empty text.
     */
    private enum class StatusState { INFO, BUSY, OK, WARN, ERROR }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_putaway)

        // An absent extra is passed to `parseItem` as null.
        item = parseItem(intent?.getStringExtra(EXTRA_ITEM_JSON))
        taskKey = intent?.getStringExtra(EXTRA_TASK_KEY)?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
            ?: "PUTAWAY"
        serialManaged = intent?.getBooleanExtra(EXTRA_SERIAL_MANAGED, false) ?: false

        bindViews()

        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()
        titleBar.setRightButton(RECORD_BUTTON) { openOperationRecords() }

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        // Setting `showSoftInputOnFocus` to false keeps the system keyboard from opening when the
        // quantity field gets focus, so typing goes through the bound PDA keyboard.
        disableSystemIme(etActual)

        bindScanBox(R.id.etLocationCode) { code -> onLocationScanned(code) }
        etContainerCode.setOnScanSubmit { code -> onContainerScanned(code) }
        etItemCode.setOnScanSubmit { code -> onItemScanned(code) }
        btnSubmit.setOnClickListener { submit() }
        btnPickLocation.setOnClickListener { pickLocation() }

        // 启动就把候选库位拉好；候选为空时点「选库位」会再试一遍
        loadLocationCandidates(silent = true)

        // These steps run in order: first the header and default quantity are shown from item data
        // alone, then `loadInboundQuantities` renders again and may lower the default once
        // received/putaway figures arrive. `announce = false` keeps startup free of messages and
        // sounds.
        renderHeader()
        initUnit()
        applySerialMode()
        fillDefaultQuantity()
        syncEntryVisibility(announce = false)
        loadInboundQuantities { fillDefaultQuantity(); syncEntryVisibility(announce = false) }

        // Only a warning is shown; the page stays fully usable for other task types.
        if (taskKey != "PUTAWAY") {
            setStatus("注意：本页只用于上架任务，当前任务类型为 $taskKey", StatusState.WARN)
        }
        if (!SessionStore.isLoggedIn()) {
            expireSession()
        }
    }

    override fun onDestroy() {
        // Wrapped in `runCatching` so a failure in `release` cannot stop `super.onDestroy` from
        // running.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    private fun openOperationRecords() {
        if (busy) return
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK return from the records screen opened with `REQUEST_OPERATION_RECORD`
        // triggers a refresh.
        if (requestCode != REQUEST_OPERATION_RECORD || resultCode != RESULT_OK) return
        // Re-renders the header from `item` and updates entry visibility silently. The inbound
        // figures are not reloaded here, and nothing happens if the activity is finishing or
        // `exists` is false.
        TaskItemRefresh.refresh(item) { exists ->
            if (isFinishing || !exists) return@refresh
            renderHeader()
            setStatus("已刷新明细数量与状态", StatusState.INFO)
            syncEntryVisibility(announce = false)
        }
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        tvItemTitle = findViewById(R.id.tvItemTitle)
        tvItemInfo = findViewById(R.id.tvItemInfo)
        tvQtySummary = findViewById(R.id.tvQtySummary)
        llEntry = findViewById(R.id.llEntry)
        etLocationCode = findViewById(R.id.etLocationCode)
        btnPickLocation = findViewById(R.id.btnPickLocation)
        etContainerCode = findViewById(R.id.etContainerCode)
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvStatus = findViewById(R.id.tvStatus)
        // Resets the status box to INFO styling. The text is empty, so no toast is shown.
        setStatus("", StatusState.INFO)
    }

    // ==================== 目标库位候选（启动预加载）====================

    /**
     * 拉取本仓库位候选。
     * 失败时仍可直接扫描/手输库位码。
     */
    private fun loadLocationCandidates(silent: Boolean, onDone: ((Boolean) -> Unit)? = null) {
        // `optString` yields an empty string when `warehouse_id` is absent; that value is passed
        // on as is.
        val warehouseId = item.optString("warehouse_id")
        val api = Api.resolveApi("km_wms_location_list_query", "/api/v3/wms/location/list/query")
        ApiClient.getList(api, PutawayLocationPicker.queryParams(warehouseId)) { r ->
            if (isFinishing) return@getList
            // Set before `ok` is checked, so a failed load also counts as loaded.
            locationCandidatesLoaded = true
            if (!r.ok) {
                locationCandidates = emptyList()
                locationCandidateError = r.msg.ifEmpty { "加载失败" }
                if (!silent) {
                    setStatus("库位候选加载失败：$locationCandidateError（可直接扫描/手输库位码）", StatusState.WARN)
                }
                onDone?.invoke(false)
                return@getList
            }
            locationCandidateError = ""
            // When the response has no rows, an empty array is parsed, which leaves the candidate
            // list empty.
            locationCandidates = PutawayLocationPicker.parse(r.data?.rows ?: JSONArray())
            // `silent` suppresses only the warnings; `onDone` is still invoked in both branches.
            if (!silent && locationCandidates.isEmpty()) {
                setStatus("没有可用的正式库位候选（需在后台加库位；也可直接扫描/手输库位码）", StatusState.WARN)
            }
            onDone?.invoke(true)
        }
    }

    /** 「选库位」按钮：候选已就绪则弹窗；没准备好就重新拉一次 */
    private fun pickLocation() {
        if (busy) return
        // If no response has come back yet, this reloads non-silently. The callback re-enters
        // `pickLocation` only on success, and by then `locationCandidatesLoaded` is true, so the
        // second pass cannot loop.
        if (!locationCandidatesLoaded) {
            setStatus("正在加载库位候选，请稍候...", StatusState.BUSY)
            // 重新拉一次；拉取成功后再回到选择流程
            loadLocationCandidates(silent = false) { ok -> if (ok && !isFinishing) pickLocation() }
            return
        }
        // Loaded but empty: the operator is told to scan instead, and a silent reload runs so that
        // a later tap may find candidates.
        if (locationCandidates.isEmpty()) {
            val reason = locationCandidateError.ifEmpty { "没有正式库位（type 非 STAGING_DOCK、未停用、本仓）" }
            setStatus("没有可选的库位：$reason，请直接扫描/手输库位码", StatusState.WARN)
            loadLocationCandidates(silent = true)   // 顺手再试一次
            return
        }
        val labels = locationCandidates.map { it.label }.toTypedArray()
        runCatching {
            AlertDialog.Builder(this)
                .setTitle("选择目标库位")
                .setItems(labels) { _, which ->
                    val chosen = locationCandidates.getOrNull(which) ?: return@setItems
                    etLocationCode.setText(chosen.code)
                    setStatus("已选目标库位：${chosen.label}，请扫描托盘码或货品编码", StatusState.OK)
                    GunSound.playOk(taskKey)
                    // After a pick, focus moves to the pallet box, the next expected scan.
                    etContainerCode.focusAndSelectAll()
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    // ==================== 明细与头部 ====================

    private fun renderHeader() {
        tvItemTitle.text = itemDisplayTitle()
        val info = itemInfoLine()
        tvItemInfo.text = info
        tvItemInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
        val unit = unit()
        // `toPlainString` avoids exponent notation; for example 1E+1 prints as "10".
        val remaining = quantityWithUnit(remainingQty().toPlainString(), unit)
        val done = quantityWithUnit(doneQty().toPlainString(), unit)
        val summary = StringBuilder("待上架 $remaining　已上架 $done")
        // The "已收" segment is appended only when the inbound received quantity is known and
        // greater than zero.
        inboundReceivedQty()?.let { received ->
            if (received.compareTo(BigDecimal.ZERO) > 0) {
                summary.append("　已收 ").append(quantityWithUnit(received.toPlainString(), unit))
            }
        }
        tvQtySummary.text = summary.toString()
    }

    private fun initUnit() {
        val unit = unit()
        // When the item has no unit, the unit label is hidden rather than left blank.
        if (unit.isEmpty()) { tvUnit.visibility = View.GONE } else { tvUnit.visibility = View.VISIBLE; tvUnit.text = unit }
    }

    private fun applySerialMode() {
        tvItemCodeLabel.text = if (serialManaged) "SN" else "货品"
        etItemCode.hint = if (serialManaged) "扫描 SN（一件一提交）" else "扫描货品编码"
    }

    /** 默认数量：默认上架 剩余待上架数量 */
    private fun fillDefaultQuantity() {
        val remaining = remainingQty()
        // If nothing remains (for example plan 10, actual 10), the field is left empty so the
        // operator must type a quantity.
        etActual.setText(if (remaining.compareTo(BigDecimal.ZERO) > 0) plainQuantity(remaining.toPlainString()) else "")
    }

    private fun syncEntryVisibility(announce: Boolean = true) {
        val status = item.optString("status").uppercase()
        // COMPLETED and CANCELLED items cannot take further putaway.
        val locked = status == "COMPLETED" || status == "CANCELLED"
        val received = inboundReceivedQty()
        val putaway = inboundPutawayQty()
        // 入库侧已有已收数量且已无待上架余量时，同样不能继续上架
        val exhausted = !locked && received != null && putaway != null &&
            received.compareTo(BigDecimal.ZERO) > 0 &&
            remainingQty().compareTo(BigDecimal.ZERO) <= 0
        llEntry.visibility = if (locked || exhausted) View.GONE else View.VISIBLE
        // With `announce = false`, only visibility changes; no status text or sound.
        if (!announce) return
        if (locked) {
            setStatus("当前明细状态为 ${statusText()}，不能继续上架", StatusState.WARN)
        } else if (exhausted) {
            val unit = unit()
            setStatus(
                "该入库明细已无可上架数量（已收 ${quantityWithUnit(received!!.toPlainString(), unit)}" +
                    "　已上架 ${quantityWithUnit(doneQty().toPlainString(), unit)}），不能继续上架",
                StatusState.WARN
            )
        }
    }

    // ==================== 扫描流程 ====================

    private fun onLocationScanned(code: String) {
        // The scanned text is written even while busy; only the follow-up is skipped.
        etLocationCode.setText(code)
        if (busy) return
        etContainerCode.focusAndSelectAll()
        // 在候选中则显示库位名称；不在候选时提示，但仍按扫描的编码提交
        val onList = locationCandidatesLoaded && PutawayLocationPicker.findByCode(locationCandidates, code) != null
        when {
            onList -> setStatus("目标库位 ${PutawayLocationPicker.findByCode(locationCandidates, code)!!.label}，请扫描托盘码（整托）或货品编码（单品）", StatusState.OK)
            // A code that is missing from a non-empty candidate list gets a warning but is still
            // kept. When there are no candidates at all, any code is accepted without a warning.
            locationCandidates.isNotEmpty() -> setStatus("目标库位 $code（不在候选列表：可能不是正式库位或已停用），仍按该编码提交", StatusState.WARN)
            else -> setStatus("目标库位 $code，请扫描托盘码（整托）或货品编码（单品）", StatusState.OK)
        }
    }

    private fun onContainerScanned(code: String) {
        etContainerCode.setText(code)
        if (busy) return
        // The pallet code is not checked here; focus simply moves to the submit button.
        setStatus("已识别托盘 $code（整托上架），按「提交」执行", StatusState.OK)
        btnSubmit.requestFocus()
    }

    private fun onItemScanned(code: String) {
        etItemCode.setText(code)
        if (busy) return
        // Returns a message for an empty or non-matching code, and null when the code is
        // acceptable.
        val mismatch = validateItemCode(code)
        if (mismatch != null) {
            setStatus(mismatch, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }
        if (serialManaged) {
            // SN 管理：一件一提交，数量固定 1
            etActual.setText("1")
            setStatus("已扫 SN $code，按「提交」上架 1 件", StatusState.OK)
        } else {
            etActual.requestFocus()
        }
    }

    // ==================== 提交 ====================

    private fun submit() {
        if (busy) return
        // The entry row is hidden when the item is locked, exhausted or invalidated, so submit
        // refuses in all these cases.
        if (llEntry.visibility != View.VISIBLE) {
            setStatus("当前明细状态为 ${statusText()}，不能继续上架", StatusState.WARN)
            return
        }
        // Location, pallet and item codes are trimmed and uppercased before they are checked or
        // sent.
        val location = normalizeCode(etLocationCode.text?.toString().orEmpty())
        if (location.isEmpty()) {
            setStatus("请先扫描目标库位", StatusState.ERROR)
            etLocationCode.focusAndSelectAll()
            return
        }
        val container = normalizeCode(etContainerCode.text?.toString().orEmpty())
        val itemInput = normalizeCode(etItemCode.text?.toString().orEmpty())
        val qtyInput = etActual.text?.toString()?.trim().orEmpty()

        val itemId = itemId()
        // Without an id the request cannot name the task item, so nothing is sent.
        if (itemId.isEmpty()) {
            setStatus("明细数据缺少 id，无法提交", StatusState.ERROR)
            return
        }

        // 组 data：无托盘码走单品（校验货品，数量必填）；有托盘码走整托（数量选填）
        val data = JSONObject()
        data.put("id", itemId)
        data.put("to_location_code", location)
        // Single-item path: the item code must pass `validateItemCode` and the quantity is
        // required.
        if (container.isEmpty()) {
            val mismatch = validateItemCode(itemInput)
            if (mismatch != null) {
                setStatus(mismatch, StatusState.ERROR)
                etItemCode.focusAndSelectAll()
                return
            }
            if (qtyInput.isEmpty()) {
                setStatus("请输入上架数量", StatusState.ERROR)
                etActual.requestFocus()
                return
            }
            // The pattern check runs first, so text such as "abc" is rejected before `BigDecimal`
            // could throw. "0" and "-2" pass the pattern but fail the greater-than-zero check.
            if (!DECIMAL_PATTERN.matches(qtyInput) || BigDecimal(qtyInput).compareTo(BigDecimal.ZERO) <= 0) {
                setStatus("上架数量必须大于 0", StatusState.ERROR)
                etActual.requestFocus()
                return
            }
            // SN 管理：一件一提交，数量固定 1（SN 手输、或未经扫描替换的默认数量也一样）
            data.put("actual_quantity", if (serialManaged) "1" else qtyInput)
            // 单品带上输入的货品编码
            data.put("scan_code", itemInput)
        } else {
            // In pallet mode the pallet code goes out as both container_code and scan_code, and
            // quantity is optional. Quantity text the pattern rejects is dropped without a
            // message, and the request is sent without actual_quantity; zero or below is refused.
            data.put("container_code", container)
            // scan_code 也传托盘码
            data.put("scan_code", container)
            // 数量选填：填了合法数字才传
            if (qtyInput.isNotEmpty() && DECIMAL_PATTERN.matches(qtyInput)) {
                // Only a quantity that passes the pattern reaches this check; "0" is refused here.
                if (BigDecimal(qtyInput).signum() <= 0) {
                    setStatus("上架数量必须大于 0", StatusState.ERROR)
                    etActual.requestFocus()
                    return
                }
                data.put("actual_quantity", qtyInput)
            }
        }

        // `busy` is set before the request goes out, so a second tap or scan cannot start another
        // submit.
        setBusy(true)
        setStatus("正在提交上架...", StatusState.BUSY)
        val api = Api.resolveApi("km_wms_task_item_scan_execute", "/api/v3/wms/task/item/scan/execute")
        ApiClient.post(api, JSONObject().put("data", data)) { r ->
            setBusy(false)
            if (!r.ok) {
                setStatus(if (r.msg.isEmpty()) "上架失败" else r.msg, StatusState.ERROR)
                // 明细已失效 → 锁死入口
                if (TaskValidity.isInvalidated(r.msg)) {
                    llEntry.visibility = View.GONE
                }
                return@post
            }
            // 已完成以返回的 data.status 为准
            val result = r.data?.optJSONObject("data")
            if (result == null) {
                setStatus("上架失败：响应里没有 data", StatusState.ERROR)
                return@post
            }
            val actualQty = result.optString("actual_quantity")
            // Only non-empty fields overwrite `item`, so a reply without a status keeps the
            // previous one.
            if (actualQty.isNotEmpty()) item.put("actual_quantity", actualQty)
            val newStatus = result.optString("status")
            if (newStatus.isNotEmpty()) item.put("status", newStatus)
            // The comparison ignores case, so "completed" also counts as completed.
            val completed = newStatus.equals("COMPLETED", ignoreCase = true)

            // 下一枪准备：清货品码与托盘码，库位码保留；未完成则光标回货品码
            etItemCode.setText("")
            etContainerCode.setText("")
            // The header and default quantity now use the updated `item` but still the old inbound
            // figures, until the reload below finishes.
            renderHeader()
            fillDefaultQuantity()
            setStatus("上架成功" + (if (completed) "，任务已完成" else "，可继续上架"), StatusState.OK)
            GunSound.playOk(taskKey)
            if (completed) {
                // The status is now COMPLETED, so this hides the entry row without a second
                // message.
                syncEntryVisibility(announce = false)
            } else {
                etItemCode.focusAndSelectAll()
            }
            // 刷新明细与入库数量，显示本次提交后的已收/已上架
            TaskItemRefresh.refresh(item) { exists ->
                if (isFinishing || !exists) return@refresh
                // The inbound reload runs only after the item refresh reports that the item still
                // exists.
                loadInboundQuantities {
                    // 上架刚提交，默认上架量按最新待上架重填；完成后入口已隐藏则不动
                    if (llEntry.visibility == View.VISIBLE) fillDefaultQuantity()
                }
            }
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        // Only the submit button is disabled; the other handlers check `busy` themselves.
        btnSubmit.isEnabled = !value
    }

    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        val bgRes = when (state) {
            StatusState.INFO -> R.color.gun_status_bg
            StatusState.BUSY -> R.color.gun_status_busy_bg
            StatusState.OK -> R.color.gun_status_ok_bg
            StatusState.WARN -> R.color.gun_status_warn_bg
            StatusState.ERROR -> R.color.gun_status_error_bg
        }
        val strokeRes = when (state) {
            StatusState.INFO -> R.color.gun_status_stroke
            StatusState.BUSY -> R.color.gun_status_busy_stroke
            StatusState.OK -> R.color.gun_status_ok_stroke
            StatusState.WARN -> R.color.gun_status_warn_stroke
            StatusState.ERROR -> R.color.gun_status_error_stroke
        }
        val textRes = when (state) {
            StatusState.INFO -> R.color.gun_status_text
            StatusState.BUSY -> R.color.gun_status_busy_text
            StatusState.OK -> R.color.gun_status_ok_text
            StatusState.WARN -> R.color.gun_status_warn_text
            StatusState.ERROR -> R.color.gun_status_error_text
        }
        // A new rounded drawable is built on each call, using the border width and corner radius
        // from dimension resources.
        tvStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(bgRes))
            setStroke(dim(R.dimen.gun_card_border), color(strokeRes))
            cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.setTextColor(color(textRes))
        // Only non-empty ERROR text is toasted; the empty INFO reset in `bindViews` stays silent.
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        when (state) {
            StatusState.WARN -> GunSound.playWarn(taskKey)
            StatusState.ERROR -> GunSound.playFail(taskKey)
            else -> {}
        }
    }

    // ==================== 辅助 ====================

    private fun parseItem(json: String?): JSONObject = parseJsonObject(json, "明细")

    private fun itemId(): String = item.optString("id")

    /** 入库单明细：按 document_item_id 单独拉一次已收/已上架数量。 */
    private fun loadInboundQuantities(onDone: (() -> Unit)? = null) {
        // Only items of the inbound document type that have a `document_item_id` are queried.
        // Otherwise `onDone` runs at once, so callers' follow-up steps still happen.
        val documentItemId = item.optString("document_item_id")
        if (documentItemId.isEmpty() ||
            item.optString("document_type") != API_DOCUMENT_TYPE_INBOUND
        ) {
            onDone?.invoke()
            return
        }
        // The query filters for the single inbound item whose id equals `document_item_id`, asking
        // for one page of size 1.
        val filters = JSONArray().put(
            JSONObject()
                .put("field", "id")
                .put("value", documentItemId)
                .put("op", "eq")
        )
        val fields = JSONArray().apply { Api.INBOUND_ITEM_QTY_FIELDS.forEach { put(it) } }
        val body = JSONObject()
            .put("filters", filters)
            .put("fields", fields)
            .put("page", 1)
            .put("pageSize", 1)
        val api = Api.resolveApi(
            "km_wms_inbound_order_item_list_query",
            "/api/v3/wms/inbound/order/item/list/query"
        )
        ApiClient.getList(api, body) { r ->
            val fresh = if (r.ok) r.data?.rows?.optJSONObject(0) else null
            if (fresh != null) {
                inboundReceived = decimalOrNull(fresh.optString("received_quantity"))
                inboundPutaway = decimalOrNull(fresh.optString("putaway_quantity"))
            }
            // The header is re-rendered after every response, successful or not, unless the
            // activity is finishing.
            if (!isFinishing) {
                renderHeader()
                onDone?.invoke()
            }
        }
    }

    /** 已收：入库明细数量；未查到时为 null。 */
    private fun inboundReceivedQty(): BigDecimal? = inboundReceived

    /** 已上架：入库明细数量；未查到时为 null。 */
    private fun inboundPutawayQty(): BigDecimal? = inboundPutaway

    /**
     * Unlike `toDecimal`, this returns null for missing or invalid text, so callers can tell
     * "unknown" apart from zero.
     */
    private fun decimalOrNull(value: String): BigDecimal? =
        if (value.isNotEmpty() && DECIMAL_PATTERN.matches(value)) runCatching { BigDecimal(value) }.getOrNull() else null

    /** 本页已上架数量：优先用入库明细已上架；查不到时退回当前明细累计数量。 */
    private fun doneQty(): BigDecimal = inboundPutawayQty()
        ?: toDecimal(item.optString("actual_quantity"))

    /** 当前明细任务上架累计数量：只表示本次 WMS 任务明细，不等同于单据累计已上架。 */
    private fun taskDoneQty(): BigDecimal = toDecimal(item.optString("actual_quantity"))

    /**
     * 待上架 = min(计划数 - 当前明细已上架, 已收 - 入库已上架)，不小于 0。
     * 后者只在已收大于 0 时参与比较。
     */
    private fun remainingQty(): BigDecimal {
        val plan = toDecimal(item.optString("plan_quantity"))
        val taskDone = taskDoneQty()
        var remaining = plan.subtract(taskDone)
        val received = inboundReceivedQty()
        val putaway = inboundPutawayQty()
        if (received != null && putaway != null && received.compareTo(BigDecimal.ZERO) > 0) {
            val receivedRemaining = received.subtract(putaway)
            // The comparison uses `>=`, so when both sides are equal the inbound value is taken,
            // with the same result.
            if (remaining.compareTo(receivedRemaining) >= 0) remaining = receivedRemaining
        }
        return if (remaining.compareTo(BigDecimal.ZERO) > 0) remaining else BigDecimal.ZERO
    }

    private fun toDecimal(value: String): BigDecimal =
        if (value.isNotEmpty() && DECIMAL_PATTERN.matches(value)) runCatching { BigDecimal(value) }.getOrDefault(BigDecimal.ZERO) else BigDecimal.ZERO

    private fun unit(): String = itemUnitOf(item)

    private fun itemDisplayTitle(): String = itemTitleOf(item)

    private fun itemInfoLine(): String = itemInfoLineOf(item)

    private fun statusText(): String = taskStatusTextOf(item)

    // ==================== 货品校验 ====================

    private fun validateItemCode(scanned: String): String? {
        // An empty code is always rejected. After that, SN mode accepts any code, and normal mode
        // accepts any code when the item has neither `item_code` nor `item_barcode`.
        val code = normalizeCode(scanned)
        if (code.isEmpty()) {
            return if (serialManaged) "请扫描 SN" else "请输入或扫描货品编码"
        }
        if (serialManaged) return null
        val expected = listOf(item.optString("item_code"), item.optString("item_barcode"))
            .map { normalizeCode(it) }
            .filter { it.isNotEmpty() }
        if (expected.isEmpty()) return null
        // A match against either the item code or the barcode passes. Both sides are trimmed and
        // uppercased, so case differences do not matter.
        if (expected.contains(code)) return null
        return "货品不匹配：当前明细货品为 ${itemDisplayTitle()}"
    }

    private fun normalizeCode(value: String): String = value.trim().uppercase()

    private fun disableSystemIme(edit: EditText) {
        // `showSoftInputOnFocus` is only set on API 21 and above; older devices keep the default
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) edit.showSoftInputOnFocus = false
    }

    private fun dim(id: Int): Int = resources.getDimensionPixelSize(id)
    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_TASK_KEY = "taskKey"
        const val EXTRA_SERIAL_MANAGED = "serialManaged"
        private const val TITLE = "上架"
        private const val RECORD_BUTTON = "记录"
        // `onActivityResult` checks this code before refreshing.
        private const val REQUEST_OPERATION_RECORD = 113
        // Compared exactly against the item's `document_type`, so case must match.
        private const val API_DOCUMENT_TYPE_INBOUND = "WMS_INBOUND_ORDER"

        // Accepts an optional minus sign and digits, with an optional fraction: "3", "1.5" and
        // "-2" pass, while ".5", "1.", "+1" and "1e3" fail.
        private val DECIMAL_PATTERN = Regex("^-?\\d+(\\.\\d+)?$")
    }
}
