package com.kj.gun.ui.base

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.ui.widget.GunTitleBar


import org.json.JSONObject

/** 状态栏的样式：填充、描边、文字三种颜色。 */
enum class DetailStatus(val bgColor: Int, val strokeColor: Int, val textColor: Int) {
    INFO(R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text),
    BUSY(R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text),
    OK(R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text),
    WARN(R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text),
    ERROR(R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text);

    /** 写入状态文字并按本样式着色（不 toast、不出提示音）。 */
    fun paint(view: TextView, text: String) {
        val context = view.context
        view.text = text
        view.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(context, bgColor))
            setStroke(
                context.resources.getDimensionPixelSize(R.dimen.gun_card_border),
                ContextCompat.getColor(context, strokeColor)
            )
            cornerRadius = context.resources.getDimensionPixelSize(R.dimen.gun_input_radius).toFloat()
        }
        view.setTextColor(ContextCompat.getColor(context, textColor))
    }
}

/**
 * 只读详情页外壳（activity_simple_detail）：标题栏、分节标题、"标签：值"行、状态栏、一个操作按钮。
 * 子类在 super.onCreate 之后渲染内容，不再 setContentView。
 */
abstract class SimpleDetailActivity : ScanActivity() {

    private lateinit var tvSectionTitle: TextView
    private lateinit var llRows: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var btnAction: Button

    /** 请求进行中；置位时操作按钮不可点。 */
    protected var isBusy: Boolean = false
        set(value) {
            field = value
            btnAction.isEnabled = !value
        }

    /** 页面标题。 */
    protected abstract fun titleText(): String

    /** 标签列最小宽度的 dimen，0 = 不限。 */
    protected open fun getLabelMinWidthDimen(): Int = R.dimen.gun_field_label_min_width

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple_detail)
        findViewById<GunTitleBar>(R.id.titleBar).apply {
            setTitleText(titleText())
            showBack { finish() }
            hideRight()
        }
        tvSectionTitle = findViewById(R.id.tvSectionTitle)
        llRows = findViewById(R.id.llRows)
        tvStatus = findViewById(R.id.tvStatus)
        btnAction = findViewById(R.id.btnAction)
        hideAction()
    }

    /** 登录失效：清理会话与字典，跳转登录页。 */
    protected open fun onSessionExpired() {
        expireSession()
    }

    /** 状态栏按状态着色（不出提示音，调用方自行播放）。 */
    protected fun setStatus(text: String, status: DetailStatus) {
        status.paint(tvStatus, text)
    }

    /** 分节标题；空串时隐藏。 */
    protected fun renderSectionTitle(title: String) {
        tvSectionTitle.text = title
        tvSectionTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 逐行渲染"标签：值"，值为空显示 "-"。 */
    protected fun renderRows(rows: List<Pair<String, String>>) {
        llRows.removeAllViews()
        val labelWidth = getLabelMinWidthDimen().let { if (it == 0) 0 else resources.getDimensionPixelSize(it) }
        val padV = resources.getDimensionPixelSize(R.dimen.field_row_pad_v)
        val gap = resources.getDimensionPixelSize(R.dimen.space_s)
        for ((label, value) in rows) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, padV, 0, padV)
            }
            row.addView(TextView(this).apply {
                text = label
                minWidth = labelWidth
                setPadding(0, 0, gap, 0)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_body))
                setTextColor(color(R.color.label_text))
            })
            row.addView(TextView(this).apply {
                text = value.ifEmpty { "-" }
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_card_value))
                setTextColor(color(R.color.gun_card_text))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            llRows.addView(row)
        }
    }

    protected fun showAction(text: String, onClick: () -> Unit) {
        btnAction.text = text
        btnAction.setOnClickListener { onClick() }
        btnAction.visibility = View.VISIBLE
    }

    protected fun hideAction() {
        btnAction.setOnClickListener(null)
        btnAction.visibility = View.GONE
    }

    /** 明细标题，规则见 [itemTitleOf]。 */
    protected fun itemDisplayTitle(item: JSONObject): String = itemTitleOf(item)

    /** 数量单位，规则见 [itemUnitOf]。 */
    protected fun itemUnit(item: JSONObject): String = itemUnitOf(item)

    /** 数量后补单位："379.750" + "瓶" → "379.75 瓶"；空值显示 "0"，非数字原样。 */
    protected fun quantityText(value: String, unit: String): String = quantityWithUnit(value, unit)

    /** 字典描述；查不到返回空串（调用方回退原值）。 */
    protected fun dictDesc(type: String, code: String): String = DictStore.desc(type, code)

    /** 响应里 data 数组的第一行。 */
    protected fun firstDataRow(data: JSONObject?): JSONObject? =
        data?.optJSONArray("data")?.optJSONObject(0)

    /** 回传 RESULT_OK 并关闭。 */
    protected fun finishWithResult(data: Intent? = null) {
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)
}
