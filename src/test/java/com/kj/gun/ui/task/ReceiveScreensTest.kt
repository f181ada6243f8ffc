/*
 * Drives the receive pages with real activity hand-offs. receivePage opens a RECEIVE line's
 * location page and scans RCV-01 to reach the receive page. child builds the page the current one
 * started for a result, after pausing the parent, and back returns that page's result and resumes
 * the parent. The tests cover scanning an item or a box into the confirm page, serial receipt with
 * server refusals, external boxes and the date check, and the records page with damage and a
 * cancelled completion, all checked against the operations and rows the gateway stored.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.app.AlertDialog
import android.app.Instrumentation
import android.widget.LinearLayout
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The receive pages, the confirm page they open, and a line's records with its damage and cancels. */
class ReceiveScreensTest : TaskScreenTest() {

    @Test
    fun receiveByScanningConfirmsAndMergesTheQuantity() {
        val receive = receivePage(0)
        receive.scan(R.id.etScanCode, "ITEM-LOT01")
        receive.expect("货品不匹配：当前明细货品为 矿泉水 550ml")

        receive.scan(R.id.etScanCode, "6901234567892")
        val confirm = child(receive)
        confirm.get().apply {
            // An EAN-13 barcode resolves as the item's each GTIN, which the page carries along.
            assertEquals("来源：GTIN 6901234567892", text(R.id.tvSource))
            assertEquals("6901234567892", text(R.id.etGtin))
            assertEquals("RCV-01 收货暂存1", text(R.id.tvLocation))
            type(R.id.etQuantity, "4")
            click(R.id.btnSubmit)
        }
        // The success text is expected only after back has delivered the confirm page's result to
        // the receive page.
        back(receive, confirm)
        receive.expect("收货成功，可继续扫描")
        assertEquals("已收 4 瓶", receive.text(R.id.tvQtyDone))

        // The box of 10 for this line fills the quantity still to receive on it, which finishes the line.
        receive.scan(R.id.etScanCode, "BOX-0001")
        val box = child(receive)
        box.get().apply {
            assertEquals("BOX-0001", text(R.id.etBoxCode))
            // Worked: the line plans 10 and 4 are already in, so the box prefills 6. The total
            // then reaches 10, which finishes the line and hides the entry.
            assertEquals("6", text(R.id.etQuantity))
            click(R.id.btnSubmit)
        }
        back(receive, box)
        receive.expect("收货成功，本明细已收完")
        assertEquals("已收 10 瓶", receive.text(R.id.tvQtyDone))
        assertFalse(receive.visible(R.id.llEntry))
        val ops = gateway.operations().filter { it.optString("task_item_id") == "TI-R1" }
        // Each submit is stored as its own operation, in order. The GTIN is kept on the first, and
        // the box code becomes the target container on the second.
        assertEquals(listOf("4" to "6901234567892", "6" to "BOX-0001"), ops.map { it.optString("quantity") to it.optString("scan_code") })
        assertEquals("6901234567892" to "BOX-0001", ops[0].optString("gtin") to ops[1].optString("target_container_code"))
    }

    @Test
    fun serialsAreReceivedOneByOneAndTheServersRefusalsCollected() {
        val sn = receivePage(1)
        sn.scan(R.id.etSerial, "16901234567905")
        // Scanning a GTIN only identifies the item, and receipt starts with the serial scanned
        // next.
        sn.expect("识别到 手持终端 · 1盒=5台 · 本单第 2 行", R.id.tvGtinResult)
        sn.scan(R.id.etSerial, "SN0002")
        sn.expect("收货成功 1/1，可继续扫描")
        assertEquals("已收 1 台", sn.text(R.id.tvQtyDone))
        assertEquals("本次已收 1 个", sn.text(R.id.tvReceivedCount))
        sn.scan(R.id.etSerial, "SN0002")
        sn.expect("SN 已收货：SN0002（已收货）")
        sn.scan(R.id.etSerial, "SN0006")
        sn.expect("SN 不属于本单：SN0006")

        // Next visit: the box's serials go one by one; SN0002, received before, is refused by the server.
        val again = receivePage(1)
        again.scan(R.id.etSerial, "BOX-0002")
        // Worked: the box holds three serials, and SN0002 was received on the first visit. So 2 of
        // 3 succeed, and the line reaches 1 + 2 = 3 received.
        again.expect("成功 2/3\nSN0002：序列号 SN0002 已收货")
        assertEquals("已收 3 台", again.text(R.id.tvQtyDone))
        val ops = gateway.operations().filter { it.optString("task_item_id") == "TI-R2" }
        assertEquals(listOf("SN0002", "SN0001", "SN0003"), ops.map { it.getJSONArray("serial_numbers").getString(0) })
        assertEquals("PROCESSING", row("task_item", "TI-R2").optString("status"))
    }

