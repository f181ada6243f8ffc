/*
 * Tests the shared screen classes through real screens: scanner input into the task list's
 * ScanEditText, BaseListActivity paging, the plate keyboard on the carrier screen, and the receive
 * record detail with its cancel flow. PagedList, the test activity at the end, is a
 * BaseListActivity over 45 fixed rows. It records every page asked for and answers on a later
 * main-looper turn, so the paging test can check the order of requests. The numbers helper renders
 * each adapter row to read the task number the list shows.
 */
package com.kj.gun.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import com.kj.gun.GatewayTest
import com.kj.gun.R
import com.kj.gun.data.GunCancelReasons
import com.kj.gun.host.Host
import com.kj.gun.ui.base.BaseListActivity
import com.kj.gun.ui.keyboard.PlateProvinceStore
import com.kj.gun.ui.task.CarrierListActivity
import com.kj.gun.ui.task.ReceiveRecordDetailActivity
import com.kj.gun.ui.task.TaskListActivity
import com.kj.gun.ui.widget.PullRefreshListView
import com.kj.gun.ui.widget.ScanEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The shared UI classes (ScanActivity, ScanEditText, BaseListActivity, PlateKeyboard, SimpleDetailActivity) on the app's screens. */
class UiBaseTest : GatewayTest() {

    @Test
    fun `a wedge scan filters the task list on Enter, cleaned, and an empty result shows the empty text`() {
        login()
        val page = launch(TaskListActivity::class.java, Intent().putExtra(TaskListActivity.EXTRA_TASK_KEY, "RECEIVE"))
        val box = page.findViewById<ScanEditText>(R.id.etTaskNumber)
        val list = page.findViewById<FrameLayout>(R.id.listContainer)
        assertTrue(box.hasFocus())
        // The first load shows the one open receive task, and the box already has focus, so
        // scanner keys go straight to it.
        assertTrue(Host.idleUntil { numbers(list) == listOf("TK-RCV-0001") })

        // Key by key, then Enter: no such task
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("TK-RCV-0999".toCharArray()).forEach { box.dispatchKeyEvent(it) }
        // Enter, down then up, submits the typed code; the empty text is the container's second
        // child and appears once no row matches.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        val empty = list.getChildAt(1) as TextView
        assertEquals("没有任务", awaitText(empty, "没有任务"))
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(emptyList<String>(), numbers(list))

        // A scanner that commits the code as text with a BOM, a TAB and CR/LF
        box.text.replace(0, box.text.length, "\uFEFFTK-RCV-0001\u200B\t\r\n")
        // With no Enter key event at all, the list still filters: the BOM, zero-width space, tab
        // and CR/LF are stripped, the box keeps just the code and the row comes back.
        assertTrue(Host.idleUntil { numbers(list) == listOf("TK-RCV-0001") })
        assertEquals("TK-RCV-0001", box.text.toString())
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun `a list pages on scrolling to its last row and a refresh starts again at page one`() {
        // Built directly with Robolectric; setup runs onCreate, which starts the first load.
        val page = Robolectric.buildActivity(PagedList::class.java).setup().get()
        val lv = (page.container.getChildAt(0) as PullRefreshListView).listView
        // The first page holds 20 rows; selecting the last row loads page 2 (40 rows), and doing
        // so again loads page 3 with the last 5 (45).
        assertTrue(Host.idleUntil { lv.count == 20 })
        for (expected in listOf(40, 45)) {
            lv.setSelection(lv.count - 1)
            assertTrue("to $expected", Host.idleUntil { lv.count == expected })
        }
        lv.setSelection(lv.count - 1)
        idleSeconds(1) // the last page is in: no fourth is asked for
        // Pages 1, 2 and 3 were each asked for once, and the 45th row is the last one served.
        assertEquals(listOf(1, 2, 3), page.asked)
        assertEquals("行45", (lv.adapter.getView(44, null, lv) as TextView).text.toString())

        // pulled down at the top
        lv.setSelection(0)
        idleSeconds(1)
        (page.container.getChildAt(0) as PullRefreshListView).onRefresh!!.invoke()
        idleSeconds(1)
        // The refresh asks for page 1 again, and the list drops back to its first 20 rows.
        assertEquals(listOf(1, 2, 3, 1), page.asked)
        assertEquals(20, lv.count)
    }

    @Test
    fun `the plate keyboard enters a province, a letter and digits into the vehicle plate and confirms`() {
        login()
        // openVehicle starts the carrier screen from a plain activity with the TI-R1 row as JSON,
        // and the intent it started is then launched.
        CarrierListActivity.openVehicle(Robolectric.setupActivity(Activity::class.java), row("task_item", "TI-R1").toString())
        val page = launch(CarrierListActivity::class.java, nextStarted()!!)
        val plate = page.findViewById<EditText>(R.id.etCode)
        // Clicking the plate field opens the plate keyboard on its province rows, with the digit
        // row hidden.
        plate.performClick()
        val rows = page.findViewById<ViewGroup>(R.id.llPlateKbBody)
        assertEquals(View.VISIBLE, (rows.parent as View).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.llPlateRowProv1).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.llPlateRowDigit).visibility)

