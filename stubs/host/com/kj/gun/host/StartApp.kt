// The start command's host (README: "Start"): Robolectric stands in for the device. It starts the
// gateway stand-in on 127.0.0.1, points the app's saved server setting (prefs kjgun/server) at it,
// launches MainActivity as the launcher would and follows the screens the app itself opens. It prints
// the screen reached with its visible texts and writes a PNG screenshot to target/start.png.
// With -Dstart.login=true it types the stand-in's account into the login form and taps 登录, as a
// person would. Run only on request (-Dtest=StartApp); it is not part of the test suite.
package com.kj.gun.host

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.MainActivity
import com.kj.gun.R
import com.kj.gun.stub.gateway.GatewayServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {

    @Test
    fun start() {
        val gateway = GatewayServer.start(Integer.getInteger("start.port", 0))
        try {
            AndroidKeyStoreProvider.install()
            val app = RuntimeEnvironment.getApplication()
            app.getSharedPreferences("kjgun", Context.MODE_PRIVATE).edit()
                .putString("server", gateway.baseUrl).commit()
            println("gateway stand-in: ${gateway.baseUrl}")

            var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen = Host.follow(screen)
            if (System.getProperty("start.login") == "true" && screen.findViewById<View>(R.id.btnLogin) != null) {
                screen.findViewById<EditText>(R.id.etTenant).setText(GatewayServer.TENANT)
                screen.findViewById<EditText>(R.id.etUsername).setText(GatewayServer.USERNAME)
                screen.findViewById<EditText>(R.id.etPassword).setText(GatewayServer.PASSWORD)
                screen.findViewById<View>(R.id.btnLogin).performClick()
                screen = Host.follow(screen)
            }
            println("screen: ${screen.javaClass.name}")
            Host.visibleTexts(screen.window.decorView).forEach { println("  $it") }
            val out = File("target/start.png")
            Host.screenshot(screen, out)
            println("screenshot: ${out.absolutePath}")
        } finally {
            gateway.stop()
        }
    }
}

/** Host helpers: run the main looper while the app's network threads answer, and read the screen. */
object Host {

    /** Runs the main looper (real time for OkHttp threads, fake time for posted delays) until [done]. */
    fun idleUntil(timeoutMs: Long = 15_000, stepMs: Long = 50, done: () -> Boolean): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(stepMs))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }

    /**
     * Follows the activities that [from] starts, the way the system would, until one stays
     * (no further start within [settleMs] of looper time) and returns it.
     */
    fun follow(from: Activity, settleMs: Long = 6_000): Activity {
        val app = RuntimeEnvironment.getApplication()
        var current = from
        while (true) {
            var next: android.content.Intent? = null
            idleUntil(settleMs) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
            val intent = next ?: return current
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<out Activity>
            // As the system does, the screen left is paused before the next one is created.
            android.app.Instrumentation().callActivityOnPause(current)
            current = Robolectric.buildActivity(cls, intent).setup().get()
        }
    }

    fun visibleTexts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) {
                val text = v.text?.toString().orEmpty().ifEmpty { if (v is EditText) "[${v.hint ?: ""}]" else "" }
                if (text.isNotBlank()) out.add(text.replace('\n', ' '))
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val w = root.width.takeIf { it > 0 } ?: 360
        val h = root.height.takeIf { it > 0 } ?: 640
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
