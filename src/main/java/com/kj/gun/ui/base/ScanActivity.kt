package com.kj.gun.ui.base

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.ScanEditText

import org.json.JSONObject

/**
 * 扫码作业页公共基类：
 * - 启动提示音（GunSound），防息屏，默认不弹系统软键盘；
 * - [bindScanBox] 绑定主扫码框（扫码 / 回车提交），记为 [scanInput]；
 * - toast、收起系统输入法、全屏"加载中"遮罩；
 * - 解析 extra 里的 JSON、登录失效回登录页。
 */
abstract class ScanActivity : AppCompatActivity() {

    /** 最近一次 [bindScanBox] 绑定的主扫码框。 */
    protected var scanInput: ScanEditText? = null
        private set

    private var lastToast: Toast? = null
    @Suppress("DEPRECATION")
    private var loading: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        GunSound.init(this)
        // 防息屏 + 软键盘弹出时内容收缩、默认不弹软键盘
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDestroy() {
        hideLoading()
        super.onDestroy()
    }

    /** 绑定主扫码框：扫码 / 回车把清洗后的码交给 [onScan]，并把焦点放到该框。 */
    protected fun bindScanBox(id: Int, onScan: (String) -> Unit) {
        val box = findViewById<ScanEditText>(id)
        scanInput = box
        box.setOnScanSubmit(onScan)
        box.focusAndSelectAll()
    }

    /** 短提示；新提示顶掉上一条，连续扫码时不排队。 */
    protected fun toast(msg: String) {
        lastToast?.cancel()
        lastToast = Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).also { it.show() }
    }

    /** 收起系统输入法（PDA 键盘由各页自己管理）。 */
    protected fun hideIme() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        imm.hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
    }

    /** 不可取消的加载遮罩；已显示时只更新文案。 */
    @Suppress("DEPRECATION")
    protected fun showLoading(message: String) {
        val dialog = loading ?: ProgressDialog(this).apply {
            setCancelable(false)
            isIndeterminate = true
        }.also { loading = it }
        dialog.setMessage(message)
        if (!dialog.isShowing && !isFinishing) dialog.show()
    }

    protected fun hideLoading() {
        loading?.let { if (it.isShowing) runCatching { it.dismiss() } }
        loading = null
    }

    /** 解析 extra 里的 JSON；为空返回空对象，解析失败 toast 后返回空对象。 */
    protected fun parseJsonObject(raw: String?, label: String): JSONObject {
        if (raw.isNullOrEmpty()) return JSONObject()
        return runCatching { JSONObject(raw) }
            .getOrElse {
                toast("${label}数据解析失败：${it.message ?: ""}")
                JSONObject()
            }
    }

    /** 登录失效：清理会话与字典，跳转登录页并关闭本页。 */
    protected fun expireSession() {
        SessionStore.clear()
        DictStore.clear()
        toast("登录已失效，请重新登录")
        runCatching { startActivity(Intent(this, LoginActivity::class.java)) }
        finish()
    }
}
