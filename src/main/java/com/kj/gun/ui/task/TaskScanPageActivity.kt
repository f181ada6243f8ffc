/*
 * Runs a scan page that records work against one task line item. It reads the item JSON, task key
 * and serial flag from the launching intent, binds the shared views and leaves input wiring and
 * payload building to subclasses. onCreate binds the common views and keyboard before calling
 * onPageReady, so subclasses can use them there. The item JSONObject is the shared state: the
 * header, quantities, entry visibility and code checks all read it, while onSubmitted and the
 * record-page refresh write to it and then redraw. A busy flag blocks a second submit until the
 * scan-execute request answers, and setStatus handles all colouring, toasts and sounds.
 */
package com.kj.gun.ui.task

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.base.itemTitleOf
import com.kj.gun.ui.base.itemUnitOf
import com.kj.gun.ui.base.plainQuantity
import com.kj.gun.ui.base.quantityWithUnit
import com.kj.gun.ui.base.taskStatusTextOf
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar

import java.math.BigDecimal

import org.json.JSONException
import org.json.JSONObject

/**
 * WMS 任务明细扫码作业页公共基类。
 */
abstract class TaskScanPageActivity : ScanActivity() {

    protected lateinit var titleBar: GunTitleBar
    protected lateinit var tvItemTitle: TextView
    protected lateinit var tvItemInfo: TextView
    protected lateinit var tvQtySummary: TextView
    protected lateinit var llEntry: LinearLayout
    protected lateinit var btnSubmit: Button
    protected lateinit var tvStatus: TextView
    protected lateinit var keyboard: PdaKeyboard

    /**
     * Starts empty, so every optString read yields an empty string until onCreate replaces it;
     * after any change to it, call renderHeader so the screen stays in step.
     */
    protected var item: JSONObject = JSONObject()
    /**
     * Stored trimmed and upper-cased; it picks the sounds played by GunSound and goes to the
     * record page.
     */
    protected var taskKey: String = ""

    /**
     * When true, validateItemCode accepts any non-empty scan, and the prompts ask for an SN.
     */
    protected var serialManaged = false
    /**
     * Changed only through setBusy; submit returns at once while it is true.
     */
    private var busy = false

    /** 子类返回页面标题，也用于状态提示文案。 */
    protected abstract fun pageTitle(): String

    /** 子类返回页面布局。 */
    protected abstract fun layoutRes(): Int

    /** intent 未携带 taskKey 时使用的默认任务类型。 */
    protected open fun defaultTaskKey(): String = ""

    /** 子类绑定各自的输入控件。 */
    protected abstract fun onPageReady()

