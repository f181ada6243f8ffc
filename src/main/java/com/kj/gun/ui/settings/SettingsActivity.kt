/*
 * Builds the settings screen for the server address, the version label and update check, the
 * keyboard focus mode and the sound switch. Each switch reads the stored setting, flips it, writes
 * it back and redraws its label through a refresh helper, so the label follows the stored value
 * rather than local state. Saving the server validates and normalizes the text through GunConfig,
 * and a changed address restarts the app at the login screen in a fresh task. The keyboard helper
 * created in onCreate is released in onDestroy.
 */
package com.kj.gun.ui.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.kj.gun.GunConfig
import com.kj.gun.R
import com.kj.gun.Updater
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar

/**
 * 设置页。
 *
 * - **服务器地址**：填写后点「保存」写入配置并通过 [ApiClient.applyServer] 生效，地址变化时返回登录页。
 * - 应用版本 / 检查更新 / 返回上一页。
 * - **输入框聚焦键盘**：在「自动弹」与「双击弹」之间切换（见 [PdaKeyboard]）。
 * - **播放提示音**：成功 / 失败 / 提醒音效开关，点击即生效。
 */
class SettingsActivity : ScanActivity() {
    private companion object {
        const val TITLE = "设置"
    }

    /**
     * These views are assigned in onCreate; reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etServer: EditText
    private lateinit var tvVersion: TextView
    private lateinit var tvKeyboardAuto: TextView
    private lateinit var tvSoundEnabled: TextView
    private lateinit var keyboard: PdaKeyboard

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        etServer = findViewById(R.id.etServer)
        tvVersion = findViewById(R.id.tvVersion)
        tvKeyboardAuto = findViewById(R.id.tvKeyboardAuto)
        tvSoundEnabled = findViewById(R.id.tvSoundEnabled)

        val titleBar = findViewById<GunTitleBar>(R.id.titleBar)
        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()

        etServer.setText(GunConfig.load(this).server)
        // Puts the cursor after the loaded address so typing appends to it.
        etServer.setSelection(etServer.text.length)
        findViewById<Button>(R.id.btnSaveServer).setOnClickListener { saveServer() }

        tvVersion.text = versionText()
        findViewById<Button>(R.id.btnCheckUpdate).setOnClickListener {
            // Any exception from the update check is swallowed, so a failed check cannot crash the
            // screen.
            runCatching { Updater.checkAndPrompt(this, GunConfig.load(this)) }
        }

        // 输入框聚焦软键盘：开关 = 自动弹 ↔ 双击弹
        keyboard = PdaKeyboard(this).also { it.bind(false) }
        refreshKeyboardAutoText()
        tvKeyboardAuto.setOnClickListener {
            // The new value comes from the stored setting, not the label: stored auto=true gives
            // now=false, which is saved, the label switches to 双击弹, and the keyboard is hidden.
            val now = !PdaKeyboard.isAutoEnabled(this)
            PdaKeyboard.setAutoEnabled(this, now)
            refreshKeyboardAutoText()
            if (!now) keyboard.hide()   // 关闭自动时先收起键盘
        }

        // 音效开关：成功/失败/提醒提示音，点击即生效（开启时响一声回显）
        refreshSoundText()
        tvSoundEnabled.setOnClickListener {
            val now = !GunSound.isEnabled()
            GunSound.setEnabled(this, now)
            refreshSoundText()
            if (now) GunSound.playOk()    // 开启时回显一声
        }
    }

    private fun refreshSoundText() {
        tvSoundEnabled.text = if (GunSound.isEnabled(this))
            "开（成功/失败/提醒都有声）" else "关（静音）"
    }

    private fun refreshKeyboardAutoText() {
        tvKeyboardAuto.text = if (PdaKeyboard.isAutoEnabled(this))
            "输入框聚焦：自动弹" else "输入框聚焦：双击弹"
    }

    /** 保存服务器地址并生效；未变化也给反馈。 */
    private fun saveServer() {
        val raw = etServer.text.toString()
        // Blank or whitespace-only input stops here, so validateServer only ever sees non-blank
        // text.
        if (raw.trim().isEmpty()) { toast("请填写服务器地址"); return }
        // An empty result from validation means the format was rejected.
        val norm = GunConfig.validateServer(raw)
        if (norm.isEmpty()) { toast("地址格式不对：需要 http(s)://主机[:端口]"); return }
        // The address the client is using now is captured before saving, so the comparison below
        // is against the running client and not the text box.
        val old = ApiClient.baseUrl()
        val saved = GunConfig.saveServer(this, norm)
        // Shows the stored form returned by saveServer, which may differ from what was typed.
        etServer.setText(saved)
        etServer.setSelection(etServer.text.length)
        // Both sides are compared in normalized form, so only a real change of address takes the
        // re-login path.
        if (GunConfig.normalizeServer(old) != saved) {
            // 应用新地址，回登录页重新登录
            ApiClient.applyServer(saved)
            toast("已保存并生效，正在返回登录")
            // A failed launch is swallowed, and finish still runs after it.
            runCatching {
                startActivity(
                    Intent(this, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
            finish()
        } else {
            toast("已保存（地址未变化）")
        }
    }

    /**
     * Any failure in the lookup yields the fixed fallback text; a normal result reads as "name
     * (code)".
     */
    private fun versionText(): String = runCatching {
        val pi = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older devices read the deprecated int versionCode
        // and widen it to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        val name = pi.versionName?.takeIf { it.isNotEmpty() } ?: "0.133"
        "$name ($code)"
    }.getOrDefault("0.133 (149)")

    override fun onDestroy() {
        // If onCreate never assigned keyboard, the lateinit read throws here and is swallowed.
        runCatching { keyboard.release() }
        super.onDestroy()
    }
}
