/*
 * Builds an on-screen key panel inside the activity's content frame, pinned to its bottom, and
 * types into whichever EditText is the current target. bind() captures the content root, builds
 * the panel lazily, registers a global focus listener and attaches touch, focus and key listeners
 * to the EditTexts present at that moment. Focus changes and taps lead to show(), which renders
 * the number or text layout and pads the content root. Key taps go through onKey to rewrite the
 * target's text directly. The fields focused, mode, manualMode, userHiddenInput and visible carry
 * state between these paths, and release() undoes bind().
 */
package com.kj.gun.ui.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.SystemClock
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.ui.widget.ScanEditText

/**
 * PDA 内置键盘：挂在 content 底部的自绘按键面板。
 *
 * - 样式来自 R.dimen.pda_kb_* / R.color.pda_kb_* / R.color.pda_key_*。
 * - 聚焦 / 点击 / 双击输入框时弹出；排除列表中的输入框不弹。
 * - 显示时给根容器加 paddingBottom，让内容在键盘上方可见。
 * - 隐藏键 = hideByUser，本次聚焦内不再自动弹；回车键先走 onEnterKey 回调，
 *   再走 ScanEditText.submitCurrent / 普通框 focusNext。
 * - 键盘高度取数字盘与字母盘中的较大者，切换模式时不跳动。
 */
