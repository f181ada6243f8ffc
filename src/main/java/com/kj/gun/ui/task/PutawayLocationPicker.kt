/*
 * Holds stateless helpers for choosing a putaway target location. queryParams builds the request
 * body for one page of locations in a warehouse. parse turns the returned rows into Candidate
 * objects. findByCode picks the candidate whose code matches a scan. The requested field list
 * matches exactly the keys that parse reads.
 */
package com.kj.gun.ui.task

import org.json.JSONArray
import org.json.JSONObject

/**
 * 上架目标库位候选与匹配（纯逻辑）：
 *  1. [queryParams]：按当前仓拉可上架目标库位的查询参数（排除 STAGING_DOCK 类型、DISABLED 状态）；
 *  2. [parse]：把返回行映射为候选列表；
 *  3. [findByCode]：扫描值大小写无关精确匹配库位码。
 */
object PutawayLocationPicker {

    /** 一条可选目标库位。 */
    data class Candidate(val id: String, val code: String, val name: String, val type: String, val status: String) {
        /** 展示文案：code + 名称（名称为空或与 code 相同则只显示 code）。 */
        val label: String
            get() {
                // Only the name is trimmed. For example, code "A01" with name " A01 " gives "A01",
                // and with name "Shelf" gives "A01 Shelf".
                val trimmedName = name.trim()
                return if (trimmedName.isNotEmpty() && trimmedName != code) "$code $trimmedName" else code
            }
    }

    /** 单次查询的条数上限。 */
    private const val PAGE_SIZE = 200

    /**
     * 构造按当前仓拉目标库位的查询参数（filters / fields / page / pageSize）。
     * 排除 DISABLED 状态，并用 notin 过滤 STAGING_DOCK 类型。
     *
     * @param warehouseId 仓 id；为空则不按仓过滤
     */
    fun queryParams(warehouseId: String): JSONObject {
        // Each filter carries field and op, with a single value for eq or a values array for
        // notin.
        val filters = JSONArray()
        // An empty warehouseId sends only the type and status exclusions.
        if (warehouseId.isNotEmpty()) {
            filters.put(JSONObject().put("field", "warehouse_id").put("value", warehouseId).put("op", "eq"))
        }
        // STAGING_DOCK 类型的库位不作为上架目标
        filters.put(
            JSONObject().put("field", "type")
                .put("values", JSONArray().put("STAGING_DOCK")).put("op", "notin")
        )
        filters.put(
            JSONObject().put("field", "status")
                .put("values", JSONArray().put("DISABLED")).put("op", "notin")
        )
        val fields = JSONArray().put("id").put("code").put("name").put("type").put("status")
        // Only page 1 with up to PAGE_SIZE rows is requested, so locations beyond the first 200
        // never become candidates.
        return JSONObject()
            .put("filters", filters)
            .put("fields", fields)
            .put("page", 1)
            .put("pageSize", PAGE_SIZE)
    }

    /** 把返回的 rows 映射为候选列表（过滤掉缺 id/code 的行）。 */
    fun parse(rows: JSONArray): List<Candidate> {
        val list = ArrayList<Candidate>(rows.length())
        for (i in 0 until rows.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole parse.
            val row = rows.optJSONObject(i) ?: continue
            val id = row.optString("id"); val code = row.optString("code")
            // Rows without id or code are dropped, because findByCode matches on code and the id
            // is what identifies the chosen location.
            if (id.isEmpty() || code.isEmpty()) continue
            list.add(
                Candidate(
                    id = id,
                    code = code,
                    name = row.optString("name"),
                    type = row.optString("type"),
                    status = row.optString("status")
                )
            )
        }
        return list
    }

    /** 在候选里按扫描值（自动 trim + 大小写无关）精确匹配目标库位；没命中返回 null。 */
    fun findByCode(candidates: List<Candidate>, scanned: String): Candidate? {
        // For example, a scan of " a01 " becomes "A01" and matches a candidate with code "a01 ". A
        // blank scan returns null.
        val key = scanned.trim().uppercase()
        if (key.isEmpty()) return null
        // If codes repeat, the first candidate in list order wins.
        return candidates.firstOrNull { it.code.trim().uppercase() == key }
    }
}
