/*
 * Shows and adds vehicle or container records for one inbound order, depending on the mode passed
 * in the intent. The companion's open helpers build the intent. onCreate reads the mode and order
 * id, binds the views, sets hints and keyboards for the mode, then loads the list. save posts a
 * new record to the mode's insert path; on success it clears the inputs and reloads the list.
 * mode, orderId and containerTypeCode are shared by every step and pick the paths, the payload
 * fields and the row text.
 */
package com.kj.gun.ui.task

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.keyboard.PlateKeyboard
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText
import org.json.JSONObject

class CarrierListActivity : ScanActivity() {

    private lateinit var titleBar: GunTitleBar
    private lateinit var etCode: ScanEditText
    private lateinit var etName: EditText
    private lateinit var etExtra: EditText
    private lateinit var llList: LinearLayout
    private lateinit var tvStatus: TextView

    private lateinit var keyboard: PdaKeyboard
    /**
     * Created only in vehicle mode, so it stays null in container mode.
     */
    private var plateKeyboard: PlateKeyboard? = null

    private var mode = MODE_VEHICLE
    private var orderId = ""
    /**
     * Holds the dictionary code picked in the dialog, while etExtra shows the name. It is sent
     * only in container mode and is reset after a successful save.
     */
    private var containerTypeCode = ""