class PdaKeyboard(
    private val activity: Activity
) {

    /** 模式：text=字母盘 / number=数字盘 */
    companion object {
        /**
         * renderKeyboard builds the number layout only for MODE_NUMBER; any other value gets the
         * text layout.
         */
        const val MODE_TEXT = "text"
        const val MODE_NUMBER = "number"

        // 键行：最后一排含功能键
        private val NUMBER_ROWS = listOf(
            listOf("1", "2", "3", "退格"),
            listOf("4", "5", "6", "清空"),
            listOf("7", "8", "9", "回车"),
            listOf("0", ".", "-", "隐藏")
        )
        /**
         * After renderKeyboard prepends the mode key, the number rows hold 4, 4, 4 and 5 keys, and
         * the text rows hold 10, 10, 9, 10 and 7. Keys in a row share its width equally, so the
         * 9-key row has wider keys.
         */
        private val TEXT_ROWS = listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            listOf("Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"),
            listOf("A", "S", "D", "F", "G", "H", "J", "K", "L"),
            listOf("Z", "X", "C", "V", "B", "N", "M", "-", "_", "/"),
            listOf("清空", "空格", ".", "退格", "回车", "隐藏")
        )

        /**
         * Each label is both the shown caption and the input to actionOf. It must match the string
         * used in the row lists, or the key falls through to ACTION_TEXT and types its own
         * caption.
         */
        private const val LABEL_BACKSPACE = "退格"
        private const val LABEL_CLEAR = "清空"
        private const val LABEL_ENTER = "回车"
        private const val LABEL_HIDE = "隐藏"
        private const val LABEL_SPACE = "空格"
        /**
         * The mode key shows the layout it switches to: "123" appears on the text layout and "ABC"
         * on the number layout.
         */
        private const val LABEL_MODE_NUMBER = "123"
        private const val LABEL_MODE_TEXT = "ABC"

        private const val ACTION_TEXT = "text"
        private const val ACTION_BACKSPACE = "backspace"
        private const val ACTION_CLEAR = "clear"
        private const val ACTION_ENTER = "enter"
        private const val ACTION_HIDE = "hide"
        private const val ACTION_SPACE = "space"
        private const val ACTION_MODE_SWITCH = "mode"

        private const val PREFS_NAME = "kjgun"
        private const val KEY_KEYBOARD_AUTO = "keyboard_auto"
        /**
         * Two ACTION_UP events on the same field less than 320 ms apart count as a double tap.
         * IME_HIDE_RETRY_MS is the delay before the second system-IME hide.
         */
        private const val DOUBLE_TAP_MS = 320L
        private const val IME_HIDE_RETRY_MS = 120L

        private const val TAG = "KJGunKb"

        /** 自动弹键盘开关（默认关）。 */
        fun isAutoEnabled(context: Context): Boolean {
            // Any exception while reading the preferences yields false, the same result as an
            // unset key.
            return try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_KEYBOARD_AUTO, false)
            } catch (_: Throwable) {
                false
            }
        }

        fun setAutoEnabled(context: Context, enabled: Boolean) {
            try {
                // apply() writes asynchronously, and a thrown failure is swallowed, so the caller
                // gets no signal either way.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_KEYBOARD_AUTO, enabled).apply()
            } catch (_: Throwable) {
            }
        }

        /** 根据输入框 inputType 推断模式。 */
        fun modeOf(edit: EditText): String {
            // Example: TYPE_CLASS_NUMBER or TYPE_NUMBER_FLAG_DECIMAL masks to TYPE_CLASS_NUMBER
            // and gives MODE_NUMBER. A text, datetime or zero inputType gives MODE_TEXT.
            val inputClass = edit.inputType and InputType.TYPE_MASK_CLASS
            // Phone fields count as numeric. The class alone decides: the decimal flag's bit means
            // capitalize-words on a text field.
            val numberClass = inputClass == InputType.TYPE_CLASS_NUMBER ||
                inputClass == InputType.TYPE_CLASS_PHONE
            return if (numberClass) MODE_NUMBER else MODE_TEXT
        }
    }

    /**
     * keyboard is the outer panel holding the divider and the rows. rowsBox holds only the key
     * rows and is what renderKeyboard clears. Both are null before ensureKeyboard runs and after
     * release.
     */
    private var keyboard: LinearLayout? = null
    private var rowsBox: LinearLayout? = null

    /**
     * 回车键回调：返回 true=上层已处理（不走默认逻辑）；
     * 返回 false 或未赋值则走默认（ScanEditText.submitCurrent / 普通框 focusNext）。
     */
    var onEnterKey: ((EditText) -> Boolean)? = null

    /**
     * activeContentRoot is the first child of the content frame, captured in bind. It receives the
     * bottom padding and is the tree focusNext searches. focusHost is kept so release can
     * unregister the focus listener from the same view.
     */
    private var activeContentRoot: View? = null
    private var focusHost: View? = null
    private var listener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    /** 当前目标输入框（用于焦点 / 换框 / 默认下焦跳转）。 */
    private var focused: EditText? = null

    /**
     * renderKeyboard skips a rebuild only when the mode is equal and rows already exist, so this
     * initial MODE_TEXT does not block the first render.
     */
    private var mode: String = MODE_TEXT
    /** 用户在当前输入框上手动切换的模式；换框时清空，回到按 inputType 判定。 */
    private var manualMode: String? = null
    /**
     * One tap record is shared by all fields, so a tap on a different field resets it, and a
     * double tap needs both taps on the same view.
     */
    private var lastTapView: View? = null
    private var lastTapAt = 0L
    private var showOnFocus = false
    /**
     * A value of -1 means "not yet captured". The first applyContentPadding records the root's
     * padding and never re-reads it.
     */
    private var originPaddingBottom = -1
    private var visible = false
    /**
     * Checked by show, onFocusChanged, attachDoubleTap and each field's focus-change listener.
     */
    private val excludedInputs = HashSet<View>()
    /**
     * 用户本次聚焦内手动点隐藏的那个输入框：焦点还在它上面时键盘不自动弹；
     * 焦点离开输入框或切到另一个输入框时作废。
     */
    private var userHiddenInput: EditText? = null

    /**
     * Touch and Enter listeners go only onto EditTexts present in the content tree when bind runs.
     * Fields added later still reach onFocusChanged, but get no tap or physical-Enter handling.
     */
    fun bind(showOnFocus: Boolean) {
        this.showOnFocus = showOnFocus
        val contentRoot = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // If the content frame has no children, activeContentRoot stays null, and padding and
        // focusNext do nothing.
        activeContentRoot = if (contentRoot.childCount > 0) contentRoot.getChildAt(0) else null
        // The panel is added as a later child of the content frame, so it draws above the existing
        // content.
        ensureKeyboard()
        val host: View = contentRoot
        focusHost = host
        listener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            onFocusChanged(newFocus)
        }
        contentRoot.viewTreeObserver.addOnGlobalFocusChangeListener(listener!!)
        // The walk covers the whole content frame, including the panel. Its keys are TextViews,
        // not EditTexts, so none are collected.
        attachDoubleTap(host)
    }

    /** 排除不需要 PDA 键盘的输入框/文本区。 */
    fun excludeInput(view: View) {
        // This removes the touch listener set by attachDoubleTap, which disables tap and
        // double-tap on the field. Its focus listener stays but skips excluded views. If the field
        // is the current target, the panel closes.
        excludedInputs.add(view)
        view.setOnTouchListener(null)
        if (focused === view) hide()
    }

    /** 隐藏键盘、解除焦点监听并移除键盘视图。 */
    fun release() {
        // hide() runs first, while keyboard is still set, because hide returns early when keyboard
        // is null and would leave the padding applied.
        hide()
        listener?.let { cb ->
            (focusHost)?.viewTreeObserver?.removeOnGlobalFocusChangeListener(cb)
        }
        listener = null
        focusHost = null
        (keyboard?.parent as? ViewGroup)?.removeView(keyboard)
        // Once keyboard is null, a later ensureKeyboard builds a fresh panel. Its empty rowsBox
        // makes renderKeyboard draw again even though mode is unchanged.
        keyboard = null
        rowsBox = null
    }

    /** 显示内置键盘并绑定到目标输入框。 */
    fun show(input: EditText?, by: String = "外部调用") {
        if (input == null) return
        // An excluded field closes the panel rather than opening it, and it is not recorded as the
        // target.
        if (excludedInputs.contains(input)) {
            hide()
            return
        }
        // The target is recorded before the panel is built, so it is set even when the content
        // frame is missing.
        focused = input
        val kb = ensureKeyboard() ?: return
        renderKeyboard(modeFor(input))
        if (!visible) {
            visible = true
            kb.visibility = View.VISIBLE
        }
        // The padding is reapplied on every show. applyContentPadding calls setPadding only when
        // the value actually changes.
        applyContentPadding(keyboardHeightStable())
        log("show(by=$by, input=${nameOf(input)}, mode=$mode)")
        scrollIntoView(input)
    }

    /** 隐藏内置键盘并恢复内容 padding。 */
    fun hide() {
        // This is a no-op when the panel was never built or is already hidden. The IME hide and
        // the log therefore run only on a real visible-to-hidden change.
        val kb = keyboard ?: return
        if (!visible) return
        visible = false
        kb.visibility = View.GONE
        // A height of 0 restores the recorded original padding.
        applyContentPadding(0)
        hideSystemIme()
        log("hide() -> visible=false")
    }

    /**
     * 用户主动「隐藏」键盘：记下当前输入框，焦点还在它上面时不再自动弹键盘。
     */
    fun hideByUser() {
        // onFocusChanged clears this mark when focus moves to a non-EditText or to a different
        // EditText.
        focused?.let { userHiddenInput = it }
        log("hideByUser(input=${focused?.let { nameOf(it) } ?: "-"}) ⇒ 本次聚焦内不再自动弹")
        hide()
    }

    /** 当前是否显示中。 */
    fun isShowing(): Boolean = visible

    private fun ensureKeyboard(): LinearLayout? {
        // The panel is built once, and later calls return the cached view.
        keyboard?.let { return it }
        // The FrameLayout.LayoutParams with Gravity.BOTTOM added below are what pin the panel to
        // the frame's bottom edge.
        val decor = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        // 键盘容器：自身及子视图都不可聚焦，挂到 content 底部
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(color(R.color.pda_kb_bg))
            visibility = View.GONE
            isFocusable = false
            isFocusableInTouchMode = false
            // Blocking descendant focus keeps key taps from pulling focus off the field, so they
            // never trigger onFocusChanged.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
        // 分隔线（View，非 EditText，不会被收集）
        val divider = View(activity).apply {
            setBackgroundColor(color(R.color.pda_kb_border))
        }
        // The divider's height is the key stroke dimension, the same term keyboardHeight adds to
        // the total.
        container.addView(
            divider,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dim(R.dimen.pda_kb_key_stroke)
            )
        )

        // 按键行容器
        val pad = dim(R.dimen.pda_kb_pad)
        val keysContainer = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        container.addView(
            keysContainer,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        rowsBox = keysContainer

        decor.addView(
            container,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            )
        )
        keyboard = container
        return container
    }

    /**
     * If rowsBox is missing, this returns before updating mode.
     */
    private fun renderKeyboard(newMode: String) {
        val box = rowsBox ?: return
        if (newMode == mode && box.childCount > 0) return
        mode = newMode
        box.removeAllViews()

        val rows = if (newMode == MODE_NUMBER) NUMBER_ROWS else TEXT_ROWS
        // 模式切换键：数字盘显示「ABC」，字母盘显示「123」，插在最后一排最前面。
        val modeLabel = if (newMode == MODE_NUMBER) LABEL_MODE_TEXT else LABEL_MODE_NUMBER
        // Example: the number row ["0", ".", "-", hide] becomes ["ABC", "0", ".", "-", hide], with
        // five keys against four in the rows above, so its keys are narrower.
        val finalRows = rows.dropLast(1) + listOf(listOf(modeLabel) + rows.last())
        // The key height is computed once per render from the current screen width.
        val keyHeight = keyHeightPx(newMode == MODE_NUMBER)
        val gap = dim(R.dimen.pda_kb_gap)
        val keyboardWidth = keyboardRowWidthPx()
        finalRows.forEachIndexed { rowIdx, keys ->
            val lastRow = rowIdx == finalRows.size - 1
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            keys.forEachIndexed { keyIdx, label ->
                val action = actionOf(label)
                // A width of 0 with weight 1 splits the row's remaining width equally among its
                // keys after the gaps.
                val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                if (keyIdx > 0) params.leftMargin = gap
                row.addView(
                    buildKey(label, action, lastRow, keyHeight, newMode == MODE_NUMBER),
                    params
                )
            }
            // Number rows sit in a FrameLayout at keyboardRowWidthPx and are centred, so the
            // number pad never exceeds pda_kb_max_width_number. Text rows stretch across the full
            // box.
            if (newMode == MODE_NUMBER) {
                val rowContainer = FrameLayout(activity).apply {
                    addView(row, FrameLayout.LayoutParams(keyboardWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
                }
                val rowParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, keyHeight
                )
                // The top margin between rows matches the (rows - 1) * gap term in keyboardHeight.
                if (rowIdx > 0) rowParams.topMargin = gap
                box.addView(rowContainer, rowParams)
            } else {
                val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, keyHeight)
                if (rowIdx > 0) rowParams.topMargin = gap
                box.addView(row, rowParams)
            }
        }
    }

    /**
     * 统一建按键：TextView + StateListDrawable 背景。
     * 按键不可聚焦，避免抢走输入框的焦点。
     */
    private fun buildKey(
        label: String,
        action: String,
        isLastRow: Boolean,
        keyHeight: Int,
        number: Boolean
    ): TextView {
        return TextView(activity).apply {
            text = label
            gravity = Gravity.CENTER
            isSingleLine = true
            includeFontPadding = false
            isFocusable = false
            isFocusableInTouchMode = false
            isClickable = true
            val hPad = dim(R.dimen.pda_kb_key_pad_h)
            setPadding(hPad, 0, hPad, 0)
            setTextColor(keyTextColor(action))
            setTextSize(TypedValue.COMPLEX_UNIT_PX, keyTextPx(keyHeight, number, isLastRow))
            background = keyBackground(action)
            // The label is passed along because ACTION_TEXT inserts it verbatim.
            setOnClickListener { onKey(action, label) }
        }
    }

    /** 按键标签 → 动作。 */
    private fun actionOf(label: String): String = when (label) {
        // Any other label types itself, including digits, letters, "-", "_", "/" and ".".
        LABEL_BACKSPACE -> ACTION_BACKSPACE
        LABEL_CLEAR -> ACTION_CLEAR
        LABEL_ENTER -> ACTION_ENTER
        LABEL_HIDE -> ACTION_HIDE
        LABEL_SPACE -> ACTION_SPACE
        LABEL_MODE_NUMBER, LABEL_MODE_TEXT -> ACTION_MODE_SWITCH
        else -> ACTION_TEXT
    }

    /** 点键：对当前目标输入框按动作处理 */
    private fun onKey(action: String, label: String) {
        // Taps are ignored until some field has become the target.
        val et = focused ?: return
        when (action) {
            ACTION_TEXT -> insertText(et, label)
            ACTION_SPACE -> insertText(et, " ")
            ACTION_BACKSPACE -> backspace(et)
            // Clearing sets the text to empty and puts the cursor at 0.
            ACTION_CLEAR -> { et.setText(""); et.setSelection(0) }
            ACTION_ENTER -> {
                if (onEnterKey?.invoke(et) == true) return
                // Enter on a ScanEditText does not move focus along this path.
                if (et is ScanEditText) {
                    et.submitCurrent()
                } else {
                    focusNext(et)
                }
            }
            ACTION_HIDE -> hideByUser()
            ACTION_MODE_SWITCH -> toggleMode(et)
        }
    }

    /**
     * ScanEditText 一律追加到末尾；普通框在光标 / 选区处插入（如 "12|34" 在光标处插入）。
     */
    private fun insertText(et: EditText, text: String) {
        // Each key replaces the whole text through setText, so any TextWatcher on the field sees a
        // full replacement per key.
        val editable = et.text?.toString() ?: ""
        if (et is ScanEditText) {
            // The cursor is ignored here. Example: "AB" with the cursor at 1, plus "C", gives
            // "ABC" with the cursor at 3.
            val newText = editable + text
            et.setText(newText)
            et.setSelection(newText.length)
            return
        }
        val rawStart = et.selectionStart
        val rawEnd = et.selectionEnd
        // selectionStart is -1 when there is no selection, so the text goes at the end. min and
        // max also handle a selection dragged backwards, such as start 4 and end 1.
        val start = if (rawStart < 0) editable.length else minOf(rawStart, rawEnd)
        val end = if (rawStart < 0) editable.length else maxOf(rawStart, rawEnd)
        // Example: "12|34" plus "5" gives "12534" with the cursor at 3. "abcd" with 1..3 selected,
        // plus "X", gives "aXd" with the cursor at 2.
        val newText = editable.substring(0, start) + text + editable.substring(end)
        et.setText(newText)
        et.setSelection(start + text.length)
    }

    /** 退格：有选区删选区，否则删光标前一个字符 */
    private fun backspace(et: EditText) {
        // Unlike insertText, this has no ScanEditText branch, so the cursor is respected in every
        // field.
        val editable = et.text?.toString() ?: ""
        val rawStart = et.selectionStart
        val rawEnd = et.selectionEnd
        val start = if (rawStart < 0) editable.length else minOf(rawStart, rawEnd)
        val end = if (rawStart < 0) editable.length else maxOf(rawStart, rawEnd)
        val newText: String
        val newCursor: Int
        // Example: "abcd" with 1..3 selected gives "ad" with the cursor at 1. "abcd" with the
        // cursor at 2 gives "acd" with the cursor at 1.
        if (start != end) {
            newText = editable.substring(0, start) + editable.substring(end)
            newCursor = start
        } else if (start > 0) {
            newText = editable.substring(0, start - 1) + editable.substring(start)
            newCursor = start - 1
        } else {
            // With the cursor at 0 and no selection, nothing is rewritten.
            return
        }
        et.setText(newText)
        et.setSelection(newCursor.coerceAtMost(newText.length))
    }

    /**
     * 跳到下一个可见、可用且可聚焦的 EditText（到末尾回到第一个）。
     */
    private fun focusNext(current: EditText) {
        val root = activeContentRoot ?: return
        val targets = ArrayList<EditText>()
        // collectEditTexts checks only each field's own visibility. isShown below also requires
        // every ancestor to be visible.
        collectEditTexts(root, targets)
        val next = targets.filter {
            it.isShown && it.isEnabled && it.isFocusable
        }.let { list ->
            if (list.isEmpty()) return
            // Example: with three candidates and the current one at index 2, (2 + 1) % 3 = 0 wraps
            // to the first. A current field not in the list also goes to the first.
            val idx = list.indexOf(current)
            list[if (idx >= 0) (idx + 1) % list.size else 0]
        }
        next.requestFocus()
        // When the panel is open it is re-targeted to the next field. A hidden panel is not opened
        // from here, but requestFocus can still open it through onFocusChanged when showOnFocus is
        // set.
        if (visible) show(next, "回车跳下一个")
    }

    /** 递归收集可见且可用的 EditText */
    private fun collectEditTexts(v: View, out: MutableList<EditText>) {
        when (v) {
            is EditText -> {
                if (v.visibility == View.VISIBLE && v.isEnabled) out.add(v)
            }
            is ViewGroup -> {
                for (i in 0 until v.childCount) collectEditTexts(v.getChildAt(i), out)
            }
        }
    }

    /** 手动模式优先，否则按输入框 inputType 判定，默认字母盘。 */
    private fun modeFor(et: EditText?): String {
        // Example: a manual MODE_NUMBER wins even on a text field. With no manual mode and a null
        // field, the result is MODE_TEXT.
        return manualMode ?: et?.let { modeOf(it) } ?: MODE_TEXT
    }

    /**
     * 切换数字盘 / 字母盘：只换键盘内容，不动输入内容和焦点；
     * 记为本框的手动模式，scrollIntoView 拉起被遮输入框。
     */
    private fun toggleMode(et: EditText) {
        // The flip is based on the effective mode for this field, which modeFor computes.
        val newMode = if (modeFor(et) == MODE_NUMBER) MODE_TEXT else MODE_NUMBER
        // manualMode is not tied to a field. It lasts until onFocusChanged sees a different field
        // or a double tap resets it.
        manualMode = newMode
        renderKeyboard(newMode)
        applyContentPadding(keyboardHeightStable())
        log("toggleMode(${nameOf(et)}) -> $newMode（焦点不变，内容留白不变）")
        scrollIntoView(et)
    }

    /** 指定模式下的键盘总高度 */
    private fun keyboardHeight(modeName: String): Int {
        // The mode key joins the last row, so the row count comes straight from the list. Example:
        // 4 rows, 60 px keys, gap 6, pad 8 and stroke 1 give 240 + 18 + 16 + 1 = 275.
        val isNumber = modeName == MODE_NUMBER
        val rows = (if (isNumber) NUMBER_ROWS else TEXT_ROWS).size
        return keyHeightPx(isNumber) * rows +
            (rows - 1) * dim(R.dimen.pda_kb_gap) +
            2 * dim(R.dimen.pda_kb_pad) +
            dim(R.dimen.pda_kb_key_stroke)
    }

    /** 取两种模式中较高者，切换模式时高度不变 */
    private fun keyboardHeightStable(): Int {
        return maxOf(keyboardHeight(MODE_NUMBER), keyboardHeight(MODE_TEXT))
    }

    /**
     * 焦点回调：
     * - 焦点落到非输入框 ⇒ 清掉"本次隐藏"标记
     * - 聚焦到排除列表中的输入框 ⇒ 不处理
     * - 聚焦目标仍是"本次手动隐藏过的那个" ⇒ 记为 focused，但不自动弹
     * - 换到另一个输入框 ⇒ 清掉手动模式与"本次隐藏"标记，按 showOnFocus / 当前是否显示决定是否弹
     */
    private fun onFocusChanged(newFocus: View?) {
        val et = newFocus as? EditText
        if (et == null) {
            // 焦点落到非输入框：本次聚焦结束，清掉隐藏标记，
            // 否则再次点击同一个输入框时会被“已隐藏”拦住。
            if (userHiddenInput != null) {
                log("焦点离开输入框 ⇒ 手动隐藏标记作废")
                userHiddenInput = null
            }
            return
        }
        // The old target is saved before focused is overwritten, because the later checks compare
        // against it.
        val prevFocused = focused
        if (excludedInputs.contains(et)) {
            log("onFocusChanged(${nameOf(et)}) 已在排除列表 ⇒ 本键盘不弹")
            return
        }
        // 先记录输入框，再处理“是否弹键盘”，之后的显示或回车都落到当前输入框。
        focused = et
        // This reset happens before the user-hidden check, so it applies even when that check
        // returns.
        if (et !== prevFocused) manualMode = null  // 换框清手动模式，回到该域默认
        if (et === userHiddenInput) {
            log("onFocusChanged(${nameOf(et)}) 但用户本次聚焦已手动隐藏 ⇒ 不自动弹")
            return
        }
        if (et !== prevFocused) {
            // 换框，隐藏标记作废；同一框重聚焦不走这里。
            log("onFocusChanged(${nameOf(et)}) 聚焦切换 ⇒ 手动隐藏标记重置")
            userHiddenInput = null
        }
        // With showOnFocus off and the panel closed, focus alone never opens it; only a double tap
        // does.
        if (showOnFocus) show(et, "focus")
        else if (visible) show(et, "focus-换框")  // 键盘已显示时换框重渲染
    }

    /**
     * 双击输入框（间隔 < DOUBLE_TAP_MS）显示键盘；允许聚焦弹出时单击也显示。
     * onTouchListener 在 ACTION_UP 判定，不消费事件，不破坏输入框默认触摸行为。
     */
    private fun attachDoubleTap(host: View) {
        // setOnTouchListener, setOnFocusChangeListener and setOnKeyListener each replace whatever
        // listener the field already had.
        val targets = ArrayList<EditText>()
        collectEditTexts(host, targets)
        targets.forEach { et ->
            if (excludedInputs.contains(et)) return@forEach
            et.setOnTouchListener { v, ev ->
                if (ev.action == MotionEvent.ACTION_UP) {
                    // uptimeMillis is monotonic, so wall-clock changes cannot fake or break a
                    // double tap.
                    val now = SystemClock.uptimeMillis()
                    // Example: taps on one field at 1000 and 1250 form a double (250 < 320). A
                    // third tap at 1400 is another double, because lastTapAt moved to 1250.
                    val isDouble = v === lastTapView && now - lastTapAt < DOUBLE_TAP_MS
                    lastTapView = v; lastTapAt = now
                    // A single tap while the panel is visible, or with showOnFocus off, does
                    // nothing here.
                    when {
                        // 双击：回到自动模式判定并显示
                        isDouble -> {
                            focused = et
                            manualMode = null  // 双击代表重新进入自动判定
                            userHiddenInput = null  // 用户主动操作，重置手动隐藏标记
                            show(et, "双击输入框")
                        }
                        // 单击：键盘未显示且允许聚焦弹出时显示
                        !visible && showOnFocus -> {
                            focused = et
                            userHiddenInput = null  // 用户主动操作，重置手动隐藏标记
                            show(et, "点击输入框")
                        }
                    }
                }
                // 不消费事件，让输入框自身继续处理
                false
            }
            // 获焦时记为目标框，普通框全选已有内容。
            et.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Fields excluded after bind still carry this listener, so the exclusion check
                    // matters.
                    val target = v as? EditText
                    // An excluded field never becomes the target, as in show() and onFocusChanged.
                    if (!excludedInputs.contains(v)) focused = target
                    // Non-scan fields get their whole text selected on focus, so the next key
                    // replaces it. The try guards setSelection.
                    if (target != null && target !is ScanEditText) {
                        target.text?.takeIf { it.isNotEmpty() }?.let {
                            try { target.setSelection(0, it.length) } catch (_: Throwable) {}
                        }
                    }
                }
            }
            // 普通输入框：物理 Enter / 小键盘 Enter 抬起时跳到下一个输入框。
            if (et !is ScanEditText) {
                // Only the Enter key-up is consumed. Key-down and other keys return false and keep
                // their default handling. ScanEditText fields get no key listener here.
                et.setOnKeyListener { v, keyCode, event ->
                    val isEnter = keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                    if (isEnter && event.action == KeyEvent.ACTION_UP) {
                        focusNext(v as EditText)
                        true
                    } else false
                }
            }
        }
    }

    /** 根容器 paddingBottom = 原值 + 键盘高度（height=0 时恢复原值）。
     *  先记原值再加 height：反复调用（show / 切模式 / hide）不会累加。 */
    private fun applyContentPadding(height: Int) {
        // Without a content root, padding is never touched.
        val target = activeContentRoot ?: return
        if (originPaddingBottom < 0) originPaddingBottom = target.paddingBottom
        // Example: an original padding of 16 and height 275 give 291, and repeat calls stay at
        // 291. Height 0 restores 16.
        val padB = if (height > 0) originPaddingBottom + height else originPaddingBottom
        // The equality check skips setPadding, and the layout pass it requests, when nothing
        // changed.
        if (target.paddingBottom != padB) {
            target.setPadding(target.paddingLeft, target.paddingTop, target.paddingRight, padB)
        }
    }

    /** 下一帧请求把输入框滚进可见区域。 */
    private fun scrollIntoView(et: EditText) {
        // post lets the new padding lay out first. The rectangle is in the field's own
        // coordinates, and false allows a smooth scroll.
        et.post {
            try { et.requestRectangleOnScreen(Rect(0, 0, et.width, et.height), false) }
            catch (_: Throwable) {}
        }
    }

    /** 按键文字颜色 */
    private fun keyTextColor(action: String): Int = when (action) {
        ACTION_HIDE -> color(R.color.pda_key_hide_text)
        ACTION_CLEAR -> color(R.color.pda_key_fn_text)
        ACTION_ENTER -> color(R.color.pda_key_enter_text)
        ACTION_BACKSPACE -> color(R.color.pda_key_fn_text)
        else -> color(R.color.pda_key_text)
    }

    /**
     * 按键背景：常态按动作取色；隐藏键 / 模式键 / 文字键另有按下态。
     */
    private fun keyBackground(action: String): StateListDrawable {
        val normalBg: Int
        val normalStroke: Int
        when (action) {
            ACTION_HIDE -> {
                normalBg = R.color.pda_key_hide_bg
                normalStroke = R.color.pda_key_hide_stroke
            }
            ACTION_ENTER -> {
                normalBg = R.color.pda_key_enter_bg
                normalStroke = R.color.pda_key_enter_stroke
            }
            ACTION_CLEAR, ACTION_BACKSPACE -> {
                normalBg = R.color.pda_key_fn_bg
                normalStroke = R.color.pda_key_fn_stroke
            }
            else -> {
                normalBg = R.color.pda_key_bg
                normalStroke = R.color.pda_key_stroke
            }
        }
        val activeBg = if (action == ACTION_HIDE) R.color.pda_key_hide_active_bg
        else R.color.pda_key_active_bg
        val activeStroke = if (action == ACTION_HIDE) R.color.pda_key_hide_active_stroke
        else R.color.pda_key_active_stroke
        val drawable = StateListDrawable()
        // Only hide, mode-switch and character keys get a pressed look. Enter, clear, backspace
        // and space look the same when pressed.
        if (action == ACTION_HIDE || action == ACTION_MODE_SWITCH || action == ACTION_TEXT) {
            drawable.addState(intArrayOf(android.R.attr.state_pressed),
                keyShape(color(activeBg), color(activeStroke)))
        }
        // The empty state set matches every state, so it must be added last; StateListDrawable
        // uses the first matching entry.
        drawable.addState(intArrayOf(), keyShape(color(normalBg), color(normalStroke)))
        return drawable
    }

    private fun keyShape(fill: Int, stroke: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fill)
            // The stroke width uses the same dimension as the divider height.
            setStroke(dim(R.dimen.pda_kb_key_stroke), stroke)
            cornerRadius = dim(R.dimen.pda_kb_key_radius).toFloat()
        }
    }

    /** 取色 */
    private fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /** 取 dimen（单位 px / 整数） */
    private fun dim(id: Int): Int = activity.resources.getDimensionPixelSize(id)

    private fun dp2px(dp: Float): Int {
        // Adding 0.5 before truncation rounds to nearest. Example: 11 dp at density 2.75 gives
        // 30.25 + 0.5, which is 30 px.
        return (dp * activity.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Example: a 720 px screen with pad 8 gives 704. If the cap were 600, the result would be 600.
     * Both modes use this width for key heights, though only number rows are laid out at it.
     */
    private fun keyboardRowWidthPx(): Int {
        val padding = 2 * dim(R.dimen.pda_kb_pad)
        val screenWidth = activity.resources.displayMetrics.widthPixels
        val available = screenWidth - padding
        val maxWidth = dim(R.dimen.pda_kb_max_width_number)
        return if (available > maxWidth) maxWidth else available
    }

    /**
     * These counts match the full rows, not the last row or the 9-key text row.
     */
    private fun keysPerRow(isNumber: Boolean): Int = if (isNumber) 4 else 10

    private fun keyHeightPx(isNumber: Boolean): Int {
        val gap = dim(R.dimen.pda_kb_gap)
        val totalGap = (keysPerRow(isNumber) - 1) * gap
        val rowWidth = keyboardRowWidthPx()
        // Example: width 704 and gap 6 in text mode give (704 - 54) / 10 = 65 px per key. The
        // ratio 1.05 then makes it 68 before clamping.
        val keyWidth = ((rowWidth - totalGap) / keysPerRow(isNumber)).coerceAtLeast(1)
        val ratio = if (isNumber) 0.55f else 1.05f
        val minHeight = dim(if (isNumber) R.dimen.pda_kb_key_height_number else R.dimen.pda_kb_key_height)
        val maxHeight = dp2px(if (isNumber) 64f else 52f)
        // maxOf keeps the range valid when the minimum dimension exceeds the dp cap; the height
        // then equals the minimum.
        return (keyWidth * ratio).toInt().coerceIn(minHeight, maxOf(minHeight, maxHeight))
    }

    private fun keyTextPx(keyHeight: Int, number: Boolean, isLastRow: Boolean): Float {
        val ratio = when {
            isLastRow -> 0.36f
            number -> 0.45f
            else -> 0.42f
        }
        // Example: a 60 px key in the last row gets 21.6 px text, then is clamped between 11 dp
        // and 30 dp.
        return (keyHeight * ratio).coerceIn(dp2px(11f).toFloat(), dp2px(30f).toFloat())
    }

    /** 隐藏系统输入法，并延迟再隐一次，防止时序上被重新弹出。 */
    private fun hideSystemIme() {
        hideSystemImeOnce()
        try {
            activity.window.decorView.postDelayed({
                // The delayed retry is skipped once the activity is finishing.
                if (activity.isFinishing) return@postDelayed
                hideSystemImeOnce()
            }, IME_HIDE_RETRY_MS)
        } catch (_: Throwable) {}
    }

    private fun hideSystemImeOnce() {
        try {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                    // If the service is not an InputMethodManager, nothing is hidden.
                    as? InputMethodManager ?: return
            imm.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
        } catch (_: Throwable) {}
    }

    /**
     * This is used only in log lines: it returns the resource entry name of the id when that
     * resolves, otherwise the class's simple name.
     */
    private fun nameOf(v: View): String {
        val id = v.id
        if (id != View.NO_ID) {
            try { return activity.resources.getResourceEntryName(id) } catch (_: Throwable) { /* fall through */ }
        }
        return v.javaClass.simpleName
    }

    private fun log(msg: String) {
        // Every call writes a debug-level entry under TAG.
        Log.d(TAG, msg)
    }
}
