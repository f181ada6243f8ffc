/*
 * Wraps two receiving-scan POST calls and turns their JSON replies into plain value objects.
 * resolve sends a scanned GTIN wrapped as {"data":{"gtin":…}} and parses the reply into a Result.
 * matchLine sends the order id, the item code and an optional lot number, then parses the reply
 * into a Match. Both pass the parsed object to the caller's callback from inside ApiClient.post's
 * own callback. On failure each object has ok=false, the server code, a fallback message and empty
 * strings in every other field.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiResult
import org.json.JSONObject
import java.math.BigDecimal

/**
 * 收货扫描用到的两个 V3 API 封装：
 *
 *  1. GTIN → 包装识别：`km_wms_item_pack_gtin_resolve`
 *     返回 `data.data` 内含 `gtin / gtin_input / pack_id / pack_name / pack_level / uom_code / qty_base /
 *     convert_type / item_id / code / name / inventory_unit`。
 *
 *  2. 物品编码 → 本单行匹配：`km_wms_task_item_scan_match`
 *     返回 `data.data` 内含 `line_id / line_no / item_code / plan_quantity / received_quantity / status / matched_by`。
 */
object GtinResolve {

    /**
     * GTIN 解析结果；解析失败时除 ok / code / msg 外均为空串。
     *
     * @param packName      包装名，UI 展示用
     * @param qtyBase       1 个包装相当于多少基本单位
     * @param inventoryUnit 物品库存单位，为空时展示 uomCode
     */
    data class Result(
        val ok: Boolean,
        val code: Int,
        val msg: String,
        val gtin: String,
        val gtinInput: String,
        val packId: String,
        val packName: String,
        val packLevel: String,
        val uomCode: String,
        val qtyBase: String,
        val convertType: String,
        val itemId: String,
        val itemCode: String,
        val itemName: String,
        val inventoryUnit: String
    ) {
        fun summaryText(): String {
            // The item name is preferred over the code. For example, name "Milk", packName "箱",
            // qtyBase "12.00" and inventoryUnit "瓶" give "识别到 Milk · 1箱=12瓶". If both parts are
            // empty, the joined result is "".
            val item = itemName.ifEmpty { itemCode }
            val pack = packText()
            return listOfNotNull(
                if (item.isNotEmpty()) "识别到 $item" else null,
                pack.takeIf { it.isNotEmpty() }
            ).joinToString(" · ")
        }

        fun packText(): String {
            if (packName.isEmpty()) return ""
            val unit = inventoryUnit.ifEmpty { uomCode }
            // Level "1", a blank quantity, or a quantity that trims to "1" shows only "1" plus
            // packName. Any other quantity adds "=" with the trimmed number and the unit, so
            // qtyBase "6.0" with uomCode "EA" and no inventory unit gives "1箱=6EA".
            return if (packLevel == "1" || qtyBase.isEmpty() || trimZero(qtyBase) == "1") {
                "1$packName"
            } else {
                "1$packName=${trimZero(qtyBase)}$unit"
            }
        }

        /** 两边 item_code 一致（忽略空白和大小写），或任一方为空，即视为同一物品 */
        fun isSameItem(itemCodeOfLine: String): Boolean {
            val ownCode = itemCode.trim().uppercase()
            val lineCode = itemCodeOfLine.trim().uppercase()
            // An empty code on either side counts as a match. A failed Result has an empty
            // itemCode, so it matches any line.
            return ownCode.isEmpty() || lineCode.isEmpty() || ownCode == lineCode
        }
    }

    /** 行匹配（物品编码 → 本单行）结果。 */
    data class Match(
        val ok: Boolean,
        val code: Int,
        val msg: String,
        val lineId: String,
        val lineNo: String,
        val itemCode: String,
        val planQuantity: String,
        val receivedQuantity: String,
        val status: String,
        val matchedBy: String
    ) {
        /** 简短文案：“本单第 N 行”；失败时返回 msg */
        fun lineText(): String = if (ok) "本单第 ${lineNo.ifEmpty { "?" }} 行" else msg
    }

    // ---------------------------------------------------------------------
    // public API
    // ---------------------------------------------------------------------