    @Test
    fun confirmLinksAnExternalBoxAndRefusesAProductionDateAfterTheExpiry() {
        val receive = receivePage(2)
        receive.scan(R.id.etScanCode, "ITEM-LOT01")
        val confirm = child(receive)
        confirm.get().apply {
            assertTrue(visible(R.id.llProductionLot) && visible(R.id.llExpiryDate))
            scan(R.id.etBoxCode, "EXT-9999")
            expect("已关联外部箱：EXT-9999")
            type(R.id.etQuantity, "5")
            type(R.id.etProductionLot, "LOT2501")
            type(R.id.etProductionDate, "2025-06-01")
            type(R.id.etExpiryDate, "2025-01-01")
            click(R.id.btnSubmit)
            // The date check runs before anything is sent: after the refusal, no operation exists
            // for TI-R3.
            expect("生产日期不能晚于有效期至")
            assertTrue(gateway.operations().none { it.optString("task_item_id") == "TI-R3" })
            type(R.id.etExpiryDate, "2026-11-23")
            click(R.id.btnSubmit)
        }
        back(receive, confirm)
        receive.expect("收货成功，可继续扫描")
        assertEquals("已收 5 罐", receive.text(R.id.tvQtyDone))
        val op = gateway.operations().single { it.optString("task_item_id") == "TI-R3" }
        assertEquals("EXT-9999" to "LOT2501", op.optString("target_container_code") to op.optString("batch_number"))
        // The external box code is also saved as a container row, with that code as its
        // external_code.
        assertEquals("EXT-9999", gateway.rows("container").single { it.optString("code") == "EXT-9999" }.optString("external_code"))
    }

    @Test
    fun damageIsAddedAndCancelledFromTheRecordPage() {
        val location = openLine("RECEIVE")
        location.click(R.id.btnViewRecords)
        val records = child(location)
        val rec = records.get()
        rec.expect("暂无操作记录")
        rec.click(R.id.btnAddDamage)
        val add = child(rec)
        add.get().apply {
            click(R.id.btnConfirm)
            expect("请输入破损数量")
            type(R.id.etQty, "2")
            click(R.id.btnConfirm)
            expect("异常已登记")
        }
        back(rec, add)
        // Adding damage of 2 updates the exception count and the line's damaged_quantity. The card
        // text starts with the reason and the quantity.
        rec.expect("货损异常 1 条", R.id.tvExceptionCount)
        assertEquals("2", row("task_item", "TI-R1").optString("damaged_quantity"))
        val card = rec.findViewById<LinearLayout>(R.id.llException).getChildAt(0) as TextView
        assertTrue(card.text.toString(), card.text.startsWith("包装破损　2 瓶"))

        card.performClick()
        val detail = child(rec)
        // Each label stands clear of its value, as in "数量  2 瓶".
        val rows = detail.get().findViewById<LinearLayout>(R.id.llRows)
        (0 until rows.childCount).map { rows.getChildAt(it) as LinearLayout }.forEach { row ->
            val label = row.getChildAt(0) as TextView
            // Worked: the value view's left edge minus the measured width of the label text must
            // be at least 8dp, which is 8 px at density 1.0.
            assertTrue("${label.text}", row.getChildAt(1).left - label.paint.measureText(label.text.toString()) >= 8 * label.resources.displayMetrics.density)
        }
        detail.get().click(R.id.btnAction)
        // Confirming the cancel resets damaged_quantity to 0, and the records page ends with
        // RESULT_OK for its parent.
        shownDialog("取消货损").press(AlertDialog.BUTTON_POSITIVE)
        detail.get().expect("取消成功")
        back(rec, detail)
        rec.expect("货损异常 0 条", R.id.tvExceptionCount)
        assertEquals("0", row("task_item", "TI-R1").optString("damaged_quantity"))
        assertEquals(Activity.RESULT_OK, shadowOf(rec).resultCode)
    }

