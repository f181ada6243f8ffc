/*
 * Receives goods for one serial-managed task line. Each scan is resolved by BarcodeResolve and
 * routed by its type: a serial or a box code becomes a batch of serials, a GTIN shows the item
 * match and order line, and anything else is rejected. startBatch checks the lot and date fields.
 * receiveSerialsBatchNext then takes one serial at a time and calls submitSerial, whose callback
 * returns for the next serial until onSerialBatchDone reports the result. The busy flag is set
 * while a resolve or batch runs, and scans and the record button are ignored until it clears.
 * receivedSerials and the row list grow only on a response carrying data.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.net.ApiResult
import com.kj.gun.ui.base.DetailStatus
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.base.itemTitleOf
import com.kj.gun.ui.base.taskStatusTextOf
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText

import java.util.ArrayDeque
import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Takes the next serial of a batch and submits it; an empty queue ends the batch. Each serial is
 * one receive request, and its [ReceiveSerialsNextCallback] calls back here for the next one.
 */
internal fun receiveSerialsBatchNext(
    pending: ArrayDeque<String>,
    activity: ReceiveSnActivity,
    failures: ArrayList<String>,
    okCount: Ref.IntRef,
    total: Int
) {
    // A batch still running when the page closes simply stops.
    if (activity.isFinishing) return
    // poll removes the head, so serials go out in the order startBatch queued them and each serial
    // goes out at most once.
    val serial = pending.poll()
    if (serial == null) {
        // okCount and failures start at zero and empty in startBatch and are handed to nothing but
        // ReceiveSerialsNextCallback and this call, so the totals come from that callback.
        activity.onSerialBatchDone(okCount.element, failures, total)
        return
    }
    // The request is asynchronous, so the next serial is taken only after this one's answer, and
    // one batch never has two receive requests in flight.
    activity.submitSerial(serial, ReceiveSerialsNextCallback(okCount, activity, failures, serial, pending, total))
}

/**
 * SN 收货页（SN 管理明细）。
 *
 * 扫 SN：逐个收货，每个 SN 一次收货请求（带 request_id，可安全重放）；
 * 扫箱码：箱内属于本明细、本页尚未收过的 SN 依次收货；
 * 扫 GTIN：识别货品与包装，并显示本单行号。
 */
class ReceiveSnActivity : ScanActivity() {

    /**
     * The EXTRA_ keys are read in onCreate, and REQUEST_OPERATION_RECORD is the code
     * onActivityResult checks for the record page.
     */
    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_TASK_KEY = "taskKey"
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LOCATION_LABEL = "locationLabel"

