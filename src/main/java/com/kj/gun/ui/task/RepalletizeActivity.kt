/*
 * Runs the repalletize scan page on top of TaskScanPageActivity: the user scans a target pallet
 * into one box, then one or more source pallets into a second box that builds up a comma-separated
 * list. The overrides give the base class the title, layout, status and info texts, wire the scan
 * boxes in onPageReady, and build the submit payload. The sources field must match the source box
 * text, because onSourceScanned uses it to split off the newly scanned code. After a successful
 * submit only the source list is cleared, so the target pallet stays for the next round.
 */
package com.kj.gun.ui.task

import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONException
import org.json.JSONObject

class RepalletizeActivity : TaskScanPageActivity() {

    companion object {
        private const val TITLE = "重组托"
    }

    private lateinit var etContainer: ScanEditText
    private lateinit var etSourceContainer: ScanEditText
    /** 已扫来源托列表（逗号分隔），最近一次写进框里的内容 */
    private var sources = ""

    override fun defaultTaskKey(): String = "REPALLETIZE"
    override fun pageTitle(): String = TITLE
    override fun layoutRes(): Int = R.layout.activity_repalletize

    /**
     * Warns when the task key is not REPALLETIZE, and shows 未知 when the key is empty.
     */
    override fun initialStatusText(): String =
        if (taskKey != "REPALLETIZE") "注意：本页只用于重组托任务，当前任务类型为 ${taskKey.ifEmpty { "未知" }}"
        else "请先扫描目标托盘码"

    override fun infoLine(): String = buildList {
        val doc = item.optString("document_number")
        if (doc.isNotEmpty()) add("单据 $doc")
        val batch = item.optString("batch_number")
        if (batch.isNotEmpty()) add("批次 $batch")
        val loc = item.optString("to_location_code").ifEmpty { item.optString("from_location_code") }
        if (loc.isNotEmpty()) add("库位 $loc")
    }.joinToString("　")

    override fun quantitySummaryText(): String {
        val unit = unit()
        return "已归并 ${quantityText(item.optString("actual_quantity"), unit)}　来源托可多个，用逗号分隔"
    }

    override fun onPageReady() {
        etContainer = findViewById(R.id.etContainer)
        etSourceContainer = findViewById(R.id.etSourceContainer)
        bindScanBox(R.id.etContainer) { code -> onTargetScanned(code) }
        etSourceContainer.setOnScanSubmit { code -> onSourceScanned(code) }
        hideIme()
    }

    private fun onTargetScanned(code: String) {
        etContainer.setText(code)
        setStatus("已扫目标托盘 $code，请扫来源托盘码（多个用逗号分隔）", StatusState.OK)
        etSourceContainer.requestFocus()
    }

    private fun onSourceScanned(code: String) {
        // 扫码枪把新码打在已扫列表后面，框里的文字 = 列表 + 新码：只取列表之后的部分
        val current = sources.takeIf { it.isNotEmpty() && code.startsWith(it) }.orEmpty()
        val scanned = code.removePrefix(current).trimStart(',')
        // 多托：扫一次追加一个（逗号分隔）
        val next = if (current.isEmpty()) scanned else "$current,$scanned"
        sources = next
        etSourceContainer.setText(next)
        setStatus("来源托：$next，可继续扫或直接提交", StatusState.OK)
        // Puts the cursor at the end so the next scan lands after the list.
        etSourceContainer.setSelection(next.length)
    }

    @Throws(JSONException::class)
    override fun buildPayload(): JSONObject? {
        val container = normalizeCode(etContainer.text?.toString().orEmpty())
        // The source list is only trimmed and uppercased, not passed through normalizeCode, so it
        // is sent as one comma-separated string.
        val source = etSourceContainer.text?.toString()?.trim()?.uppercase().orEmpty()
        // A missing field sets an error status, focuses that box and returns null without building
        // a payload.
        if (container.isEmpty()) {
            setStatus("请扫描目标托盘码", StatusState.ERROR)
            etContainer.focusAndSelectAll(); return null
        }
        if (source.isEmpty()) {
            setStatus("请扫描来源托盘码（多个用逗号分隔）", StatusState.ERROR)
            etSourceContainer.requestFocus(); return null
        }
        return JSONObject()
            .put("container_code", container)
            .put("source_container_code", source)
    }

    override fun clearEntryAfterSuccess() {
        // 目标托盘保留，只清来源托
        etSourceContainer.setText("")
        // Resetting sources too means the next scan starts a new list instead of matching the old
        // prefix.
        sources = ""
    }

    override fun focusFirstScan() {
        // 首扫在来源托
        etSourceContainer.requestFocus()
    }

    /**
     * Uses "重组托 <document_number>" only when the item has no name or code and the document number
     * is non-empty.
     */
    override fun itemDisplayTitle(): String {
        val parentTitle = super.itemDisplayTitle()
        if (item.optString("item_name").isNotEmpty() || item.optString("item_code").isNotEmpty()) return parentTitle
        return item.optString("document_number").let { if (it.isNotEmpty()) "重组托 $it" else parentTitle }
    }
}
