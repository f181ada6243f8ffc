/*
 * Exercises the settings screen against the test gateway: saving the server address, the keyboard
 * pop-up switch, the sound switch with GunSound's per-task result sounds, and the update check
 * through download and install. State is read from the views, the shared prefs and SessionStore.
 * The sound test first resets GunSound's static fields by reflection, because that object lives
 * for the whole process. The update test sets the gateway's latestVersion, apkBytes and
 * apkDropAfter to reach each branch in turn.
 */
package com.kj.gun.ui

import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.provider.Settings
import android.widget.EditText
import com.kj.gun.GatewayTest
import com.kj.gun.R
import com.kj.gun.Updater
import com.kj.gun.data.SessionStore
import com.kj.gun.host.Host
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.settings.SettingsActivity
import com.kj.gun.ui.task.TaskListActivity
import com.kj.gun.ui.widget.GunSound
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The settings page: server, keyboard pop-up, sound switch and result sounds, update check. */
class SettingsTest : GatewayTest() {

    @Test
    fun `saving a new server returns to login on a cleared task, empty, bad and unchanged addresses are refused`() {
        login()
        val page = launch(SettingsActivity::class.java)
        val server = page.findViewById<EditText>(R.id.etServer)
        assertEquals(gateway.baseUrl, server.text.toString())
        // A blank address, a non-http scheme and the same address with a trailing slash are each
        // refused or reported unchanged, and none of them ends the session.
        listOf("  " to "请填写服务器地址", "ftp://127.0.0.1" to "地址格式不对：需要 http(s)://主机[:端口]",
            "${gateway.baseUrl}/" to "已保存（地址未变化）").forEach { (typed, msg) ->
            server.setText(typed)
            page.click(R.id.btnSaveServer)
            assertEquals(msg, ShadowToast.getTextOfLatestToast())
        }
        assertTrue(SessionStore.isLoggedIn())

        val other = gateway.baseUrl.replace("127.0.0.1", "localhost")
        // The trailing slash is dropped, as the address saved to prefs shows below.
        server.setText("$other/")
        page.click(R.id.btnSaveServer)
        assertEquals("已保存并生效，正在返回登录", ShadowToast.getTextOfLatestToast())
        val next = nextStarted()!!
        assertOpened(LoginActivity::class.java, next)
        // Login opens as a fresh task that replaces the back stack, and the session is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
        assertTrue(page.isFinishing)
        assertEquals(other, prefs.getString("server", ""))
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun `the keyboard pop-up setting switches the screens between double tap and focus`() {
        login()
        val page = launch(SettingsActivity::class.java)
        val server = page.findViewById<EditText>(R.id.etServer)
        // The default is double tap: the first tap leaves the keyboard closed and the second opens
        // it.
        assertEquals("输入框聚焦：双击弹", page.text(R.id.tvKeyboardAuto))
        tap(server)
        assertFalse(page.keyboardShown())
        tap(server)
        assertTrue(page.keyboardShown())

        page.click(R.id.tvKeyboardAuto)
        assertEquals("输入框聚焦：自动弹", page.text(R.id.tvKeyboardAuto))
        assertTrue(prefs.getBoolean("keyboard_auto", false))
        page.click(R.id.tvKeyboardAuto) // switching off hides the open keyboard
        assertEquals("输入框聚焦：双击弹", page.text(R.id.tvKeyboardAuto))
        assertFalse(page.keyboardShown())
        // Switched on again and left on, so the task list opened next shows its keyboard on a
        // single tap.
        page.click(R.id.tvKeyboardAuto)

        val list = launch(TaskListActivity::class.java, Intent().putExtra("taskKey", "RECEIVE"))
        tap(list.findViewById(R.id.etTaskNumber))
        assertTrue(list.keyboardShown())
    }

    @Test
    fun `result sounds play per task type once loaded, and the sound switch silences them`() {
        // GunSound lives for the process; a test's process starts without its pool.
        fun field(name: String) = GunSound::class.java.getDeclaredField(name).apply { isAccessible = true }
        // Nulling the pool and emptying the id maps and the ready set makes launching settings
        // build a fresh SoundPool that the shadow can watch.
        field("pool").set(null, null)
        listOf("soundIds", "rawOfSample").forEach { (field(it).get(null) as MutableMap<*, *>).clear() }
        (field("ready").get(null) as MutableSet<*>).clear()
        val page = launch(SettingsActivity::class.java)
        // The shadow of the pool that settings created lets the test mark sounds as loaded and
        // read which ones played.
        val pool = shadowOf(field("pool").get(null) as SoundPool)

        GunSound.playFail("PICK")
        assertFalse(pool.wasResourcePlayed(R.raw.fail_pick)) // not loaded yet
        pool.notifyResourceLoaded(R.raw.fail_pick, true)
        // The task type is matched after trimming and ignoring case, so " pick " plays the PICK
        // fail sound once and does not fall back to the general fail sound.
        GunSound.playFail(" pick ")
        assertEquals(1, pool.getResourcePlaybacks(R.raw.fail_pick).size)
        assertFalse(pool.wasResourcePlayed(R.raw.fail))

        assertEquals("开（成功/失败/提醒都有声）", page.text(R.id.tvSoundEnabled))
        page.click(R.id.tvSoundEnabled)
        assertEquals("关（静音）", page.text(R.id.tvSoundEnabled))
        assertFalse(prefs.getBoolean("sound_feedback", true))
        // Clearing the playback history makes the next check see only plays made after muting.
        pool.clearPlayed()
        GunSound.playFail("PICK")
        assertFalse(pool.wasResourcePlayed(R.raw.fail_pick))

        // The success sound is marked loaded before sound is switched back on, so its confirmation
        // can play.
        pool.notifyResourceLoaded(R.raw.success, true)
        page.click(R.id.tvSoundEnabled)
        assertEquals("开（成功/失败/提醒都有声）", page.text(R.id.tvSoundEnabled))
        assertTrue(prefs.getBoolean("sound_feedback", false))
        assertTrue(pool.wasResourcePlayed(R.raw.success)) // the echo
    }

    @Test
    fun `an update is offered only when newer, asks for the install permission, then installs through the FileProvider`() {
        val page = launch(SettingsActivity::class.java)
        gateway.latestVersion = "0.133" // the installed version
        page.click(R.id.btnCheckUpdate)
        Host.idleUntil(3_000) { false } // the check answers on a thread of its own and shows nothing
        assertTrue(ShadowAlertDialog.getLatestAlertDialog()?.isShowing != true)

        gateway.latestVersion = "0.134"
        // update() clicks the check, asserts the offer names 0.134 and accepts it.
        gateway.apkBytes = "apk 0.134".toByteArray()
        fun update() {
            page.click(R.id.btnCheckUpdate)
            val offer = shownDialog("发现新版本")
            assertEquals("检测到新版本 0.134，是否立即更新？", shadowOf(offer).message.toString())
            offer.press(DialogInterface.BUTTON_POSITIVE)
        }
        update()
        // Without install permission a dialog asks for it, and accepting opens the system screen
        // for unknown sources for this package.
        shownDialog("需要安装权限").press(DialogInterface.BUTTON_POSITIVE)
        val perm = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, perm.action)
        assertEquals("package:com.kj.gun", perm.dataString)

        // Once the permission is granted, the next accept goes straight to the download.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        gateway.apkDropAfter = 4 // the network drops mid-download: nothing is kept or installed
        update()
        assertTrue(Host.idleUntil { ShadowToast.getTextOfLatestToast() == "下载更新失败，请稍后重试" })
        // A broken download leaves no cached apk for 0.134 and starts no install.
        assertEquals(null, Updater.cachedApkFile(app, "0.134"))
        assertEquals(null, nextStarted())

        // -1 lets the whole apk through.
        gateway.apkDropAfter = -1
        update()
        val install = awaitStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent reaches the apk as a content URI under the FileProvider authority,
        // named kjgun-0.134.apk, and grants the installer read access.
        assertTrue(install.dataString!!, install.dataString!!.matches(Regex("content://com\\.kj\\.gun\\.fileprovider/\\w+/kjgun-0\\.134\\.apk")))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file holds exactly the bytes the gateway served.
        assertArrayEquals(gateway.apkBytes, Updater.cachedApkFile(app, "0.134")!!.readBytes())
    }
}
