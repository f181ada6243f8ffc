/*
 * Runs the ship scan page: the user scans an item code, or an SN when serialManaged is set, and
 * confirms a quantity. In SN mode each valid scan increases snScanned and keeps focus in the scan
 * box; otherwise focus moves to the quantity box. buildPayload checks the code again, but only
 * actual_quantity goes into the payload. After a successful submit, clearEntryAfterSuccess resets
 * the box, the counter and the default quantity.
 */
package com.kj.gun.ui.task

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONException
import org.json.JSONObject

class ShipActivity : TaskScanPageActivity() {

    companion object {
        private const val TITLE = "发货"
    }

    private lateinit var tvItemCodeLabel: TextView
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView

    /** SN 管控模式下已核对（扫进）的 SN 数 */
    private var snScanned = 0

    override fun defaultTaskKey(): String = "SHIP"
    override fun pageTitle(): String = TITLE
    override fun layoutRes(): Int = R.layout.activity_task_scan
    override fun pendingLabel(): String = "待发"
    override fun doneLabel(): String = "已发"

    override fun initialStatusText(): String =
        if (taskKey != "SHIP") "注意：本页只用于发货任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}"
        else "请扫描货品编码" + (if (serialManaged) " / SN" else "")

    override fun onPageReady() {
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)

        // The quantity box is kept from opening the system keyboard.
        disableSystemIme(etActual)
        bindScanBox(R.id.etItemCode) { code -> onItemScanned(code) }

        // The label and hint switch between SN and item depending on serialManaged.
        tvItemCodeLabel.text = if (serialManaged) "SN" else "货品"
        etItemCode.hint = if (serialManaged) "扫描 SN（核对用）" else "扫描货品编码"
        val unit = unit()
        // The unit label is hidden when unit() is empty.
        if (unit.isEmpty()) tvUnit.visibility = View.GONE
        else { tvUnit.visibility = View.VISIBLE; tvUnit.text = unit }
        etActual.setText(defaultQuantityText())
    }

    private fun onItemScanned(code: String) {
        etItemCode.setText(code)
        // validateItemCode returns an error message or null; on an error the counter is not
        // increased.
        validateItemCode(code)?.let {
            setStatus(it, StatusState.ERROR); etItemCode.focusAndSelectAll(); return
        }
        if (serialManaged) {
            // Scans are not deduplicated, so scanning the same SN twice counts twice.
            snScanned++
            setStatus("已扫 SN $code（第 $snScanned 个），核对无误后按「提交」", StatusState.OK)
            // SN 模式留焦点在货品/SN 扫描框，不跳数量框
            etItemCode.focusAndSelectAll()
        } else {
            setStatus("已识别货品 $code，请确认数量后提交", StatusState.OK)
            etActual.requestFocus()
        }
    }

    @Throws(JSONException::class)
    override fun buildPayload(): JSONObject? {
        // The code is checked again at submit because the box may have been edited after the scan.
        val code = normalizeCode(etItemCode.text?.toString().orEmpty())
        val qty = etActual.text?.toString()?.trim().orEmpty()
        validateItemCode(code)?.let {
            setStatus(it, StatusState.ERROR); etItemCode.focusAndSelectAll(); return null
        }
        if (qty.isEmpty()) { setStatus("请输入发货数量", StatusState.ERROR); etActual.requestFocus(); return null }
        // Rejects zero, negative and non-numeric quantities, as judged by isPositiveDecimal.
        if (!isPositiveDecimal(qty)) { setStatus("发货数量必须大于 0", StatusState.ERROR); etActual.requestFocus(); return null }
        return JSONObject().put("actual_quantity", qty)
    }

    override fun clearEntryAfterSuccess() {
        etItemCode.setText("")
        // Resets the SN count so the next shipment starts counting from 1.
        snScanned = 0
        etActual.setText(defaultQuantityText())
    }

    override fun focusFirstScan() {
        etItemCode.focusAndSelectAll()
    }
}
