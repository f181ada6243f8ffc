package com.kj.gun.ui.keyboard

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.ui.task.PlateKeyboardOkSound

/**
 * 车牌键盘：挂在 content 底部的面板（view_plate_keyboard），按键在代码里生成。
 *
 * - 输入框为空时显示省份盘（常用省份 + 全部省份），选中省份后切到数字 / 字母盘；
 *   常用省份与使用次数来自 [PlateProvinceStore]。
 * - 功能行：省份/ABC 切换、退格、清空、确定、隐藏；确定 = 隐藏 + 播 OK 音 + 回调车牌号。
 * - 目标框聚焦 / 点击时弹出，焦点离开时隐藏；显示时给根容器加 paddingBottom（同 PdaKeyboard）。
 */
class PlateKeyboard(private val activity: Activity) {

    companion object {
        private val DIGITS = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")
        // 车牌不用 I、O
        private val LETTERS1 = listOf("Q", "W", "E", "R", "T", "Y", "U", "P", "A", "S", "D", "F")
        private val LETTERS2 = listOf("G", "H", "J", "K", "L", "Z", "X", "C", "V", "B", "N", "M")

        private const val LABEL_PROVINCE = "省份"
        private const val LABEL_ABC = "ABC"
        private const val LABEL_BACKSPACE = "退格"
        private const val LABEL_CLEAR = "清空"
        private const val LABEL_CONFIRM = "确定"
        private const val LABEL_HIDE = "隐藏"

        /** 新能源车牌 8 位。 */
        private const val MAX_LENGTH = 8
    }

    private var panel: View? = null
    private var target: EditText? = null
    private var beforeShow: (() -> Unit)? = null
    private var onConfirm: ((String) -> Unit)? = null
    private var focusListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null
    private var contentRoot: View? = null
    private var originPaddingBottom = -1
    private var visible = false
    /** true = 省份盘，false = 数字 / 字母盘。 */
    private var provinceStage = true

    /** 每次弹出前执行（调用方用来收起 PDA 键盘）。 */
    fun setBeforeShow(action: () -> Unit) {
        beforeShow = action
    }

    /** 点「确定」：键盘收起后回调当前车牌号。 */
    fun setOnConfirm(action: (String) -> Unit) {
        onConfirm = action
    }

