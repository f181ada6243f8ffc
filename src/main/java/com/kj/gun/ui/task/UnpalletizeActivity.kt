/*
 * Runs the unpalletize (拆托) scan page on top of TaskScanPageActivity, supplying its title, labels,
 * layout and task key through overrides. onPageReady binds the lateinit views, so they must not be
 * read before it runs. Scanning a pallet code fills the pallet box and moves focus to the item
 * box. buildPayload checks the inputs and returns a JSON body, or sets an error status and returns
 * null. clearEntryAfterSuccess empties only the item and quantity boxes, so the pallet code stays
 * in place.
 */
package com.kj.gun.ui.task

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONObject

/**
 * 拆托：必须扫托盘码；货品编码与数量选填，数量留空表示整托全拆。
 */
class UnpalletizeActivity : TaskScanPageActivity() {

    override fun pageTitle() = TITLE
    override fun defaultTaskKey() = "UNPALLETIZE"
    override fun pendingLabel() = "待拆"
    override fun doneLabel() = "已拆"

    override fun layoutRes() = R.layout.activity_unpalletize

    private lateinit var etContainer: ScanEditText
    private lateinit var tvItemCodeLabel: TextView
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView

    /**
     * Warns when the page is opened for any task key other than UNPALLETIZE, and shows an empty
     * key as 未知.
     */
    override fun initialStatusText() = if (taskKey != "UNPALLETIZE")
        "注意：本页只用于拆托任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}" else "请先扫描托盘码"

    /**
     * The remaining quantity is printed in plain form, so 5E+1 shows as 50. The done figure is the
     * raw actual_quantity string from item.
     */
    override fun quantitySummaryText(): String {
        val unit = unit()
        return "${pendingLabel()} ${quantityText(remainingQty().toPlainString(), unit)}" +
            "　${doneLabel()} ${quantityText(item.optString("actual_quantity"), unit)}" +
            "　（数量留空 = 整托全拆）"
    }

    override fun onPageReady() {
        etContainer = findViewById(R.id.etContainer)
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)
        disableSystemIme(etActual)
        bindScanBox(R.id.etContainer) { code -> onContainerScanned(code) }
        // 扫到货品编码后跳到数量输入
        etItemCode.setOnScanSubmit { code -> etItemCode.setText(code); etActual.requestFocus() }
        hideIme()
        tvItemCodeLabel.text = "货品"
        etItemCode.hint = "选填：扫描货品编码（整托拆可不填）"

        val unit = unit()
        // With no unit, the unit label is hidden rather than shown empty.
        if (unit.isEmpty()) tvUnit.visibility = View.GONE else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }
        etActual.setText("")
    }

    private fun onContainerScanned(code: String) {
        etContainer.setText(code)
        setStatus("已扫托盘 $code，可直接提交（整托全拆）或扫货品后填数量", StatusState.OK)
        etItemCode.requestFocus()
    }

    override fun buildPayload(): JSONObject? {
        // Both codes pass through normalizeCode first, so the empty check below tests the
        // normalized pallet code.
        val container = normalizeCode(etContainer.text?.toString().orEmpty())
        val itemCode = normalizeCode(etItemCode.text?.toString().orEmpty())
        val actual = etActual.text?.toString()?.trim().orEmpty()

        if (container.isEmpty()) {
            setStatus("请扫描托盘码", StatusState.ERROR)
            etContainer.focusAndSelectAll()
            return null
        }
        // An empty quantity is allowed and means splitting the whole pallet. Non-empty text must
        // pass isPositiveDecimal, or focus returns to the quantity box.
        if (actual.isNotEmpty() && !isPositiveDecimal(actual)) {
            setStatus("拆除数量必须大于 0（留空表示整托全拆）", StatusState.ERROR)
            etActual.requestFocus()
            return null
        }
        // container_code is always sent, but item_code and actual_quantity are left out when
        // empty. For example, a pallet scan alone yields {"container_code": code}.
        return JSONObject().put("container_code", container).apply {
            if (itemCode.isNotEmpty()) put("item_code", itemCode)
            if (actual.isNotEmpty()) put("actual_quantity", actual)
        }
    }

    /**
     * The pallet box is not cleared here.
     */
    override fun clearEntryAfterSuccess() {
        etItemCode.setText("")
        etActual.setText("")
    }

    /**
     * Focus starts at the item box rather than the pallet box.
     */
    override fun focusFirstScan() {
        etItemCode.requestFocus()
    }

    companion object {
        private const val TITLE = "拆托"
    }
}