    /** 解析 GTIN 条码。 */
    fun resolve(gtin: String, callback: (Result) -> Unit) {
        val api = Api.resolveApi(
            "km_wms_item_pack_gtin_resolve",
            "/api/v3/wms/item/pack/gtin/resolve"
        )
        // The GTIN is sent exactly as given, with no trimming or validation.
        val body = JSONObject().put("gtin", gtin)
        ApiClient.post(
            api,
            JSONObject().put("data", body)
        ) { res ->
            callback(parse(res))
        }
    }

    /**
     * 物品编码 → 本单行匹配；生产批号非空时一并提交。
     *
     * @param orderId  入库单 id
     * @param itemCode GTIN 解析得到的物品编码
     */
    fun matchLine(orderId: String, itemCode: String, productionBatchNo: String, callback: (Match) -> Unit) {
        val data = JSONObject()
            .put("wms_inbound_order_id", orderId)
            .put("item_code", itemCode)
        // The lot number key is left out of the body when the value is empty, so the match request
        // then carries only the order id and item code.
        if (productionBatchNo.isNotEmpty()) data.put("production_lot_no", productionBatchNo)
        val api = Api.resolveApi(
            "km_wms_task_item_scan_match",
            "/api/v3/wms/inbound/order/item/scan/match"
        )
        ApiClient.post(
            api,
            JSONObject().put("data", data)
        ) { res ->
            callback(parseMatch(res))
        }
    }

    // ---------------------------------------------------------------------
    // parsers
    // ---------------------------------------------------------------------
    fun parse(res: ApiResult<JSONObject>): Result {
        val data = res.data?.optJSONObject("data")
        // Success needs both an ok result and an inner "data" object. The code is then set to 0,
        // and absent fields become empty strings through optString.
        if (res.ok && data != null) {
            return Result(
                ok = true,
                code = 0,
                msg = res.msg,
                gtin = data.optString("gtin"),
                gtinInput = data.optString("gtin_input"),
                packId = data.optString("pack_id"),
                packName = data.optString("pack_name"),
                packLevel = data.optString("pack_level"),
                uomCode = data.optString("uom_code"),
                qtyBase = data.optString("qty_base"),
                convertType = data.optString("convert_type"),
                itemId = data.optString("item_id"),
                itemCode = data.optString("code"),
                itemName = data.optString("name"),
                inventoryUnit = data.optString("inventory_unit")
            )
        }
        // The twelve empty strings fill gtin through inventoryUnit by position, so adding or
        // reordering a field in Result means changing this list too.
        return Result(
            false,
            res.code,
            res.msg.ifEmpty { "GTIN 识别失败" },
            "", "", "", "", "", "", "", "", "", "", "", ""
        )
    }

    internal fun parseMatch(res: ApiResult<JSONObject>): Match {
        // A failed call keeps the server message, or falls back to a default. An ok call with no
        // "data" object gets its own message instead. In both cases ok is false and res.code is
        // kept.
        if (!res.ok) {
            return Match(
                false,
                res.code,
                res.msg.ifEmpty { "归行失败" },
                "", "", "", "", "", "", ""
            )
        }
        // This branch is reached only when res.ok is true, so the code returned here is whatever
        // the server reported with that success.
        val data = res.data?.optJSONObject("data") ?: return Match(
            false, res.code, "响应里没有 data", "", "", "", "", "", "", ""
        )

        return Match(
            ok = true,
            code = 0,
            msg = res.msg,
            lineId = data.optString("line_id"),
            lineNo = data.optString("line_no"),
            itemCode = data.optString("item_code"),
            planQuantity = data.optString("plan_quantity"),
            receivedQuantity = data.optString("received_quantity"),
            status = data.optString("status"),
            matchedBy = data.optString("matched_by")
        )
    }

    /** 去掉数值的多余尾零；无法解析为数字时原样返回 */
    private fun trimZero(value: String): String {
        return try {
            val decimal = BigDecimal(value)
            // Zero of any scale, such as "0.000", is returned as "0". Other values lose their
            // trailing zeros in plain form, so "12.500" becomes "12.5" and "1E+1" becomes "10".
            if (decimal.compareTo(BigDecimal.ZERO) == 0) "0" else decimal.stripTrailingZeros().toPlainString()
        } catch (e: Throwable) {
            // Text that is not a number, such as "abc", is returned unchanged. packText then
            // compares that raw text with "1".
            value
        }
    }

    const val TAG_GTIN = "扫 GTIN"
}