        // Province, letter and six digits, then 退格 removes the last digit, leaving 粤B12345; once a
        // province is entered, the province rows hide.
        for (key in listOf("粤", "B", "1", "2", "3", "4", "5", "6", "退格")) tapText(rows, key)
        assertEquals(View.GONE, page.findViewById<View>(R.id.llPlateRowProv1).visibility)
        assertEquals("粤B12345", plate.text.toString())
        tapText(rows, "确定")

        assertEquals(View.GONE, (rows.parent as View).visibility)
        assertTrue(page.findViewById<View>(R.id.etName).hasFocus())
        // Confirming hides the keyboard, moves focus to the name field and records one use of 粤,
        // which becomes the first favourite.
        assertEquals("粤:1", PlateProvinceStore.describe(page))
        assertEquals("粤", PlateProvinceStore.favorites(page).first())
    }

    @Test
    fun `a receive record detail shows its rows and cancels the receipt after a reason and a confirm`() {
        login()
        val op = row("task_item_operation", "OP-1")
        val item = row("task_item", "TI-R4")
        // Both rows are read from the gateway's tables and passed to the detail screen as JSON
        // extras.
        val intent = Intent().putExtra(ReceiveRecordDetailActivity.EXTRA_OPERATION_JSON, op.toString())
            .putExtra(ReceiveRecordDetailActivity.EXTRA_ITEM_JSON, item.toString())
        val page = launch(ReceiveRecordDetailActivity::class.java, intent)
        val texts = Host.visibleTexts(page.findViewById(R.id.llRows))
        // Labels and values are checked together in one list of visible texts, in any order.
        assertTrue(texts.toString(), texts.containsAll(listOf("数量", "6 瓶", "扫码", "ITEM-001", "库位", "RCV-01", "操作人", "张三")))
        assertEquals("矿泉水 550ml", page.text(R.id.tvSectionTitle))
        val action = page.findViewById<Button>(R.id.btnAction)
        assertEquals(View.VISIBLE, action.visibility)
        assertEquals("取消收货", action.text.toString())

        // Cancelling needs a reason picked from the list, here index 1, and then a second confirm.
        action.performClick()
        val reasons = shownDialog("请选择取消原因")
        shadowOf(reasons).clickOnItem(1)
        reasons.press(android.app.AlertDialog.BUTTON_POSITIVE)
        shownDialog("取消收货").press(android.app.AlertDialog.BUTTON_POSITIVE)
        assertTrue(Host.idleUntil { page.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        // The result tells the caller the actual quantity is now 0, and the gateway's operation
        // row shows the cancel with the reason at the picked index.
        assertEquals("0", shadowOf(page).resultIntent.getStringExtra(ReceiveRecordDetailActivity.EXTRA_ACTUAL_QUANTITY))
        val op1 = row("task_item_operation", "OP-1")
        assertEquals("CANCELLED", op1.optString("status"))
        assertEquals(GunCancelReasons.REASONS[1], op1.optString("cancel_reason"))
    }

    /** The task numbers the list's rows show, as bindRow draws them. */
    private fun numbers(list: FrameLayout): List<String> {
        // The container's first child is the PullRefreshListView, and each row is rendered through
        // its adapter to read tvNumber.
        val lv = (list.getChildAt(0) as PullRefreshListView).listView
        return (0 until lv.adapter.count).map { lv.adapter.getView(it, null, lv).findViewById<TextView>(R.id.tvNumber).text.toString() }
    }
}

/** Test-only list (not in the manifest; Robolectric runs it anyway): 45 rows served 20 a page, answered later on the main thread as the network would. */
class PagedList : BaseListActivity<String>() {
    lateinit var container: FrameLayout
    /**
     * Every page number passed to fetchPage, in call order, for the paging and refresh checks.
     */
    val asked = ArrayList<Int>()
    private val rows = (1..45).map { "行$it" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        container = FrameLayout(this)
        setContentView(container)
        // android.R.layout.simple_list_item_1 is a single TextView, which is why bindRow can cast
        // the row view.
        setupList(container, android.R.layout.simple_list_item_1)
        reload()
    }

    override fun fetchPage(page: Int, size: Int, callback: PageCallback<String>) {
        asked.add(page)
        // Page p returns rows (p-1)*size up to p*size, so page 3 with size 20 skips 40 and takes
        // the last 5; the total of 45 tells the list when to stop asking.
        Handler(Looper.getMainLooper()).post { callback.onSuccess(rows.drop((page - 1) * size).take(size), rows.size) }
    }

    override fun bindRow(view: View, item: String, position: Int) {
        (view as TextView).text = item
    }
}