    @Test
    fun recordsOfACompletedLineCancelItsCompletionAndTheReceivePageRefreshes() {
        val receive = receivePage(3)
        // Line index 3 is already completed, so receiving is locked; only the 记录 button, found by
        // its text, leads on.
        receive.expect("当前明细状态为 已完成，不能继续收货")
        tapText(receive.window.decorView, "记录")
        val records = child(receive)
        val rec = records.get()
        rec.expect("共 1 条操作记录")
        val card = rec.findViewById<LinearLayout>(R.id.llRecords).getChildAt(0) as TextView
        assertTrue(card.text.toString(), card.text.contains("数量 6 瓶\n扫码 ITEM-001\n库位 RCV-01"))

        // Closing the reason picker without a choice sends nothing.
        card.performClick()
        val detail = child(rec)
        // Each label stands clear of its value, as in "数量  2 瓶".
        val rows = detail.get().findViewById<LinearLayout>(R.id.llRows)
        (0 until rows.childCount).map { rows.getChildAt(it) as LinearLayout }.forEach { row ->
            val label = row.getChildAt(0) as TextView
            assertTrue("${label.text}", row.getChildAt(1).left - label.paint.measureText(label.text.toString()) >= 8 * label.resources.displayMetrics.density)
        }
        detail.get().click(R.id.btnAction)
        // The negative button leaves without a reason, and the single stored operation keeps the
        // status NORMAL.
        shownDialog("请选择取消原因").press(AlertDialog.BUTTON_NEGATIVE)
        detail.get().expect("未选择取消原因，未发送取消请求")
        // finish is called here because back waits until the page is finishing.
        detail.get().finish()
        back(rec, detail)
        assertEquals("NORMAL", gateway.operations().single().optString("status"))

        rec.click(R.id.btnCancelComplete)
        shownDialog("取消完成").press(AlertDialog.BUTTON_POSITIVE)
        rec.expect("已取消完成")
        assertTrue(Host.idleUntil { !rec.visible(R.id.btnCancelComplete) })
        rec.finish()
        back(receive, records)
        // Coming back from the records page makes the receive page reload the line. The entry
        // shows again and the line is PROCESSING.
        receive.expect("已刷新明细数量与状态")
        assertTrue(receive.visible(R.id.llEntry))
        assertEquals("PROCESSING", row("task_item", "TI-R4").optString("status"))
    }

    /** The receive page of RECEIVE line [line], reached through the receiving location RCV-01 as the app does. */
    private fun receivePage(line: Int): Activity {
        val location = openLine("RECEIVE", line)
        location.expect("请扫描或选择收货库位")
        location.scan(R.id.etLocationCode, "RCV-01")
        // The page reached is the one the location page starts once RCV-01 is accepted.
        return follow()
    }

    /** The page [parent] started for a result, shown as the system does: [parent] is paused first. */
    private fun child(parent: Activity): ActivityController<Activity> {
        val intent = awaitStarted()
        // Pausing the parent first keeps the system's order, so its pause callbacks run before the
        // child is created.
        Instrumentation().callActivityOnPause(parent)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Once [child] finishes: it is paused, its result reaches [parent], [parent] resumes, [child] goes. */
    private fun back(parent: Activity, child: ActivityController<Activity>) {
        val page = child.get()
        // The child must finish by itself. idleUntil waits for isFinishing, and the assertion
        // names the page's class if it never does.
        assertTrue("${page.javaClass.simpleName} finished", Host.idleUntil { page.isFinishing })
        child.pause()
        // The result is delivered while the parent is still paused and before it resumes, the same
        // order in which onActivityResult precedes onResume on a device.
        shadowOf(parent).receiveResult(child.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
        Instrumentation().callActivityOnResume(parent)
        child.stop().destroy()
    }
}
