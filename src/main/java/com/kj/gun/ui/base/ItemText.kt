package com.kj.gun.ui.base

import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.data.DictStore

import java.math.BigDecimal

import org.json.JSONObject

// 新增作业页共用的明细文字与卡片。

private val DECIMAL_PATTERN = Regex("^-?\\d+(\\.\\d+)?$")

/** 明细标题：依次取 item_name、item_code、item_barcode，都没有时用 "明细#id"。 */
internal fun itemTitleOf(item: JSONObject): String =
    item.optString("item_name")
        .ifEmpty { item.optString("item_code") }
        .ifEmpty { item.optString("item_barcode") }
        .ifEmpty { "明细#" + item.optString("id") }

/** 数量单位：依次取 pack_name、uom_code、item_unit、inventory_unit、unit 中首个非空值。 */
internal fun itemUnitOf(item: JSONObject): String =
    item.optString("pack_name")
        .ifEmpty { item.optString("uom_code") }
        .ifEmpty { item.optString("item_unit") }
        .ifEmpty { item.optString("inventory_unit") }
        .ifEmpty { item.optString("unit") }

/** 明细信息行：编码、规格、型号、批次中非空的项，全角空格分隔。 */
internal fun itemInfoLineOf(item: JSONObject): String {
    val parts = ArrayList<String>(4)
    val code = item.optString("item_code")
    if (code.isNotEmpty()) parts.add("编码 $code")
    val spec = item.optString("item_spec")
    if (spec.isNotEmpty()) parts.add("规格 $spec")
    val model = item.optString("item_model")
    if (model.isNotEmpty()) parts.add("型号 $model")
    val batch = item.optString("batch_number")
    if (batch.isNotEmpty()) parts.add("批次 $batch")
    return parts.joinToString("　")
}

/** 明细状态的字典描述；查不到时用原值。 */
internal fun taskStatusTextOf(item: JSONObject): String {
    val status = item.optString("status")
    return DictStore.desc("wms_task_status", status).ifEmpty { status }
}

/** 数量后补单位：1 元、379.75 瓶；单位为空时只显示数字。 */
internal fun quantityWithUnit(value: String, unit: String): String {
    val number = plainQuantity(value)
    return if (unit.isEmpty()) number else "$number $unit"
}

/** "379.750" → "379.75"，空值与零显示 "0"，非十进制数原样返回。 */
internal fun plainQuantity(value: String): String {
    if (value.isEmpty()) return "0"
    if (!DECIMAL_PATTERN.matches(value)) return value
    return runCatching {
        val decimal = BigDecimal(value)
        if (decimal.compareTo(BigDecimal.ZERO) == 0) "0" else decimal.stripTrailingZeros().toPlainString()
    }.getOrDefault(value)
}

/** 在 [container] 末尾加一张文字卡片；[onClick] 非空时卡片可点。 */
internal fun addTextCard(container: LinearLayout, text: String, onClick: (() -> Unit)? = null) {
    val context = container.context
    val res = context.resources
    fun dim(id: Int): Int = res.getDimensionPixelSize(id)
    fun color(id: Int): Int = ContextCompat.getColor(context, id)
    val card = TextView(context)
    card.text = text
    card.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.text_body))
    card.setTextColor(color(R.color.gun_card_text))
    card.setPadding(
        dim(R.dimen.gun_list_card_pad_h), dim(R.dimen.gun_list_card_pad_v),
        dim(R.dimen.gun_list_card_pad_h), dim(R.dimen.gun_list_card_pad_v)
    )
    card.background = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color(R.color.gun_card_bg))
        setStroke(dim(R.dimen.gun_card_border), color(R.color.gun_card_stroke))
        cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
    }
    if (onClick != null) {
        card.isClickable = true
        card.setOnClickListener { onClick() }
    }
    val lp = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    )
    lp.bottomMargin = dim(R.dimen.gun_list_gap)
    container.addView(card, lp)
}
