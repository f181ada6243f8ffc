/*
 * Picks the first screen on cold start. After a 900 ms splash it goes home if a session exists;
 * otherwise it tries a silent login with the stored tenant, account and password, or opens the
 * login screen. A successful silent login then refreshes menus for the session's company before
 * going home, and each of the two waits is capped by a runnable posted on mainHandler. The routed
 * flag is shared by route, both timeouts and both network callbacks, so only the first of them
 * navigates. Each path sets routed before calling toHome or toLogin, and both of those finish this
 * activity.
 */
package com.kj.gun

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.kj.gun.data.SecureLoginStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.home.NativeHomeActivity
import com.kj.gun.ui.login.LoginActivity

/**
 * 冷启动入口：
 * - 已登录 → NativeHomeActivity
 * - 未登录但保存了租户/账号/密码 → 静默自动登录（8s 超时兜底）→ 成功进首页，失败进原生登录页
 * - 未登录且没保存凭据 → 直接进原生登录页 LoginActivity
 *
 * 静默自动登录进入首页前，会先等"公司上下文 + 菜单数据"就绪。
 */
class MainActivity : AppCompatActivity() {

    /**
     * Posts both timeout runnables; onDestroy clears whatever is still queued here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set once a destination is chosen; later timeouts and late callbacks check it and do nothing,
     * and route returns at once when it is already true.
     */
    private var routed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 防息屏 + 软键盘弹出时内容收缩、默认不弹软键盘
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_main)
        // Called before the delayed route can issue login or refreshMenus.
        ApiClient.init(this)

        // 沉浸式全屏：隐藏状态/导航栏
        applyFullScreen()

        // 启动页停留片刻后再路由
        window.decorView.postDelayed({
            // Skips routing if the activity is already finishing or destroyed when the delay ends,
            // so no screen is started from a dead activity.
            if (!isFinishing && !isDestroyed) route()
        }, SPLASH_DELAY_MS)
    }

    private fun applyFullScreen() {
        // Failures of the window flag calls are swallowed, so the splash still shows if they
        // throw.
        runCatching {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus, so full screen returns after focus was
        // lost.
        if (hasFocus) applyFullScreen()
    }

    private fun route() {
        if (routed) return
        // 已经持有会话 → 直接进首页
        if (SessionStore.isLoggedIn()) {
            routed = true
            toHome("")
            return
        }
        val tenant = SecureLoginStore.tenant(this)
        val account = SecureLoginStore.account(this)
        val password = SecureLoginStore.password(this)
        // All three stored values must be non-empty; if any is missing, control falls through to
        // the plain login screen.
        if (tenant.isNotEmpty() && account.isNotEmpty() && password.isNotEmpty()) {
            // 静默自动登录，成功后等公司上下文就绪再进首页
            showSplashStatus("正在自动登录…")
            // 8s 超时兜底：登录接口如果一直不回，也要回退到登录页，避免启动页卡死
            val timeoutRunnable = Runnable {
                if (!routed) {
                    Log.w(TAG, "自动登录超过 ${AUTO_LOGIN_TIMEOUT_MS}ms 未返回，先回登录页")
                    routed = true
                    toLogin("自动登录超时，请重新登录")
                }
            }
            // Example: if login has not answered within 8000 ms, this runnable sets routed and
            // opens login with a timeout message.
            mainHandler.postDelayed(timeoutRunnable, AUTO_LOGIN_TIMEOUT_MS)
            // The callback cancels the pending timeout first and then returns if the timeout
            // already routed, so a late success cannot open home after login was shown.
            ApiClient.login(tenant, account, password) { res ->
                mainHandler.removeCallbacks(timeoutRunnable)
                if (routed) return@login   // 已被超时分支路由走了
                if (res.ok) {
                    // routed stays false here; alignCompanyThenHome sets it in whichever of its
                    // branches runs first.
                    alignCompanyThenHome()
                } else {
                    Log.w(TAG, "自动登录失败：${res.msg}")
                    routed = true
                    toLogin("自动登录失败：${res.msg}")
                }
            }
            // Returns without setting routed, so the callback or the timeout can still route.
            return
        }
        routed = true
        toLogin("")
    }

    /** 更新启动页上的状态行，文本为空时隐藏。 */
    private fun showSplashStatus(text: String) {
        // Safe calls plus runCatching turn a missing status view into a no-op.
        runCatching {
            val tv = findViewById<TextView>(R.id.tvSplashStatus)
            tv?.text = text
            // INVISIBLE rather than GONE keeps the line's space, so the splash layout does not
            // shift when text appears.
            tv?.visibility = if (text.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    /**
     * 自动登录成功后等"公司上下文就绪"：
     * - companyId 为空 → 直接进首页并给出明确告知，不傻等
     * - 有公司 → 调 refreshMenus 同步菜单后再开首页（8s 超时也进首页并提示）
     */
    private fun alignCompanyThenHome() {
        showSplashStatus("正在进入…")
        val cid = SessionStore.companyId
        // An empty company id skips the menu refresh and goes home at once with a warning.
        if (cid.isEmpty()) {
            routed = true
            toHome("登录成功，但该账号没有可用公司（公司上下文为空），任务列表会是空的，请联系管理员分配公司")
            return
        }
        // 超时标记：回调晚到时不再重复跳转
        var timedOut = false
        // timedOut belongs to this call only; together with routed it stops the menu callback from
        // navigating a second time.
        val timeoutRunnable = Runnable {
            timedOut = true
            if (!routed) {
                routed = true
                toHome("公司上下文同步超时（任务可能为空），可点此重试")
            }
        }
        // A second 8000 ms window starts here. Total start-up can reach about 16.9 s: 0.9 s
        // splash, up to 8 s for login, and up to 8 s for menus.
        mainHandler.postDelayed(timeoutRunnable, AUTO_LOGIN_TIMEOUT_MS)
        ApiClient.refreshMenus(cid) { res ->
            mainHandler.removeCallbacks(timeoutRunnable)
            // A callback that arrives after the timeout already went home returns here instead of
            // starting a second home screen.
            if (timedOut || routed) return@refreshMenus
            routed = true
            // Home opens on both success and failure; only the warning text differs.
            if (res.ok) toHome("")
            else toHome("公司上下文同步失败：${res.msg}（任务可能为空），可点此重试")
        }
    }

    private fun toHome(warning: String) {
        val home = Intent(this, NativeHomeActivity::class.java)
        // An empty warning adds no extra at all.
        if (warning.isNotEmpty()) home.putExtra(NativeHomeActivity.EXTRA_COMPANY_WARNING, warning)
        startActivitySafely(home)
    }

    private fun toLogin(statusMessage: String) {
        val login = Intent(this, LoginActivity::class.java)
        if (statusMessage.isNotEmpty()) {
            login.putExtra(LoginActivity.EXTRA_STATUS, statusMessage)
        }
        startActivitySafely(login)
    }

    /**
     * 启动目标 Activity，启动失败也不抛出；无论成败都结束启动页。
     */
    private fun startActivitySafely(intent: Intent) {
        // finish runs even if startActivity throws, so the splash leaves the back stack either
        // way.
        runCatching { startActivity(intent) }
        finish()
    }

    override fun onDestroy() {
        // Without this, a pending timeout could start an activity and call finish after
        // destruction.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private companion object {
        const val TAG = "KJGunStart"
        /** 启动页停留时间 */
        const val SPLASH_DELAY_MS = 900L
        /** 静默自动登录 / 公司上下文同步的最长等待时间 */
        const val AUTO_LOGIN_TIMEOUT_MS = 8000L
    }
}
