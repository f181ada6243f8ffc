/*
 * Sends a scanned code, with optional warehouse, order and task ids, to the server's barcode
 * resolve endpoint and turns the JSON reply into one flat Result value. resolve builds the request
 * body, wraps it under "data", posts it through ApiClient and passes the output of parse to the
 * caller's callback. parse reads the type, the match, the target, the serial snapshot, the order
 * lines, the serials and the warnings, and turns every missing field into an empty string, false
 * or an empty list. Result and Line then derive their flags from those strings each time they are
 * read.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通用条码解析（barcode_resolve）
 */
object BarcodeResolve {

    // 后端通用 barcode_type
    const val TYPE_ITEM_CODE = "ITEM_CODE"
    const val TYPE_ITEM_BARCODE = "ITEM_BARCODE"
    const val TYPE_EXTERNAL_ITEM_CODE = "EXTERNAL_ITEM_CODE"
    const val TYPE_ITEM_UOM = "ITEM_UOM"
    const val TYPE_CONTAINER_CODE = "CONTAINER_CODE"
    const val TYPE_EXTERNAL_CONTAINER_CODE = "EXTERNAL_CONTAINER_CODE"
    const val TYPE_SERIAL = "SERIAL"
    const val TYPE_GTIN = "GTIN"
    const val TYPE_LOCATION = "LOCATION"
    const val TYPE_TASK = "TASK"

    /** 是否为物料条码 */
    fun isItemType(type: String) =
        type == TYPE_ITEM_CODE || type == TYPE_ITEM_BARCODE ||
            type == TYPE_EXTERNAL_ITEM_CODE || type == TYPE_ITEM_UOM

    /**
     * Only the two container constants count, so a SERIAL or LOCATION code is never a container.
     */
    fun isContainerType(type: String) =
        type == TYPE_CONTAINER_CODE || type == TYPE_EXTERNAL_CONTAINER_CODE

    /**
     * GTIN is not one of the four item types, so isItem stays false for a GTIN code and callers
     * must check isGtin on its own.
     */
    fun isGtinType(type: String) = type == TYPE_GTIN

    /** 行级快照 */
    data class Line(
        val orderItemId: String,
        val taskItemId: String,
        val itemId: String,
        val itemCode: String,
        val itemName: String,
        val planQuantity: String,
        val receivedQuantity: String,
        val remainingQuantity: String,
        val status: String,
        val containerNo: String,
        val serialManaged: Boolean,
    ) {
        /** 本次默认确认数量：优先剩余，否则计划数 */
        val receiveQuantity: String
            get() {
                // Returns the original remaining string, not the parsed number; for example
                // remaining "3" gives "3".
                val rem = remainingQuantity.toDoubleOrNull()
                // Remaining "0" with plan "5" gives "5"; remaining "" with plan "" gives "1", so
                // the default is never empty.
                return if (rem != null && rem > 0) remainingQuantity else planQuantity.ifEmpty { "1" }
            }

        val hasRemaining: Boolean
            get() {
                val rem = remainingQuantity.toDoubleOrNull()
                // An empty or non-numeric remaining quantity counts as still open, while "0" or a
                // negative value gives false.
                return rem == null || rem > 0
            }
    }

    /**
     * Links one serial number to the order item it belongs to, as listed in the reply's context.
     */
    data class Serial(
        val serialNumber: String,
        val orderItemId: String,
    )

    /**
     * Holds both success and failure; when ok is false, every string field is empty and both lists
     * are empty, so callers should check ok before reading the fields.
     */
    data class Result(
        val ok: Boolean,
        val code: Int,
        val msg: String,
        val barcodeType: String,
        val typeName: String,
        val matchedBy: String,
        val targetId: String,
        val targetItemId: String,
        val targetItemCode: String,
        val targetItemName: String,
        val targetName: String,
        val containerSource: String,
        val containerWarehouseId: String,
        val serialNumber: String,
        val serialStatus: String,
        val serialStatusName: String,
        val serialInThisOrder: Boolean,
        val serialReceived: Boolean,
        val serialOrderItemId: String,
        val lines: List<Line>,
        val serials: List<Serial>,
        val warnings: List<String>,
    ) {
        /**
         * A failed parse leaves barcodeType empty, so found is false even though matchedBy is also
         * empty and not "not_found".
         */
        val found: Boolean get() = matchedBy != MATCH_NOT_FOUND && barcodeType.isNotEmpty()

        val isItem: Boolean get() = isItemType(barcodeType)

        val isContainer: Boolean get() = isContainerType(barcodeType)

        /** GTIN 条码，与 ITEM_BARCODE 不同 */
        val isGtin: Boolean get() = isGtinType(barcodeType)

        val isSerial: Boolean get() = barcodeType == TYPE_SERIAL

        val isLocation: Boolean get() = barcodeType == TYPE_LOCATION

        val notFound: Boolean get() = !found

        /**
         * Joins with a full-width semicolon, and an empty warnings list gives an empty string.
         */
        fun warningText(): String = warnings.joinToString("；")

        /** 仅一行时返回该行，否则为 null */
        val singleLine: Line? get() = lines.singleOrNull()
    }

    const val SOURCE_WMS_INBOUND_BOX = "WMS_INBOUND_BOX"
    const val SOURCE_WMS_CONTAINER = "WMS_CONTAINER"
    const val CONTAINER_SOURCE_SNAPSHOT = "ORDER_ITEM_SNAPSHOT"

