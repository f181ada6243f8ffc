/*
 * Walks the app from launch to login and back: splash routing, the login form's checks, remembered
 * credentials and silent login, logout with its confirm dialog, the server address dialog and the
 * on-screen PDA keyboard. Each started activity is caught as an Intent through awaitStarted or
 * nextStarted. That intent is then launched when the next step needs the real screen. State is
 * checked in SessionStore and the shared prefs, so the steps must run in order: rememberedLogin
 * stores the credentials before the splash can log in on its own.
 */
package com.kj.gun.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.GatewayTest
import com.kj.gun.MainActivity
import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.host.Host
import com.kj.gun.net.ApiClient
import com.kj.gun.stub.gateway.GatewayServer.Companion.PASSWORD
import com.kj.gun.stub.gateway.GatewayServer.Companion.TENANT
import com.kj.gun.stub.gateway.GatewayServer.Companion.USERNAME
import com.kj.gun.ui.home.NativeHomeActivity
import com.kj.gun.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The start, the login page, remembered credentials, logout, the server dialog and the PDA keyboard. */
class LoginFlowTest : GatewayTest() {

    /** A cold start at the launcher: the splash routes after its 900 ms. */
    private fun start(): Intent = launch(MainActivity::class.java).let { awaitStarted() }

    /**
     * Sets the three fields as given, spaces included, so the form's own trimming and empty checks
     * are what get tested.
     */
    private fun Activity.fill(tenant: String, user: String, password: String) {
        findViewById<EditText>(R.id.etTenant).setText(tenant)
        findViewById<EditText>(R.id.etUsername).setText(user)
        findViewById<EditText>(R.id.etPassword).setText(password)
    }

    /** Logs in on the login page with 记住账号密码 left ticked; returns the intent that opens home. */
    private fun rememberedLogin(): Intent {
        val login = launch(LoginActivity::class.java)
        // Remember starts ticked, so this login stores the password that later steps rely on.
        assertTrue(login.findViewById<CheckBox>(R.id.cbRemember).isChecked)
        login.fill(TENANT, USERNAME, PASSWORD)
        login.click(R.id.btnLogin)
        val home = awaitStarted()
        assertOpened(NativeHomeActivity::class.java, home)
        // A clean login hands home no companyWarning, and the login page finishes behind it.
        assertFalse(home.hasExtra("companyWarning"))
        assertTrue(login.isFinishing)
        return home
    }

    @Test
    fun `the splash opens login without saved credentials and logs in silently once they are remembered`() {
        val first = start()
        assertOpened(LoginActivity::class.java, first)
        assertFalse(first.hasExtra(LoginActivity.EXTRA_STATUS))

        rememberedLogin()
        val enc = prefs.getString("login_pwd_enc", "").orEmpty()
        // The saved password must exist and must not contain the plain password.
        assertTrue(enc.isNotEmpty() && !enc.contains(PASSWORD))

        SessionStore.passwordHash = "" // a new process: the hash lives in memory only
        // Finding remembered credentials but no hash in memory, the splash logs in again by itself
        // and goes straight to home.
        val splash = launch(MainActivity::class.java)
        val home = awaitStarted()
        assertOpened(NativeHomeActivity::class.java, home)
        assertFalse(home.hasExtra("companyWarning"))
        assertEquals("正在进入…", splash.text(R.id.tvSplashStatus))
        assertTrue(SessionStore.isLoggedIn())
    }

