/*
 * Drives the outbound work page against the test gateway through a full order: look up by order
 * number or customer number, review, pack by scanning a pallet or carton code and then item codes,
 * load by package scans or all at once, and complete. Every test enters through lookUp, which
 * scans the number, waits for the found message and then for the order's lines, so later item
 * scans are checked against lines already loaded. After each step the tests read button enablement
 * and the outbound_package rows to show that each step is gated by status.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.content.DialogInterface
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An outbound order looked up, reviewed, packed, loaded and completed, each step gated by status. */
class OutboundWorkTest : TaskScreenTest() {

    /**
     * The outbound page as the home card opens it, with [number] looked up and the order's lines it
     * fetches next in hand (an item scan before that asks to be scanned again).
     */
    private fun lookUp(number: String, shown: String, page: Activity = launch(OutboundWorkActivity::class.java)): Activity {
        page.scan(R.id.etNumber, number)
        page.expect("已查到 $shown")
        // Reads the private field orderItems by reflection; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and every test using lookUp fails here.
        val lines = OutboundWorkActivity::class.java.getDeclaredField("orderItems").apply { isAccessible = true }
        // idleUntil returns false when the lines never arrive, so a missing item-list response
        // fails here under the message "order lines".
        assertTrue("order lines", Host.idleUntil { lines.get(page) != null })
        return page
    }

    private fun Activity.enabled(id: Int) = findViewById<TextView>(id).isEnabled

