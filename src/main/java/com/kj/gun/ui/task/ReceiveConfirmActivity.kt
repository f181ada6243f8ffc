/*
 * Confirms receipt of one task line. It reads the line JSON, the scan result and the chosen
 * location from intent extras, pre-fills the form, and lets the user rescan box, GTIN and
 * production lot codes. A box scan goes to BarcodeResolve first and falls back to
 * ContainerResolver; either path fills inboundBoxId or containerId plus containerCode, which
 * submit later sends. submit checks the inputs in a fixed order, builds the data object, attaches
 * an operation id through ReceiveRequestIdentity and posts it. On success it writes the returned
 * quantity and status into item and returns item to the caller.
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
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText

import java.math.BigDecimal

import org.json.JSONObject

/**
 * 收货确认页。
 *
 * 确认数量、箱码、GTIN、批号与日期后提交收货；
 * 成功后回填接口返回的 actual_quantity / status，并 setResult(RESULT_OK, ...) 返回明细。
 */
class ReceiveConfirmActivity : ScanActivity() {

    /**
     * Intent extra keys. EXTRA_ITEM_JSON is read on entry and also used as the key for the updated
     * line returned to the caller.
     */
    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_SCAN_RESULT = "scanResult"
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LOCATION_LABEL = "locationLabel"

