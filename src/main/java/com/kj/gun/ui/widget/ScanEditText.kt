/*
 * Turns keyboard-wedge scanner input into submit events. Enter key-up, an editor action, and text
 * that gains CR or LF all lead to submitCurrent, which cleans the text and passes any non-empty
 * code to the listener.
 */
package com.kj.gun.ui.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.EditText

/**
 * 扫码输入框（键盘楔入式扫码枪）：
 * - 扫码枪把条码当按键打进来，以回车结尾；回车 / 输入法动作 / 文本里夹带的换行都算"扫码完成"，
 *   把清洗后的码交给 [setOnScanSubmit] 的回调（框里的文字不清空，由调用方决定）；
 * - 获焦不弹系统软键盘，手动输入走 PdaKeyboard（其回车键调 [submitCurrent]）。
 */
class ScanEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr) {

    /**
     * Null until setOnScanSubmit is called, and submissions before then are dropped.
     */
    private var onScanSubmit: ((String) -> Unit)? = null

    init {
        isSingleLine = true
        showSoftInputOnFocus = false
        // 扫码枪以文本形式送来的 CR/LF：去掉后按扫码完成处理
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val raw = s?.toString() ?: return
                if (raw.indexOf('\n') < 0 && raw.indexOf('\r') < 0) return
                val code = clean(raw)
                // setText runs this watcher again, but the cleaned text has no CR or LF, so that
                // second pass returns at the check above.
                setText(code)
                setSelection(code.length)
                submitCurrent()
            }
        })
    }

    /** 扫码完成回调（参数为清洗后的码）。 */
    fun setOnScanSubmit(listener: (String) -> Unit) {
        onScanSubmit = listener
    }

    /** 把当前内容作为一次扫码提交；清洗后为空则忽略。 */
    fun submitCurrent() {
        val code = clean(text?.toString() ?: "")
        if (code.isNotEmpty()) onScanSubmit?.invoke(code)
    }

    /** 聚焦并全选，下一次扫码直接覆盖旧码。 */
    fun focusAndSelectAll() {
        requestFocus()
        selectAll()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Enter is consumed on key-down so the field does not act on it, and the submit happens
        // once, on key-up.
        if (isEnter(keyCode)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (isEnter(keyCode)) {
            submitCurrent()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * super is not called, so any editor action submits instead of the default handling.
     */
    override fun onEditorAction(actionCode: Int) {
        submitCurrent()
    }

    private fun isEnter(keyCode: Int) =
        keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER

    companion object {
        /** 去掉回车、换行、制表符、NUL 与零宽字符 / BOM，再去首尾空白；GS（0x1D）保留给 GS1 解析。 */
        @JvmStatic
        fun clean(raw: String): String =
            raw.replace(Regex("[\\r\\n\\t\\u0000\\u200B\\u200C\\u200D\\uFEFF]"), "").trim { it <= ' ' && it != '\u001D' }
    }
}
