package com.kj.gun

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.kj.gun.data.SessionStore
import com.kj.gun.host.AndroidKeyStoreProvider
import com.kj.gun.host.Host
import com.kj.gun.net.ApiClient
import com.kj.gun.net.NetworkRecovery
import com.kj.gun.stub.gateway.GatewayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the tests that run the app against the gateway stand-in over loopback HTTP.
 * Each test is a fresh process for the app: its first-wins singletons are bound to this test's
 * Application, and the app's saved server setting points at a fresh gateway.
 */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {

    protected lateinit var gateway: GatewayServer
    protected val app: Context get() = RuntimeEnvironment.getApplication()
    protected val prefs get() = app.getSharedPreferences("kjgun", Context.MODE_PRIVATE)

    @Before
    fun startGateway() {
        listOf(ApiClient::class.java to "appContext", SessionStore::class.java to "appContext",
            NetworkRecovery::class.java to "context").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        // A screen an earlier test left resumed (finish() does not pause it here) would own this test's requests.
        NetworkRecovery::class.java.getDeclaredField("resumed").apply { isAccessible = true }.set(null, java.lang.ref.WeakReference<Activity>(null))
        SessionStore.passwordHash = ""
        // Recovery left running by an earlier test would hold this test's requests.
        ApiClient.recoveringSession = false
        ApiClient.needsConnectionCheck = false
        (ApiClient::class.java.getDeclaredField("recoveryWaiters").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        AndroidKeyStoreProvider.install()
        gateway = GatewayServer.start()
        prefs.edit().putString("server", gateway.baseUrl).commit()
        ApiClient.init(app)
    }

    @After
    fun stopGateway() = gateway.stop()

    /** Logs in through the client as LoginActivity does, then aligns the company as it does. */
    protected fun login() {
        var done = false
        ApiClient.login(GatewayServer.TENANT, GatewayServer.USERNAME, GatewayServer.PASSWORD) { r ->
            assertTrue("login: ${r.msg}", r.ok)
            ApiClient.refreshMenus(SessionStore.companyId) { m -> assertTrue("switch: ${m.msg}", m.ok); done = true }
        }
        assertTrue("login timed out", Host.idleUntil { done })
    }

    protected fun <T> await(what: String = "answer", block: ((T) -> Unit) -> Unit): T {
        var result: Any? = NONE
        block { result = it }
        assertTrue("$what timed out", Host.idleUntil { result !== NONE })
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    protected fun <A : Activity> launch(cls: Class<A>, intent: Intent = Intent()): A =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /** Runs the main looper through [s] seconds of its clock (posted delays), no real time. */
    protected fun idleSeconds(s: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(s))

    /** Runs the looper until [view] shows [text] (a substring) and returns its text. */
    protected fun awaitText(view: TextView, text: String): String {
        Host.idleUntil { view.text.toString().contains(text) }
        return view.text.toString()
    }

    protected fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun assertOpened(cls: Class<*>, intent: Intent?) = assertEquals(cls.name, intent?.component?.className)

    /** A finger lifted on [v] (twice within 320 ms is the PDA keyboard's double tap). */
    protected fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** Whether the PDA keyboard is up (its 回车 key is shown). */
    protected fun Activity.keyboardShown() = Host.visibleTexts(window.decorView).contains("回车")

    /** Whether [v] is whole on screen without scrolling: inside its scrolling parents, and above the PDA keyboard when it is up. */
    protected fun Activity.seen(v: View): Boolean {
        val r = android.graphics.Rect()
        if (!v.getGlobalVisibleRect(r) || r.height() < v.height) return false
        val content = findViewById<android.view.ViewGroup>(android.R.id.content)
        val keyboard = (1 until content.childCount).map { content.getChildAt(it) }.firstOrNull { it.isShown } ?: return true
        return r.bottom <= IntArray(2).also { keyboard.getLocationInWindow(it) }[1]
    }

    /** The stand-in's row [id] of [table], as it stands now. */
    protected fun row(table: String, id: String): JSONObject = gateway.rows(table).single { it.optString("id") == id }

    /** Runs the looper until the app starts an activity and returns its intent. */
    protected fun awaitStarted(): Intent {
        var next: Intent? = null
        assertTrue("no activity started", Host.idleUntil { nextStarted()?.also { next = it } != null })
        return next!!
    }

    /** Taps the shown [text] under [root]: its view, or the nearest parent that takes clicks (a home card). */
    protected fun tapText(root: View, text: String) {
        fun find(v: View): View? = when {
            !v.isShown -> null
            v is TextView && v.text.toString() == text -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        var v = find(root) ?: throw AssertionError("\"$text\" not shown")
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }

    /** Runs the looper until the latest dialog shows with [title] and returns it. */
    protected fun shownDialog(title: String): android.app.AlertDialog {
        var d: android.app.AlertDialog? = null
        assertTrue("dialog $title", Host.idleUntil {
            d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing && shadowOf(it).title == title }
            d != null
        })
        return d!!
    }

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    protected fun android.app.AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private companion object { val NONE = Any() }
}
