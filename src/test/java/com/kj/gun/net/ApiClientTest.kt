/*
 * Drives ApiClient against the loopback gateway that GatewayTest provides. It checks how list
 * pages are read, how an expired session is recovered, how posts and gets behave with no network,
 * and which requests are replayed after a lost reply. Each test logs in first. The gateway's
 * switches (failNext, failNextApplied, expireSessions) then shape the next replies, and the
 * gateway's recorded operations and rows show what the server actually applied.
 */
package com.kj.gun.net

import android.content.Intent
import android.net.ConnectivityManager
import com.kj.gun.GatewayTest
import com.kj.gun.data.SessionStore
import com.kj.gun.host.Host
import com.kj.gun.ui.settings.SettingsActivity
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The joined client against the gateway stand-in over loopback HTTP. Login with its
 * nonce round, the probe, commands and business errors run through the screens' own tests.
 */
class ApiClientTest : GatewayTest() {

    /**
     * A getter, so each call gets a fresh body holding the MOVE task filter built by
     * Api.taskFilter.
     */
    private val tasks get() = JSONObject().put("filters", Api.taskFilter("MOVE"))

    /**
     * Scan-execute body for move item TI-M1 with the given actual_quantity; its effect is counted
     * afterwards through ops.
     */
    private fun move(qty: Int) = JSONObject().put("data", JSONObject().put("id", "TI-M1").put("actual_quantity", qty))

    /**
     * Number of operations the gateway holds for one task item; a count of 1 after a call means
     * the request was applied exactly once.
     */
    private fun ops(item: String) = gateway.operations().count { it.optString("task_item_id") == item }

    @Test
    fun aListPageTakesItsRowsAndTheTotalFromTheRoot() {
        login()
        // pageSize 1 leaves one row in data, so the totalCount check below can only pass if the
        // total is read from the response root rather than counted from the rows.
        val page = await<ApiResult<ApiPage>> { ApiClient.getList(Api.PATH_TASK_LIST_QUERY, JSONObject().put("page", 1).put("pageSize", 1), it) }
        assertTrue(page.msg, page.ok)
        assertEquals(1, page.data!!.size)
        // The expected total is counted independently, from the gateway's own task rows for
        // company C1.
        assertEquals(gateway.rows("task").count { it.optString("company_id") == "C1" }, page.data!!.totalCount)
    }

    @Test
    fun expiredSessionReloginsOnceAndResends() {
        login()
        val before = SessionStore.jsessionid
        // Invalidates every session on the gateway, so the next post is rejected and the client
        // must log in again before it resends.
        gateway.expireSessions()
        val done = await<ApiResult<JSONObject>> { ApiClient.post(Api.PATH_TASK_ITEM_SCAN_EXECUTE, move(1), it) }
        assertTrue(done.msg, done.ok)
        // A changed jsessionid proves the relogin happened, and one operation proves the resent
        // move was applied once, not twice.
        assertNotEquals(before, SessionStore.jsessionid)
        assertEquals(1, ops("TI-M1"))

        // the session is dropped again as the relogin comes back ONLINE, so the resend is rejected too
        NetworkRecovery.onRecovered(this) { gateway.expireSessions() }
        // The finally block removes the listener, which would otherwise stay registered and keep
        // expiring sessions on later recoveries.
        try {
            gateway.expireSessions()
            val again = await<ApiResult<JSONObject>> { ApiClient.get(Api.PATH_TASK_LIST_QUERY, tasks, it) }
            // Code -4 with this message prefix is the second rejection right after a relogin; the
            // client stops there and leaves NetworkRecovery in LOGIN_REQUIRED.
            assertEquals(-4, again.code)
            assertTrue(again.msg, again.msg.startsWith("登录恢复后仍被拒绝"))
            assertEquals(NetworkRecovery.State.LOGIN_REQUIRED, NetworkRecovery.state)
        } finally {
            NetworkRecovery.removeListener(this)
        }
    }

