/*
 * Exercises the move, count, unpalletize and repalletize line pages, with their quantity parsing
 * and limits, and what happens when the server rejects a line. Each test opens a line and scans an
 * item or container. It then types a quantity and reads the status text and the quantity summary
 * after each submit.
 */
package com.kj.gun.ui.task

import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The move, count, unpalletize and repalletize pages on TaskScanPageActivity with their quantity checks, and the lock on an invalidated line. */
class ScanPagesTest : TaskScreenTest() {

    @Test
    fun moveRefusesAnExponentAndMoreThanRemains() {
        val page = openLine("MOVE")
        page.expect("待移 5 瓶　已移 0 瓶", R.id.tvQtySummary)
        page.scan(R.id.etItemCode, "ITEM-001")
        // Exponent notation is refused with the not-greater-than-0 message, and 6 is refused
        // because only 5 remain.
        page.type(R.id.etActual, "1e3")
        page.click(R.id.btnSubmit)
        page.expect("移库数量必须大于 0")
        page.type(R.id.etActual, "6")
        page.click(R.id.btnSubmit)
        page.expect("移库数量超过待移数量（待移 5）")
        page.type(R.id.etActual, "2")
        page.click(R.id.btnSubmit)
        page.expect("移库成功，可继续作业")
        page.expect("待移 3 瓶　已移 2 瓶", R.id.tvQtySummary)
        // Worked: 5 to move minus 2 moved leaves 3, which is also prefilled as the next quantity.
        assertEquals("3", page.text(R.id.etActual))
    }

    @Test
    fun countRefusesTextAndANegativeCount() {
        val page = openLine("COUNT")
        page.expect("账面 8 罐　已盘 0 罐　差异 8 罐", R.id.tvQtySummary)
        assertEquals("8", page.text(R.id.etActual))
        page.scan(R.id.etItemCode, "ITEM-LOT01")
        page.type(R.id.etActual, "abc")
        page.click(R.id.btnSubmit)
        page.expect("实盘数量必须是数字")
        page.type(R.id.etActual, "-1")
        page.click(R.id.btnSubmit)
        page.expect("实盘数量不能为负")
        assertTrue("nothing was sent", gateway.operations().none { it.optString("operation_type") == "COUNT" })
        page.type(R.id.etActual, "7")
        page.click(R.id.btnSubmit)
        page.expect("盘点成功，本明细已做完")
        // Worked: a book quantity of 8 and a count of 7 give a difference of 1, and a single count
        // finishes the line.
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
        // Worked: 3 taken leaves 5, out of 8. The next submit types nothing and still finishes the
        // line, and the pallet code stays filled.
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
        // The target pallet alone is not enough; at least one source pallet is required.
        page.expect("请扫描来源托盘码（多个用逗号分隔）")
        page.scan(R.id.etSourceContainer, "PLT-0005")
        // The scanner types the next code where the cursor was left: after the list.
        page.findViewById<ScanEditText>(R.id.etSourceContainer).append("PLT-0006\n")
        page.expect("来源托：PLT-0005,PLT-0006")
        page.click(R.id.btnSubmit)
        page.expect("重组托成功，本明细已做完")
        // Both source pallets merge into PLT-0003 in one submit, which finishes the line.
        page.expect("已归并 5 瓶", R.id.tvQtySummary)
        assertEquals("PLT-0003", page.text(R.id.etContainer))
    }

    @Test
    fun aLineTheServerNoLongerKnowsLocksTheEntry() {
        val page = openLine("MOVE")
        // The line belongs to 一公司; in 二公司's context the server answers 任务已失效.
        inCompanyC2()
        page.scan(R.id.etItemCode, "ITEM-001")
        page.click(R.id.btnSubmit)
        page.expect("任务已失效")
        assertFalse(page.visible(R.id.llEntry))
        page.click(R.id.btnSubmit)
        // After the rejection the entry is hidden, and a further submit is refused by the line's
        // status.
        page.expect("当前明细状态为 待作业，不能继续作业")
    }
}
