/*
 * Tracks connectivity as a State and reacts to connectivity broadcasts and activity resumes by
 * calling the reconnect callback and flushing queued retries. It also draws a bottom banner on the
 * resumed activity whenever state is not ONLINE. init must run first; before it, context is null
 * and connected() is always false. update is the single path for state changes: it moves to the
 * main thread, redraws, and fires onRecovered listeners on the transition into ONLINE.
 */
package com.kj.gun.net

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import java.lang.ref.WeakReference

/**
 * Coordinates network detection, reconnect callbacks and delayed retries,
 * and shows a status banner on the resumed activity while not online.
 */
@SuppressLint("StaticFieldLeak")
object NetworkRecovery {
    private var context: Context? = null
    private var reconnect: (() -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pending retryLater jobs; a reconnect broadcast pulls them out and runs them at once instead
     * of waiting out their delay.
     */
    private val waiting = linkedSetOf<Runnable>()
    /**
     * Keyed by owner, so registering again replaces the action; activity owners are dropped when
     * destroyed.
     */
    private val recovered = linkedMapOf<Any, () -> Unit>()
    private var resumed = WeakReference<Activity>(null)
    private var banner: TextView? = null

    enum class State { ONLINE, OFFLINE, RECOVERING, UNAVAILABLE, LOGIN_REQUIRED }
    var state: State = State.ONLINE
        private set

    /**
     * A null context or any thrown exception both read as disconnected.
     */
    fun connected(): Boolean = try {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        manager?.activeNetworkInfo?.isConnected == true
    } catch (_: Exception) {
        false
    }
    /**
     * Returns a new weak reference, so callers never hold the resumed activity strongly.
     */
    fun owner(): WeakReference<Activity> = WeakReference(resumed.get())

    fun init(ctx: Context, onReconnect: () -> Unit) {
        // Later calls are ignored, keeping the first callback and avoiding a second receiver
        // registration.
        if (context != null) return
        context = ctx.applicationContext
        reconnect = onReconnect
        state = if (connected()) State.ONLINE else State.OFFLINE
        context!!.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!connected()) update(State.OFFLINE)
                else if (state == State.OFFLINE) {
                    update(State.RECOVERING)
                    reconnect?.invoke()
                    // Each queued job is cancelled from its delayed slot and posted immediately;
                    // copying and clearing the set first means a job removing itself later finds
                    // nothing to remove.
                    waiting.toList().also { waiting.clear() }.forEach { main.removeCallbacks(it); main.post(it) }
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        (context as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                // Resuming while OFFLINE or UNAVAILABLE with a live network starts recovery
                // without waiting for a broadcast.
                if ((state == State.OFFLINE || state == State.UNAVAILABLE) && connected()) {
                    update(State.RECOVERING)
                    reconnect?.invoke()
                }
                draw()
            }
            override fun onActivityPaused(activity: Activity) {
                // Only the activity that is currently recorded clears it, so a late pause from an
                // older activity leaves the newer one's banner alone.
                if (resumed.get() === activity) {
                    removeBanner()
                    resumed.clear()
                }
            }
            override fun onActivityDestroyed(activity: Activity) { recovered.remove(activity) }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
        })
    }

    fun onRecovered(owner: Any, action: () -> Unit) { recovered[owner] = action }
    fun removeListener(owner: Any) { recovered.remove(owner) }

    fun update(value: State) {
        // Calls from other threads are reposted to the main looper, because draw touches views.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post { update(value) }; return }
        // ONLINE is refused while there is no connection and becomes OFFLINE instead, for example
        // when a success arrives after the link dropped.
        if (value == State.ONLINE && !connected()) { update(State.OFFLINE); return }
        val old = state
        state = value
        draw()
        // Listeners fire only on the edge into ONLINE; iterating a copy lets an action remove
        // itself.
        if (value == State.ONLINE && old != State.ONLINE) recovered.values.toList().forEach { it.invoke() }
    }

    fun retryLater(delay: Long, action: () -> Unit) {
        // lateinit lets the Runnable refer to itself, so it can leave waiting when it fires.
        lateinit var job: Runnable
        job = Runnable { waiting.remove(job); action() }
        waiting.add(job)
        main.postDelayed(job, delay)
    }

    private fun removeBanner() { (banner?.parent as? ViewGroup)?.removeView(banner); banner = null }

    /**
     * Always removes the old banner first, so at most one exists; nothing is drawn when ONLINE,
     * when no activity is resumed, or when it is finishing.
     */
    private fun draw() {
        removeBanner()
        val activity = resumed.get() ?: return
        if (state == State.ONLINE || activity.isFinishing) return
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val view = TextView(activity).apply {
            text = when (state) {
                State.OFFLINE -> "网络已断开，保留当前输入，等待恢复"
                State.RECOVERING -> "正在恢复连接和登录状态…"
                State.LOGIN_REQUIRED -> "连接恢复失败，请重新登录；当前输入已保留"
                State.UNAVAILABLE -> "暂时无法连接服务器，点此重试；输入已保留"
                else -> ""
            }
            setTextColor(0xFFFFFFFF.toInt())
            setBackgroundColor(0xE6604B00.toInt())
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(4, 3, 4, 3)
            // Tapping retries only when a network is present.
            setOnClickListener { if (connected()) reconnect?.invoke() }
        }
        banner = view
        // MATCH_PARENT and WRAP_CONTENT pin a full-width strip to the bottom.
        root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }
}
