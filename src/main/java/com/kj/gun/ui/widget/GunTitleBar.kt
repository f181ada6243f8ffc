/*
 * Title bar view that inflates a fixed layout with a left slot, a right slot and a centered title,
 * and lets screens place one text button in each slot at runtime. Every setter clears its slot
 * before adding, so repeated calls replace the button instead of stacking views, and the hide
 * methods set the slot to GONE. Buttons come from one builder that fixes colour, size, single line
 * and centering; the left one is plain text, the right one gets a bubble background.
 */
package com.kj.gun.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kj.gun.R

/**
 * 标题栏公共组件 —— 左右 slot + 居中标题.
 *
 * 使用方式：
 *   <com.kj.gun.ui.widget.GunTitleBar ... />
 *   tbBar.showBack { finish() }   // 动态左按钮
 *   tbBar.setRightButton("详情") { ... }
 */
class GunTitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Looked up once in init; a layout missing tbLeftSlot, tbRightSlot or tbTitle makes
     * construction fail, because these fields are non-null.
     */
    private val leftSlot: FrameLayout
    private val rightSlot: FrameLayout
    private val titleView: TextView

    init {
        // attachToRoot true adds the inflated children directly to this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.view_title_bar, this, true)
        leftSlot = findViewById(R.id.tbLeftSlot)
        rightSlot = findViewById(R.id.tbRightSlot)
        titleView = findViewById(R.id.tbTitle)
        // 标题栏底色。
        setBackgroundColor(ContextCompat.getColor(context, R.color.title_bg))
        // 兜底最小高度。
        minimumHeight = resources.getDimensionPixelSize(R.dimen.title_bar_height)
    }

    /** 设置标题文字。 */
    fun setTitleText(text: CharSequence) {
        titleView.text = text
    }

    /** 拿到底层标题 TextView，用于少数需要直接改样式的地方（比如改字号/颜色）。 */
    fun titleTextView(): TextView = titleView

    /**
     * 在左侧放一个文字按钮；onClick 为空时不绑定点击。
     * - 可重复调用，不会累积 View。
     */
    fun setLeftText(text: CharSequence, onClick: (() -> Unit)? = null) {
        // contentDescription repeats the label for accessibility; vertical padding is 0 because
        // the button fills the slot's height.
        val tv = buildFlatButton(text).apply {
            contentDescription = text
            val hpad = resources.getDimensionPixelSize(R.dimen.gun_header_btn_pad_h)
            setPadding(hpad, 0, hpad, 0)
            if (onClick != null) {
                isClickable = true
                setOnClickListener { onClick() }
            }
        }
        leftSlot.removeAllViews()
        // MATCH_PARENT height makes the full bar height clickable.
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        leftSlot.addView(tv, lp)
        // Needed because hideLeft leaves the slot GONE.
        leftSlot.visibility = VISIBLE
    }

    /**
     * 便捷：左侧只放一个「返回」文字按钮，走纯文本风格不显示箭头。
     */
    fun showBack(onClick: () -> Unit) {
        // Same as setLeftText with the fixed back label, so a later setLeftText or hideLeft
        // replaces it.
        setLeftText(BACK_TEXT, onClick)
    }

    /** 隐藏左侧文字按钮。 */
    fun hideLeft() {
        leftSlot.removeAllViews()
        leftSlot.visibility = GONE
    }

    /** 给右侧塞一个实心按钮（背景带气泡底）。 */
    fun setRightButton(text: CharSequence, onClick: () -> Unit) {
        // Unlike the left button, a click handler is required, and vertical padding is set because
        // this button wraps its content.
        val tv = buildFlatButton(text).apply {
            // 气泡按钮背景 + 手动 padding。
            setBackgroundResource(R.drawable.gun_header_btn_bg)
            val hpad = resources.getDimensionPixelSize(R.dimen.gun_header_btn_pad_h)
            val vpad = resources.getDimensionPixelSize(R.dimen.gun_header_btn_pad_v)
            setPadding(hpad, vpad, hpad, vpad)
            isClickable = true
            setOnClickListener { onClick() }
        }
        rightSlot.removeAllViews()
        // 按钮高度按内容包裹，在右 slot 里垂直居中。
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL)
        rightSlot.addView(tv, lp)
        rightSlot.visibility = VISIBLE
    }

    /**
     * Removes the button together with its listener; a later setRightButton makes the slot visible
     * again.
     */
    fun hideRight() {
        rightSlot.removeAllViews()
        rightSlot.visibility = GONE
    }

    /** 构造纯文本按钮：居中、单行、可点击。 */
    private fun buildFlatButton(text: CharSequence): TextView = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        isSingleLine = true
        isClickable = true
        isFocusable = true
        setTextColor(ContextCompat.getColor(context, R.color.title_text))
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.gun_header_btn_text))
    }

    private companion object {
        @Deprecated("使用 showBack")
        const val BACK_TEXT = "返回"
    }
}
