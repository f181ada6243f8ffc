/*
 * Runs the stock-count page on top of TaskScanPageActivity. The base class handles scanning,
 * submit, back and shared validation, and this class fills in its page hooks. onPageReady binds
 * the item-code box and the counted-quantity field, then prefills that field from the task's book
 * quantity. Each scan goes through onItemScanned, and on submit buildPayload checks the entries
 * and returns only actual_quantity. After a successful submit, clearEntryAfterSuccess resets the
 * fields and the serial-scan counter, so the next entry starts from the same defaults.
 */
package com.kj.gun.ui.task

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONException
import org.json.JSONObject

/**
 * 盘点执行页。
 *
 * 任务已带出账面数，手持扫描货品编码（或 SN 核对）后填写实盘数量并提交。
 * 扫码、提交、返回与校验沿用 [TaskScanPageActivity]。
 */
class CountActivity : TaskScanPageActivity() {

    /**
     * Counts serial numbers scanned since the last successful submit; it only feeds the status
     * message and is reset in clearEntryAfterSuccess.
     */
    private var snScanned = 0
    /**
     * These views are bound in onPageReady, so every method that touches them relies on that hook
     * having run first.
     */
    private lateinit var tvItemCodeLabel: TextView
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView

    override fun layoutRes(): Int = R.layout.activity_task_scan

    override fun pageTitle(): String = TITLE

    override fun defaultTaskKey(): String = "COUNT"

    override fun pendingLabel(): String = "账面"

    override fun doneLabel(): String = "已盘"

    /**
     * Difference is book minus counted, both passed through toDecimal: plan "10" and actual "7"
     * give 3, while a count of 12 against 10 gives -2.
     */
    override fun quantitySummaryText(): String {
        val unit = unit()
        val plan = item.optString("plan_quantity")
        val done = item.optString("actual_quantity")
        val diff = toDecimal(plan).subtract(toDecimal(done))
        return "${pendingLabel()} ${quantityText(plan, unit)}\u3000${doneLabel()} ${quantityText(done, unit)}" +
            "\u3000差异 ${quantityText(diff.toPlainString(), unit)}"
    }

    override fun initialStatusText(): String {
        // The page still opens for other task keys, but the status warns that it only serves
        // COUNT; an empty key is shown as unknown.
        if (taskKey != "COUNT") {
            return "注意：本页只用于盘点任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}"
        }
        return "请扫描货品编码" + if (serialManaged) " / SN" else ""
    }

    /**
     * Only non-empty fields are added, so a missing field leaves no bare label; the parts are
     * joined with full-width spaces.
     */
    override fun infoLine(): String {
        val parts = ArrayList<String>()
        if (item.optString("item_code").isNotEmpty()) parts.add("编码 " + item.optString("item_code"))
        if (item.optString("item_spec").isNotEmpty()) parts.add("规格 " + item.optString("item_spec"))
        if (item.optString("item_model").isNotEmpty()) parts.add("型号 " + item.optString("item_model"))
        if (item.optString("batch_number").isNotEmpty()) parts.add("批次 " + item.optString("batch_number"))

        // 优先取目标库位，为空时取来源库位。
        val toLoc = item.optString("to_location_code")
        val loc = if (toLoc.isNotEmpty()) toLoc else item.optString("from_location_code")
        if (loc.isNotEmpty()) parts.add("库位 $loc")

        return parts.joinToString("　")
    }

    override fun onPageReady() {
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)

        disableSystemIme(etActual)

        // Scans arriving in the item-code box are routed to onItemScanned.
        bindScanBox(R.id.etItemCode) { onItemScanned(it) }

        // SN 管理：对 SN 核对扫码；否则按货品编码扫码
        tvItemCodeLabel.text = if (serialManaged) "SN" else "货品"
        etItemCode.hint = if (serialManaged) "扫描 SN（核对用）" else "扫描货品编码"

        // The unit label is hidden entirely when the task carries no unit, rather than shown
        // empty.
        val unit = unit()
        if (unit.isEmpty()) {
            tvUnit.visibility = View.GONE
        } else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }

        // 实盘数默认按账面数填入。
        etActual.setText(defaultCountedText())
    }

    /** 实盘数默认值：账面数可解析则按数量格式化，否则回退统一默认。 */
    private fun defaultCountedText(): String {
        val plan = item.optString("plan_quantity")
        return if (isDecimal(plan)) formatQuantity(plan) else defaultQuantityText()
    }

    /**
     * The raw code is written into the box first, so a failed check leaves it visible and selected
     * for a rescan.
     */
    private fun onItemScanned(code: String) {
        etItemCode.setText(code)

        // This checks the raw scanned code; buildPayload validates the box content again after
        // normalizeCode at submit time.
        val itemError = validateItemCode(code)
        if (itemError != null) {
            setStatus(itemError, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }

        // In serial mode focus stays on the scan box so several serial numbers can be scanned in a
        // row; otherwise focus moves to the quantity field.
        if (serialManaged) {
            // SN 核对：扫到 SN 即计数，留在本页继续扫
            snScanned++
            setStatus("已扫 SN $code（第 $snScanned 个），核对无误后按「提交」", StatusState.OK)
            etItemCode.focusAndSelectAll()
        } else {
            setStatus("已识别货品 $code，请填写实盘数量后提交", StatusState.OK)
            etActual.requestFocus()
        }
    }

    /**
     * 只上报 actual_quantity（实盘数）。
     */
    @Throws(JSONException::class)
    override fun buildPayload(): JSONObject? {
        // Checks run in the order item code, empty, numeric, sign, and stop at the first failure;
        // each failure sets an error status, focuses the offending field and returns null.
        val code = normalizeCode(etItemCode.text?.toString() ?: "")
        val actualStr = etActual.text?.toString()?.trim() ?: ""

        val itemError = validateItemCode(code)
        if (itemError != null) {
            setStatus(itemError, StatusState.ERROR); etItemCode.focusAndSelectAll(); return null
        }
        if (actualStr.isEmpty()) {
            setStatus("请填写实盘数量", StatusState.ERROR); etActual.requestFocus(); return null
        }
        if (!isDecimal(actualStr)) {
            setStatus("实盘数量必须是数字", StatusState.ERROR); etActual.requestFocus(); return null
        }
        // A leading minus is rejected on the text itself, so input such as "-3" or "-0" fails here
        // even if isDecimal accepted it.
        if (actualStr.startsWith("-")) {
            setStatus("实盘数量不能为负", StatusState.ERROR); etActual.requestFocus(); return null
        }

        // The trimmed text is sent as typed, not reformatted through formatQuantity as the
        // prefilled default is.
        return JSONObject().put("actual_quantity", actualStr)
    }

    /**
     * Restores the same state onPageReady set up, so the counted field again shows the book
     * quantity.
     */
    override fun clearEntryAfterSuccess() {
        etItemCode.setText("")
        snScanned = 0
        // 实盘数恢复默认值
        etActual.setText(defaultCountedText())
    }

    override fun focusFirstScan() {
        etItemCode.focusAndSelectAll()
    }

    companion object {
        private const val TITLE = "盘点"
    }
}
