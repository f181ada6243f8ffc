package com.kj.gun.ui.task

import com.kj.gun.R
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiClient.MenuSyncResult
import com.kj.gun.ui.widget.ScanEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 26-29 on TaskScanPageActivity, its quantity checks and the lock on an invalidated line. */
class ScanPagesTest : TaskScreenTest() {

    @Test
    fun moveRefusesMoreThanRemains() {
        val page = openLine("MOVE")
        page.expect("待移 5 瓶　已移 0 瓶", R.id.tvQtySummary)
        page.scan(R.id.etItemCode, "ITEM-001")
        page.type(R.id.etActual, "6")
        page.click(R.id.btnSubmit)
        page.expect("移库数量超过待移数量（待移 5）")
        page.type(R.id.etActual, "2")
        page.click(R.id.btnSubmit)
        page.expect("移库成功，可继续作业")
        page.expect("待移 3 瓶　已移 2 瓶", R.id.tvQtySummary)
        assertEquals("3", page.text(R.id.etActual))
    }

    @Test
    fun countRefusesANegativeCount() {
        val page = openLine("COUNT")
        page.expect("账面 8 罐　已盘 0 罐　差异 8 罐", R.id.tvQtySummary)
        assertEquals("8", page.text(R.id.etActual))
        page.scan(R.id.etItemCode, "ITEM-LOT01")
        page.type(R.id.etActual, "-1")
        page.click(R.id.btnSubmit)
        page.expect("实盘数量不能为负")
        page.type(R.id.etActual, "7")
        page.click(R.id.btnSubmit)
        page.expect("盘点成功，本明细已做完")
        page.expect("账面 8 罐　已盘 7 罐　差异 1 罐", R.id.tvQtySummary)
        assertFalse(page.visible(R.id.llEntry))
    }

    @Test
    fun unpalletizeRefusesZeroAndTakesTheRestWhenBlank() {
        val page = openLine("UNPALLETIZE")
        page.expect("请先扫描托盘码")
        page.scan(R.id.etContainer, "PLT-0002")
        page.type(R.id.etActual, "0")
        page.click(R.id.btnSubmit)
        page.expect("拆除数量必须大于 0（留空表示整托全拆）")
        page.type(R.id.etActual, "3")
        page.click(R.id.btnSubmit)
        page.expect("拆托成功，可继续作业")
        page.expect("待拆 5 瓶　已拆 3 瓶", R.id.tvQtySummary)
        page.click(R.id.btnSubmit)
        page.expect("拆托成功，本明细已做完")
        assertEquals("PLT-0002", page.text(R.id.etContainer))
    }

    @Test
    fun repalletizeMergesEverySourcePallet() {
        val page = openLine("REPALLETIZE")
        page.scan(R.id.etContainer, "PLT-0003")
        page.click(R.id.btnSubmit)
        page.expect("请扫描来源托盘码（多个用逗号分隔）")
        page.scan(R.id.etSourceContainer, "PLT-0005")
        // The scanner types the next code where the cursor was left: after the list.
        page.findViewById<ScanEditText>(R.id.etSourceContainer).append("PLT-0006\n")
        page.expect("来源托：PLT-0005,PLT-0006")
        page.click(R.id.btnSubmit)
        page.expect("重组托成功，本明细已做完")
        page.expect("已归并 5 瓶", R.id.tvQtySummary)
        assertEquals("PLT-0003", page.text(R.id.etContainer))
    }

    @Test
    fun quantityChecksStopTheSubmit() {
        val move = openLine("MOVE")
        move.scan(R.id.etItemCode, "ITEM-001")
        move.type(R.id.etActual, "1e3")
        move.click(R.id.btnSubmit)
        move.expect("移库数量必须大于 0")
        val putaway = openLine("PUTAWAY")
        putaway.scan(R.id.etLocationCode, "A-01-02")
        putaway.scan(R.id.etItemCode, "ITEM-001")
        putaway.type(R.id.etActual, "0.00")
        putaway.click(R.id.btnSubmit)
        putaway.expect("上架数量必须大于 0")
        val pick = openLine("PICK")
        pick.scan(R.id.etItemCode, "ITEM-001")
        pick.type(R.id.etPickStagingCode, "SHP-01")
        pick.type(R.id.etActual, ".5")
        pick.click(R.id.btnSubmit)
        pick.expect("拣货数量必须大于 0")
        val count = openLine("COUNT")
        count.scan(R.id.etItemCode, "ITEM-LOT01")
        count.type(R.id.etActual, "abc")
        count.click(R.id.btnSubmit)
        count.expect("实盘数量必须是数字")
        assertTrue("nothing was sent", gateway.operations().none { it.optString("operation_type") != "RECEIVE" })
        // A count of zero is a count, not a missing quantity.
        count.type(R.id.etActual, "0")
        count.click(R.id.btnSubmit)
        count.expect("盘点成功，本明细已做完")
        assertEquals("0", gateway.operations().single { it.optString("operation_type") == "COUNT" }.optString("quantity"))
    }

    @Test
    fun aLineTheServerNoLongerKnowsLocksTheEntry() {
        val page = openLine("MOVE")
        // The line belongs to 一公司; in 二公司's context the server answers 任务已失效.
        await<MenuSyncResult>("switch") { cb -> ApiClient.switchCompany("C2", "二公司", cb) }
        page.scan(R.id.etItemCode, "ITEM-001")
        page.click(R.id.btnSubmit)
        page.expect("任务已失效")
        assertFalse(page.visible(R.id.llEntry))
        page.click(R.id.btnSubmit)
        page.expect("当前明细状态为 待作业，不能继续作业")
    }
}
