package com.kj.gun.ui.task

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.DetailStatus
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.base.itemInfoLineOf
import com.kj.gun.ui.base.itemTitleOf
import com.kj.gun.ui.base.itemUnitOf
import com.kj.gun.ui.base.quantityWithUnit
import com.kj.gun.ui.base.taskStatusTextOf
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText

import org.json.JSONObject

// 扫码收货页与 SN 收货页共用。

/** 任务键：空时为 RECEIVE，否则去空格并转大写（与收货库位页同一规则）。 */
internal fun receiveTaskKey(raw: String?): String =
    raw?.trim()
        ?.ifEmpty { "RECEIVE" }
        ?.uppercase()
        ?: "RECEIVE"

/** 收货库位行；没有名称时显示 id，都没有时提示重新选择。 */
internal fun receiveLocationText(locationLabel: String, locationId: String): String = when {
    locationLabel.isNotEmpty() -> "收货库位：$locationLabel"
    locationId.isNotEmpty() -> "收货库位：库位#$locationId"
    else -> "收货库位：未选择（请重新选择收货库位）"
}

/** 已完成 / 已取消的明细不能再收货。 */
internal fun isReceiveClosed(item: JSONObject): Boolean {
    val status = item.optString("status").uppercase()
    return status == "COMPLETED" || status == "CANCELLED"
}

/**
 * 按明细配置显示批号/日期字段：
 *   - 批号管理控制生产/供应商批号两个输入框的可见性；
 *   - 有效期管理控制生产日期/有效期至两个输入框的可见性。
 */
internal fun applyLotFieldVisibility(item: JSONObject, productionLot: View, supplierLot: View, productionDate: View, expiryDate: View) {
    val lot = Api.isLotManaged(item)
    val shelfLife = Api.isShelfLifeManaged(item)
    productionLot.visibility = if (lot) View.VISIBLE else View.GONE
    supplierLot.visibility = if (lot) View.VISIBLE else View.GONE
    productionDate.visibility = if (shelfLife) View.VISIBLE else View.GONE
    expiryDate.visibility = if (shelfLife) View.VISIBLE else View.GONE
}

/** 明细头：标题与信息行，信息行为空时隐藏。 */
internal fun renderItemHeader(item: JSONObject, tvItemTitle: TextView, tvItemInfo: TextView) {
    tvItemTitle.text = itemTitleOf(item)
    val info = itemInfoLineOf(item)
    tvItemInfo.text = info
    tvItemInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
}

/** 计划 / 已收数量。 */
internal fun renderReceiveQty(item: JSONObject, tvQtyPlan: TextView, tvQtyDone: TextView) {
    val unit = itemUnitOf(item)
    tvQtyPlan.text = "计划 ${quantityWithUnit(item.optString("plan_quantity"), unit)}"
    tvQtyDone.text = "已收 ${quantityWithUnit(item.optString("actual_quantity"), unit)}"
}

/**
 * 扫码收货页（非 SN 管理明细）。
 *
 * 扫货品码 / GTIN / 箱码 → barcode_resolve 识别 → 打开 [ReceiveConfirmActivity] 确认数量后提交；
 * 确认页返回的 actual_quantity / status 回填到本页明细。
 */
class ReceiveActivity : ScanActivity() {

    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_TASK_KEY = "taskKey"
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LOCATION_LABEL = "locationLabel"