    /** 绑定车牌输入框：不弹系统软键盘，聚焦 / 点击时弹出本键盘，焦点离开时隐藏。 */
    fun bind(input: EditText) {
        target = input
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) input.showSoftInputOnFocus = false
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        contentRoot = if (content.childCount > 0) content.getChildAt(0) else null
        input.setOnClickListener { show() }
        focusListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, newFocus ->
            if (newFocus === input) show() else hide()
        }
        content.viewTreeObserver.addOnGlobalFocusChangeListener(focusListener!!)
        if (input.hasFocus()) show()
    }

    /** 隐藏键盘、解除监听并移除键盘视图。 */
    fun release() {
        hide()
        focusListener?.let { activity.findViewById<View>(android.R.id.content)?.viewTreeObserver?.removeOnGlobalFocusChangeListener(it) }
        focusListener = null
        target?.setOnClickListener(null)
        target = null
        (panel?.parent as? ViewGroup)?.removeView(panel)
        panel = null
    }

    fun show() {
        val input = target ?: return
        beforeShow?.invoke()
        val view = ensurePanel() ?: return
        render(input.text.isNullOrEmpty())
        visible = true
        view.visibility = View.VISIBLE
        applyContentPadding(view)
    }

    fun hide() {
        val view = panel ?: return
        if (!visible) return
        visible = false
        view.visibility = View.GONE
        applyContentPadding(null)
    }

    private fun ensurePanel(): View? {
        panel?.let { return it }
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
        val view = activity.layoutInflater.inflate(R.layout.view_plate_keyboard, content, false)
        view.visibility = View.GONE
        content.addView(view, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        panel = view
        return view
    }

    /** 按阶段重建各行按键。 */
    private fun render(province: Boolean) {
        val view = panel ?: return
        provinceStage = province
        fillRow(view, R.id.llPlateRowFav, if (province) PlateProvinceStore.favorites(activity) else null)
        fillRow(view, R.id.llPlateRowProv1, if (province) PlateProvinceStore.PROVINCES.subList(0, 11) else null)
        fillRow(view, R.id.llPlateRowProv2, if (province) PlateProvinceStore.PROVINCES.subList(11, 21) else null)
        fillRow(view, R.id.llPlateRowProv3, if (province) PlateProvinceStore.PROVINCES.subList(21, 31) else null)
        fillRow(view, R.id.llPlateRowDigit, if (province) null else DIGITS)
        fillRow(view, R.id.llPlateRowLetter1, if (province) null else LETTERS1)
        fillRow(view, R.id.llPlateRowLetter2, if (province) null else LETTERS2)
        fillRow(view, R.id.llPlateRowFn,
            listOf(if (province) LABEL_ABC else LABEL_PROVINCE, LABEL_BACKSPACE, LABEL_CLEAR, LABEL_CONFIRM, LABEL_HIDE))
    }

    /** keys 为 null 时隐藏该行。 */
    private fun fillRow(view: View, rowId: Int, keys: List<String>?) {
        val row = view.findViewById<LinearLayout>(rowId)
        row.removeAllViews()
        row.visibility = if (keys == null) View.GONE else View.VISIBLE
        val gap = dim(R.dimen.pda_kb_gap)
        keys?.forEachIndexed { i, label ->
            val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            if (i > 0) params.leftMargin = gap
            row.addView(buildKey(label, rowId == R.id.llPlateRowFn), params)
        }
    }

    private fun buildKey(label: String, fn: Boolean): TextView = TextView(activity).apply {
        text = label
        gravity = Gravity.CENTER
        isSingleLine = true
        includeFontPadding = false
        isFocusable = false
        isClickable = true
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
            activity.resources.getDimension(if (fn) R.dimen.pda_plate_btn_text else R.dimen.pda_plate_key_text))
        val (bg, stroke, fg, active) = when {
            !fn -> listOf(R.color.pda_key_bg, R.color.pda_key_stroke, R.color.pda_key_text, R.color.pda_key_active_bg)
            label == LABEL_CONFIRM -> listOf(R.color.pda_key_enter_bg, R.color.pda_key_enter_stroke, R.color.pda_key_enter_text, R.color.pda_key_enter_active_bg)
            label == LABEL_HIDE -> listOf(R.color.pda_key_hide_bg, R.color.pda_key_hide_stroke, R.color.pda_key_hide_text, R.color.pda_key_hide_active_bg)
            else -> listOf(R.color.pda_key_fn_bg, R.color.pda_key_fn_stroke, R.color.pda_key_fn_text, R.color.pda_key_fn_active_bg)
        }
        setTextColor(color(fg))
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), keyShape(color(active), color(stroke)))
            addState(intArrayOf(), keyShape(color(bg), color(stroke)))
        }
        setOnClickListener { onKey(label, fn) }
    }

    private fun onKey(label: String, fn: Boolean) {
        val input = target ?: return
        val current = input.text?.toString() ?: ""
        if (!fn) {
            if (current.length >= MAX_LENGTH) return
            setPlate(input, current + label)
            // 选了省份：记使用次数，转数字 / 字母盘
            if (provinceStage) {
                PlateProvinceStore.record(activity, label)
                render(false)
            }
            return
        }
        when (label) {
            LABEL_PROVINCE -> render(true)
            LABEL_ABC -> render(false)
            LABEL_BACKSPACE -> if (current.isNotEmpty()) {
                setPlate(input, current.dropLast(1))
                if (current.length == 1) render(true)
            }
            LABEL_CLEAR -> {
                setPlate(input, "")
                render(true)
            }
            LABEL_CONFIRM -> {
                hide()
                PlateKeyboardOkSound(current)
                onConfirm?.invoke(current)
            }
            LABEL_HIDE -> hide()
        }
    }

    private fun setPlate(input: EditText, text: String) {
        input.setText(text)
        input.setSelection(text.length)
    }

    /** 根容器 paddingBottom = 原值 + 键盘高度（隐藏时恢复原值）。 */
    private fun applyContentPadding(view: View?) {
        val root = contentRoot ?: return
        if (originPaddingBottom < 0) originPaddingBottom = root.paddingBottom
        val panelHeight = view?.let {
            it.measure(View.MeasureSpec.makeMeasureSpec(activity.resources.displayMetrics.widthPixels, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            it.measuredHeight
        } ?: 0
        root.setPadding(root.paddingLeft, root.paddingTop, root.paddingRight, originPaddingBottom + panelHeight)
    }

    private fun keyShape(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(fill)
        setStroke(dim(R.dimen.pda_kb_key_stroke), stroke)
        cornerRadius = dim(R.dimen.pda_kb_key_radius).toFloat()
    }

    private fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    private fun dim(id: Int): Int = activity.resources.getDimensionPixelSize(id)
}
