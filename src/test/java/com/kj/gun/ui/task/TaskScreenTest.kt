package com.kj.gun.ui.task

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.kj.gun.GatewayTest
import com.kj.gun.R
import com.kj.gun.host.Host
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiClient.MenuSyncResult
import com.kj.gun.ui.widget.ScanEditText
import org.junit.Assert.assertTrue
import org.junit.Before

/** Base of the task-screen tests: logged in, and helpers to reach a line's work page as the app does. */
abstract class TaskScreenTest : GatewayTest() {

    @Before
    fun signIn() = login()

    /** Opens the task list of [taskKey] as the home card does, taps the task, then its line [line]; returns the started work page. */
    protected fun openLine(taskKey: String, line: Int = 0): Activity {
        launch(TaskListActivity::class.java, Intent().putExtra("taskKey", taskKey)).rows().tap(0)
        follow().rows().tap(line)
        return follow()
    }

    /** Aligns the session with 二公司, as the home company picker does. */
    protected fun inCompanyC2() = await<MenuSyncResult>("switch") { cb -> ApiClient.switchCompany("C2", "二公司", cb) }

    /** Launches the next started activity with its intent, as the system would. */
    protected fun follow(): Activity = open(awaitStarted())

    @Suppress("UNCHECKED_CAST")
    protected fun open(intent: Intent): Activity = launch(Class.forName(intent.component!!.className) as Class<Activity>, intent)

    /** The list of a BaseListActivity, once it holds rows. */
    protected fun Activity.listView(): ListView = find(window.decorView)

    protected fun Activity.rows(): ListView {
        val lv = listView()
        assertTrue("list rows", Host.idleUntil { (lv.adapter?.count ?: 0) > 0 })
        return lv
    }

    protected fun ListView.row(pos: Int): View = adapter.getView(pos, null, this)

    protected fun ListView.tap(pos: Int) = performItemClick(row(pos), pos, pos.toLong())

    /** A wedge-scanner scan: the code followed by Enter. */
    protected fun Activity.scan(id: Int, code: String) = findViewById<ScanEditText>(id).setText("$code\n")

    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Waits until view [id] (the status bar by default) shows [expected] and checks it. */
    protected fun Activity.expect(expected: String, id: Int = R.id.tvStatus) {
        val shown = awaitText(findViewById(id), expected)
        assertTrue("expected \"$expected\" in \"$shown\"", shown.contains(expected))
    }

    protected fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private inline fun <reified V : View> find(v: View): V = findIn(v, V::class.java) ?: throw AssertionError("no ${V::class.java.simpleName}")

    private fun <V : View> findIn(v: View, cls: Class<V>): V? {
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) findIn(v.getChildAt(i), cls)?.let { return it }
        return null
    }
}
