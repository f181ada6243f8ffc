/*
 * Runs the palletize line page and the stock query page against the test gateway. Palletizing
 * refuses any submit until a pallet is scanned and started, then records each item quantity onto
 * that pallet and lists it. The query page lists stock rows for a scanned or typed code and shows
 * an empty message when nothing matches.
 */
package com.kj.gun.ui.task

import android.widget.LinearLayout
import android.widget.TextView
import com.kj.gun.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Palletize a line onto its pallet, and look up stock by a code. */
class PalletizeItemQueryTest : TaskScreenTest() {

    @Test
    fun palletizeLocksThePalletAndListsWhatGoesOnIt() {
        val page = openLine("PALLETIZE")
        page.expect("请先扫描托盘码")
        page.click(R.id.btnSubmit)
        page.expect("请先扫描托盘码并按「开始打托」")
        page.scan(R.id.etContainer, "PLT-0001")
        page.click(R.id.btnStartPalletize)
        page.expect("开始打托 PLT-0001，请扫描货品编码")
        page.scan(R.id.etItemCode, "ITEM-001")
        page.type(R.id.etActual, "4")
        page.click(R.id.btnSubmit)
        page.expect("打托成功，可继续作业")
        // Worked numbers: putting 4 on the pallet leaves 6 to palletize and adds one entry to the
        // pallet list. The pallet code stays filled, while the item code clears for the next scan.
        page.expect("待打托 6 瓶　已打托 4 瓶", R.id.tvQtySummary)
        assertEquals("本托已打 1 项", page.text(R.id.tvPalletListCount))
        assertEquals("ITEM-001 × 4 瓶", (page.findViewById<LinearLayout>(R.id.llPalletItems).getChildAt(0) as TextView).text.toString())
        assertEquals("PLT-0001", page.text(R.id.etContainer))
        assertEquals("", page.text(R.id.etItemCode))
        // Reads the inventory row held in container CT1 straight from the gateway to check the
        // stored quantity.
        assertEquals("4", gateway.rows("inventory").single { it.optString("container_id") == "CT1" }.optString("quantity"))
    }

    @Test
    fun itemQueryShowsStockWithItsStatusAndSaysWhenThereIsNone() {
        // The home card ITEM_QUERY starts it without extras.
        val page = launch(ItemQueryActivity::class.java)
        page.scan(R.id.etScanCode, "ITEM-LOT01")
        page.expect("已查到 2 条库存")
        assertEquals("共 2 条", page.text(R.id.tvSummary))
        val results = page.findViewById<LinearLayout>(R.id.llResults)
        assertEquals("婴儿奶粉 900g\n编码 ITEM-LOT01　批次 LOT2401\n库位 B-01-01\n数量 8 罐　状态 可用",
            (results.getChildAt(0) as TextView).text.toString())

        page.type(R.id.etScanCode, "NOPE-1")
        // Typing a code and pressing query also runs a lookup. A miss empties the result list and
        // shows the message in tvEmpty.
        page.click(R.id.btnQuery)
        page.expect("没有查到 NOPE-1 的库存")
        assertEquals("没有查到 NOPE-1 的库存", page.text(R.id.tvEmpty))
        assertTrue(page.visible(R.id.tvEmpty))
        assertEquals(0, results.childCount)
    }
}
