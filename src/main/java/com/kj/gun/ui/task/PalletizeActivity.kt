package com.kj.gun.ui.task

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONObject

/**
 * 打托（PALLETIZE）：先扫托盘码并按「开始打托」锁定托盘，再逐个扫货品、填数量提交。
 *
 * 提交内容为 `{container_code, item_code, actual_quantity}`；成功的货品列在本托清单里。
 */
class PalletizeActivity : TaskScanPageActivity() {

    override fun pageTitle() = TITLE
    override fun defaultTaskKey() = "PALLETIZE"
    override fun pendingLabel() = "待打托"
    override fun doneLabel() = "已打托"

    override fun layoutRes() = R.layout.activity_palletize

    private lateinit var etContainer: ScanEditText
    private lateinit var btnStartPalletize: Button
    private lateinit var etItemCode: ScanEditText
    private lateinit var etActual: EditText
    private lateinit var tvUnit: TextView
    private lateinit var tvPalletListCount: TextView
    private lateinit var llPalletItems: LinearLayout

    /** 已锁定的托盘码；为空表示还没开始打托。 */
    private var palletCode = ""
    private var palletItemCount = 0

    /**
     * A mismatched task key only shows a warning. Input is not blocked.
     */
    override fun initialStatusText() = if (taskKey != "PALLETIZE")
        "注意：本页只用于打托任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}" else "请先扫描托盘码"

    override fun onPageReady() {
        etContainer = findViewById(R.id.etContainer)
        btnStartPalletize = findViewById(R.id.btnStartPalletize)
        etItemCode = findViewById(R.id.etItemCode)
        etActual = findViewById(R.id.etActual)
        tvUnit = findViewById(R.id.tvUnit)
        tvPalletListCount = findViewById(R.id.tvPalletListCount)
        llPalletItems = findViewById(R.id.llPalletItems)
        disableSystemIme(etActual)

        bindScanBox(R.id.etContainer) { code -> onContainerScanned(code) }
        etItemCode.setOnScanSubmit { code -> onItemScanned(code) }
        btnStartPalletize.setOnClickListener { onStartClicked() }

        val unit = unit()
        if (unit.isEmpty()) tvUnit.visibility = View.GONE else {
            tvUnit.visibility = View.VISIBLE
            tvUnit.text = unit
        }
        etActual.setText(defaultQuantityText())
        renderPalletList()
    }

    private fun onContainerScanned(code: String) {
        if (palletCode.isNotEmpty()) {
            setStatus("正在打托 $palletCode，换托请先按「换托」", StatusState.WARN)
            return
        }
        etContainer.setText(code)
        setStatus("已扫托盘 $code，按「开始打托」", StatusState.OK)
        btnStartPalletize.requestFocus()
    }

    /** 「开始打托」锁定托盘；已锁定时按钮为「换托」，解锁并清空本托清单。 */
    private fun onStartClicked() {
        if (palletCode.isNotEmpty()) {
            palletCode = ""
            palletItemCount = 0
            llPalletItems.removeAllViews()
            renderPalletList()
            etContainer.isEnabled = true
            btnStartPalletize.text = START_TEXT
            setStatus("请扫描新的托盘码", StatusState.INFO)
            etContainer.focusAndSelectAll()
            return
        }
        val container = normalizeCode(etContainer.text?.toString().orEmpty())
        if (container.isEmpty()) {
            setStatus("请扫描托盘码", StatusState.ERROR)
            etContainer.focusAndSelectAll()
            return
        }
        palletCode = container
        etContainer.setText(container)
        etContainer.isEnabled = false
        btnStartPalletize.text = CHANGE_TEXT
        setStatus("开始打托 $container，请扫描货品编码", StatusState.OK)
        etItemCode.focusAndSelectAll()
    }

    private fun onItemScanned(code: String) {
        etItemCode.setText(code)
        val mismatch = validateItemCode(code)
        if (mismatch != null) {
            setStatus(mismatch, StatusState.ERROR)
            etItemCode.focusAndSelectAll()
            return
        }
        setStatus("已识别货品 $code，请确认打托数量后提交", StatusState.OK)
        etActual.requestFocus()
    }

    override fun buildPayload(): JSONObject? {
        if (palletCode.isEmpty()) {
            setStatus("请先扫描托盘码并按「开始打托」", StatusState.ERROR)
            etContainer.focusAndSelectAll()
            return null
        }
        val itemCode = normalizeCode(etItemCode.text?.toString().orEmpty())
        val quantity = etActual.text?.toString()?.trim().orEmpty()
        validateItemCode(itemCode)?.let {
            setStatus(it, StatusState.ERROR); etItemCode.focusAndSelectAll(); return null
        }
        if (quantity.isEmpty()) {
            setStatus("请输入打托数量", StatusState.ERROR); etActual.requestFocus(); return null
        }
        if (!isPositiveDecimal(quantity)) {
            setStatus("打托数量必须大于 0", StatusState.ERROR); etActual.requestFocus(); return null
        }
        return JSONObject()
            .put("container_code", palletCode)
            .put("item_code", itemCode)
            .put("actual_quantity", quantity)
    }

    /** 成功后把本次货品与数量记入本托清单（清空输入前先取值）。 */
    override fun onSubmitted(data: JSONObject) {
        val code = normalizeCode(etItemCode.text?.toString().orEmpty())
        val quantity = etActual.text?.toString()?.trim().orEmpty()
        super.onSubmitted(data)
        val row = TextView(this)
        row.text = "$code × ${quantityText(quantity, unit())}"
        row.setTextColor(color(R.color.gun_card_text))
        llPalletItems.addView(row)
        palletItemCount++
        renderPalletList()
    }

    private fun renderPalletList() {
        tvPalletListCount.text = "本托已打 $palletItemCount 项"
    }

    /**
     * The pallet stays locked, so more items can go onto it without rescanning.
     */
    override fun clearEntryAfterSuccess() {
        etItemCode.setText("")
        etActual.setText(defaultQuantityText())
    }

    override fun focusFirstScan() = etItemCode.focusAndSelectAll()

    companion object {
        private const val TITLE = "打托"
        private const val START_TEXT = "开始打托"
        private const val CHANGE_TEXT = "换托"
    }
}
