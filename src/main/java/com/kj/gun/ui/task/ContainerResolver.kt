/*
 * Turns a scanned box code into a container id for one warehouse. It looks the code up first, and
 * creates a new external container only when the lookup succeeds without a match. Callers receive
 * every outcome through the callback, with ok=false and a message for empty input, a failed query,
 * a failed insert, or an insert response without an id. A query error ends the flow instead of
 * falling through to creation, so a network failure does not lead to a new box being inserted.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * 按箱码解析容器：查到即复用，否则自动建外部箱。
 */
object ContainerResolver {

    /**
     * Failed results carry an empty id and code. containerCode is the server-side code, which can
     * differ from the scanned text when the match came through external_code.
     */
    data class Result(val ok: Boolean, val msg: String, val containerId: String, val containerCode: String)

    /** 解析或新建箱码对应的 container_id。 */
    fun resolve(code: String, warehouseId: String, callback: (Result) -> Unit) {
        val ctnCode = code.trim()
        if (ctnCode.isEmpty()) {
            callback(Result(false, "箱码为空", "", "")); return
        }
        if (warehouseId.isEmpty()) {
            callback(Result(false, "缺少仓库信息，无法查询箱码", "", "")); return
        }
        queryContainer(ctnCode, warehouseId) { found, ctnId, realCode, queryError ->
            when {
                found -> callback(Result(true, "", ctnId, realCode))
                // A match is checked before the error, and creation is reached only when there is
                // neither.
                queryError.isNotEmpty() -> callback(Result(false, queryError, "", ""))
                else -> createContainer(ctnCode, warehouseId, callback)
            }
        }
    }

    /**
     * 查箱：按仓库过滤，内部编号 code 或外部条码 external_code 命中任一即复用。
     * 查询失败时 error 非空；未找到时 found=false 且 error 为空。
     */
    private fun queryContainer(code: String, warehouseId: String,
        cb: (found: Boolean, containerId: String, realCode: String, error: String) -> Unit) {
        // The filter is warehouse_id = id AND (code = x OR external_code = x); scanning "B1"
        // matches a row with code "C9" and external_code "B1".
        val filters = JSONArray()
            .put(JSONObject().put("field", "warehouse_id").put("value", warehouseId).put("op", "eq"))
            .put(JSONObject().put("logic", "or").put("conditions", JSONArray()
                .put(JSONObject().put("field", "code").put("value", code).put("op", "eq"))
                .put(JSONObject().put("field", "external_code").put("value", code).put("op", "eq"))))
        val fields = JSONArray().put("id").put("code").put("external_code").put("status")
        // Only the first page of at most 10 rows is requested, and the first row with a non-empty
        // id wins.
        val payload = JSONObject().put("filters", filters).put("fields", fields).put("page", 1).put("pageSize", 10)
        ApiClient.getList(Api.resolveApi("km_wms_container_list_query", "/api/v3/wms/container/list/query"), payload) { r ->
            if (!r.ok) { cb(false, "", "", "容器查询失败：${r.msg}"); return@getList }
            val rows = r.data?.rows ?: JSONArray()
            var i = 0
            while (i < rows.length()) {
                val row = rows.optJSONObject(i)
                if (row != null) {
                    val ctnId = row.optString("id")
                    if (ctnId.isNotEmpty()) {
                        // A matched row with an empty code reports the scanned code instead.
                        cb(true, ctnId, row.optString("code").ifEmpty { code }, "")
                        return@getList
                    }
                }
                i++
            }
            // No usable row means not found with an empty error, which makes resolve create the
            // box.
            cb(false, "", "", "")
        }
    }

    /**
     * 自动建外部箱（code/external_code/type(CARTON)/source_type(CUSTOMER)/status(EMPTY)，
     * max_weight_kg/max_volume_m3 填 "0"）。
     */
    internal fun createContainer(code: String, warehouseId: String, callback: (Result) -> Unit) {
        // The scanned code is stored as both code and external_code, so a later query matches it
        // through either field.
        val insertRecord = JSONObject()
            .put("warehouse_id", warehouseId)
            .put("code", code)
            .put("external_code", code)
            .put("type", "CARTON")
            .put("source_type", "CUSTOMER")
            .put("status", "EMPTY")
            .put("max_weight_kg", "0")
            .put("max_volume_m3", "0")
        ApiClient.post(
            Api.resolveApi("km_wms_container_insert", "/api/v3/wms/container/insert"),
            JSONObject().put("data", insertRecord)
        ) { r ->
            if (!r.ok) { callback(Result(false, "新建外部箱失败：${r.msg}", "", "")); return@post }
            // 新箱 id 取自响应的 data.id
            val inner = r.data?.optJSONObject("data")
            // A missing data object or id becomes "", which is reported as a failure instead of ok
            // with an empty id.
            val ctnId = inner?.optString("id") ?: ""
            if (ctnId.isEmpty()) callback(Result(false, "新建外部箱失败：响应缺少 id", "", ""))
            else callback(Result(true, "", ctnId, code))
        }
    }
}
