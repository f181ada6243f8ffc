/*
 * Shows a dialog for editing the API server base URL. The input starts with the URL the client
 * currently uses. Test and Save both check the text with GunConfig.validateServer, and an empty
 * result means the input is invalid. Test calls ApiClient.probe and shows the result in the hint
 * line. Save is wired after the dialog is shown, so invalid input keeps the dialog open. A changed
 * URL goes through a confirmation dialog, then is persisted, applied to ApiClient, and passed to
 * onSaved. Every status message goes through hint.
 */
package com.kj.gun.ui.settings

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.kj.gun.GunConfig
import com.kj.gun.R
import com.kj.gun.net.ApiClient

/**
 * 设置服务器地址：用户可自定义接口服务器 baseUrl。
 *
 * - 输入框预填当前生效地址
 * - 「测试连接」：用 [ApiClient.probe] 测试连通性，成功/失败信息显示在提示行
 * - 「保存」：校验格式 → 确认 → [GunConfig.saveServer] 并同步 [ApiClient.applyServer] 立刻生效
 * - 「恢复默认」：填回出厂默认地址，仍需点「保存」才生效
 */
object ServerSettingsDialog {

    /**
     * 弹出服务器设置框。
     * [onSaved] 保存成功后回调：参数① 新生效的 baseUrl，② 地址已改变（保存时恒为 true）。
     */
    fun show(activity: Activity, onSaved: (newServer: String, changed: Boolean) -> Unit) {
        // The view is inflated with a null parent because the dialog supplies its own container
        // through setView.
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_server_settings, null, false)
        val input = view.findViewById<EditText>(R.id.etServerUrl)
        val hintView = view.findViewById<TextView>(R.id.tvServerHint)
        val btnTest = view.findViewById<Button>(R.id.btnTestServer)
        val btnReset = view.findViewById<Button>(R.id.btnResetServer)

        // 预填当前生效地址（为空时兜底用 GunConfig.server）
        val current = ApiClient.baseUrl().ifEmpty { GunConfig.load(activity).server }
        input.setText(current)
        input.setSelection(input.text.length)

        hint(activity, hintView,
            "格式：http(s)://主机:端口。保存后立刻生效，并清除本机旧登录状态。", error = false)

        val dialog = AlertDialog.Builder(activity)
            .setTitle("服务器设置")
            .setView(view)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null) // 先置空，下面自行接管保存逻辑（校验不过不自动关闭）
            .create()

        btnTest.setOnClickListener {
            val url = GunConfig.validateServer(input.text?.toString() ?: "")
            if (url.isEmpty()) {
                hint(activity, hintView,
                    "地址格式不对：需要 http(s)://主机[:端口]，不能带空格/问号/井号", error = true)
                return@setOnClickListener
            }
            hideIme(activity, input)
            // The button stays disabled until the probe callback runs, which prevents overlapping
            // probes.
            btnTest.isEnabled = false
            hint(activity, hintView, "正在连接 $url …", error = false)
            ApiClient.probe(url) { ok, msg ->
                if (activity.isFinishing) return@probe
                btnTest.isEnabled = true
                // 失败时按错误样式显示
                hint(activity, hintView, msg, error = !ok)
            }
        }

        btnReset.setOnClickListener {
            // This only refills the input. Nothing is persisted until Save succeeds.
            input.setText("http://www.server.example")
            input.setSelection(input.text.length)
            hint(activity, hintView, "已填回出厂默认地址 http://www.server.example，点「保存」才生效", error = false)
        }

        dialog.setOnShowListener {
            // The positive button exists only after the dialog is shown. Replacing its listener
            // stops the default dismiss-on-click behavior, so the validation failures below leave
            // the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val url = GunConfig.validateServer(input.text?.toString() ?: "")
                if (url.isEmpty()) {
                    hint(activity, hintView,
                        "地址格式不对：需要 http(s)://主机[:端口]，不能带空格/问号/井号", error = true)
                    return@setOnClickListener
                }
                // The validated form is written back into the field, so the user sees the exact
                // value that will be compared and saved.
                input.setText(url)
                input.setSelection(input.text.length)
                // If the normalized current URL equals the new one, the dialog closes with a
                // toast. No confirmation appears and onSaved is not called.
                if (GunConfig.normalizeServer(current) == url) {
                    dialog.dismiss()
                    Toast.makeText(activity, "服务器地址未变化", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // 改地址先二次确认
                confirmSave(activity, url) {
                    // The URL is persisted first, then applied to the live client, and only then
                    // is the dialog closed and the caller notified with changed set to true.
                    GunConfig.saveServer(activity, url)
                    ApiClient.applyServer(url) // 立刻生效
                    dialog.dismiss()
                    Toast.makeText(activity, "地址已保存并生效，请重新登录", Toast.LENGTH_SHORT).show()
                    onSaved(url, true)
                }
            }
        }
        dialog.show()
    }

    /** 改地址二次确认：避免误改成错地址。 */
    private fun confirmSave(activity: Activity, newUrl: String, onConfirm: () -> Unit) {
        // If building or showing the confirmation throws, nothing is saved and the settings dialog
        // stays open.
        try {
            AlertDialog.Builder(activity)
                .setTitle("确认修改服务器地址")
                .setMessage(
                    "服务器地址将改为：\n$newUrl\n\n" +
                        "修改后会清除本机登录状态，需要重新登录。确定吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定") { _, _ -> onConfirm() }
                .show()
        } catch (_: Throwable) { /* ignore */ }
    }

    /** 提示文案：error=true 用 gun_status_error_text，否则用 hint_text；空文案时隐藏。 */
    internal fun hint(activity: Activity, tv: TextView, text: String, error: Boolean) {
        tv.text = text
        tv.setTextColor(
            ContextCompat.getColor(
                activity,
                if (error) R.color.gun_status_error_text else R.color.hint_text
            )
        )
        // An empty text hides the hint line entirely instead of leaving a blank gap.
        tv.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun hideIme(activity: Activity, input: EditText) {
        try {
            // The safe cast and the null-safe call mean a missing input method service just skips
            // hiding the keyboard.
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(input.windowToken, 0)
        } catch (_: Throwable) { /* ignore */ }
    }
}
