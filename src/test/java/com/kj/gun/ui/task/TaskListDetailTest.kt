/*
 * Covers the task list a home card opens, filtered by task number through the refresh button. It
 * also covers the task detail page, which lists a task's lines and chooses the page each line
 * opens from the task type and the serial flag. Tasks and lines pass between pages as JSON strings
 * in intent extras.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** The task list of a home card, the task-number filter, a task's lines and their dispatch (each work page's own test opens its line). */
class TaskListDetailTest : TaskScreenTest() {

    @Test
    fun listFiltersByNumberAndOpensTheTask() {
        val list = launch(TaskListActivity::class.java, Intent().putExtra("taskKey", "PUTAWAY"))
        val row = list.rows().row(0)
        // The PUTAWAY fixture holds exactly one task.
        assertEquals(1, list.rows().adapter.count)
        assertEquals("TK-PUT-0001", row.findViewById<TextView>(R.id.tvNumber).text.toString())
        assertEquals("待作业", row.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals("客户甲", row.findViewById<TextView>(R.id.tvCustomer).text.toString())

        list.type(R.id.etTaskNumber, "TK-PUT-9999")
        list.click(R.id.btnRefresh) // 刷新 reloads with the box's text (a scan is UiBaseTest's)
        // An unmatched number empties the adapter and shows the empty text; clearing the box and
        // refreshing brings the task back.
        assertTrue("empty text", Host.idleUntil { "没有任务" in Host.visibleTexts(list.window.decorView) })
        assertEquals(0, list.listView().adapter.count)

        list.type(R.id.etTaskNumber, "")
        list.click(R.id.btnRefresh)
        list.rows().tap(0)
        val open = awaitStarted()
        assertOpened(TaskDetailActivity::class.java, open)
        // The tapped task travels as taskJson, carrying its id and its type.
        val task = JSONObject(open.getStringExtra("taskJson")!!)
        assertEquals("T-PUT1", task.getString("id"))
        assertEquals("PUTAWAY", task.getString("type"))
    }

    @Test
    fun detailShowsTheLinesAndDispatchesThemByTaskType() {
        launch(TaskListActivity::class.java, Intent().putExtra("taskKey", "RECEIVE")).rows().tap(0)
        val detail = follow()
        val lines = detail.rows()
        // The RECEIVE task has four lines. The fourth, the one ReceiveScreensTest finds already
        // completed, is drawn at 0.55 alpha.
        assertEquals(4, lines.adapter.count)
        val first = lines.row(0)
        assertEquals("ITEM-001", first.findViewById<TextView>(R.id.tvItemCode).text.toString())
        assertEquals("10 瓶", first.findViewById<TextView>(R.id.tvPlan).text.toString())
        assertEquals("RCV-01", first.findViewById<TextView>(R.id.tvLocation).text.toString())
        assertEquals(0.55f, lines.row(3).findViewById<android.view.View>(R.id.cardRoot).alpha)

        lines.tap(1)
        val open = awaitStarted()
        assertOpened(ReceivingLocationActivity::class.java, open)
        assertEquals("TI-R2", JSONObject(open.getStringExtra("itemJson")!!).getString("id"))
        assertEquals("RECEIVE", open.getStringExtra("taskKey"))
        // The second line is serial-managed, so the location page is told through serialManaged,
        // along with taskKey.
        assertTrue("serial-managed line", open.getBooleanExtra("serialManaged", false))

        // A SHIP task's line opens no page: the standalone ship page is retired.
        launch(TaskDetailActivity::class.java, Intent().putExtra("taskJson", """{"id":"T-MOV1","type":"SHIP"}""")).rows().tap(0)
        // nextStarted is null: nothing is started for the SHIP line, and only a toast explains
        // why.
        assertNull(nextStarted())
        assertEquals("独立发货任务已停用，请进入出库作业", ShadowToast.getTextOfLatestToast())

        // Without an id the page cannot query lines, so it shows the message in its own view.
        val noId = launch(TaskDetailActivity::class.java, Intent().putExtra("taskJson", """{"type":"RECEIVE"}"""))
        assertTrue(Host.idleUntil { "任务数据缺少 id，无法查询明细" in Host.visibleTexts(noId.window.decorView) })
    }
}