        private const val RECORD_BUTTON = "记录"
        private const val REQUEST_CONFIRM = 71
        private const val REQUEST_OPERATION_RECORD = 72
    }

    private var item: JSONObject = JSONObject()
    private var taskKey: String = "RECEIVE"
    private var locationId: String = ""
    private var locationLabel: String = ""
    private var busy = false

    private lateinit var titleBar: GunTitleBar
    private lateinit var tvItemTitle: TextView
    private lateinit var tvItemInfo: TextView
    private lateinit var tvQtyPlan: TextView
    private lateinit var tvQtyDone: TextView
    private lateinit var tvCurrentLocation: TextView
    private lateinit var llEntry: LinearLayout
    private lateinit var etScanCode: ScanEditText
    private lateinit var tvStatus: TextView
    private lateinit var keyboard: PdaKeyboard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receive)

        item = parseJsonObject(intent?.getStringExtra(EXTRA_ITEM_JSON), "明细")
        taskKey = receiveTaskKey(intent?.getStringExtra(EXTRA_TASK_KEY))
        locationId = intent?.getStringExtra(EXTRA_LOCATION_ID)?.trim().orEmpty()
        locationLabel = intent?.getStringExtra(EXTRA_LOCATION_LABEL)?.trim().orEmpty()

        bindViews()
        titleBar.setTitleText(Api.taskShortTitle(taskKey))
        titleBar.showBack { finish() }
        titleBar.hideRight()
        titleBar.setRightButton(RECORD_BUTTON) { openOperationRecords() }

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        bindScanBox(R.id.etScanCode) { code -> onScanned(code) }

        renderHeader()
        renderLocation()
        setStatus("请扫描货品条码 / GTIN / 箱码", DetailStatus.INFO)
        syncEntryVisibility()

        if (!SessionStore.isLoggedIn()) {
            expireSession()
        }
    }

    override fun onDestroy() {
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
        etScanCode = findViewById(R.id.etScanCode)
        tvStatus = findViewById(R.id.tvStatus)
    }

    private fun renderHeader() {
        renderItemHeader(item, tvItemTitle, tvItemInfo)
        renderReceiveQty(item, tvQtyPlan, tvQtyDone)
    }

    private fun renderLocation() {
        tvCurrentLocation.text = receiveLocationText(locationLabel, locationId)
    }

    /** 已完成 / 已取消的明细不再显示扫码区。 */
    private fun syncEntryVisibility() {
        val terminal = isReceiveClosed(item)
        llEntry.visibility = if (terminal) View.GONE else View.VISIBLE
        if (terminal) {
            setStatus("当前明细状态为 ${taskStatusTextOf(item)}，不能继续收货", DetailStatus.WARN)
        }
    }

    /**
     * 扫码后先按系统条码识别：
     *   - 货品码 / GTIN：核对是否本明细货品；
     *   - 箱码：按 containerSource 带出箱 id，箱内唯一明细即本行时带出箱内数量；
     *   - SN、库位码、未识别的码不能在本页收货。
     * 识别通过后打开收货确认页。
     */
    private fun onScanned(code: String) {
        etScanCode.setText(code)
        if (busy) return
        if (llEntry.visibility != View.VISIBLE) {
            setStatus("当前明细状态为 ${taskStatusTextOf(item)}，不能继续收货", DetailStatus.WARN)
            return
        }
        if (locationId.isEmpty()) {
            setStatus("请重新选择收货库位", DetailStatus.ERROR)
            return
        }
        busy = true
        setStatus("正在识别条码 $code ...", DetailStatus.BUSY)
        val warehouseId = item.optString("warehouse_id")
        val docId = item.optString("document_id")
        val taskId = item.optString("task_id")
        BarcodeResolve.resolve(code, warehouseId, docId, taskId) { r ->
            busy = false
            if (isFinishing) return@resolve
            if (!r.ok) {
                if (ApiCode.isSessionExpired(r.code)) {
                    expireSession()
                } else {
                    setStatus(r.warningText(), DetailStatus.ERROR)
                    etScanCode.focusAndSelectAll()
                }
                return@resolve
            }
            when {
                r.notFound -> rejectScan("条码未识别：$code")
                r.isSerial -> rejectScan("扫到的是 SN：$code，本明细不是 SN 管理，请扫描货品条码或箱码")
                r.isLocation -> {
                    setStatus("扫到的是库位码 $code，请扫描货品条码或箱码", DetailStatus.WARN)
                    etScanCode.focusAndSelectAll()
                }
                (r.isItem || r.isGtin) && isOtherItem(r) ->
                    rejectScan("货品不匹配：当前明细货品为 ${itemTitleOf(item)}")
                r.isItem || r.isGtin || r.isContainer -> openConfirm(code, r)
                else -> rejectScan("该条码不能用于收货：${r.typeName.ifEmpty { r.barcodeType }} $code")
            }
        }
    }

    private fun rejectScan(message: String) {
        setStatus(message, DetailStatus.ERROR)
        etScanCode.focusAndSelectAll()
    }

    /** 识别到的货品与本明细不同：编码都非空时比编码，否则都非空时比 id。 */
    private fun isOtherItem(r: BarcodeResolve.Result): Boolean {
        val itemCode = item.optString("item_code")
        if (r.targetItemCode.isNotEmpty() && itemCode.isNotEmpty()) {
            return !r.targetItemCode.trim().equals(itemCode.trim(), ignoreCase = true)
        }
        val itemId = item.optString("item_id")
        if (r.targetItemId.isNotEmpty() && itemId.isNotEmpty()) return r.targetItemId != itemId
        return false
    }

    /** 组装确认页读取的 scanResult，打开收货确认页。 */
    private fun openConfirm(code: String, r: BarcodeResolve.Result) {
        val scanResult = JSONObject()
            .put("code", code)
            .put("barcode_type", r.barcodeType)
        if (r.typeName.isNotEmpty()) scanResult.put("source_text", "来源：${r.typeName} $code")
        if (r.isContainer) {
            scanResult.put("container_source", r.containerSource)
            if (r.containerSource == BarcodeResolve.SOURCE_WMS_INBOUND_BOX) {
                scanResult.put("box_id", r.targetId)
                scanResult.put("box_code", r.targetName.ifEmpty { code })
            } else {
                scanResult.put("container_id", r.targetId)
                scanResult.put("container_code", r.targetName.ifEmpty { code })
            }
            // 箱内唯一明细即本行时带出箱内数量，否则数量由用户输入。
            val match = r.singleLine
            if (match != null && match.taskItemId == item.optString("id")) {
                scanResult.put("box_qty", match.receiveQuantity)
            }
        }
        val warning = r.warningText()
        if (warning.isNotEmpty()) {
            setStatus(warning, DetailStatus.WARN)
        } else {
            setStatus("已识别 ${r.typeName.ifEmpty { "条码" }} $code，请确认收货", DetailStatus.INFO)
        }
        runCatching {
            startActivityForResult(
                Intent(this, ReceiveConfirmActivity::class.java)
                    .putExtra(ReceiveConfirmActivity.EXTRA_ITEM_JSON, item.toString())
                    .putExtra(ReceiveConfirmActivity.EXTRA_SCAN_RESULT, scanResult.toString())
                    .putExtra(ReceiveConfirmActivity.EXTRA_LOCATION_ID, locationId)
                    .putExtra(ReceiveConfirmActivity.EXTRA_LOCATION_LABEL, locationLabel),
                REQUEST_CONFIRM
            )
        }.onFailure { e ->
            setStatus("打开收货确认页失败：${e.message ?: ""}", DetailStatus.ERROR)
        }
    }

    private fun openOperationRecords() {
        if (busy) return
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CONFIRM) {
            if (resultCode != Activity.RESULT_OK) {
                etScanCode.focusAndSelectAll()
                return
            }
            // 确认页返回的明细只取 actual_quantity / status 回填。
            val returned = parseJsonObject(data?.getStringExtra(ReceiveConfirmActivity.EXTRA_ITEM_JSON), "明细")
            val actual = returned.optString("actual_quantity")
            if (actual.isNotEmpty()) item.put("actual_quantity", actual)
            val status = returned.optString("status")
            if (status.isNotEmpty()) item.put("status", status)
            renderHeader()
            etScanCode.setText("")
            if (status.equals("COMPLETED", ignoreCase = true)) {
                llEntry.visibility = View.GONE
                setStatus("收货成功，本明细已收完", DetailStatus.OK)
            } else {
                setStatus("收货成功，可继续扫描", DetailStatus.OK)
                etScanCode.focusAndSelectAll()
            }
            return
        }
        if (requestCode == REQUEST_OPERATION_RECORD && resultCode == Activity.RESULT_OK) {
            TaskItemRefresh.refresh(item) { changed ->
                if (isFinishing || !changed) return@refresh
                renderHeader()
                setStatus("已刷新明细数量与状态", DetailStatus.INFO)
                syncEntryVisibility()
            }
        }
    }

    private fun setStatus(text: String, state: DetailStatus) {
        state.paint(tvStatus, text)
        if (state == DetailStatus.ERROR && text.isNotEmpty()) toast(text)
        when (state) {
            DetailStatus.WARN -> GunSound.playWarn(taskKey)
            DetailStatus.ERROR -> GunSound.playFail(taskKey)
            else -> Unit
        }
    }
}