        private const val TITLE = "收货确认"
    }

    /**
     * item starts empty, so optString reads return "" before onCreate parses the extras. After a
     * successful submit its actual_quantity and status are overwritten and it becomes the activity
     * result.
     */
    private var item: JSONObject = JSONObject()
    private var scanResult: JSONObject = JSONObject()
    private var locationId: String = ""
    private var locationLabel: String = ""

    /**
     * At most one of containerId and inboundBoxId is non-empty at a time, because every path that
     * sets one clears the other or starts from "". containerCode is the code sent along with it.
     */
    private var containerId: String = ""
    private var inboundBoxId: String = ""
    private var containerCode: String = ""
    /**
     * True only while the receive post is in flight; submit returns immediately while it is set,
     * so a double tap cannot send twice.
     */
    private var busy = false

    private lateinit var titleBar: GunTitleBar
    private lateinit var tvItemTitle: TextView
    private lateinit var tvItemInfo: TextView
    private lateinit var tvSource: TextView
    private lateinit var llBoxCode: LinearLayout
    private lateinit var etBoxCode: ScanEditText
    private lateinit var llGtin: LinearLayout
    private lateinit var etGtin: ScanEditText
    private lateinit var llProductionLot: LinearLayout
    private lateinit var etProductionLot: ScanEditText
    // 供应商批号：与生产批号一同随批号管理显示。
    private lateinit var llSupplierLot: LinearLayout
    private lateinit var etSupplierLot: EditText
    private lateinit var llProductionDate: LinearLayout
    private lateinit var etProductionDate: EditText
    private lateinit var llExpiryDate: LinearLayout
    private lateinit var etExpiryDate: EditText
    private lateinit var tvLocation: TextView
    private lateinit var etQuantity: EditText
    private lateinit var tvUnit: TextView
    private lateinit var tvQtyHint: TextView
    private lateinit var btnSubmit: Button
    private lateinit var btnCancel: Button
    private lateinit var tvStatus: TextView
    private lateinit var keyboard: PdaKeyboard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive_confirm)

        // Missing or unparseable extras become empty objects, so the rest of the page reads ""
        // instead of failing.
        item = parseJson(intent?.getStringExtra(EXTRA_ITEM_JSON))
        scanResult = parseJson(intent?.getStringExtra(EXTRA_SCAN_RESULT))
        locationId = intent?.getStringExtra(EXTRA_LOCATION_ID)?.trim().orEmpty()
        locationLabel = intent?.getStringExtra(EXTRA_LOCATION_LABEL)?.trim().orEmpty()

        bindViews()

        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()

        // The keyboard is bound here and released in onDestroy.
        keyboard = PdaKeyboard(this).apply { bind(PdaKeyboard.isAutoEnabled(this@ReceiveConfirmActivity)) }

        // 供应商批号、日期、数量输入框获得焦点时不弹系统软键盘。
        listOf(etSupplierLot, etProductionDate, etExpiryDate, etQuantity)
            .forEach { disableSystemIme(it) }

        // 箱码：扫到后识别并关联箱。
        etBoxCode.setOnScanSubmit { code -> onBoxCodeScanned(code) }
        // GTIN / 生产批号：扫到的码直接回填。
        etGtin.setOnScanSubmit { code ->
            etGtin.setText(code)
            setStatus("GTIN 已更新", StatusState.OK)
        }
        etProductionLot.setOnScanSubmit { code ->
            etProductionLot.setText(code)
            setStatus("生产批号已更新", StatusState.OK)
        }

        btnSubmit.setOnClickListener { submit() }
        btnCancel.setOnClickListener { finish() }

        renderHeader()
        renderSource()
        renderLocation()
        applyLotFieldVisibility(item, llProductionLot, llSupplierLot, llProductionDate, llExpiryDate)
        // initInputs may put a box quantity into etQuantity; renderQtyHint reads only item, so the
        // hint shows plan and received totals, not the typed value.
        initInputs()
        renderQtyHint()
        setStatus("", StatusState.INFO)

        // The login check runs after the form is built. With an expired session, expireSession is
        // called and the focus step below is skipped.
        if (!SessionStore.isLoggedIn()) {
            expireSession()
            return
        }

        // 进入页面后聚焦数量输入框，并选中已有内容。
        etQuantity.post {
            // Posted so it runs after layout. Selecting the existing text lets a typed number
            // replace a quantity pre-filled from the scan instead of appending to it.
            etQuantity.requestFocus()
            val current = etQuantity.text?.toString().orEmpty()
            if (current.isNotEmpty()) {
                runCatching { etQuantity.setSelection(0, current.length) }
            }
        }
    }

    override fun onDestroy() {
        // Wrapped in runCatching so a failing release cannot stop super.onDestroy from running.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        tvItemTitle = findViewById(R.id.tvItemTitle)
        tvItemInfo = findViewById(R.id.tvItemInfo)
        tvSource = findViewById(R.id.tvSource)
        llBoxCode = findViewById(R.id.llBoxCode)
        etBoxCode = findViewById(R.id.etBoxCode)
        llGtin = findViewById(R.id.llGtin)
        etGtin = findViewById(R.id.etGtin)
        llProductionLot = findViewById(R.id.llProductionLot)
        etProductionLot = findViewById(R.id.etProductionLot)
        llSupplierLot = findViewById(R.id.llSupplierLot)
        etSupplierLot = findViewById(R.id.etSupplierLot)
        llProductionDate = findViewById(R.id.llProductionDate)
        etProductionDate = findViewById(R.id.etProductionDate)
        llExpiryDate = findViewById(R.id.llExpiryDate)
        etExpiryDate = findViewById(R.id.etExpiryDate)
        tvLocation = findViewById(R.id.tvLocation)
        etQuantity = findViewById(R.id.etQuantity)
        tvUnit = findViewById(R.id.tvUnit)
        tvQtyHint = findViewById(R.id.tvQtyHint)
        btnSubmit = findViewById(R.id.btnSubmit)
        btnCancel = findViewById(R.id.btnCancel)
        tvStatus = findViewById(R.id.tvStatus)
    }

    private fun renderHeader() {
        tvItemTitle.text = itemDisplayTitle()
        val info = itemInfoLine()
        tvItemInfo.text = info
        tvItemInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun renderSource() {
        // source_text from the scan result wins. Otherwise, for example, barcode_type
        // "CONTAINER_CODE" with code "B001" shows "来源：箱码 B001".
        val sourceText = scanResult.optString("source_text")
        tvSource.text = sourceText.ifEmpty {
            val type = scanResult.optString("barcode_type")
            val code = scanResult.optString("code")
            "来源：${sourceTypeLabel(type)} $code"
        }
    }

    private fun renderLocation() {
        tvLocation.text = when {
            // The label is preferred over the id. An id of "12" with no label shows "库位#12"; with
            // neither, the user is told to pick a location again, and submit will refuse.
            locationLabel.isNotEmpty() -> locationLabel
            locationId.isNotEmpty() -> "库位#$locationId"
            else -> "未选择（请重新选择收货库位）"
        }
    }

    /**
     * 进入页时预填：
     * 批号与日期取任务明细自带值；
     * 扫描来源为箱码时回填箱码并按 box_qty 填数量；来源为 GTIN 时回填 GTIN。
     */
    private fun initInputs() {
        // Missing keys give "", so these fields start empty when the line carries no lot or date
        // values.
        etProductionLot.setText(item.optString("production_lot_no"))
        etSupplierLot.setText(item.optString("supplier_lot_no"))
        etProductionDate.setText(item.optString("production_date"))
        etExpiryDate.setText(item.optString("expiry_date"))

        val barcodeType = scanResult.optString("barcode_type")
        val code = scanResult.optString("code")
        // container_source "WMS_INBOUND_BOX" fills inboundBoxId from box_id; any other container
        // source fills containerId. In both cases the box field falls back to the raw scanned code
        // when the matching code key is empty.
        if (BarcodeResolve.isContainerType(barcodeType)) {
            if (scanResult.optString("container_source") == "WMS_INBOUND_BOX") {
                inboundBoxId = scanResult.optString("box_id")
                containerCode = scanResult.optString("box_code").ifEmpty { code }
            } else {
                containerId = scanResult.optString("container_id")
                containerCode = scanResult.optString("container_code").ifEmpty { code }
            }
            etBoxCode.setText(containerCode)
            // 数量：扫到箱码带出箱内数量。
            val boxQty = scanResult.optString("box_qty")
            // box_qty goes through plainQuantity before entering the field. Without box_qty the
            // quantity stays empty for the user to type.
            if (boxQty.isNotEmpty()) etQuantity.setText(plainQuantity(boxQty))
        } else if (barcodeType == "GTIN") {
            etGtin.setText(code)
        }

        val unit = unit()
        // The unit label is hidden when the line has no unit, so the quantity field stands alone.
        if (unit.isEmpty()) {
            tvUnit.visibility = View.GONE
        } else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }
    }

    private fun renderQtyHint() {
        val unit = unit()
        // Both figures come from item, so after a successful submit the caller sees the updated
        // actual_quantity, not this hint.
        val plan = quantityWithUnit(item.optString("plan_quantity"), unit)
        val done = quantityWithUnit(item.optString("actual_quantity"), unit)
        tvQtyHint.text = "计划 $plan　已收 $done"
    }

    /**
     * 箱码扫到后的处理：
     *   1) 先按系统条码识别：识别为箱时按 containerSource 填 inboundBoxId 或 containerId；
     *      若箱内唯一明细即本行，则用其 receiveQuantity 反填数量，否则只关联、数量由用户输入；
     *   2) 系统未识别 → 查外部箱记录并关联。
     */
    private fun onBoxCodeScanned(code: String) {
        // The raw code is shown at once. It is replaced by the resolved name only when resolution
        // succeeds.
        etBoxCode.setText(code)
        setStatus("正在识别箱码 $code ...", StatusState.BUSY)
        // 识别是异步的，回调时页面可能已在结束，需先判断 isFinishing。
        val warehouseId = item.optString("warehouse_id")
        val docId = item.optString("document_id")
        val taskId = item.optString("task_id")
        // The warehouse, document and task ids from the line are passed along with the code. A
        // failed call and a non-container result both fall through to the external lookup.
        BarcodeResolve.resolve(code, warehouseId, docId, taskId) { result ->
            if (isFinishing) return@resolve
            if (result.ok && result.isContainer) {
                // 按 containerSource 分流填参。
                if (result.containerSource == "WMS_INBOUND_BOX") {
                    // Setting one id clears the other, so a rescan from a different source cannot
                    // leave both ids set.
                    inboundBoxId = result.targetId
                    containerId = ""
                } else {
                    containerId = result.targetId
                    inboundBoxId = ""
                }
                containerCode = result.targetName.ifEmpty { code }
                etBoxCode.setText(containerCode)
                val match = result.singleLine
                // The quantity is overwritten only when the box holds exactly one line and its
                // taskItemId equals this line's id. Otherwise any quantity already typed is kept.
                if (match != null && match.taskItemId == itemId()) {
                    etQuantity.setText(plainQuantity(match.receiveQuantity))
                    setStatus("已识别箱码 $containerCode，数量已按箱内数量填充", StatusState.OK)
                } else {
                    setStatus("已识别箱码 $containerCode，请输入数量", StatusState.OK)
                }
                return@resolve
            }
            // 系统未识别：查外部箱记录。
            resolveExternalContainer(code)
        }
    }

    /**
     * 按箱码查询外部箱记录并关联（不反填数量）。
     */
    private fun resolveExternalContainer(code: String) {
        // Cleared first so a failed lookup cannot leave a box link from an earlier scan to be
        // submitted. The box field still shows the scanned code, but submit then sends no box ids
        // or code.
        inboundBoxId = ""
        containerId = ""
        containerCode = ""
        setStatus("正在查询外部箱记录 $code ...", StatusState.BUSY)
        val warehouseId = item.optString("warehouse_id")
        ContainerResolver.resolve(code, warehouseId) { result ->
            // 同上：异步回调可能发生在页面结束之后。
            if (isFinishing) return@resolve
            if (!result.ok) {
                // On failure the lookup's own message is shown as a warning and the box link stays
                // cleared.
                setStatus(result.msg, StatusState.WARN)
                return@resolve
            }
            // An external match always fills containerId, never inboundBoxId, and never changes
            // the quantity.
            containerId = result.containerId
            containerCode = result.containerCode
            etBoxCode.setText(containerCode)
            setStatus("已关联外部箱：$containerCode", StatusState.OK)
        }
    }

    private fun submit() {
        if (busy) return
        // Checks run in this order: line id, location, box cleared, quantity present, quantity
        // positive, lot, production date, then date order. The first failure sets an error status
        // and returns before anything is sent.
        val taskItemId = itemId()
        if (taskItemId.isEmpty()) {
            setStatus("明细数据缺少 id，无法提交", StatusState.ERROR)
            return
        }
        if (locationId.isEmpty()) {
            setStatus("请重新选择收货库位", StatusState.ERROR)
            return
        }
        val box = etBoxCode.text?.toString()?.trim().orEmpty()
        // 用户清空箱码时，同时清掉已关联的箱信息，不再提交。
        if (box.isEmpty()) {
            inboundBoxId = ""
            containerId = ""
            containerCode = ""
        }
        val qty = etQuantity.text?.toString()?.trim().orEmpty()
        if (qty.isEmpty()) {
            setStatus("请输入数量", StatusState.ERROR)
            etQuantity.requestFocus()
            return
        }
        // Parsed with BigDecimal, so "0", "0.00", "-1" and "abc" are rejected while "0.5" passes.
        if (!isPositive(qty)) {
            setStatus("数量必须大于 0", StatusState.ERROR)
            etQuantity.requestFocus()
            return
        }
        val lotManaged = Api.isLotManaged(item)
        val shelfLifeManaged = Api.isShelfLifeManaged(item)
        val productionLot = etProductionLot.text?.toString()?.trim().orEmpty()
        val supplierLot = etSupplierLot.text?.toString()?.trim().orEmpty()
        val productionDate = etProductionDate.text?.toString()?.trim().orEmpty()
        val expiryDate = etExpiryDate.text?.toString()?.trim().orEmpty()
        // 启用批号管理时生产批号必填；启用有效期管理时生产日期必填。
        if (lotManaged && productionLot.isEmpty()) {
            setStatus("请输入生产批号", StatusState.ERROR)
            etProductionLot.requestFocus()
            return
        }
        if (shelfLifeManaged && productionDate.isEmpty()) {
            setStatus("请输入生产日期", StatusState.ERROR)
            etProductionDate.requestFocus()
            return
        }
        // 生产日期与有效期至双填时做一道区间校验，避免生产日期晚于有效期至。
        if (productionDate.isNotEmpty() && expiryDate.isNotEmpty() && productionDate > expiryDate) {
            setStatus("生产日期不能晚于有效期至", StatusState.ERROR)
            etProductionDate.requestFocus()
            return
        }

        // 可选字段只在非空时放入 data。
        val data = JSONObject().apply {
            put("id", taskItemId)
            put("actual_quantity", qty)
            put("location_id", locationId)
            val scanCode = scanResult.optString("code")
            if (scanCode.isNotEmpty()) put("scan_code", scanCode)
            if (inboundBoxId.isNotEmpty()) put("inbound_box_id", inboundBoxId)
            if (containerId.isNotEmpty()) put("container_id", containerId)
            if (containerCode.isNotEmpty()) put("container_code", containerCode)
            val gtin = etGtin.text?.toString()?.trim().orEmpty()
            if (gtin.isNotEmpty()) put("gtin", gtin)
            if (productionLot.isNotEmpty()) put("production_lot_no", productionLot)
            if (supplierLot.isNotEmpty()) put("supplier_lot_no", supplierLot)
            if (productionDate.isNotEmpty()) put("production_date", productionDate)
            if (expiryDate.isNotEmpty()) put("expiry_date", expiryDate)
        }
        val pendingOperationId = try {
            // attach puts an operation id into data and returns it. If it throws, nothing is
            // posted and busy stays false.
            ReceiveRequestIdentity.attach(this, data)
        } catch (e: Exception) {
            setStatus(e.message ?: "无法保存操作ID", StatusState.ERROR)
            return
        }

        // Both buttons are disabled before the post, so the user cannot cancel or resubmit
        // mid-request.
        setBusy(true)
        setStatus("正在提交...", StatusState.BUSY)
        val api = Api.resolveApi(
            "km_wms_task_item_scan_execute",
            "/api/v3/wms/task/item/scan/execute"
        )
        val body = JSONObject().put("data", data)
        ApiClient.postReceive(api, body) { result ->
            setBusy(false)
            if (!result.ok) {
                val message = result.msg.ifEmpty { "提交失败" }
                setStatus(message, StatusState.ERROR)
                return@postReceive
            }
            // 业务 data 节点在 data.optJSONObject("data")。
            val datanode = result.data?.optJSONObject("data")
            if (datanode == null) {
                setStatus("提交失败：响应里没有 data", StatusState.ERROR)
                return@postReceive
            }
            val returnedQty = datanode.optString("actual_quantity")
            // complete runs only after a successful response that has a data node, so failed posts
            // leave the operation id pending.
            ReceiveRequestIdentity.complete(this, pendingOperationId)
            // 用接口返回的 actual_quantity / status 回填 item。
            if (returnedQty.isNotEmpty()) item.put("actual_quantity", returnedQty)
            val returnedStatus = datanode.optString("status")
            if (returnedStatus.isNotEmpty()) item.put("status", returnedStatus)
            setStatus("收货成功", StatusState.OK)
            GunSound.playOk("RECEIVE")
            // 把更新后的明细返回给上一页。
            setResult(RESULT_OK, Intent().putExtra(EXTRA_ITEM_JSON, item.toString()))
            finish()
        }
    }

    private fun setBusy(value: Boolean) {
        busy = value
        btnSubmit.isEnabled = !value
        btnCancel.isEnabled = !value
    }

    /**
     * Maps the state to fill, stroke and text color resources and builds a new rounded drawable on
     * each call.
     */
    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        val fillRes: Int
        val strokeRes: Int
        val textRes: Int
        when (state) {
            StatusState.BUSY -> {
                fillRes = R.color.gun_status_busy_bg
                strokeRes = R.color.gun_status_busy_stroke
                textRes = R.color.gun_status_busy_text
            }
            StatusState.OK -> {
                fillRes = R.color.gun_status_ok_bg
                strokeRes = R.color.gun_status_ok_stroke
                textRes = R.color.gun_status_ok_text
            }
            StatusState.WARN -> {
                fillRes = R.color.gun_status_warn_bg
                strokeRes = R.color.gun_status_warn_stroke
                textRes = R.color.gun_status_warn_text
            }
            StatusState.ERROR -> {
                fillRes = R.color.gun_status_error_bg
                strokeRes = R.color.gun_status_error_stroke
                textRes = R.color.gun_status_error_text
            }
            StatusState.INFO -> {
                fillRes = R.color.gun_status_bg
                strokeRes = R.color.gun_status_stroke
                textRes = R.color.gun_status_text
            }
        }
        val card = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(fillRes))
            setStroke(dim(R.dimen.gun_card_border), color(strokeRes))
            cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.background = card
        tvStatus.setTextColor(color(textRes))
        // An error with text also raises a toast. The empty INFO call on startup shows a blank
        // neutral card with no toast or sound.
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        // 警告/错误态播放对应提示音。
        when (state) {
            StatusState.WARN -> GunSound.playWarn("RECEIVE")
            StatusState.ERROR -> GunSound.playFail("RECEIVE")
            else -> Unit
        }
    }

    /**
     * A null or empty string gives an empty object silently. Malformed JSON shows the parser
     * message in a toast and still returns an empty object.
     */
    private fun parseJson(raw: String?): JSONObject {
        if (raw.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(raw)
        } catch (e: Throwable) {
            toast("数据解析失败：${e.message.orEmpty()}")
            JSONObject()
        }
    }

    private fun itemId(): String = item.optString("id")

    private fun unit(): String = itemUnitOf(item)

    private fun itemDisplayTitle(): String = itemTitleOf(item)

    private fun itemInfoLine(): String {
        val parts = ArrayList<String>(5)
        val code = item.optString("item_code")
        if (code.isNotEmpty()) parts.add("编码 $code")
        val spec = item.optString("item_spec")
        if (spec.isNotEmpty()) parts.add("规格 $spec")
        val model = item.optString("item_model")
        if (model.isNotEmpty()) parts.add("型号 $model")
        val batch = item.optString("batch_number")
        if (batch.isNotEmpty()) parts.add("批次 $batch")
        val pack = item.optString("pack_name")
        if (pack.isNotEmpty()) parts.add("包装 $pack")
        return parts.joinToString("　")
    }

    private fun isPositive(value: String): Boolean {
        return try {
            // Comparison uses compareTo, so trailing zeros do not matter; a parse failure counts
            // as not positive.
            BigDecimal(value).compareTo(BigDecimal.ZERO) > 0
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Both container code types show 箱码, four item code types share 货品码, and unknown types show
     * 条码.
     */
    private fun sourceTypeLabel(type: String): String = when (type) {
        "GTIN" -> "GTIN"
        "CONTAINER_CODE" -> "箱码"
        "LOCATION" -> "库位码"
        "SERIAL" -> "SN"
        "EXTERNAL_CONTAINER_CODE" -> "箱码"
        "EXTERNAL_ITEM_CODE", "ITEM_CODE", "ITEM_BARCODE", "ITEM_UOM" -> "货品码"
        else -> "条码"
    }

    // 输入框获得焦点时不弹出系统软键盘。
    private fun disableSystemIme(edit: EditText) {
        // showSoftInputOnFocus exists only from API 21, so older devices keep the default
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edit.showSoftInputOnFocus = false
        }
    }

    /**
     * Returns the dimension as a whole pixel count, used for the status card border and corner
     * radius.
     */
    private fun dim(id: Int): Int = resources.getDimensionPixelSize(id)

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    private enum class StatusState { INFO, BUSY, OK, WARN, ERROR }
}