    @Test
    fun `logout asks first and returns to a still filled form, and unticking remember forgets the password`() {
        val home = launch(NativeHomeActivity::class.java, rememberedLogin())
        tapText(home.window.decorView, "退出")
        // The negative button only cancels: the session stays and home is not finished.
        shownDialog("退出登录").press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(SessionStore.isLoggedIn())
        assertFalse(home.isFinishing)

        tapText(home.window.decorView, "退出")
        shownDialog("退出登录").press(DialogInterface.BUTTON_POSITIVE)
        val back = awaitStarted()
        assertOpened(LoginActivity::class.java, back)
        // Confirming opens login with FLAG_ACTIVITY_CLEAR_TOP, finishes home and clears the
        // session.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(home.isFinishing)
        assertFalse(SessionStore.isLoggedIn())

        val login = launch(LoginActivity::class.java, back)
        // After logout the form comes back filled with the remembered tenant, account and
        // password.
        assertEquals(listOf(TENANT, USERNAME, PASSWORD), listOf(R.id.etTenant, R.id.etUsername, R.id.etPassword).map { login.text(it) })
        // Clicking the ticked box unticks it, which clears login_pwd_enc at once; the next cold
        // start then lands on login again with no status extra.
        login.click(R.id.cbRemember)
        assertEquals("", prefs.getString("login_pwd_enc", ""))
        val next = start()
        assertOpened(LoginActivity::class.java, next)
        assertFalse(next.hasExtra(LoginActivity.EXTRA_STATUS))
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    fun `login refuses empty fields and shows the server's message for a wrong password, above the PDA keyboard`() {
        val login = launch(LoginActivity::class.java)
        // The fields are checked in order, tenant, then account (a single space counts as empty),
        // then password, and each case shows its own message.
        listOf(Triple("", "", "") to "请填写企业代码", Triple(TENANT, " ", "") to "请填写账号",
            Triple(TENANT, USERNAME, "") to "请填写密码").forEach { (f, msg) ->
            login.fill(f.first, f.second, f.third)
            login.click(R.id.btnLogin)
            assertEquals(msg, login.text(R.id.tvLoginStatus))
        }
        // Spaces around the account are accepted; the wrong password gets the server's message,
        // the button is enabled again and no session is kept.
        login.fill(TENANT, " $USERNAME ", "654321")
        login.click(R.id.btnLogin)
        assertEquals("账号或密码错误", awaitText(login.findViewById(R.id.tvLoginStatus), "账号或密码错误"))
        // The Config qualifiers give a small mdpi screen, so this checks the keyboard is up and
        // the status line is still visible above it.
        assertTrue(login.keyboardShown() && login.seen(login.findViewById(R.id.tvLoginStatus)))
        assertTrue(login.findViewById<View>(R.id.btnLogin).isEnabled)
        assertFalse(SessionStore.isLoggedIn())
    }

    @Test
    fun `the server dialog tests an address, refuses a bad one and saves a new one`() {
        val login = launch(LoginActivity::class.java)
        login.click(R.id.tvLoginServer)
        var dialog = shownDialog("服务器设置")
        val input = dialog.findViewById<EditText>(R.id.etServerUrl)
        val hint = dialog.findViewById<TextView>(R.id.tvServerHint)
        // The dialog opens with the current server, which is the gateway's base URL.
        assertEquals(gateway.baseUrl, input.text.toString())

        // A query string fails the format check before any connection is tried.
        input.setText("${gateway.baseUrl}/?a=1")
        dialog.findViewById<View>(R.id.btnTestServer).performClick()
        assertEquals("地址格式不对：需要 http(s)://主机[:端口]，不能带空格/问号/井号", hint.text.toString())
        // Surrounding spaces and a trailing slash are accepted; the login endpoint answering with
        // business code 4002 counts as a working server.
        input.setText(" ${gateway.baseUrl}/ ")
        dialog.findViewById<View>(R.id.btnTestServer).performClick()
        assertEquals("连接正常：登录接口已响应（业务码 4002）", awaitText(hint, "连接正常"))

        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)
        // Saving the same address, once trimmed, changes nothing and closes the dialog.
        assertEquals("服务器地址未变化", ShadowToast.getTextOfLatestToast())

        // The same gateway under another host name, so the address differs but still reaches the
        // server.
        val other = gateway.baseUrl.replace("127.0.0.1", "localhost")
        login.click(R.id.tvLoginServer)
        dialog = shownDialog("服务器设置")
        dialog.findViewById<EditText>(R.id.etServerUrl).setText(other)
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        // A changed address needs a second confirm; it is then saved to prefs, shown on the login
        // page and used by ApiClient.
        shownDialog("确认修改服务器地址").press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("地址已保存并生效，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals("服务器：$other（点此修改）", login.text(R.id.tvLoginServer))
        assertEquals(other, prefs.getString("server", ""))
        assertEquals(other, ApiClient.baseUrl())
    }

    @Test
    fun `the PDA keyboard types the password, moves on and submits with 回车`() {
        val login = launch(LoginActivity::class.java)
        val root = login.window.decorView
        // The keyboard comes up by itself on the empty account field, so the test waits for it.
        assertTrue("shown on the empty account", Host.idleUntil { login.keyboardShown() })
        login.fill(TENANT, USERNAME, "")
        // With the account filled, 回车 moves focus on to the empty password field instead of
        // submitting.
        tapText(root, "回车")
        val password = login.findViewById<EditText>(R.id.etPassword)
        assertTrue(password.hasFocus())
        "123456".forEach { tapText(root, it.toString()) }
        // Tapping the digit keys types into the focused field, giving PASSWORD.
        assertEquals(PASSWORD, password.text.toString())

        tapText(root, "隐藏")
        assertFalse(login.keyboardShown())
        repeat(2) { tap(password) } // a double tap brings it back
        assertTrue(login.keyboardShown())
        // With every field filled, 回车 submits the form and home opens.
        tapText(root, "回车")
        assertOpened(NativeHomeActivity::class.java, awaitStarted())
    }
}
