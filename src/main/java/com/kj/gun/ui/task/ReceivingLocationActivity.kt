/*
 * Lets the user choose the receiving location for one receipt line, then opens the receiving
 * screen for it. The line arrives as JSON in the intent, and its warehouse_id is sent to the
 * receiving-location list API. The returned rows become candidates that the user can tap, scan or
 * type. goReceive passes the item, task key and chosen location on to ReceiveSnActivity or
 * ReceiveActivity and then finishes. The loaded and navigating flags control every handler:
 * nothing matches until a list has loaded, and nothing reacts once navigation has started.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONArray
import org.json.JSONObject

/**
 * 收货库位选择页。
 */
class ReceivingLocationActivity : ScanActivity() {

    /**
     * The five EXTRA keys are read from the incoming intent, and goReceive also writes them into
     * the intent for the next screen.
     */
    companion object {
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_TASK_KEY = "taskKey"
        const val EXTRA_LOCATION_ID = "locationId"
        const val EXTRA_LOCATION_LABEL = "locationLabel"
        const val EXTRA_SERIAL_MANAGED = "serialManaged"
        /**
         * Request code passed to OperationRecordActivity.open.
         */
        private const val REQUEST_OPERATION_RECORD = 87
        private const val TITLE = "选择收货库位"
    }

    private lateinit var titleBar: GunTitleBar
    private lateinit var etCode: ScanEditText
    private lateinit var tvEmpty: TextView
    private lateinit var llCandidates: LinearLayout
    private lateinit var btnConfirm: Button
    private lateinit var btnViewRecords: Button
    private lateinit var btnVehicleInfo: Button
    private lateinit var btnContainerInfo: Button
    private lateinit var tvStatus: TextView
    private lateinit var keyboard: PdaKeyboard