    /** Confirms the dialog [title] the page just showed, checking its message. */
    private fun confirm(title: String, message: String) {
        val dialog = shownDialog(title)
        // Uses contains rather than equals, so the caller only has to give part of the message;
        // cartonsAreLoadedOneThenAll passes just its tail.
        assertTrue(shadowOf(dialog).message.toString().contains(message))
        dialog.press(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    fun anOrderIsFoundByNumberThenByCustomerNumber() {
        // CUS-0002 is not an order number, yet it finds OUT-0002 through its customer number. Its
        // pack mode button reads 装箱, matching the CARTON rows that cartonsAreLoadedOneThenAll
        // writes for the same order.
        val page = lookUp("CUS-0002", "OUT-0002（已拣货），可以点「复核」或直接建托/扫货品打包")
        page.expect("出库单 OUT-0002\n客户 客户丙　仓库 一号仓\n运输方式 快递　计划 5　已拣 5", R.id.tvDocInfo)
        assertEquals("装箱", page.text(R.id.btnPackMode))

        page.scan(R.id.etNumber, "OUT-9999")
        page.expect("没有查到出库单 OUT-9999（单号 / 客户单号都没命中）")
        assertTrue(page.seen(page.findViewById(R.id.tvStatus)))
        assertEquals("--", page.text(R.id.tvDocStatus))
        assertFalse(page.enabled(R.id.btnReview))
    }

    @Test
    fun anOrderLookedUpWhileThePreviousOnesLinesLoadPacksAgainstItsOwnLines() {
        // Sets slowPath to the item-list query so that OUT-0003 can be looked up while OUT-0002's
        // lines are still pending, as the test name describes.
        gateway.slowPath = "/api/v3/wms/outbound/order/item/list/query"
        val page = launch(OutboundWorkActivity::class.java)
        page.scan(R.id.etNumber, "OUT-0002")
        page.expect("已查到 OUT-0002")
        lookUp("OUT-0003", "OUT-0003（已拣货）", page)
        page.scan(R.id.etPackCode, "PLT-A1")
        page.expect("已建托 PLT-A1")
        // This scan must be refused even if OUT-0002's lines arrive late, so packing follows the
        // order that was looked up last.
        page.scan(R.id.etItemCode, "ITEM-LOT01") // a line of OUT-0002 alone
        page.expect("该货品不在本单（扫到的码：ITEM-LOT01）")
    }

    @Test
    fun nothingButTheLookUpBeforePickingThenReview() {
        val page = lookUp("OUT-0004", "OUT-0004（已确认）")
        assertEquals("已查到 OUT-0004（已确认）", page.text(R.id.tvStatus))
        listOf(R.id.btnReview, R.id.btnCreatePackage, R.id.btnLoad, R.id.btnLoadAll, R.id.btnComplete)
            .forEach { assertFalse(page.enabled(it)) }
        page.scan(R.id.etPackCode, "PLT-A1")
        page.expect("还没拣货，不能打包：先把货拣完")
        assertTrue(gateway.rows("outbound_package").isEmpty())

        page.scan(R.id.etNumber, "OUT-0003")
        page.expect("已查到 OUT-0003（已拣货）")
        assertTrue(page.enabled(R.id.btnReview))
        page.click(R.id.btnReview)
        page.expect("复核成功，当前状态：已复核，可以扫托号/箱号建托、再扫货品")
        assertFalse(page.enabled(R.id.btnReview))
    }

    @Test
    fun aPalletIsPackedLoadedAndTheOrderCompleted() {
        val page = lookUp("OUT-0003", "OUT-0003（已拣货）")
        assertEquals("打托", page.text(R.id.btnPackMode))
        page.scan(R.id.etItemCode, "ITEM-001")
        page.expect("还没有当前托")
        page.scan(R.id.etPackCode, "PLT-A1")
        page.expect("已建托 PLT-A1；现在扫货品条码，扫一件就放进这个托")
        assertEquals("PALLET", gateway.rows("outbound_package").single().optString("pack_mode"))

        page.scan(R.id.etItemCode, "ITEM-LOT01")
        page.expect("该货品不在本单（扫到的码：ITEM-LOT01）")
        page.scan(R.id.etItemCode, "6901234567892")
        // Worked count: OUT-0003 has 2 picked and each scan packs 1. The first scan leaves 1
        // remaining; the second reaches 2 / 2, which sets the doc status to packed and disables
        // creating another package.
        page.expect("已放入 PLT-A1：本托已放 1｜全单已打包 1 / 已拣 2，剩余 1")
        page.scan(R.id.etItemCode, "6901234567892")
        page.expect("已全部打包（当前托 PLT-A1）：已打包 2 / 已拣 2，可以去装车了")
        assertEquals("已打包", page.text(R.id.tvDocStatus))
        assertFalse(page.enabled(R.id.btnCreatePackage))

        page.scan(R.id.etLoadCode, "PLT-A1")
        page.expect("已全部装车（已装 1 / 共 1 托），可以点「完成」出库")
        page.click(R.id.btnComplete)
        confirm("出库完成", "确认将出库单 OUT-0003 置为「已完成」？")
        page.expect("完成成功，当前状态：已完成")
        assertFalse(page.enabled(R.id.btnComplete))
    }

    @Test
    fun cartonsAreLoadedOneThenAll() {
        val page = lookUp("OUT-0002", "OUT-0002（已拣货）")
        page.scan(R.id.etPackCode, "CTN-A")
        page.expect("已建箱 CTN-A")
        // The etQty value applies to the next item scan. Packing 3 of ITEM-001 into CTN-A and 2 of
        // ITEM-LOT01 into CTN-B covers all 5 picked.
        page.type(R.id.etQty, "3")
        page.scan(R.id.etItemCode, "ITEM-001")
        page.expect("全单已打包 3 / 已拣 5，剩余 2")
        page.scan(R.id.etPackCode, "CTN-B")
        page.expect("已建箱 CTN-B")
        page.type(R.id.etQty, "2")
        page.scan(R.id.etItemCode, "ITEM-LOT01")
        page.expect("已全部打包（当前托 CTN-B）")
        assertEquals(listOf("CARTON", "CARTON"), gateway.rows("outbound_package").map { it.optString("pack_mode") })

        page.scan(R.id.etLoadCode, "CTN-A")
        page.expect("已装 CTN-A：已装 1 / 共 2 托，还剩 1 托没装")
        page.scan(R.id.etLoadCode, "CTN-A")
        page.expect("扫的 CTN-A 没有新增装车（托号不存在，或这一托已经装过）｜已装 1 / 共 2 托")
        page.click(R.id.btnLoadAll)
        confirm("整单装车", "的所有托/箱一次性标记为已装车？")
        page.expect("已全部装车（已装 2 / 共 2 托），可以点「完成」出库")
        assertTrue(page.enabled(R.id.btnComplete))
    }
}
