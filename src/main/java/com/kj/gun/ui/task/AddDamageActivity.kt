/*
 * Records one damage exception against a single receiving item passed in as JSON, and posts it to
 * the server. onCreate parses the item and its unit from the intent, builds the damage-type and
 * disposition choices, and wires the two pickers and the confirm button. The pickers only change
 * damageTypeIndex and dispositionIndex. confirm reads those indexes together with the quantity and
 * remark, wraps one exception entry in the request body and posts it. The busy flag and the
 * disabled button block a second submit while a post is pending, and a successful post returns
 * RESULT_OK and closes the screen.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * 添加异常（破损）根据一件明细送 km_wms_task_item_receive_exception_add。
 *
 * action：/api/v3/wms/task/item/receive/exception/add
 * 请求体：{ "data": { "id": <商品明细id>, "EXCEPTION_RECORD": { "EXCEPTION_RECORD_ITEM": [...] } } }
 * 明细含 exception_type/exception_qty/exception_unit/disposition/detail。
 */
class AddDamageActivity : ScanActivity() {

    private lateinit var titleBar: GunTitleBar
    private lateinit var tvDamageType: TextView
    private lateinit var etQty: EditText
    private lateinit var tvDisposition: TextView
    private lateinit var etRemark: EditText
    private lateinit var btnConfirm: Button
    private lateinit var tvStatus: TextView

    private lateinit var keyboard: PdaKeyboard
    /**
     * Set true by setBusy before a post and set false again as soon as its callback runs; confirm
     * returns at once while it is true.
     */
    private var busy = false
    /**
     * Holds the last option dialog shown, so that a row tap, the cancel button or onDestroy can
     * dismiss it; each pickOption call replaces it.
     */
    private var dialogRef: AlertDialog? = null

    /**
     * The receiving item parsed from EXTRA_ITEM_JSON; this screen reads only its id and its unit
     * fields.
     */
    private var item: JSONObject = JSONObject()
    /**
     * Sent as exception_unit; it is set once in onCreate and cannot be edited on this screen.
     */
    private var unit: String = ""

    private data class Option(val code: String, val label: String)