    private var item = JSONObject()
    /**
     * Normalized in onCreate and passed to the warn and fail sounds and to the next screens.
     */
    private var taskKey = "RECEIVE"
    /**
     * Decides in goReceive whether ReceiveSnActivity or ReceiveActivity opens next.
     */
    private var serialManaged = false
    private var candidates: List<ReceivingLocationPicker.Candidate> = emptyList()
    /**
     * Holds the default candidate after a load, or the last tapped one; confirm falls back to it
     * only when the code box is empty.
     */
    private var selected: ReceivingLocationPicker.Candidate? = null
    /**
     * Set only after a successful list response; until then scans and confirm do not match
     * anything.
     */
    private var loaded = false
    /**
     * Set when goReceive starts and cleared only if startActivity throws; every handler and the
     * list callback return early while it is true.
     */
    private var navigating = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receiving_location)

        item = parseItem(intent?.getStringExtra(EXTRA_ITEM_JSON))
        // Example: " receive " becomes "RECEIVE"; a blank or missing extra also gives "RECEIVE".
        taskKey = intent?.getStringExtra(EXTRA_TASK_KEY)?.trim()
            ?.ifEmpty { "RECEIVE" }
            ?.uppercase()
            ?: "RECEIVE"
        serialManaged = intent?.getBooleanExtra(EXTRA_SERIAL_MANAGED, false) ?: false

        bindViews()
        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))
        // Scans landing in the location box go to onCodeScanned rather than through the confirm
        // button.
        bindScanBox(R.id.etLocationCode) { code -> onCodeScanned(code) }

        btnConfirm.setOnClickListener { confirm() }
        btnViewRecords.setOnClickListener { openOperationRecords() }
        // The vehicle and container lists get the current item as a JSON string.
        btnVehicleInfo.setOnClickListener {
            CarrierListActivity.openVehicle(this, item.toString())
        }
        btnContainerInfo.setOnClickListener {
            CarrierListActivity.openContainer(this, item.toString())
        }
        // INFO state with empty text clears the status bar and plays no sound.
        setStatus("", StatusState.INFO)

        // This check runs after the views are bound, so expireSession can show its message.
        // Returning here skips the list request.
        if (!SessionStore.isLoggedIn()) {
            expireSession()
            return
        }
        loadCandidates()
    }

    override fun onDestroy() {
        // Any exception from release is swallowed, so super.onDestroy still runs.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        etCode = findViewById(R.id.etLocationCode)
        tvEmpty = findViewById(R.id.tvEmpty)
        llCandidates = findViewById(R.id.llCandidates)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnViewRecords = findViewById(R.id.btnViewRecords)
        btnVehicleInfo = findViewById(R.id.btnVehicleInfo)
        btnContainerInfo = findViewById(R.id.btnContainerInfo)
        tvStatus = findViewById(R.id.tvStatus)
    }

    /**
     * Without a warehouse no request is sent and loaded stays false; a later scan calls this again
     * and reaches the same message.
     */
    private fun loadCandidates() {
        val warehouseId = item.optString("warehouse_id", "")
        if (warehouseId.isEmpty()) {
            showEmpty("明细缺少仓库，无法查询收货库位")
            return
        }

        setStatus("正在加载收货库位...", StatusState.BUSY)
        // Confirm stays off while the request runs; renderCandidates turns it on again only after
        // a usable list.
        btnConfirm.isEnabled = false
        val url = Api.resolveApi(
            "km_wms_location_receiving_list_query",
            "/api/v3/wms/location/receiving/list/query"
        )
        val body = JSONObject().put("warehouse_id", warehouseId)
        ApiClient.getList(url, body) { result ->
            if (isFinishing || navigating) return@getList
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                } else {
                    showEmpty("收货库位加载失败：${result.msg}")
                }
                return@getList
            }

            // Set only after a successful response. After a failed load, confirm stays off and a
            // scan loads again.
            loaded = true
            // A missing data object or rows array counts as an empty list and ends in showEmpty.
            val rows = result.data?.rows ?: JSONArray()
            candidates = ReceivingLocationPicker.parse(rows)
            if (candidates.isEmpty()) {
                showEmpty("该仓库没有可用的收货暂存位，请先在后台配置")
                return@getList
            }

            // A single default candidate is picked automatically
            val onlyDefault = candidates.singleOrNull()
            // Only a list with exactly one entry that is also marked default navigates without
            // user action. A single non-default entry is rendered with nothing selected.
            if (onlyDefault?.isDefault == true) {
                selected = onlyDefault
                setStatus("已自动选中收货库位：${ReceivingLocationPicker.label(onlyDefault)}", StatusState.OK)
                GunSound.playOk()
                goReceive(onlyDefault)
                return@getList
            }

            // Example: with three candidates where the second is default, that one is preselected
            // and highlighted, so confirm alone opens it.
            selected = candidates.firstOrNull { it.isDefault }
            renderCandidates()
            setStatus("请扫描或选择收货库位", StatusState.INFO)
            etCode.focusAndSelectAll()
        }
    }

    /**
     * Used both for load failures, when loaded stays false, and for an empty list, when loaded is
     * already true.
     */
    private fun showEmpty(message: String) {
        tvEmpty.visibility = View.VISIBLE
        tvEmpty.text = message
        llCandidates.removeAllViews()
        btnConfirm.isEnabled = false
        setStatus("", StatusState.INFO)
        GunSound.playWarn(taskKey)
    }

    /**
     * Rebuilds every row on each call and marks the selected one by comparing ids; confirm is
     * enabled because a list is now shown.
     */
    private fun renderCandidates() {
        tvEmpty.visibility = View.GONE
        llCandidates.removeAllViews()
        val selectedId = selected?.id.orEmpty()
        candidates.forEach { candidate ->
            val isSelected = candidate.id == selectedId
            val row = TextView(this)
            row.text = ReceivingLocationPicker.label(candidate)
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_location_row))
            row.setTypeface(row.typeface, Typeface.BOLD)
            row.gravity = Gravity.CENTER_VERTICAL
            row.setPadding(dim(R.dimen.space_s), 0, dim(R.dimen.space_s), 0)
            row.setTextColor(color(
                if (isSelected) R.color.gun_location_row_selected_text else R.color.gun_title_text
            ))
            row.setBackgroundResource(
                if (isSelected) R.drawable.gun_btn_primary_bg else R.drawable.gun_input_bg
            )
            row.isClickable = true
            row.setOnClickListener { select(candidate) }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dim(R.dimen.gun_location_row_height)
            )
            lp.bottomMargin = dim(R.dimen.gun_entry_gap)
            llCandidates.addView(row, lp)
        }
        btnConfirm.isEnabled = true
    }

    /**
     * Writing the code into the box matters because confirm prefers typed text, so the tapped
     * location is resolved through findByCode.
     */
    private fun select(candidate: ReceivingLocationPicker.Candidate) {
        if (navigating) return
        selected = candidate
        etCode.setText(candidate.code)
        renderCandidates()
        setStatus("已选择收货库位：${ReceivingLocationPicker.label(candidate)}", StatusState.OK)
        GunSound.playOk()
    }

    /**
     * A scan that matches a candidate navigates at once, without pressing confirm.
     */
    private fun onCodeScanned(code: String) {
        if (navigating) return
        if (!loaded) {
            etCode.setText(code)
            setStatus("正在加载收货库位，请稍候再扫", StatusState.WARN)
            // A load that ended without the list (tvEmpty shown) runs again, so the page is not stuck.
            if (tvEmpty.visibility == View.VISIBLE) loadCandidates()
            return
        }

        val matched = ReceivingLocationPicker.findByCode(candidates, code)
        if (matched == null) {
            // The unmatched code stays selected in the box so the next scan replaces it.
            etCode.setText(code)
            etCode.focusAndSelectAll()
            setStatus("库位不存在或不是收货库位：$code", StatusState.ERROR)
            return
        }
        goReceive(matched)
    }

    /**
     * Typed text wins over the remembered selection. Example: tap location A, then type B's code
     * and confirm, and B opens.
     */
    private fun confirm() {
        if (navigating) return
        if (!loaded) {
            setStatus("正在加载收货库位，请稍候", StatusState.WARN)
            return
        }
        // The text is cleaned with ScanEditText.clean before it is checked for emptiness or
        // matched.
        val typed = ScanEditText.clean(etCode.text?.toString() ?: "")
        if (typed.isNotEmpty()) {
            val matched = ReceivingLocationPicker.findByCode(candidates, typed)
            if (matched == null) {
                setStatus("库位不存在或不是收货库位：$typed", StatusState.ERROR)
                etCode.focusAndSelectAll()
                return
            }
            goReceive(matched)
            return
        }
        val current = selected
        if (current == null) {
            setStatus("请先扫描或选择收货库位", StatusState.ERROR)
            etCode.focusAndSelectAll()
            return
        }
        goReceive(current)
    }

    private fun openOperationRecords() {
        if (navigating) return
        OperationRecordActivity.open(this, item, taskKey, REQUEST_OPERATION_RECORD)
    }

    /**
     * Results are only passed on to the superclass; nothing here reacts to the record screen.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun goReceive(location: ReceivingLocationPicker.Candidate) {
        if (navigating) return
        // Set before startActivity so a second tap or scan during the launch is ignored.
        navigating = true
        val label = ReceivingLocationPicker.label(location)
        val next = if (serialManaged) ReceiveSnActivity::class.java else ReceiveActivity::class.java
        runCatching {
            startActivity(
                Intent(this, next)
                    .putExtra(EXTRA_ITEM_JSON, item.toString())
                    .putExtra(EXTRA_TASK_KEY, taskKey)
                    .putExtra(EXTRA_LOCATION_ID, location.id)
                    .putExtra(EXTRA_LOCATION_LABEL, label)
            )
        }.onFailure { e ->
            navigating = false
            setStatus("打开收货页失败：${e.message ?: ""}", StatusState.ERROR)
            // Returns from goReceive itself, so finish is skipped and the user can retry on this
            // page.
            return
        }
        // Finishing removes this page, so going back from the receiving screen does not return
        // here.
        finish()
    }

    /**
     * Each state picks a background, stroke and text color, and every call builds a new rounded
     * GradientDrawable from them.
     */
    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        val bg: Int
        val stroke: Int
        val textColor: Int
        when (state) {
            StatusState.INFO -> {
                bg = R.color.gun_status_bg
                stroke = R.color.gun_status_stroke
                textColor = R.color.gun_status_text
            }
            StatusState.BUSY -> {
                bg = R.color.gun_status_busy_bg
                stroke = R.color.gun_status_busy_stroke
                textColor = R.color.gun_status_busy_text
            }
            StatusState.OK -> {
                bg = R.color.gun_status_ok_bg
                stroke = R.color.gun_status_ok_stroke
                textColor = R.color.gun_status_ok_text
            }
            StatusState.WARN -> {
                bg = R.color.gun_status_warn_bg
                stroke = R.color.gun_status_warn_stroke
                textColor = R.color.gun_status_warn_text
            }
            StatusState.ERROR -> {
                bg = R.color.gun_status_error_bg
                stroke = R.color.gun_status_error_stroke
                textColor = R.color.gun_status_error_text
            }
        }
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.setColor(color(bg))
        shape.setStroke(dim(R.dimen.gun_card_border), color(stroke))
        shape.cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        tvStatus.background = shape
        tvStatus.setTextColor(color(textColor))

        // Only ERROR also shows a toast, and only when there is text. WARN and ERROR play sounds
        // keyed by taskKey, while INFO, BUSY and OK are silent here.
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        when (state) {
            StatusState.WARN -> GunSound.playWarn(taskKey)
            StatusState.ERROR -> GunSound.playFail(taskKey)
            else -> {}
        }
    }

    private fun parseItem(raw: String?): JSONObject = parseJsonObject(raw, "明细")

    private fun dim(res: Int): Int = resources.getDimensionPixelSize(res)

    private fun color(res: Int): Int = ContextCompat.getColor(this, res)

    /**
     * Each value maps to one color set in setStatus; only WARN and ERROR add a sound.
     */
    private enum class StatusState {
        INFO,
        BUSY,
        OK,
        WARN,
        ERROR
    }
}
