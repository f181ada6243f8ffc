/*
 * Runs the putaway and pick line pages. Putaway needs a target location and the line's own item
 * before it posts a positive quantity. Pick needs a container or an outbound staging location; it
 * then finishes the line and moves the outbound order to PICKED.
 */
package com.kj.gun.ui.task

import com.kj.gun.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** Put a received line away, pick an outbound line to the shipping staging. */
class PutawayPickTest : TaskScreenTest() {

    @Test
    fun putawayNeedsALocationAndTheLineItem() {
        val page = openLine("PUTAWAY")
        page.expect("待上架 6 瓶　已上架 0 瓶　已收 6 瓶", R.id.tvQtySummary)
        page.click(R.id.btnSubmit)
        page.expect("请先扫描目标库位")

        page.scan(R.id.etLocationCode, "A-01-02")
        page.expect("目标库位 A-01-02")
        page.scan(R.id.etItemCode, "ITEM-SN01")
        page.expect("货品不匹配：当前明细货品为 矿泉水 550ml")
        page.scan(R.id.etItemCode, "6901234567892")
        // A zero written as 0.00 is refused as not greater than 0.
        page.type(R.id.etActual, "0.00")
        page.click(R.id.btnSubmit)
        page.expect("上架数量必须大于 0")
        page.type(R.id.etActual, "2")
        page.click(R.id.btnSubmit)
        page.expect("上架成功，可继续上架")
        // Worked: with 6 received, putting 2 away leaves 4 to put away. The location stays filled
        // and the item clears for the next scan.
        page.expect("待上架 4 瓶　已上架 2 瓶　已收 6 瓶", R.id.tvQtySummary)
        assertEquals("A-01-02", page.text(R.id.etLocationCode))
        assertEquals("", page.text(R.id.etItemCode))
        assertEquals("2", gateway.operations().single { it.optString("operation_type") == "PUTAWAY" }.optString("quantity"))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    fun pickNeedsAStagingAndFinishesTheLine() {
        val page = openLine("PICK")
        page.expect("待拣 4 瓶　已拣 0 瓶", R.id.tvQtySummary)
        // The quantity box is prefilled with the 4 still to pick.
        assertEquals("4", page.text(R.id.etActual))
        page.scan(R.id.etItemCode, "ITEM-001")
        page.click(R.id.btnSubmit)
        page.expect("请扫容器码或选择出库暂存位")
        assertTrue(page.seen(page.findViewById(R.id.tvStatus)))
        // .5 is refused with the same message as a non-positive quantity.
        page.type(R.id.etActual, ".5")
        page.click(R.id.btnSubmit)
        page.expect("拣货数量必须大于 0")
        page.type(R.id.etActual, "4")

        page.click(R.id.btnPickStaging)
        val staging = shadowOf(shownDialog("选择出库暂存位"))
        // The dialog offers the single staging location, marked as recommended; choosing it fills
        // etPickStagingCode.
        assertEquals(listOf("SHP-01 发货暂存1（推荐）"), staging.items.map { it.toString() })
        staging.clickOnItem(0)
        assertEquals("SHP-01", page.text(R.id.etPickStagingCode))
        page.click(R.id.btnSubmit)
        page.expect("拣货成功，本拣货任务已结束")
        assertFalse(page.visible(R.id.llEntry))
        assertEquals("PICKED", row("outbound_order", "OB1").optString("status"))
    }
}