    /** 构造提交给后端的 data 对象；返回 null 时不提交。 */
    @Throws(JSONException::class)
    protected abstract fun buildPayload(): JSONObject?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutRes())
        item = parseItem(intent?.getStringExtra(EXTRA_ITEM_JSON))
        // A null, empty or whitespace-only extra falls back to defaultTaskKey; for example " in "
        // becomes "IN".
        taskKey = intent?.getStringExtra(EXTRA_TASK_KEY)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.uppercase()
            ?: defaultTaskKey()
        // The comparison with true turns a null intent into false; a missing extra is also false.
        serialManaged = intent?.getBooleanExtra(EXTRA_SERIAL_MANAGED, false) == true
        bindCommonViews()
        titleBar.setTitleText(pageTitle())
        titleBar.showBack { finish() }
        titleBar.hideRight()
        titleBar.setRightButton(RECORD_BUTTON) { openOperationRecords() }
        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        // Runs after the shared views and keyboard exist but before the submit listener and first
        // render, so subclasses can bind their own inputs to them.
        onPageReady()
        btnSubmit.setOnClickListener { submit() }
        renderHeader()
        setStatus(initialStatusText(), StatusState.INFO)
        // Runs after the INFO prompt, so a completed or cancelled item replaces that prompt with a
        // warning.
        syncEntryVisibility()
        if (!SessionStore.isLoggedIn()) expireSession()
    }

    override fun onDestroy() {
        // runCatching keeps a failing release, or a keyboard never set because onCreate stopped
        // early, from skipping super.onDestroy.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    /** 进入页后的引导文案。 */
    protected open fun initialStatusText(): String {
        // For example, a serial-managed page shows "请扫描货品编码 / SN".
        return "请扫描货品编码" + if (serialManaged) " / SN" else ""
    }

    /** 打开当前任务明细的作业/操作记录页。 */
    protected fun openOperationRecords() {
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    /** 记录页返回 OK 后刷新 item，有变化时重绘页面。 */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_OPERATION_RECORD && resultCode == Activity.RESULT_OK) {
            // The callback checks isFinishing so that a page that is closing is not redrawn, and
            // it redraws only when the refresh reports a change.
            TaskItemRefresh.refresh(item) { changed ->
                if (!isFinishing && changed) {
                    renderHeader()
                    syncEntryVisibility()
                }
            }
        }
    }

    /** 绑定各页面共用 UI。 */
    private fun bindCommonViews() {
        titleBar = findViewById(R.id.titleBar)
        tvItemTitle = findViewById(R.id.tvItemTitle)
        tvItemInfo = findViewById(R.id.tvItemInfo)
        tvQtySummary = findViewById(R.id.tvQtySummary)
        llEntry = findViewById(R.id.llEntry)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvStatus = findViewById(R.id.tvStatus)
    }

    /** 按当前 item 刷新顶部卡片；提交成功后会调用同一个方法。 */
    protected fun renderHeader() {
        tvItemTitle.text = itemDisplayTitle()
        val info = infoLine()
        tvItemInfo.text = info
        tvItemInfo.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
        tvQtySummary.text = quantitySummaryText()
    }

    /** 按明细状态显示输入区；已完成/已取消只允许看明细，不允许继续扫码作业。 */
    protected fun syncEntryVisibility() {
        // The status is upper-cased first, so "completed" or "Cancelled" also count as terminal.
        val status = item.optString("status").uppercase()
        val terminal = status == "COMPLETED" || status == "CANCELLED"
        llEntry.visibility = if (terminal) View.GONE else View.VISIBLE
        if (terminal) {
            setStatus("当前明细状态为 ${statusText()}，不能继续作业", StatusState.WARN)
        }
    }

    /**
     * submit uses this as its gate, so hiding llEntry for any reason also blocks submission.
     */
    protected fun isEntryVisible(): Boolean = llEntry.visibility == View.VISIBLE

    /** 提交本次作业；后端成功后用返回明细刷新页面。 */
    private fun submit() {
        if (busy) return
        if (!isEntryVisible()) {
            setStatus("当前明细状态为 ${statusText()}，不能继续作业", StatusState.WARN)
            return
        }
        val id = itemId()
        if (id.isEmpty()) {
            setStatus("明细数据缺少 id，无法提交", StatusState.ERROR)
            return
        }
        // A null payload stops here with the busy flag and status unchanged.
        val data = buildPayload() ?: return
        // Put after buildPayload, so this id replaces any "id" the subclass set.
        data.put("id", id)
        // Disables the button until the response callback clears the flag again.
        setBusy(true)
        setStatus("正在提交${pageTitle()}...", StatusState.BUSY)
        ApiClient.post(
            Api.resolveApi("km_wms_task_item_scan_execute", "/api/v3/wms/task/item/scan/execute"),
            JSONObject().put("data", data)
        ) { res ->
            setBusy(false)
            if (!res.ok) {
                // An empty server message falls back to "<title>失败".
                setStatus(res.msg.ifEmpty { "${pageTitle()}失败" }, StatusState.ERROR)
                // Hiding the entry area also makes later submits stop at the isEntryVisible check.
                if (TaskValidity.isInvalidated(res.msg)) llEntry.visibility = View.GONE
                return@post
            }
            // The updated item must sit under a "data" object inside the response data; otherwise
            // the page reports a failure and item is left unchanged.
            val next = res.data?.optJSONObject("data")
            if (next == null) {
                setStatus("${pageTitle()}失败：响应里没有 data", StatusState.ERROR)
                return@post
            }
            onSubmitted(next)
        }
    }

    /** 后端成功后更新 item 的 actual_quantity/status 并刷新页面；明细做完时隐藏输入区。 */
    protected open fun onSubmitted(data: JSONObject) {
        // Only non-empty fields overwrite item, so a response without actual_quantity keeps the
        // old value shown.
        val actual = data.optString("actual_quantity")
        if (actual.isNotEmpty()) item.put("actual_quantity", actual)
        val status = data.optString("status")
        if (status.isNotEmpty()) item.put("status", status)
        renderHeader()
        clearEntryAfterSuccess()
        // An empty status counts as not completed, so the page stays open for more work.
        val completed = status.equals("COMPLETED", ignoreCase = true)
        setStatus(pageTitle() + "成功" + if (completed) "，本明细已做完" else "，可继续作业", StatusState.OK)
        GunSound.playOk(taskKey)
        if (completed) {
            llEntry.visibility = View.GONE
        } else {
            focusFirstScan()
        }
    }

    /** 提交成功后清空输入，子类按需重写。 */
    protected open fun clearEntryAfterSuccess() {}

    /** 提交成功后回到首个扫码框，子类按需重写。 */
    protected open fun focusFirstScan() {}

    protected fun setBusy(value: Boolean) {
        busy = value
        btnSubmit.isEnabled = !value
    }

    /** 状态栏统一样式：按状态着色，错误时 toast，警告/错误时播放提示音。 */
    protected fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        // Each state maps to a background, border and text colour, in that order.
        val (bg, stroke, fg) = when (state) {
            StatusState.INFO -> Triple(R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text)
            StatusState.BUSY -> Triple(R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text)
            StatusState.OK -> Triple(R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text)
            StatusState.WARN -> Triple(R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text)
            StatusState.ERROR -> Triple(R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text)
        }
        // A new drawable is built on every call, with border width and corner radius taken from
        // dimens.
        tvStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(bg))
            setStroke(dim(R.dimen.gun_card_border), color(stroke))
            cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.setTextColor(color(fg))
        // Only errors with non-empty text show a toast.
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        // Only WARN and ERROR play a sound here; the success sound is played in onSubmitted.
        when (state) {
            StatusState.WARN -> GunSound.playWarn(taskKey)
            StatusState.ERROR -> GunSound.playFail(taskKey)
            else -> Unit
        }
    }

    protected fun parseItem(text: String?): JSONObject = parseJsonObject(text, "明细")

    protected fun itemId(): String = item.optString("id")

    protected fun doneQty(): BigDecimal = toDecimal(item.optString("actual_quantity"))

    protected fun remainingQty(): BigDecimal {
        // Plan minus done, never below zero: plan "10" and actual "12.5" give -2.5, which returns
        // 0; a non-numeric plan counts as 0.
        val qty = toDecimal(item.optString("plan_quantity")).subtract(doneQty())
        return if (qty > BigDecimal.ZERO) qty else BigDecimal.ZERO
    }

    protected fun toDecimal(value: String): BigDecimal {
        // The pattern allows an optional minus, digits and an optional fraction, so values such as
        // "1e3", ".5", "+1" or "1." become zero.
        if (value.isEmpty() || !DECIMAL_PATTERN.matches(value)) return BigDecimal.ZERO
        return runCatching { BigDecimal(value) }.getOrDefault(BigDecimal.ZERO)
    }

    protected fun defaultQuantityText(): String {
        val qty = remainingQty()
        // When nothing remains, an empty string is returned rather than "0".
        return if (qty > BigDecimal.ZERO) formatQuantity(qty.toPlainString()) else ""
    }

    /** 数量单位：依次取 pack_name、uom_code、item_unit、inventory_unit、unit 中首个非空值。 */
    protected fun unit(): String = itemUnitOf(item)

    protected open fun itemDisplayTitle(): String = itemTitleOf(item)

    protected open fun infoLine(): String {
        val segList = mutableListOf<String>()
        val code = item.optString("item_code")
        if (code.isNotEmpty()) segList += "编码 $code"
        val spec = item.optString("item_spec")
        if (spec.isNotEmpty()) segList += "规格 $spec"
        val model = item.optString("item_model")
        if (model.isNotEmpty()) segList += "型号 $model"
        val batch = item.optString("batch_number")
        if (batch.isNotEmpty()) segList += "批次 $batch"
        // The target location is shown first, and the source location only when there is no
        // target.
        val loc = item.optString("to_location_code").ifEmpty { item.optString("from_location_code") }
        if (loc.isNotEmpty()) segList += "库位 $loc"
        // Parts are joined with a full-width space; if all fields are empty the result is "",
        // which renderHeader hides.
        return segList.joinToString("　")
    }

    protected open fun pendingLabel(): String = "待处理"

    protected open fun doneLabel(): String = "已完成"

    /**
     * Remaining is computed, for example plan 10 and actual 3 give 7, while the done figure is
     * passed as the raw actual_quantity string.
     */
    protected open fun quantitySummaryText(): String =
        pendingLabel() + " " + quantityText(remainingQty().toPlainString(), unit()) +
                "　" + doneLabel() + " " + quantityText(item.optString("actual_quantity"), unit())

    protected fun statusText(): String = taskStatusTextOf(item)

    /**
     * 校验扫入货品是否和当前明细一致；成功返回 null，失败返回用户可见提示。
     */
    protected fun validateItemCode(scanned: String): String? {
        val code = normalizeCode(scanned)
        if (code.isEmpty()) {
            return if (serialManaged) "请扫描 SN" else "请输入或扫描货品编码"
        }
        // Serial-managed items skip code matching entirely.
        if (serialManaged) return null
        val expected = listOf(item.optString("item_code"), item.optString("item_barcode"))
            .map(::normalizeCode)
            .filter { it.isNotEmpty() }
        // An item with neither code nor barcode accepts any scan.
        if (expected.isEmpty()) return null
        // Both sides are trimmed and upper-cased, so " ab12 " matches an item code of "AB12".
        if (code in expected) return null
        return "货品不匹配：当前明细货品为 " + itemDisplayTitle()
    }

    protected fun normalizeCode(value: String): String = value.trim().uppercase()

    /** 数量后补单位：1 元、379.75 瓶；单位为空时只显示数字。 */
    protected fun quantityText(value: String, unit: String): String = quantityWithUnit(value, unit)

    protected fun formatQuantity(value: String): String = plainQuantity(value)

    protected fun isPositiveDecimal(value: String): Boolean {
        // "0" and "-1" return false and "0.5" returns true; the emptiness test is redundant, since
        // the pattern already rejects "".
        if (!DECIMAL_PATTERN.matches(value) || value.isEmpty()) return false
        return runCatching { BigDecimal(value) > BigDecimal.ZERO }.getOrDefault(false)
    }

    /**
     * Zero and negative values pass; use isPositiveDecimal where a quantity must be above zero.
     */
    protected fun isDecimal(value: String): Boolean = value.isNotEmpty() && DECIMAL_PATTERN.matches(value)

    protected fun disableSystemIme(edit: EditText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops the system soft keyboard from opening when the field gets focus; the property
            // needs API 21 or later, hence the version check.
            edit.showSoftInputOnFocus = false
        }
    }

    protected fun dim(id: Int): Int = resources.getDimensionPixelSize(id)

    protected fun color(id: Int): Int = ContextCompat.getColor(this, id)

    protected enum class StatusState {
        INFO, BUSY, OK, WARN, ERROR
    }

    /** 页面启动 extra key 与页面内部常量。 */
    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_TASK_KEY = "taskKey"
        const val EXTRA_SERIAL_MANAGED = "serialManaged"
        private const val RECORD_BUTTON = "记录"
        /**
         * Lets onActivityResult tell a result from the record page apart from other results.
         */
        private const val REQUEST_OPERATION_RECORD = 97
        /**
         * Shared by toDecimal, isPositiveDecimal and isDecimal; internal visibility lets other
         * code in the same module use it too.
         */
        internal val DECIMAL_PATTERN = Regex("^-?\\d+(\\.\\d+)?$")
    }
}
