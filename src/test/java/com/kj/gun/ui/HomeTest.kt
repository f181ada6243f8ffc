/*
 * Checks the native home screen after login: the card badges and where each card leads, switching
 * companies through the picker dialog, and the company warning bar with its retry. The @Before
 * method signs in for every test. The helpers read state back from views and dialogs: cards walks
 * the grid, pick answers the latest AlertDialog, and awaitToast idles until a given toast appears.
 */
package com.kj.gun.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.kj.gun.GatewayTest
import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.host.Host
import com.kj.gun.ui.home.NativeHomeActivity
import com.kj.gun.ui.task.ItemQueryActivity
import com.kj.gun.ui.task.OutboundWorkActivity
import com.kj.gun.ui.task.TaskListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The home screen: cards with their counts and targets, company switch and context retry. */
class HomeTest : GatewayTest() {

    /**
     * Runs before each test, so every home screen starts with a logged-in session.
     */
    @Before
    fun signIn() = login()

    /** Card title → its badge text ("" when hidden), in grid order. */
    private fun Activity.cards(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        fun walk(v: View) {
            // A homeCard is recorded and not searched further, while any other ViewGroup is walked
            // child by child, so cards come out in layout order.
            if (v.id == R.id.homeCard) out[v.findViewById<TextView>(R.id.tvCardTitle).text.toString()] =
                v.findViewById<TextView>(R.id.tvCardBadge).let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(findViewById(R.id.gridContainer))
        return out
    }

    /**
     * Fails with the expected text as its message if Host.idleUntil gives up before a toast with
     * exactly that text is the latest.
     */
    private fun awaitToast(text: String) = assertTrue(text, Host.idleUntil { ShadowToast.getTextOfLatestToast() == text })

    /** The company picker: its items, then picks [index]. */
    private fun pick(index: Int): List<String> {
        // The picker must be the latest dialog and carry the company title; its items are read
        // first, then the given index is clicked.
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("选择公司", shadowOf(picker).title)
        return shadowOf(picker).items.map { it.toString() }.also { shadowOf(picker).clickOnItem(index) }
    }

    /**
     * Expected badges for C1; an empty value is a card with no visible badge, such as the outbound
     * shipping, goods query and outbound work cards.
     */
    private val c1Counts = linkedMapOf("入库收货" to "1", "入库上架" to "1", "出库拣货" to "1", "出库发货" to "",
        "移库任务" to "1", "盘点任务" to "1", "货品查询" to "", "出库作业" to "", "打托作业" to "1", "拆托作业" to "1", "重组托" to "1")

    @Test
    fun `the cards show the open task counts and open their screens`() {
        val home = launch(NativeHomeActivity::class.java)
        // Counts arrive asynchronously, so the grid is polled until it matches; the current map is
        // the failure message.
        assertTrue(home.cards().toString(), Host.idleUntil { home.cards() == c1Counts })
        assertEquals("一号仓", home.text(R.id.tbTitle))

        val root = home.window.decorView
        tapText(root, "入库收货")
        // The receive card opens the task list with taskKey RECEIVE; the other two cards just open
        // their own screens.
        val list = nextStarted()!!
        assertOpened(TaskListActivity::class.java, list)
        assertEquals("RECEIVE", list.getStringExtra("taskKey"))
        mapOf("出库作业" to OutboundWorkActivity::class.java, "货品查询" to ItemQueryActivity::class.java).forEach { (card, cls) ->
            tapText(root, card)
            assertOpened(cls, nextStarted())
        }
    }

    @Test
    fun `switching company redraws the bar and the counts, the current one is only named`() {
        val home = launch(NativeHomeActivity::class.java)
        // The bar names the current company and the total of two companies it can switch between.
        assertEquals("当前公司：一公司（共 2 家，点此切换）", home.text(R.id.tvCompany))
        home.click(R.id.llCompanyRow)
        // Index 0 is the current company, marked as the default, so picking it only shows a toast
        // and switches nothing.
        assertEquals(listOf("一公司（默认）", "二公司"), pick(0))
        assertEquals("已经是当前公司：一公司", ShadowToast.getTextOfLatestToast())

        home.click(R.id.tvCompanyAction)
        pick(1)
        awaitToast("已切换到 二公司")
        assertEquals("C2", SessionStore.companyId)
        assertEquals("当前公司：二公司（共 2 家，点此切换）", home.text(R.id.tvCompany))
        // After switching to C2, only the receive card keeps a badge of 1 and every other card
        // shows none.
        val c2Counts = c1Counts.mapValues { (card, _) -> if (card == "入库收货") "1" else "" }
        assertTrue(home.cards().toString(), Host.idleUntil { home.cards() == c2Counts })
    }

    @Test
    fun `home shows the company warning it is handed, a tap retries the sync, and with no company it offers the picker`() {
        val warning = "公司上下文同步超时（任务可能为空），可点此重试"
        // Since home's first ten requests all fail, the bar keeps the warning passed in the extra,
        // and the tap's retry is what reaches the server and clears it.
        gateway.failNext = 10 // the server still fails home's first round (9 counts and the sync)
        val home = launch(NativeHomeActivity::class.java, Intent().putExtra("companyWarning", warning))
        val bar = home.findViewById<TextView>(R.id.tvCompanyWarn)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(warning, bar.text.toString())
        bar.performClick()
        awaitToast("公司上下文已对齐")
        assertEquals(View.GONE, bar.visibility)

        SessionStore.setCompany("", "") // an account that came back without a company
        val bare = launch(NativeHomeActivity::class.java)
        val bareBar = bare.findViewById<TextView>(R.id.tvCompanyWarn)
        // With an empty company id, home writes its own warning instead of one passed in, and a
        // tap opens the company picker rather than retrying the sync.
        assertEquals("未选择公司，任务可能为空，点此选择公司", bareBar.text.toString())
        assertEquals("当前公司：未选择（任务列表会是空的）", bare.text(R.id.tvCompany))
        bareBar.performClick()
        pick(1)
        awaitToast("已切换到 二公司")
        assertEquals(View.GONE, bareBar.visibility)
    }
}