    /**
     * Built in onCreate before any render or picker call; the two index fields below point into
     * these lists.
     */
    private lateinit var damageTypes: List<Option>
    private lateinit var dispositions: List<Option>
    /**
     * Both indexes start at 0, so the first code of each list is preselected.
     */
    private var damageTypeIndex = 0
    private var dispositionIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_damage)

        item = parseItem(intent?.getStringExtra(EXTRA_ITEM_JSON))
        // A non-blank EXTRA_UNIT wins after trimming. A missing or all-space extra falls back to
        // unitOf on the item: for example, "  " trims to empty, so the item's pack_name is used
        // instead.
        unit = intent?.getStringExtra(EXTRA_UNIT)?.trim()?.ifEmpty { unitOf(item) } ?: unitOf(item)

        bindViews()
        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()

        keyboard = PdaKeyboard(this)
        // Binds the PDA keyboard, passing the stored auto-enable preference.
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))

        // Stops the system soft keyboard from popping up when either text field takes focus.
        listOf(etQty, etRemark).forEach { disableSystemIme(it) }

        // The dictionary type names select which DictStore entries supply the labels; the codes
        // sent to the server come from the companion lists.
        damageTypes = buildOptions(DAMAGE_TYPE_CODES, "exception_type", DAMAGE_TYPE_TITLES)
        dispositions = buildOptions(DISPOSITION_CODES, "damage_disposition", DISPOSITION_TITLES)
        damageTypeIndex = 0
        dispositionIndex = 0
        renderDamageType()
        renderDisposition()

        tvDamageType.setOnClickListener {
            pickOption("异常类型", damageTypes, damageTypeIndex) { idx ->
                damageTypeIndex = idx
                renderDamageType()
            }
        }
        tvDisposition.setOnClickListener {
            pickOption("处置方式", dispositions, dispositionIndex) { idx ->
                dispositionIndex = idx
                renderDisposition()
            }
        }

        btnConfirm.setOnClickListener { confirm() }

        etQty.requestFocus()
        // An empty INFO status applies the neutral style, with no toast and no sound.
        setStatus("", StatusState.INFO)

        // Runs after the views and listeners are set up, so expireSession is called on a fully
        // built screen.
        if (!SessionStore.isLoggedIn()) expireSession()
    }

    override fun onDestroy() {
        try {
            // Dismissing the dialog before teardown keeps an open dialog from staying attached to
            // the destroyed activity.
            dialogRef?.dismiss()
            dialogRef = null
            keyboard.release()
        } catch (e: Throwable) {
        }
        super.onDestroy()
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        tvDamageType = findViewById(R.id.tvDamageType)
        etQty = findViewById(R.id.etQty)
        tvDisposition = findViewById(R.id.tvDisposition)
        etRemark = findViewById(R.id.etRemark)
        btnConfirm = findViewById(R.id.btnConfirm)
        tvStatus = findViewById(R.id.tvStatus)
    }

    private fun buildOptions(
        codes: List<String>,
        dictType: String,
        fallbackTitles: List<String>
    ): List<Option> {
        // Produces one Option per code, in code order. The label comes from DictStore.desc, then
        // from the fallback title at the same index, then from the code itself. For example, at
        // index 3 with an empty dictionary entry the label is the fourth fallback title, and a
        // code past the end of the fallback list with no dictionary entry shows as its own code.
        return codes.mapIndexed { idx, code ->
            val fallback = if (idx <= fallbackTitles.lastIndex) fallbackTitles[idx] else ""
            val dictDesc = DictStore.desc(dictType, code)
            val label = dictDesc.ifEmpty { fallback }
            Option(code, label.ifEmpty { code })
        }
    }

    private fun renderDamageType() {
        // getOrNull and orEmpty leave the view blank, rather than throwing, if the index falls
        // outside the list.
        tvDamageType.text = damageTypes.getOrNull(damageTypeIndex)?.label.orEmpty()
    }

    private fun renderDisposition() {
        tvDisposition.text = dispositions.getOrNull(dispositionIndex)?.label.orEmpty()
    }

    /** 通用单选列表对话框（选项行 + 取消行，全宽纵排，先隐藏 PDA 键盘）。 */
    private fun pickOption(title: String, options: List<Option>, checkedIndex: Int, onPick: (Int) -> Unit) {
        // With no options, no dialog is shown and onPick is never called.
        if (options.isEmpty()) return
        try {
            // The PDA keyboard is hidden first so it does not sit over the dialog.
            keyboard.hide()
        } catch (e: Throwable) {
        }
        val pad = dim(R.dimen.space_s)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        container.addView(
            TextView(this).apply {
                text = title
                setTextColor(color(R.color.gun_title_text))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_section_title))
                setTypeface(typeface, Typeface.BOLD)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )

        // Rows follow the order of options. The row at checkedIndex gets a check mark and bold
        // text. Tapping any row dismisses the dialog before passing its index to onPick, whose
        // caller updates the index field and re-renders.
        options.forEachIndexed { i, opt ->
            val checked = i == checkedIndex
            val row = TextView(this).apply {
                text = if (checked) "✓  ${opt.label}" else opt.label
                setTextColor(color(R.color.gun_title_text))
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_card_value))
                if (checked) setTypeface(typeface, Typeface.BOLD)
                setBackgroundResource(R.drawable.gun_input_bg)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, 0, pad, 0)
                isClickable = true
                setOnClickListener {
                    dialogRef?.dismiss()
                    onPick(i)
                }
            }
            val rowParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim(R.dimen.gun_input_height))
            rowParams.topMargin = dim(R.dimen.gun_entry_gap)
            container.addView(row, rowParams)
        }

        val cancel = Button(this).apply {
            text = "取消"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_card_value))
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.gun_btn_primary_bg)
            setOnClickListener { dialogRef?.dismiss() }
        }
        val cancelParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dim(R.dimen.gun_btn_min_height))
        cancelParams.topMargin = dim(R.dimen.gun_entry_gap)
        container.addView(cancel, cancelParams)

        // The scroll view keeps a long option list reachable when it is taller than the dialog.
        val scroll = ScrollView(this).apply {
            addView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val dialog = AlertDialog.Builder(this).setView(scroll).create()
        dialogRef = dialog
        dialog.show()
        // Called after show() so the full-width size applies to the window the dialog has created.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private fun confirm() {
        // Ignores taps while a submit is pending.
        if (busy) return
        val qty = etQty.text?.toString()?.trim().orEmpty()
        // The quantity is checked before the item id, so an invalid quantity is reported even when
        // the id is also missing.
        if (!isPositive(qty)) {
            setStatus("请输入破损数量", StatusState.ERROR)
            etQty.requestFocus()
            return
        }
        // optString returns an empty string for a missing id, which stops the submit here with an
        // error.
        val id = item.optString("id")
        if (id.isEmpty()) {
            setStatus("明细数据缺少 id，无法添加异常", StatusState.ERROR)
            return
        }

        // 单条异常明细
        val exceptionItem = JSONObject().apply {
            put("exception_type", damageTypes.getOrNull(damageTypeIndex)?.code.orEmpty())
            // The trimmed quantity text is sent as a string exactly as typed, not as a number; for
            // example, "2.50" stays "2.50".
            put("exception_qty", qty)
            put("exception_unit", unit)
            put("disposition", dispositions.getOrNull(dispositionIndex)?.code.orEmpty())
            put("detail", etRemark.text?.toString()?.trim().orEmpty())
        }
        // The nesting gives data.id plus EXCEPTION_RECORD.EXCEPTION_RECORD_ITEM holding a
        // one-element array; this object is then wrapped once more under "data" for the post.
        val data = JSONObject().apply {
            put("id", id)
            put(
                "EXCEPTION_RECORD",
                JSONObject().put("EXCEPTION_RECORD_ITEM", JSONArray().put(exceptionItem))
            )
        }

        setBusy(true)
        setStatus("正在提交异常...", StatusState.BUSY)
        val action = Api.resolveApi(
            "km_wms_task_item_receive_exception_add",
            "/api/v3/wms/task/item/receive/exception/add"
        )
        ApiClient.post(action, JSONObject().put("data", data)) { result ->
            setBusy(false)
            if (!result.ok) {
                // A session-expired code hands off to expireSession and shows no error status.
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                    return@post
                }
                // Any other failure shows the server message, or a default text when that message
                // is empty; as an ERROR status it also shows a toast and plays the fail sound.
                setStatus(
                    result.msg.ifEmpty { "提交异常失败" },
                    StatusState.ERROR
                )
                return@post
            }
            setStatus("异常已登记", StatusState.OK)
            GunSound.playOk()
            // RESULT_OK tells the caller that an exception was recorded; leaving by the back
            // button sets no result here.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /** 提交期间禁用按钮，防重复提交。 */
    private fun setBusy(value: Boolean) {
        busy = value
        btnConfirm.isEnabled = !value
    }

    // ------------------------------------------------------------------
    // 状态条 / 工具
    // ------------------------------------------------------------------

    private enum class StatusState { INFO, BUSY, OK, WARN, ERROR }

    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        val (bgRes, strokeRes, textRes) = when (state) {
            StatusState.INFO -> Triple(
                R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text
            )
            StatusState.BUSY -> Triple(
                R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text
            )
            StatusState.OK -> Triple(
                R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text
            )
            StatusState.WARN -> Triple(
                R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text
            )
            StatusState.ERROR -> Triple(
                R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text
            )
        }
        // A new rounded drawable is built on every call, using the card border width and the input
        // corner radius.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(ContextCompat.getColor(this@AddDamageActivity, bgRes))
            setStroke(
                resources.getDimensionPixelSize(R.dimen.gun_card_border),
                ContextCompat.getColor(this@AddDamageActivity, strokeRes)
            )
            cornerRadius = resources.getDimensionPixelSize(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.background = drawable
        tvStatus.setTextColor(ContextCompat.getColor(this, textRes))
        // Only a non-empty ERROR text is shown as a toast, while the fail sound plays on every
        // ERROR call.
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        when (state) {
            StatusState.WARN -> GunSound.playWarn()
            StatusState.ERROR -> GunSound.playFail()
            else -> {
            }
        }
    }

    private fun parseItem(json: String?): JSONObject = parseJsonObject(json, "明细")

    private fun unitOf(row: JSONObject): String {
        // Tries the keys in a fixed order and returns the first non-empty value. optString yields
        // an empty string for an absent key, so an item with only uom_code gives that value, and
        // an item with none of these keys gives an empty unit.
        var u = row.optString("pack_name")
        if (u.isEmpty()) u = row.optString("uom_code")
        if (u.isEmpty()) u = row.optString("item_unit")
        if (u.isEmpty()) u = row.optString("inventory_unit")
        if (u.isEmpty()) u = row.optString("unit")
        return u
    }

    private fun isPositive(value: String): Boolean {
        return try {
            // Any text BigDecimal cannot parse, including an empty string, counts as not positive.
            // For example, "0" and "-1" give false, while "0.5" gives true.
            BigDecimal(value).compareTo(BigDecimal.ZERO) > 0
        } catch (e: Throwable) {
            false
        }
    }

    private fun disableSystemIme(edit: EditText) {
        // showSoftInputOnFocus exists from API 21, so older devices keep the default soft-keyboard
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edit.showSoftInputOnFocus = false
        }
    }

    private fun dim(id: Int): Int = resources.getDimensionPixelSize(id)

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    companion object {
        private const val TITLE = "添加异常"
        // Public so that callers can put the item JSON and an optional unit into the intent.
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_UNIT = "unit"

        // 包装破损 / 货品破损
        private val DAMAGE_TYPE_CODES = listOf("PKG_DAMAGED", "GOODS_DAMAGED")
        // Codes and titles are parallel lists: in buildOptions, title i is the fallback label for
        // code i.
        private val DAMAGE_TYPE_TITLES = listOf("包装破损", "货品破损")

        // 换箱 / 让步接收 / 折价收货 / 报废 / 拒收
        private val DISPOSITION_CODES = listOf(
            "REPACK", "CONCESSION", "ACCEPT_DISCOUNT", "SCRAP", "REJECT"
        )
        // Kept in the same order as DISPOSITION_CODES so that each fallback label stays on its own
        // code.
        private val DISPOSITION_TITLES = listOf("换箱", "让步接收", "折价收货", "报废", "拒收")
    }
}