    /**
     * These getters are re-evaluated on each access, so they always follow the current mode.
     */
    private val isVehicle get() = mode == MODE_VEHICLE
    private val listPath get() = if (isVehicle) PATH_VEHICLE_LIST else PATH_CONTAINER_LIST
    private val insertPath get() = if (isVehicle) PATH_VEHICLE_INSERT else PATH_CONTAINER_INSERT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_carrier_list)

        // Anything other than exactly "container" after trimming, including a missing extra, falls
        // back to vehicle mode.
        mode = if (intent?.getStringExtra(EXTRA_MODE)?.trim() == MODE_CONTAINER) MODE_CONTAINER else MODE_VEHICLE
        // An empty result makes both save and loadList stop with a status message instead of
        // calling the server.
        orderId = readOrderId(intent?.getStringExtra(EXTRA_ITEM_JSON))

        // bindViews must run first because setupTitle and setupKeyboards use the lateinit views.
        bindViews()
        setupTitle()
        setupKeyboards()
        loadList()
    }

    private fun bindViews() {
        titleBar = findViewById(R.id.titleBar)
        etCode = findViewById(R.id.etCode)
        etName = findViewById(R.id.etName)
        etExtra = findViewById(R.id.etExtra)
        llList = findViewById(R.id.llList)
        tvStatus = findViewById(R.id.tvStatus)
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
    }

    private fun setupTitle() {
        titleBar.setTitleText(if (isVehicle) "车辆信息" else "集装箱信息")
        titleBar.showBack { finish() }
        titleBar.hideRight()

        if (isVehicle) {
            etCode.hint = "车牌号（必填）"
            etName.hint = "司机"
            etExtra.hint = "司机电话"
            etExtra.inputType = InputType.TYPE_CLASS_PHONE
            // keyboard is assigned later in setupKeyboards; the lambda reads it only when clicked,
            // so the order is fine.
            etExtra.setOnClickListener { keyboard.show(etExtra, "司机电话") }
            etName.setOnClickListener { keyboard.show(etName, "司机") }
        } else {
            etCode.hint = "柜号（必填）"
            etName.hint = "封号"
            etExtra.hint = "箱型（点此选择）"
            // Not focusable, so a tap opens the type picker instead of letting the user type a
            // free value.
            etExtra.isFocusable = false
            etExtra.setOnClickListener { pickContainerType() }
            etName.setOnClickListener { keyboard.show(etName, "封号") }
            etCode.setOnClickListener { keyboard.show(etCode, "柜号") }
        }
    }

    private fun setupKeyboards() {
        keyboard = PdaKeyboard(this).also { it.bind(PdaKeyboard.isAutoEnabled(this)) }
        // Container mode keeps etCode on the general keyboard; only vehicle mode hands it to the
        // plate keyboard.
        if (!isVehicle) return
        keyboard.excludeInput(etCode)
        plateKeyboard = PlateKeyboard(this).apply {
            // Hides the general keyboard first so the two keyboards are never shown together.
            setBeforeShow { keyboard.hide() }
            setOnConfirm {
                etName.requestFocus()
                // After confirming a plate, focus moves to the driver field with its whole text
                // selected, so typing replaces it.
                etName.setSelection(0, etName.text?.length ?: 0)
            }
            bind(etCode)
        }
    }

    override fun onDestroy() {
        // The guard covers a keyboard that was never assigned, where touching a lateinit would
        // throw.
        if (::keyboard.isInitialized) keyboard.release()
        plateKeyboard?.release()
        plateKeyboard = null
        super.onDestroy()
    }

    private fun pickContainerType() {
        val items = DictStore.items(DICT_CONTAINER_TYPE)
        if (items.isEmpty()) {
            setStatus("字典里没有箱型数据（$DICT_CONTAINER_TYPE）")
            return
        }
        // Each entry is a (code, name) pair. For example, ("A1", "") gives "A1" and ("A1", "Box")
        // gives "A1 Box".
        val labels = items.map { (code, name) ->
            if (name.isEmpty()) code else "$code $name"
        }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("箱型")
            .setSingleChoiceItems(labels, -1) { dialog, which ->
                containerTypeCode = items[which].first
                // The field shows the name, or the code when the name is empty; containerTypeCode
                // always keeps the code for saving.
                etExtra.setText(items[which].let { if (it.second.isEmpty()) it.first else it.second })
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun readOrderId(itemJson: String?): String {
        if (itemJson.isNullOrBlank()) return ""
        return try {
            val item = JSONObject(itemJson)
            // Keys are tried in this order, so a non-blank document_id wins. optString yields an
            // empty string for a missing key, which falls through to the next key. If all are
            // blank, or the JSON does not parse, the result is "".
            listOf("document_id", "wms_inbound_order_id", "order_id")
                .firstNotNullOfOrNull { key ->
                    item.optString(key).trim().takeIf { it.isNotEmpty() }
                }
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    private fun save() {
        // The code is checked before the order id, so a missing code is reported first.
        val code = etCode.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            setStatus(if (isVehicle) "请先填车牌号" else "请先填柜号")
            return
        }
        if (orderId.isEmpty()) {
            setStatus("缺少入库单信息，无法保存")
            return
        }
        // The record is sent nested under a "data" key. Optional fields are added only when
        // non-blank, so empty ones are left out rather than sent empty.
        val data = JSONObject().put("wms_inbound_order_id", orderId)
        if (isVehicle) {
            data.put("plate_no", code)
            val name = etName.text?.toString()?.trim().orEmpty()
            if (name.isNotEmpty()) data.put("driver_name", name)
            val phone = etExtra.text?.toString()?.trim().orEmpty()
            if (phone.isNotEmpty()) data.put("driver_phone", phone)
        } else {
            data.put("container_no", code)
            val seal = etName.text?.toString()?.trim().orEmpty()
            if (seal.isNotEmpty()) data.put("seal_no", seal)
            if (containerTypeCode.isNotEmpty()) data.put("container_type", containerTypeCode)
        }
        setStatus("正在保存…")
        ApiClient.post(insertPath, JSONObject().put("data", data)) { res ->
            if (isFinishing) return@post
            if (!res.ok) {
                setStatus(res.msg.ifEmpty { "保存失败" })
                return@post
            }
            etCode.setText("")
            etName.setText("")
            etExtra.setText("")
            // Reset together with the fields so the next save does not carry over the old
            // container type.
            containerTypeCode = ""
            setStatus("已保存")
            loadList()
        }
    }

    private fun loadList() {
        if (orderId.isEmpty()) {
            llList.removeAllViews()
            setStatus("缺少入库单信息，无法加载")
            return
        }
        setStatus("正在加载…")
        val body = JSONObject().put("wms_inbound_order_id", orderId)
        ApiClient.getList(listPath, body) { res ->
            if (isFinishing) return@getList
            // Cleared before the ok check, so a failed load leaves an empty list with the error
            // message.
            llList.removeAllViews()
            if (!res.ok) {
                setStatus(res.msg.ifEmpty { "加载失败" })
                return@getList
            }
            val rows = res.data?.rows
            if (rows == null || rows.length() == 0) {
                llList.addView(rowView("暂无记录"))
                setStatus("")
                return@getList
            }
            for (i in 0 until rows.length()) {
                // Entries that are not objects are skipped, but the total shown below still counts
                // them.
                val item = rows.optJSONObject(i) ?: continue
                llList.addView(rowView(describe(item)))
            }
            setStatus("共 ${rows.length()} 条")
        }
    }

    /**
     * Builds one line of text per row, for example plate "A1" with driver "X" gives "A1  司机 X".
     */
    private fun describe(row: JSONObject): String {
        val parts = ArrayList<String>()
        if (isVehicle) {
            parts.add(row.optString("plate_no"))
            parts.appendIfNotEmpty("司机", row.optString("driver_name"))
            parts.appendIfNotEmpty("电话", row.optString("driver_phone"))
            parts.appendIfNotEmpty("承运商", row.optString("carrier_name"))
            parts.appendIfNotEmpty("运单号", row.optString("waybill_no"))
        } else {
            parts.add(row.optString("container_no"))
            parts.appendIfNotEmpty("封号", row.optString("seal_no"))
            parts.appendIfNotEmpty("箱型", row.optString("container_type"))
        }
        // The code is added without a check, so this filter drops it when blank; the other parts
        // are already trimmed and non-empty.
        return parts.filter { it.trim().isNotEmpty() }.joinToString("  ")
    }

    private fun ArrayList<String>.appendIfNotEmpty(title: String, value: String) {
        val trimmed = value.trim()
        if (trimmed.isNotEmpty()) add("$title $trimmed")
    }

    private fun rowView(text: String) = TextView(this).apply {
        // Converts 8dp to pixels, for example density 2.0 gives 16px.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        textSize = 20f
        this.text = text
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    private fun setStatus(text: String) {
        tvStatus.text = text
    }

    companion object {
        private const val EXTRA_MODE = "carrier_mode"
        private const val EXTRA_ITEM_JSON = "carrier_item_json"

        private const val MODE_VEHICLE = "vehicle"
        private const val MODE_CONTAINER = "container"

        private const val PATH_VEHICLE_LIST = "/api/v3/wms/inbound/order/transport/list/query"
        private const val PATH_VEHICLE_INSERT = "/api/v3/wms/inbound/transport/insert"
        private const val PATH_CONTAINER_LIST = "/api/v3/wms/inbound/container/list/query"
        private const val PATH_CONTAINER_INSERT = "/api/v3/wms/inbound/container/insert"

        private const val DICT_CONTAINER_TYPE = "container_type"

        /**
         * The public entry points; itemJson is the order JSON that readOrderId later reads the id
         * from.
         */
        fun openVehicle(context: Context, itemJson: String) = open(context, MODE_VEHICLE, itemJson)
        fun openContainer(context: Context, itemJson: String) = open(context, MODE_CONTAINER, itemJson)

        private fun open(context: Context, mode: String, itemJson: String) {
            context.startActivity(Intent(context, CarrierListActivity::class.java).apply {
                putExtra(EXTRA_MODE, mode)
                putExtra(EXTRA_ITEM_JSON, itemJson)
            })
        }
    }
}