    @Test
    fun offlinePostFailsAtOnceAndGetWaitsForTheNetwork() {
        login()
        val screen = launch(SettingsActivity::class.java)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetworkInfo
        // The current network is saved so it can be restored later; reporting none makes the app
        // treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)

        val post = await<ApiResult<JSONObject>> { ApiClient.post(Api.PATH_TASK_ITEM_SCAN_EXECUTE, move(1), it) }
        // With no network, a post is not sent at all: it returns code -1, the gateway records
        // nothing, and the open settings screen shows the offline banner.
        assertEquals(-1, post.code)
        assertEquals("网络已断开，当前操作未发送，输入已保留", post.msg)
        assertEquals(0, ops("TI-M1"))
        assertTrue(Host.visibleTexts(screen.window.decorView).contains("网络已断开，保留当前输入，等待恢复"))

        var list: ApiResult<ApiPage>? = null
        ApiClient.getList(Api.PATH_TASK_LIST_QUERY, tasks) { list = it }
        // Five simulated seconds later the get has still not called back: unlike a post, it waits
        // for the network.
        idleSeconds(5)
        assertNull(list)

        shadowOf(cm).setActiveNetworkInfo(network)
        // The broadcast announces the restored network; the waiting get then completes with the
        // single MOVE task, and no network or recovery text is left on screen.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(Host.idleUntil { list != null && NetworkRecovery.state == NetworkRecovery.State.ONLINE })
        assertTrue(list!!.msg, list!!.ok)
        assertEquals(1, list!!.data!!.totalCount)
        assertFalse(Host.visibleTexts(screen.window.decorView).any { it.startsWith("网络") || it.startsWith("正在恢复") })
    }

    @Test
    fun offlineGetEndsAfterTwoMinutes() {
        login()
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        var list: ApiResult<ApiPage>? = null
        ApiClient.getList(Api.PATH_TASK_LIST_QUERY, tasks) { list = it }
        // At 119 seconds the get is still waiting; two more seconds pass the two-minute limit,
        // where it ends with code -1 and the timeout message.
        idleSeconds(119)
        assertNull(list)
        idleSeconds(2)
        assertEquals(-1, list?.code)
        assertEquals("连接恢复超时，当前输入已保留。请恢复网络后重试", list!!.msg)
    }

    @Test
    fun receiveWithRequestIdIsReplayedPlainPostIsNot() {
        login() // its company switch declares scan_receive_idempotency=1
        // Together these make the gateway apply the next request but fail its reply, so the client
        // cannot tell from the answer whether the write went through.
        gateway.failNextApplied = true
        gateway.failNext = 1
        val receive = JSONObject().put("data", JSONObject().put("id", "TI-R1").put("actual_quantity", 2)
            .put("location_id", "L-RCV01").put("request_id", UUID.randomUUID().toString()))
        // postReceive may replay because the body carries a request_id; the replay returns
        // quantity 2 while ops stays at 1, so the gateway applied it only once.
        val got = await<ApiResult<JSONObject>> { ApiClient.postReceive(Api.PATH_TASK_ITEM_SCAN_EXECUTE, receive, it) }
        assertTrue(got.msg, got.ok)
        assertEquals("2", got.data!!.getJSONObject("data").getString("actual_quantity"))
        assertEquals(1, ops("TI-R1"))
        assertEquals("2", row("task_item", "TI-R1").optString("actual_quantity"))

        gateway.failNext = 1
        // A plain post that meets a failed reply is not replayed; it ends with code -2 and a
        // message asking the user to check the records.
        val moved = await<ApiResult<JSONObject>> { ApiClient.post(Api.PATH_TASK_ITEM_SCAN_EXECUTE, move(1), it) }
        assertEquals(-2, moved.code)
        assertTrue(moved.msg, moved.msg.endsWith("；结果尚未确认，请刷新记录核对后再操作"))
        // the reconnect check that follows ends ONLINE, and the move was applied by the lost request only
        assertTrue(Host.idleUntil { NetworkRecovery.state == NetworkRecovery.State.ONLINE && !ApiClient.recoveringSession })
        assertEquals(1, ops("TI-M1"))
    }
}
