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
import com.kj.gun.data.SessionStore
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.widget.GunTitleBar

import java.math.BigDecimal

import org.json.JSONObject

/** 详情页状态栏的样式。 */
enum class DetailStatus {
    INFO, BUSY, OK, WARN, ERROR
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
    protected open fun getLabelMinWidthDimen(): Int = 0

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
        SessionStore.clear()
        DictStore.clear()
        toast("登录已失效，请重新登录")
        runCatching { startActivity(Intent(this, LoginActivity::class.java)) }
        finish()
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

    /** 状态栏按状态着色（不出提示音，调用方自行播放）。 */
    protected fun setStatus(text: String, status: DetailStatus) {
        tvStatus.text = text
        val (bg, stroke, fg) = when (status) {
            DetailStatus.INFO -> Triple(R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text)
            DetailStatus.BUSY -> Triple(R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text)
            DetailStatus.OK -> Triple(R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text)
            DetailStatus.WARN -> Triple(R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text)
            DetailStatus.ERROR -> Triple(R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text)
        }
        tvStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(bg))
            setStroke(resources.getDimensionPixelSize(R.dimen.gun_card_border), color(stroke))
            cornerRadius = resources.getDimensionPixelSize(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.setTextColor(color(fg))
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
        for ((label, value) in rows) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, padV, 0, padV)
            }
            row.addView(TextView(this).apply {
                text = label
                minWidth = labelWidth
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

    /** 明细标题：依次取 item_name、item_code、item_barcode，都没有时用 "明细#id"。 */
    protected fun itemDisplayTitle(item: JSONObject): String =
        item.optString("item_name")
            .ifEmpty { item.optString("item_code") }
            .ifEmpty { item.optString("item_barcode") }
            .ifEmpty { "明细#" + item.optString("id") }

    /** 数量单位：依次取 pack_name、uom_code、item_unit、inventory_unit、unit 中首个非空值。 */
    protected fun itemUnit(item: JSONObject): String =
        item.optString("pack_name")
            .ifEmpty { item.optString("uom_code") }
            .ifEmpty { item.optString("item_unit") }
            .ifEmpty { item.optString("inventory_unit") }
            .ifEmpty { item.optString("unit") }

    /** 数量后补单位："379.750" + "瓶" → "379.75 瓶"；空值显示 "0"，非数字原样。 */
    protected fun quantityText(value: String, unit: String): String {
        val number = if (value.isEmpty()) "0" else runCatching {
            val decimal = BigDecimal(value)
            if (decimal.compareTo(BigDecimal.ZERO) == 0) "0" else decimal.stripTrailingZeros().toPlainString()
        }.getOrDefault(value)
        return if (unit.isEmpty()) number else "$number $unit"
    }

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