    /**
     * The matched_by value that, compared exactly, makes found false.
     */
    const val MATCH_NOT_FOUND = "not_found"

    /**
     * @param scene 原样透传服务端
     */
    fun resolve(
        code: String,
        warehouseId: String,
        orderId: String,
        taskId: String,
        scene: String = "RECEIVE",
        callback: (Result) -> Unit,
    ) {
        // code and scene are always sent, even when empty.
        val payload = JSONObject()
            .put("code", code)
            .put("scene", scene)
        // Empty ids are left out, so the server sees the key missing rather than an empty string.
        if (warehouseId.isNotEmpty()) payload.put("warehouse_id", warehouseId)
        if (orderId.isNotEmpty()) payload.put("order_id", orderId)
        if (taskId.isNotEmpty()) payload.put("task_id", taskId)

        val url = Api.resolveApi(
            "km_wms_barcode_resolve",
            "/api/v3/wms/barcode/resolve",
        )
        // The payload is nested under a top-level "data" key, and the callback receives the parsed
        // Result for both success and failure.
        ApiClient.post(url, JSONObject().put("data", payload)) { r ->
            callback(parse(r))
        }
    }

    fun parse(r: ApiResult<JSONObject>): Result {
        val raw = r.data
        val data = raw?.optJSONObject("data")
        // Fails when the request failed or the reply has no "data" object; the result keeps the
        // call's code and msg, and its one warning is msg or the fallback text when msg is empty.
        if (!r.ok || data == null) {
            return Result(
                ok = false,
                code = r.code,
                msg = r.msg,
                barcodeType = "",
                typeName = "",
                matchedBy = "",
                targetId = "",
                targetItemId = "",
                targetItemCode = "",
                targetItemName = "",
                targetName = "",
                containerSource = "",
                containerWarehouseId = "",
                serialNumber = "",
                serialStatus = "",
                serialStatusName = "",
                serialInThisOrder = false,
                serialReceived = false,
                serialOrderItemId = "",
                lines = emptyList(),
                serials = emptyList(),
                warnings = listOf(r.msg.ifEmpty { "条码解析失败" }),
            )
        }
        val barcodeType = data.optString("barcode_type")
        val typeName = data.optString("type_name")
        val matched = data.optString("matched_by")
        // Missing objects are replaced by an empty JSONObject, so every later optString returns ""
        // instead of throwing.
        val target = data.optJSONObject("target") ?: JSONObject()
        val ctx = data.optJSONObject("context") ?: JSONObject()
        // The serial snapshot is nested under context, not under target.
        val snap = ctx.optJSONObject("serial") ?: JSONObject()

        val lines = mutableListOf<Line>()
        val linesArr = ctx.optJSONArray("lines") ?: JSONArray()
        for (i in 0 until linesArr.length()) {
            // Entries that are not JSON objects are skipped, so lines can be shorter than the
            // array.
            val row = linesArr.optJSONObject(i) ?: continue
            // is_serial_managed is true only when its string form is exactly "1"; a JSON boolean
            // true reads as "true" and gives false.
            lines.add(
                Line(
                    orderItemId = row.optString("order_item_id"),
                    taskItemId = row.optString("task_item_id"),
                    itemId = row.optString("item_id"),
                    itemCode = row.optString("item_code"),
                    itemName = row.optString("item_name"),
                    planQuantity = row.optString("plan_quantity"),
                    receivedQuantity = row.optString("received_quantity"),
                    remainingQuantity = row.optString("remaining_quantity"),
                    status = row.optString("status"),
                    containerNo = row.optString("container_no"),
                    serialManaged = row.optString("is_serial_managed") == "1",
                ),
            )
        }
        // Serials come from context.serials, and non-object entries are skipped the same way as
        // lines.
        val serials = mutableListOf<Serial>()
        val serialsArr = ctx.optJSONArray("serials") ?: JSONArray()
        for (i in 0 until serialsArr.length()) {
            val row = serialsArr.optJSONObject(i) ?: continue
            serials.add(
                Serial(
                    serialNumber = row.optString("serial_number"),
                    orderItemId = row.optString("order_item_id"),
                ),
            )
        }
        val warnings = mutableListOf<String>()
        val warnArr = data.optJSONArray("warnings") ?: JSONArray()
        for (i in 0 until warnArr.length()) {
            // optString gives "" for entries it cannot read, and empty warnings are dropped.
            val warning = warnArr.optString(i)
            if (warning.isNotEmpty()) warnings.add(warning)
        }

        // On success, code is set to 0 whatever the call returned, while msg is passed through;
        // in_this_order and received follow the same "1" rule as is_serial_managed.
        return Result(
            ok = true,
            code = 0,
            msg = r.msg,
            barcodeType = barcodeType,
            typeName = typeName,
            matchedBy = matched,
            targetId = target.optString("id"),
            targetItemId = target.optString("item_id"),
            targetItemCode = target.optString("item_code"),
            targetItemName = target.optString("item_name"),
            targetName = target.optString("name"),
            containerSource = target.optString("container_source"),
            containerWarehouseId = target.optString("container_warehouse_id"),
            serialNumber = snap.optString("serial_number"),
            serialStatus = snap.optString("status"),
            serialStatusName = snap.optString("status_name"),
            serialInThisOrder = snap.optString("in_this_order") == "1",
            serialReceived = snap.optString("received") == "1",
            serialOrderItemId = snap.optString("order_item_id"),
            lines = lines,
            serials = serials,
            warnings = warnings,
        )
    }
}
