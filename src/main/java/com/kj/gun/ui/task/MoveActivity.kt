/*
 * Runs the move-stock scan page on top of TaskScanPageActivity. onPageReady looks up the views and
 * sets the label and hint according to serialManaged. A scan then goes through onItemScanned, and
 * buildPayload checks the entry and builds the submit body. clearEntryAfterSuccess resets the
 * entry for the next item. In serial-managed mode each valid scan only increases snScanned for the
 * status text. The submitted body carries just actual_quantity, never the scanned code or the SN
 * count.
 */
package com.kj.gun.ui.task

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONObject
import java.math.BigDecimal

/**
 * 移库页（MOVE）。
 *
 * 在 [TaskScanPageActivity] 骨架基础上：
 * - **非SN管理**：扫描货品编码 → 输入移库数量（大于 0，且不超过待移数量）→ 提交。
 * - **SN管理**：逐条扫描 SN 并计数，核对无误后按「提交」。
 *
 * 提交内容为 `{actual_quantity}`。
 */
class MoveActivity : TaskScanPageActivity() {

    /**
     * These lateinit views are assigned only in onPageReady, so any override that reads them
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var tvItemCodeLabel: TextView
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView
    // SN管理下：本次累计扫了几个 SN（仅用于状态提示）
    private var snScanned = 0

    override fun layoutRes(): Int = R.layout.activity_task_scan

    override fun pageTitle(): String = TITLE
    override fun defaultTaskKey(): String = "MOVE"
    override fun pendingLabel(): String = "待移"
    override fun doneLabel(): String = "已移"

    /**
     * A task key other than MOVE still opens the page but shows a warning, and an empty key is
     * shown as 未知. Otherwise the SN suffix is appended, e.g. serialManaged true gives "请扫描货品编码 /
     * SN".
     */
    override fun initialStatusText(): String =
        if (taskKey != "MOVE") "注意：本页只用于移库任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}"
        else "请扫描货品编码" + if (serialManaged) " / SN" else ""

    // 显示货品的参考字段（为空的字段不显示）
    override fun infoLine(): String = buildList {
        // Each field is added only when non-empty, so a missing key leaves no dangling label, and
        // the parts are joined with a full-width space.
        item.optString("item_code").takeIf { it.isNotEmpty() }?.let { add("编码 $it") }
        item.optString("item_spec").takeIf { it.isNotEmpty() }?.let { add("规格 $it") }
        item.optString("item_model").takeIf { it.isNotEmpty() }?.let { add("型号 $it") }
        item.optString("batch_number").takeIf { it.isNotEmpty() }?.let { add("批次 $it") }
        // 来源库位：优先 location_code，为空时退回 to_location_code
        val fromLoc = item.optString("location_code").ifEmpty { item.optString("to_location_code") }
        if (fromLoc.isNotEmpty()) add("来源库位 $fromLoc")
    }.joinToString("　")

    /**
     * The later overrides depend on the views this method assigns.
     */
    override fun onPageReady() {
        // 取控件
        tvItemCodeLabel = findViewById(R.id.tvItemCodeLabel)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)

        disableSystemIme(etActual)

        // 货品条扫码 → 识别货品
        bindScanBox(R.id.etItemCode) { code -> onItemScanned(code) }

        // 按管理方式切换输入区显示
        if (serialManaged) {
            tvItemCodeLabel.text = "SN"
            etItemCode.hint = "扫描 SN（核对用）"
        } else {
            tvItemCodeLabel.text = "货品"
            etItemCode.hint = "扫描货品编码"
        }

        // 初始化展示单位（有则显示，无则隐藏）
        val unit = unit()
        if (unit.isEmpty()) {
            tvUnit.visibility = View.GONE
        } else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }
        // 填入默认数量
        etActual.setText(defaultQuantityText())
    }

    /** 货品条扫码：本地完成格式校验，非SN聚焦数量等用户填，SN 累加计数推进到下一条。 */
    private fun onItemScanned(code: String) {
        // The scanned text is written back into the box so that buildPayload later reads and
        // validates the same value.
        etItemCode.setText(code)
        // validateItemCode returns an error message, or null when the code is acceptable.
        val itemError = validateItemCode(code)
        if (itemError != null) {
            setStatus(itemError, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }
        // Each valid SN scan only bumps the counter. Scanning the same SN twice counts twice, and
        // the box keeps focus for the next SN.
        if (serialManaged) {
            // SN管理：每扫一个 SN 累加一次
            snScanned++
            setStatus("已扫 SN $code（第 $snScanned 个），核对无误后按「提交」", StatusState.OK)
            etItemCode.focusAndSelectAll()
        } else {
            // 非SN：识别货品成功，聚焦到数量让用户直接输入
            setStatus("已识别货品 $code，请确认移库数量后提交", StatusState.OK)
            etActual.requestFocus()
        }
    }

    /**
     * 组装移库提交 payload：`{actual_quantity}`。
     * 校验失败时给出提示、聚焦对应输入框并返回 null。
     */
    override fun buildPayload(): JSONObject? {
        val code = etItemCode.text?.toString().orEmpty()
        val quantity = etActual.text?.toString()?.trim().orEmpty()
        // The box text is normalised before validation, so trailing input from the scanner is
        // handled by normalizeCode rather than here.
        val normalized = normalizeCode(code)

        // ① 货品/SN 校验
        validateItemCode(normalized)?.let {
            setStatus(it, StatusState.ERROR); etItemCode.focusAndSelectAll(); return null
        }
        // ② 移库数量校验
        if (quantity.isEmpty()) {
            setStatus("请输入移库数量", StatusState.ERROR); etActual.requestFocus(); return null
        }
        // The empty check comes first so the user gets a specific message. This check ensures that
        // BigDecimal(quantity) below only sees text that passed it.
        if (!isPositiveDecimal(quantity)) {
            setStatus("移库数量必须大于 0", StatusState.ERROR); etActual.requestFocus(); return null
        }
        //   待移数量大于 0 时，移库数量不得超过它
        val remaining = remainingQty()
        // The upper bound applies only when something remains. For example, remaining 5 with input
        // "6" is rejected, while remaining 0 lets any positive quantity through.
        if (remaining > BigDecimal.ZERO && BigDecimal(quantity) > remaining) {
            setStatus("移库数量超过待移数量（待移 ${formatQuantity(remaining.toPlainString())}）", StatusState.ERROR)
            etActual.requestFocus()
            return null
        }

        // The quantity is sent as the trimmed input string, not the parsed BigDecimal.
        return JSONObject()
            .put("actual_quantity", quantity)
    }

    override fun clearEntryAfterSuccess() {
        // Resetting the counter makes the first SN of the next entry show as number 1.
        etItemCode.setText(""); snScanned = 0
        etActual.setText(defaultQuantityText())
    }

    override fun focusFirstScan() = etItemCode.focusAndSelectAll()

    companion object {
        private const val TITLE = "移库"
    }
}