        private const val TITLE = "SN 收货"
        private const val RECORD_BUTTON = "记录"
        private const val REQUEST_OPERATION_RECORD = 73
    }

    /**
     * Parsed from EXTRA_ITEM_JSON. Rendering, scan checks, batch validation and every request body
     * read fields such as id, document_item_id, status and the lot settings from it.
     */
    internal var item: JSONObject = JSONObject()
    /**
     * The default is replaced in onCreate by receiveTaskKey. It selects the sounds in setStatus
     * and is passed to the record page.
     */
    private var taskKey: String = "RECEIVE"
    /**
     * Blank or missing in the intent leaves this empty, and then startBatch refuses every batch.
     */
    private var locationId: String = ""
    private var locationLabel: String = ""
    /**
     * Set before each BarcodeResolve, GtinResolve and batch, and cleared in their callbacks or in
     * onSerialBatchDone.
     */
    private var busy = false

    /** 本次进入页面后收货成功的 SN，按收货顺序。 */
    private val receivedSerials = LinkedHashSet<String>()

    /**
     * All views are assigned in bindViews, which onCreate calls before any render. Reading one
     * earlier throws because it is lateinit.
     */
    private lateinit var titleBar: GunTitleBar
    private lateinit var tvItemTitle: TextView
    private lateinit var tvItemInfo: TextView
    private lateinit var tvQtyPlan: TextView
    private lateinit var tvQtyDone: TextView
    private lateinit var tvCurrentLocation: TextView
    private lateinit var llEntry: LinearLayout
    private lateinit var etSerial: ScanEditText
    internal lateinit var tvGtinResult: TextView
    private lateinit var llProductionLot: LinearLayout
    private lateinit var etProductionBatch: EditText
    private lateinit var llSupplierLot: LinearLayout
    private lateinit var etSupplierBatch: EditText
    private lateinit var llProductionDate: LinearLayout
    private lateinit var etProductionDate: EditText
    private lateinit var llExpiryDate: LinearLayout
    private lateinit var etExpiryDate: EditText
    private lateinit var tvReceivedCount: TextView
    private lateinit var llReceived: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var keyboard: PdaKeyboard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_sn)

        item = parseJsonObject(intent?.getStringExtra(EXTRA_ITEM_JSON), "明细")
        taskKey = receiveTaskKey(intent?.getStringExtra(EXTRA_TASK_KEY))
        // A missing extra becomes an empty string, never null.
        locationId = intent?.getStringExtra(EXTRA_LOCATION_ID)?.trim().orEmpty()
        locationLabel = intent?.getStringExtra(EXTRA_LOCATION_LABEL)?.trim().orEmpty()

        bindViews()
        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()
        titleBar.setRightButton(RECORD_BUTTON) { openOperationRecords() }

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        // The serial box already suppresses the soft keyboard itself, so only these four fields
        // need it turned off.
        listOf(etProductionBatch, etSupplierBatch, etProductionDate, etExpiryDate)
            .forEach { disableSystemIme(it) }
        // Codes submitted from the serial box go to onScanned.
        bindScanBox(R.id.etSerial) { code -> onScanned(code) }

        renderHeader()
        renderQtySummary()
        renderLocation()
        applyLotFieldVisibility(item, llProductionLot, llSupplierLot, llProductionDate, llExpiryDate)
        // The fields are prefilled from the line. optString gives an empty string for a missing
        // key, so the field starts blank.
        etProductionBatch.setText(item.optString("production_lot_no"))
        etSupplierBatch.setText(item.optString("supplier_lot_no"))
        etProductionDate.setText(item.optString("production_date"))
        etExpiryDate.setText(item.optString("expiry_date"))
        tvGtinResult.text = "${GtinResolve.TAG_GTIN}：识别货品、包装与行号"
        renderReceivedCount()
        setStatus("请扫描 SN / 箱码", DetailStatus.INFO)
        // syncEntryVisibility must run before announceIfLocked, because announceIfLocked reads the
        // entry area's visibility.
        syncEntryVisibility()
        announceIfLocked()

        if (!SessionStore.isLoggedIn()) {
            expireSession()
        }
    }

    override fun onDestroy() {
        // runCatching keeps a failed release from skipping super.onDestroy.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        tvItemTitle = findViewById(R.id.tvItemTitle)
        tvItemInfo = findViewById(R.id.tvItemInfo)
        tvQtyPlan = findViewById(R.id.tvQtyPlan)
        tvQtyDone = findViewById(R.id.tvQtyDone)
        tvCurrentLocation = findViewById(R.id.tvCurrentLocation)
        llEntry = findViewById(R.id.llEntry)
        etSerial = findViewById(R.id.etSerial)
        tvGtinResult = findViewById(R.id.tvGtinResult)
        llProductionLot = findViewById(R.id.llProductionLot)
        etProductionBatch = findViewById(R.id.etProductionBatch)
        llSupplierLot = findViewById(R.id.llSupplierLot)
        etSupplierBatch = findViewById(R.id.etSupplierBatch)
        llProductionDate = findViewById(R.id.llProductionDate)
        etProductionDate = findViewById(R.id.etProductionDate)
        llExpiryDate = findViewById(R.id.llExpiryDate)
        etExpiryDate = findViewById(R.id.etExpiryDate)
        tvReceivedCount = findViewById(R.id.tvReceivedCount)
        llReceived = findViewById(R.id.llReceived)
        tvStatus = findViewById(R.id.tvStatus)
    }

    private fun renderHeader() {
        renderItemHeader(item, tvItemTitle, tvItemInfo)
    }

    /** 计划 / 已收数量；每个 SN 收货成功后由回调刷新。 */
    internal fun renderQtySummary() {
        renderReceiveQty(item, tvQtyPlan, tvQtyDone)
    }

    private fun renderLocation() {
        tvCurrentLocation.text = receiveLocationText(locationLabel, locationId)
    }

    /**
     * 已完成 / 已取消的明细隐藏扫码区。Only the visibility changes here; the batch result or
     * [announceIfLocked] tells the user.
     */
    internal fun syncEntryVisibility() {
        val terminal = isReceiveClosed(item)
        llEntry.visibility = if (terminal) View.GONE else View.VISIBLE
    }

    private fun announceIfLocked() {
        // The check goes by what is shown, so the warning matches whether the scan area is hidden.
        if (llEntry.visibility != View.VISIBLE) {
            setStatus("当前明细状态为 ${taskStatusTextOf(item)}，不能继续收货", DetailStatus.WARN)
        }
    }

    private fun renderReceivedCount() {
        tvReceivedCount.text = "本次已收 ${receivedSerials.size} 个"
    }

    // ==================== 扫码 ====================

    private fun onScanned(code: String) {
        // The code is shown even while busy, but the scan itself is then dropped, not queued.
        etSerial.setText(code)
        if (busy) return
        if (llEntry.visibility != View.VISIBLE) {
            announceIfLocked()
            return
        }
        // Setting busy before the asynchronous resolve makes a second scan during the wait return
        // at the check above.
        busy = true
        setStatus("正在识别 $code ...", DetailStatus.BUSY)
        val warehouseId = item.optString("warehouse_id")
        val docId = item.optString("document_id")
        val taskId = item.optString("task_id")
        BarcodeResolve.resolve(code, warehouseId, docId, taskId) { r ->
            busy = false
            if (isFinishing) return@resolve
            if (!r.ok) {
                if (ApiCode.isSessionExpired(r.code)) expireSession() else rejectScan(r.warningText())
                return@resolve
            }
            when {
                r.notFound -> rejectScan("条码未识别：$code")
                r.isGtin -> onGtinScanned(code)
                // The serial number from the resolver is preferred, and the raw scanned code is
                // used only when that is empty.
                r.isSerial -> onSerialScanned(r.serialNumber.ifEmpty { code }, r)
                r.isContainer -> onBoxScanned(code, r)
                r.isItem -> {
                    setStatus("扫到的是货品码 $code，本明细为 SN 管理，请扫描 SN 或箱码", DetailStatus.WARN)
                    etSerial.focusAndSelectAll()
                }
                else -> rejectScan("该条码不能用于收货：${r.typeName.ifEmpty { r.barcodeType }} $code")
            }
        }
    }

    private fun rejectScan(message: String) {
        setStatus(message, DetailStatus.ERROR)
        etSerial.focusAndSelectAll()
    }

    /** SN：须属于本单、本明细，且尚未收货。 */
    private fun onSerialScanned(serial: String, r: BarcodeResolve.Result) {
        val orderItemId = item.optString("document_item_id")
        when {
            !r.serialInThisOrder -> rejectScan("SN 不属于本单：$serial")
            // The local set also catches serials received earlier on this page, even when the
            // resolver does not report them as received.
            r.serialReceived || serial in receivedSerials ->
                rejectScan("SN 已收货：$serial" + if (r.serialStatusName.isNotEmpty()) "（${r.serialStatusName}）" else "")
            // The line is compared only when both ids are present. If either is empty, the serial
            // passes this check.
            r.serialOrderItemId.isNotEmpty() && orderItemId.isNotEmpty() && r.serialOrderItemId != orderItemId ->
                rejectScan("SN 不属于当前明细：$serial")
            else -> startBatch(listOf(serial))
        }
    }

    /** 箱码：箱内属于本明细、本页尚未收过的 SN 组成一批。 */
    private fun onBoxScanned(code: String, r: BarcodeResolve.Result) {
        val orderItemId = item.optString("document_item_id")
        // For example, a box holding A and C for this line (C already received here), B for
        // another line, and A twice gives the batch [A]. The line test is exact equality, so with
        // no document_item_id only serials with an empty line id pass.
        val batch = r.serials
            .filter { it.orderItemId == orderItemId }
            .map { it.serialNumber }
            .filter { it.isNotEmpty() && it !in receivedSerials }
            .distinct()
        if (batch.isEmpty()) {
            setStatus("箱 $code 内没有本明细待收的 SN", DetailStatus.WARN)
            etSerial.focusAndSelectAll()
            return
        }
        startBatch(batch)
    }

    /** GTIN：显示识别结果，并按货品编码查本单行号（GtinResultUpdater 回填）。 */
    private fun onGtinScanned(code: String) {
        // busy is set again here because the resolve callback that led here has already cleared
        // it.
        busy = true
        setStatus("正在识别 GTIN $code ...", DetailStatus.BUSY)
        GtinResolve.resolve(code) { r ->
            busy = false
            if (isFinishing) return@resolve
            if (!r.ok) {
                if (ApiCode.isSessionExpired(r.code)) {
                    expireSession()
                    return@resolve
                }
                tvGtinResult.text = r.msg
                rejectScan(r.msg)
                return@resolve
            }
            val summary = r.summaryText().ifEmpty { "GTIN $code" }
            tvGtinResult.text = summary
            // A different item only warns. It does not block the next serial scan.
            if (r.isSameItem(item.optString("item_code"))) {
                setStatus("已识别 GTIN $code，请扫描 SN", DetailStatus.OK)
            } else {
                setStatus("GTIN 货品与当前明细不一致：当前明细货品为 ${itemTitleOf(item)}", DetailStatus.WARN)
            }
            etSerial.focusAndSelectAll()
            // The production lot is read at the moment of the scan. The match result goes to
            // GtinResultUpdater together with the summary already shown.
            GtinResolve.matchLine(
                item.optString("document_id"),
                r.itemCode,
                etProductionBatch.text?.toString()?.trim().orEmpty(),
                GtinResultUpdater(this, summary)
            )
        }
    }

    // ==================== 收货 ====================

    /**
     * 批号与日期的必填 / 区间校验与收货确认页相同；通过后逐个提交。
     */
    private fun startBatch(serials: List<String>) {
        // The location is checked first, so a missing location is reported before any lot or date
        // problem.
        if (locationId.isEmpty()) {
            rejectScan("请重新选择收货库位")
            return
        }
        val productionLot = etProductionBatch.text?.toString()?.trim().orEmpty()
        val productionDate = etProductionDate.text?.toString()?.trim().orEmpty()
        val expiryDate = etExpiryDate.text?.toString()?.trim().orEmpty()
        if (Api.isLotManaged(item) && productionLot.isEmpty()) {
            setStatus("请输入生产批号", DetailStatus.ERROR)
            etProductionBatch.requestFocus()
            return
        }
        if (Api.isShelfLifeManaged(item) && productionDate.isEmpty()) {
            setStatus("请输入生产日期", DetailStatus.ERROR)
            etProductionDate.requestFocus()
            return
        }
        // This is a plain string comparison, which follows date order only when both values share
        // one fixed-width, year-first format.
        if (productionDate.isNotEmpty() && expiryDate.isNotEmpty() && productionDate > expiryDate) {
            setStatus("生产日期不能晚于有效期至", DetailStatus.ERROR)
            etProductionDate.requestFocus()
            return
        }
        // busy stays set through the whole batch and is cleared only in onSerialBatchDone.
        busy = true
        setStatus("正在收货 ${serials.size} 个 SN ...", DetailStatus.BUSY)
        // The list is copied into a fresh queue, with an empty failure list and a counter that
        // starts at 0. total stays the original size, so 3 serials report against 3.
        receiveSerialsBatchNext(ArrayDeque(serials), this, ArrayList(), Ref.IntRef(), serials.size)
    }

    /**
     * 提交一个 SN：数量 1，request_id 由 [ReceiveRequestIdentity] 保存，失败重放时复用。
     * The callback gets a failed result when the id cannot be stored or the answer has no data,
     * so the batch records the failure and goes on.
     */
    internal fun submitSerial(serial: String, callback: (ApiResult<JSONObject>) -> Unit) {
        // The fields are read again for each serial, so an edit made during a batch reaches the
        // serials still queued.
        val data = JSONObject().apply {
            put("id", item.optString("id"))
            put("actual_quantity", "1")
            put("location_id", locationId)
            put("scan_code", serial)
            put("serial_numbers", JSONArray().put(serial))
            val productionLot = etProductionBatch.text?.toString()?.trim().orEmpty()
            val supplierLot = etSupplierBatch.text?.toString()?.trim().orEmpty()
            val productionDate = etProductionDate.text?.toString()?.trim().orEmpty()
            val expiryDate = etExpiryDate.text?.toString()?.trim().orEmpty()
            // Empty optional fields are left out of the body, not sent as empty strings.
            if (productionLot.isNotEmpty()) put("production_lot_no", productionLot)
            if (supplierLot.isNotEmpty()) put("supplier_lot_no", supplierLot)
            if (productionDate.isNotEmpty()) put("production_date", productionDate)
            if (expiryDate.isNotEmpty()) put("expiry_date", expiryDate)
        }
        // Only a response that carries data calls complete. Every other path leaves the attached
        // id stored.
        val pendingOperationId = try {
            ReceiveRequestIdentity.attach(this, data)
        } catch (e: Exception) {
            callback(ApiResult.fail(-4, e.message ?: "无法保存操作ID"))
            return
        }
        val api = Api.resolveApi(
            "km_wms_task_item_scan_execute",
            "/api/v3/wms/task/item/scan/execute"
        )
        ApiClient.postReceive(api, JSONObject().put("data", data)) { result ->
            if (isFinishing) return@postReceive
            if (!result.ok) {
                // On an expired session the callback is also skipped, so the rest of the batch is
                // not sent.
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                    return@postReceive
                }
                callback(result)
                return@postReceive
            }
            // An ok answer without a data object is passed on as a failure, and its id is not
            // completed.
            if (result.data?.optJSONObject("data") == null) {
                callback(ApiResult.fail(-4, "提交失败：响应里没有 data"))
                return@postReceive
            }
            // The id is completed and the serial recorded before the callback, so both are done
            // before the next serial is taken.
            ReceiveRequestIdentity.complete(this, pendingOperationId)
            receivedSerials.add(serial)
            addReceivedRow(serial)
            callback(result)
        }
    }

    /** 一批结束：全部成功为成功态，部分成功为警告，全部失败为错误；失败的 SN 逐行列出。 */
    internal fun onSerialBatchDone(okCount: Int, failures: ArrayList<String>, total: Int) {
        busy = false
        // Compared case-insensitively against whatever status the line holds now.
        val completed = item.optString("status").equals("COMPLETED", ignoreCase = true)
        if (failures.isEmpty()) {
            setStatus("收货成功 $okCount/$total" + if (completed) "，本明细已收完" else "，可继续扫描", DetailStatus.OK)
            GunSound.playOk(taskKey)
        } else {
            // For example, 1 of 3 succeeding shows "成功 1/3" followed by the two failure lines, as
            // WARN. With 0 successes it shows as ERROR.
            val text = "成功 $okCount/$total\n" + failures.joinToString("\n")
            setStatus(text, if (okCount > 0) DetailStatus.WARN else DetailStatus.ERROR)
        }
        // Focus returns to the serial box only while the scan area is shown.
        if (llEntry.visibility == View.VISIBLE) etSerial.focusAndSelectAll()
    }

    private fun addReceivedRow(serial: String) {
        val row = TextView(this)
        row.text = serial
        row.setTextColor(color(R.color.gun_card_text))
        // 最新收的 SN 在最上面。
        llReceived.addView(row, 0)
        renderReceivedCount()
    }

    // ==================== 记录 ====================

    private fun openOperationRecords() {
        // The record page cannot open during a resolve or batch.
        if (busy) return
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the record page triggers a refresh.
        if (requestCode != REQUEST_OPERATION_RECORD || resultCode != Activity.RESULT_OK) return
        // When nothing changed, the screen is left as it is.
        TaskItemRefresh.refresh(item) { changed ->
            if (isFinishing || !changed) return@refresh
            renderQtySummary()
            setStatus("已刷新明细数量与状态", DetailStatus.INFO)
            // A refreshed status may close the line, so the scan area is hidden and the warning
            // shown.
            syncEntryVisibility()
            announceIfLocked()
        }
    }

    // ==================== 状态条 / 工具 ====================

    private fun setStatus(text: String, state: DetailStatus) {
        state.paint(tvStatus, text)
        // ERROR also toasts. WARN and ERROR play sounds here, while the success sound is played in
        // onSerialBatchDone.
        if (state == DetailStatus.ERROR && text.isNotEmpty()) toast(text)
        when (state) {
            DetailStatus.WARN -> GunSound.playWarn(taskKey)
            DetailStatus.ERROR -> GunSound.playFail(taskKey)
            else -> Unit
        }
    }

    private fun disableSystemIme(edit: EditText) {
        // showSoftInputOnFocus exists from API 21. Below that, these fields keep the system
        // keyboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edit.showSoftInputOnFocus = false
        }
    }

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)
}
