/*
 * Stand-in for the HTTP gateway the app works against (tests and the start command only; it is not
 * part of the app). This file holds the in-memory state loaded from seed.json and the helpers the
 * handlers share: list queries (filters, fields, paging), quantities and stock moves.
 */
package com.kj.gun.stub.gateway

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/** A business refusal: answered as HTTP 200 {"code":code,"msg":msg}. */
internal class Biz(val code: Int, msg: String) : RuntimeException(msg)

internal fun refuse(msg: String, code: Int = 1): Nothing = throw Biz(code, msg)

internal fun dec(v: Any?): BigDecimal = v?.toString()?.trim()?.toBigDecimalOrNull() ?: BigDecimal.ZERO
internal fun JSONObject.q(key: String): BigDecimal = dec(opt(key))
internal fun fmt(d: BigDecimal): String = if (d.signum() == 0) "0" else d.stripTrailingZeros().toPlainString()
internal fun JSONObject.add(key: String, d: BigDecimal): JSONObject = put(key, fmt(q(key) + d))
internal fun JSONObject.s(key: String): String = optString(key)
internal fun nowText(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun dup(o: JSONObject) = JSONObject(o.toString())

internal fun okJson(data: Any? = null): JSONObject =
    JSONObject().put("code", 0).put("msg", "ok").apply { if (data != null) put("data", data) }

/** All tables, each a list of flat JSON rows keyed by "id"; business rows carry company_id. */
internal class Store(seed: JSONObject) {
    private val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    private var seq = 1000
    /** (user id | request_id or client_request_id) → the first answer, replayed unchanged. */
    val replies = HashMap<String, String>()

    init {
        seed.keys().forEach { name -> seed.optJSONArray(name)?.let { tables[name] = it.objects().toMutableList() } }
        prepare()
    }

    fun rows(name: String): MutableList<JSONObject> = tables.getOrPut(name) { ArrayList() }
    fun byId(name: String, id: String): JSONObject? =
        if (id.isEmpty()) null else rows(name).firstOrNull { it.s("id") == id }
    fun insert(name: String, prefix: String, row: JSONObject): JSONObject {
        row.put("id", "$prefix${++seq}")
        rows(name).add(row)
        return row
    }
    fun scoped(name: String, company: String) = rows(name).filter { !it.has("company_id") || it.s("company_id") == company }

    fun location(warehouseId: String, code: String) =
        rows("location").firstOrNull { it.s("warehouse_id") == warehouseId && it.s("code").equals(code.trim(), true) }
    fun container(warehouseId: String, code: String) =
        rows("container").firstOrNull { it.s("warehouse_id") == warehouseId && it.s("code").equals(code.trim(), true) }
    fun code(table: String, id: String) = byId(table, id)?.s("code").orEmpty()

    // ---- list queries ----

    private fun match(row: JSONObject, f: JSONObject): Boolean {
        val conds = f.optJSONArray("conditions")
        if (conds != null) {
            val parts = conds.objects()
            return if (f.s("logic").equals("or", true)) parts.any { match(row, it) } else parts.all { match(row, it) }
        }
        val v = row.s(f.s("field"))
        val values = f.optJSONArray("values")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        return when (f.optString("op", "eq").lowercase()) {
            "notin" -> values.none { it.equals(v, true) }
            else -> v.equals(f.s("value").trim(), true)
        }
    }

    /** filters (AND; eq / notin, or-groups), fields projection, 1-based page, totalCount. */
    fun page(rows: List<JSONObject>, p: JSONObject): JSONObject {
        val filters = p.optJSONArray("filters")?.objects().orEmpty()
        val hit = rows.filter { r -> filters.all { match(r, it) } }
        val size = p.optInt("pageSize", 20).coerceAtLeast(1)
        val page = p.optInt("page", 1).coerceAtLeast(1)
        val fields = p.optJSONArray("fields")?.let { a -> (0 until a.length()).map { a.optString(it) } }
        val out = JSONArray()
        hit.drop((page - 1) * size).take(size).forEach { r ->
            out.put(if (fields == null) dup(r) else JSONObject().apply { fields.forEach { f -> if (r.has(f)) put(f, r.get(f)) } })
        }
        return list(out, hit.size).put("pageSize", size).put("currentPage", page)
    }

    fun list(rows: JSONArray, total: Int = rows.length()) = okJson(rows).put("totalCount", total)

    // ---- stock ----

    /** Stock rows of an item at a location; container null = any (loose first), "" = loose only. */
    fun stock(itemId: String, locId: String, ctId: String?, batch: String? = null) =
        rows("inventory").filter {
            it.s("item_id") == itemId && it.s("location_id") == locId && (ctId == null || it.s("container_id") == ctId) &&
                (batch.isNullOrEmpty() || it.s("batch_number") == batch) && it.q("quantity").signum() > 0
        }.sortedBy { if (it.s("container_id").isEmpty()) 0 else 1 }

    /** Takes qty away; returns the rows' attributes with the quantity taken from each. */
    fun take(itemId: String, locId: String, ctId: String?, batch: String?, qty: BigDecimal): List<Pair<JSONObject, BigDecimal>> {
        val src = stock(itemId, locId, ctId, batch)
        val have = src.fold(BigDecimal.ZERO) { a, r -> a + r.q("quantity") }
        if (have < qty) refuse("库存不足：${code("item", itemId)} 在 ${code("location", locId)} 可用 ${fmt(have)}")
        var left = qty
        val out = ArrayList<Pair<JSONObject, BigDecimal>>()
        for (r in src) {
            if (left.signum() <= 0) break
            val n = left.min(r.q("quantity"))
            r.add("quantity", n.negate())
            if (r.q("quantity").signum() == 0) rows("inventory").remove(r)
            out += dup(r) to n
            left -= n
            syncContainer(r.s("container_id"))
        }
        return out
    }

    /** Adds qty with the attributes of proto (batch, lots, dates, serial), merging equal rows. */
    fun put(proto: JSONObject, itemId: String, locId: String, ctId: String, qty: BigDecimal) {
        val keys = listOf("batch_number", "production_lot_no", "supplier_lot_no", "production_date", "expiry_date", "serial_number")
        val loc = byId("location", locId) ?: refuse("库位不存在")
        val row = rows("inventory").firstOrNull { r ->
            r.s("item_id") == itemId && r.s("location_id") == locId && r.s("container_id") == ctId && keys.all { r.s(it) == proto.s(it) }
        } ?: insert("inventory", "INV", JSONObject().put("item_id", itemId).put("location_id", locId).put("container_id", ctId)
            .put("warehouse_id", loc.s("warehouse_id")).put("company_id", loc.s("company_id")).put("quantity", "0")
            .put("status", "AVAILABLE").apply { keys.forEach { put(it, proto.s(it)) } })
        row.add("quantity", qty)
        if (ctId.isNotEmpty()) byId("container", ctId)?.put("location_id", locId)
        syncContainer(ctId)
    }

    fun move(itemId: String, fromLoc: String, fromCt: String?, batch: String?, toLoc: String, toCt: String, qty: BigDecimal) =
        take(itemId, fromLoc, fromCt, batch, qty).forEach { (r, n) -> put(r, itemId, toLoc, toCt, n) }

    fun syncContainer(ctId: String) {
        val ct = byId("container", ctId) ?: return
        val used = rows("inventory").any { it.s("container_id") == ctId && it.q("quantity").signum() > 0 }
        ct.put("status", if (used) "IN_USE" else "EMPTY")
    }

    fun onContainer(ctId: String, itemId: String) =
        rows("inventory").filter { it.s("container_id") == ctId && it.s("item_id") == itemId }.fold(BigDecimal.ZERO) { a, r -> a + r.q("quantity") }

    // ---- derived state ----

    /** Task status follows its items: all closed → COMPLETED, any work → PROCESSING. */
    fun refreshTask(taskId: String) {
        val t = byId("task", taskId) ?: return
        val items = rows("task_item").filter { it.s("task_id") == taskId }
        val closed = items.isNotEmpty() && items.all { it.s("status") == "COMPLETED" || it.s("status") == "CANCELLED" }
        val busy = items.any { it.q("actual_quantity").signum() > 0 || it.s("status") == "PROCESSING" || it.s("status") == "COMPLETED" }
        t.put("status", when {
            closed -> "COMPLETED"
            busy -> "PROCESSING"
            t.s("status") == "COMPLETED" || t.s("status") == "PROCESSING" -> "NORMAL"
            else -> t.s("status")
        })
    }

    fun refreshInboundLine(line: JSONObject) {
        val r = line.q("received_quantity")
        line.put("status", if (r.signum() == 0) "NEW" else if (r < line.q("plan_quantity")) "RECEIVING" else "RECEIVED")
    }

    /** Denormalised item_* fields of a line (item_code, item_name, item_unit, item_is_*_managed …). */
    private fun itemFields(row: JSONObject) {
        val it = byId("item", row.s("item_id")) ?: return
        listOf("code", "name", "barcode", "spec", "model", "unit", "is_serial_managed", "is_lot_managed", "is_shelf_life_managed", "shelf_life_days")
            .forEach { k -> row.put("item_$k", it.s(k)) }
    }

    private fun prepare() {
        val wh = rows("warehouse").associateBy { it.s("id") }
        listOf("location", "container", "inventory", "inbound_order", "outbound_order", "task").forEach { t ->
            rows(t).forEach { r -> r.put("company_id", wh[r.s("warehouse_id")]?.s("company_id").orEmpty()) }
        }
        rows("task").forEach { it.put("warehouse_name", wh[it.s("warehouse_id")]?.s("name").orEmpty()) }
        rows("outbound_order").forEach { it.put("warehouse_name", wh[it.s("warehouse_id")]?.s("name").orEmpty()) }
        rows("inbound_order_item").forEach { l ->
            val o = byId("inbound_order", l.s("wms_inbound_order_id")) ?: return@forEach
            l.put("company_id", o.s("company_id")).put("warehouse_id", o.s("warehouse_id"))
            itemFields(l)
            listOf("received_quantity", "putaway_quantity").forEach { if (!l.has(it)) l.put(it, "0") }
            refreshInboundLine(l)
        }
        rows("outbound_order_item").forEach { l ->
            val o = byId("outbound_order", l.s("wms_outbound_order_id")) ?: return@forEach
            l.put("company_id", o.s("company_id")).put("item_code", code("item", l.s("item_id")))
                .put("item_name", byId("item", l.s("item_id"))?.s("name")).put("barcode", byId("item", l.s("item_id"))?.s("barcode"))
            listOf("picked_quantity", "packed_quantity", "actual_quantity").forEach { if (!l.has(it)) l.put(it, "0") }
            if (!l.has("status")) l.put("status", "NORMAL")
        }
        rows("task_item").forEach { ti ->
            val t = byId("task", ti.s("task_id")) ?: return@forEach
            ti.put("task_type", t.s("type")).put("document_type", t.s("document_type")).put("document_id", t.s("document_id"))
                .put("document_number", t.s("document_number")).put("warehouse_id", t.s("warehouse_id"))
                .put("company_id", t.s("company_id")).put("customer_name", t.s("customer_name"))
            if (!ti.has("container_code")) ti.put("container_code", t.s("container_code"))
            itemFields(ti)
            listOf("from", "to").forEach { k ->
                val c = ti.s("${k}_location_code")
                if (c.isNotEmpty()) ti.put("${k}_location_id", location(t.s("warehouse_id"), c)?.s("id").orEmpty())
            }
            ti.put("location_code", ti.s("from_location_code"))
            listOf("actual_quantity", "damaged_quantity").forEach { if (!ti.has(it)) ti.put(it, "0") }
            if (!ti.has("status")) ti.put("status", "NORMAL")
        }
        rows("task_item_operation").forEach { op -> op.put("company_id", byId("task_item", op.s("task_item_id"))?.s("company_id").orEmpty()) }
        rows("task").forEach { refreshTask(it.s("id")) }
    }
}
