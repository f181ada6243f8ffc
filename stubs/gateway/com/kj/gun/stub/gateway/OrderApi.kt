/*
 * Stand-in for the HTTP gateway the app works against (tests and the start command only): locations,
 * inbound order support (items, carriers, barcode / GTIN resolve, line match), containers,
 * inventory, and the outbound order steps review → package → pack → load → complete with their
 * status rules.
 */
package com.kj.gun.stub.gateway

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

internal val orderRoutes: Map<String, (Ctx) -> JSONObject> = mapOf(
    "/api/v3/wms/location/receiving/list/query" to ::stagingLocations,
    "/api/v3/wms/location/list/query" to { c -> c.store.page(c.store.scoped("location", c.company), c.p) },
    "/api/v3/wms/inbound/order/item/list/query" to { c -> c.store.page(c.store.scoped("inbound_order_item", c.company), c.p) },
    "/api/v3/wms/inbound/order/transport/list/query" to { c -> carriers(c, "inbound_transport") },
    "/api/v3/wms/inbound/container/list/query" to { c -> carriers(c, "inbound_container") },
    "/api/v3/wms/inbound/transport/insert" to { c -> addCarrier(c, "inbound_transport", "plate_no", "请填写车牌号") },
    "/api/v3/wms/inbound/container/insert" to { c -> addCarrier(c, "inbound_container", "container_no", "请填写柜号") },
    "/api/v3/wms/barcode/resolve" to ::resolveBarcode,
    "/api/v3/wms/item/pack/gtin/resolve" to ::resolveGtin,
    "/api/v3/wms/inbound/order/item/scan/match" to ::matchLine,
    "/api/v3/wms/container/list/query" to { c -> c.store.page(c.store.scoped("container", c.company), c.p) },
    "/api/v3/wms/container/insert" to ::addContainer,
    "/api/v3/wms/inventory/list/query" to ::inventory,
    "/api/v3/wms/outbound/order/list/query" to { c -> c.store.page(c.store.scoped("outbound_order", c.company).map { orderView(c, it) }, c.p) },
    "/api/v3/wms/outbound/order/item/list/query" to { c -> c.store.page(c.store.scoped("outbound_order_item", c.company), c.p) },
    "/api/v3/wms/outbound/order/review" to ::review,
    "/api/v3/wms/outbound/order/package/create" to ::createPackage,
    "/api/v3/wms/outbound/order/pack" to ::pack,
    "/api/v3/wms/outbound/order/load" to ::load,
    "/api/v3/wms/outbound/order/complete" to ::completeOrder,
)

/** Flat {warehouse_id, staging_operation? (default RECEIVING)}: enabled staging docks, "default":"1". */
private fun stagingLocations(c: Ctx): JSONObject {
    val op = c.p.s("staging_operation").ifEmpty { "RECEIVING" }
    val rows = JSONArray()
    c.store.scoped("location", c.company).filter {
        (c.p.s("warehouse_id").isEmpty() || it.s("warehouse_id") == c.p.s("warehouse_id")) && it.s("type") == "STAGING_DOCK" &&
            it.s("status") == "ENABLED" && it.s("staging_operation").equals(op, true)
    }.forEach { rows.put(dup(it).put("default", it.s("is_default"))) }
    return c.store.list(rows)
}

private fun Ctx.inboundOrder(id: String) = find("inbound_order", id) ?: refuse("入库单不存在")

private fun carriers(c: Ctx, table: String): JSONObject {
    val order = c.inboundOrder(c.p.s("wms_inbound_order_id"))
    return c.store.list(JSONArray().apply { c.store.rows(table).filter { it.s("wms_inbound_order_id") == order.s("id") }.forEach { put(dup(it)) } })
}

private fun addCarrier(c: Ctx, table: String, key: String, missing: String): JSONObject {
    val d = c.data()
    val order = c.inboundOrder(d.s("wms_inbound_order_id"))
    val code = d.s(key).trim().uppercase()
    if (code.isEmpty()) refuse(missing)
    if (c.store.rows(table).any { it.s("wms_inbound_order_id") == order.s("id") && it.s(key) == code }) refuse("$code 已登记")
    val row = JSONObject().put("wms_inbound_order_id", order.s("id")).put("company_id", order.s("company_id"))
    listOf("plate_no", "driver_name", "driver_phone", "carrier_name", "waybill_no", "container_no", "seal_no", "container_type")
        .forEach { if (d.has(it)) row.put(it, d.s(it).trim()) }
    row.put(key, code)
    return okJson(dup(c.store.insert(table, if (key == "plate_no") "TR-" else "IC-", row)))
}

private fun gtinKey(g: String) = g.trim().padStart(14, '0')

private fun lineView(c: Ctx, line: JSONObject, qty: BigDecimal? = null): JSONObject {
    val ti = c.store.rows("task_item").firstOrNull { it.s("task_type") == "RECEIVE" && it.s("document_item_id") == line.s("id") }
    val left = (line.q("plan_quantity") - line.q("received_quantity")).max(BigDecimal.ZERO)
    return JSONObject().put("order_item_id", line.s("id")).put("task_item_id", ti?.s("id").orEmpty()).put("item_id", line.s("item_id"))
        .put("item_code", line.s("item_code")).put("item_name", line.s("item_name"))
        .put("plan_quantity", fmt(qty ?: line.q("plan_quantity"))).put("received_quantity", line.s("received_quantity"))
        .put("remaining_quantity", fmt(if (qty == null) left else qty.min(left))).put("status", line.s("status"))
        .put("container_no", "").put("is_serial_managed", c.store.byId("item", line.s("item_id"))?.s("is_serial_managed"))
}

/** {code, scene, warehouse_id?, order_id?, task_id?} → barcode_type, matched_by, target, context (lines / serials / serial). */
private fun resolveBarcode(c: Ctx): JSONObject {
    val d = c.data()
    val code = d.s("code").trim()
    if (code.isEmpty()) refuse("请扫描条码")
    val wh = d.s("warehouse_id")
    val orderId = d.s("order_id")
    val orderLines = c.store.rows("inbound_order_item").filter { it.s("wms_inbound_order_id") == orderId }
    val out = JSONObject().put("barcode_type", "").put("type_name", "").put("matched_by", "not_found").put("warnings", JSONArray())
    val target = JSONObject()
    val ctx = JSONObject().put("lines", JSONArray()).put("serials", JSONArray())
    fun hit(type: String, name: String, by: String) { out.put("barcode_type", type).put("type_name", name).put("matched_by", by) }
    fun itemTarget(item: JSONObject) {
        target.put("id", item.s("id")).put("item_id", item.s("id")).put("item_code", item.s("code")).put("item_name", item.s("name")).put("name", item.s("name"))
        val lines = orderLines.filter { it.s("item_id") == item.s("id") }
        lines.forEach { ctx.getJSONArray("lines").put(lineView(c, it)) }
        if (orderId.isNotEmpty() && lines.isEmpty()) out.getJSONArray("warnings").put("该货品不在本单")
    }
    val scoped = { t: String -> c.store.scoped(t, c.company).filter { wh.isEmpty() || it.s("warehouse_id") == wh } }
    val ct = scoped("container").firstOrNull { it.s("code").equals(code, true) || it.s("external_code").equals(code, true) }
    val box = c.store.scoped("inbound_box", c.company).firstOrNull { it.s("code").equals(code, true) }
    val loc = scoped("location").firstOrNull { it.s("code").equals(code, true) }
    val serial = c.store.rows("serial").firstOrNull { it.s("serial_number").equals(code, true) }
    val pack = c.store.rows("item_pack").firstOrNull { code.all(Char::isDigit) && code.length in 8..14 && gtinKey(it.s("gtin")) == gtinKey(code) }
    val items = c.store.rows("item")
    val task = c.store.scoped("task", c.company).firstOrNull { it.s("number").equals(code, true) }
    when {
        ct != null -> {
            val external = !ct.s("code").equals(code, true)
            hit(if (external) "EXTERNAL_CONTAINER_CODE" else "CONTAINER_CODE", "容器", if (external) "external_code" else "code")
            target.put("id", ct.s("id")).put("name", ct.s("code")).put("container_source", "WMS_CONTAINER").put("container_warehouse_id", ct.s("warehouse_id"))
        }
        box != null -> {
            hit("CONTAINER_CODE", "入库箱", "code")
            target.put("id", box.s("id")).put("name", box.s("code")).put("container_source", "WMS_INBOUND_BOX")
                .put("container_warehouse_id", c.store.byId("inbound_order", box.s("wms_inbound_order_id"))?.s("warehouse_id"))
            c.store.rows("inbound_box_item").filter { it.s("box_id") == box.s("id") }.forEach { bi ->
                c.store.byId("inbound_order_item", bi.s("order_item_id"))?.let { ctx.getJSONArray("lines").put(lineView(c, it, bi.q("quantity"))) }
            }
            c.store.rows("serial").filter { it.s("box_id") == box.s("id") }.forEach {
                ctx.getJSONArray("serials").put(JSONObject().put("serial_number", it.s("serial_number")).put("order_item_id", it.s("inbound_order_item_id")))
            }
            if (orderId.isNotEmpty() && box.s("wms_inbound_order_id") != orderId) out.getJSONArray("warnings").put("该箱不属于本单")
        }
        loc != null -> {
            hit("LOCATION", "库位", "code")
            target.put("id", loc.s("id")).put("name", loc.s("code"))
            if (d.s("scene") == "RECEIVE") out.getJSONArray("warnings").put("扫描的是库位码")
        }
        serial != null -> {
            hit("SERIAL", "序列号", "serial")
            c.store.byId("item", serial.s("item_id"))?.let { itemTarget(it) }
            val line = c.store.byId("inbound_order_item", serial.s("inbound_order_item_id"))
            val received = serial.s("status") == "IN_STOCK" || serial.s("status") == "PICKED"
            ctx.put("serial", JSONObject().put("serial_number", serial.s("serial_number")).put("status", serial.s("status"))
                .put("status_name", if (received) "已收货" else "待收货")
                .put("in_this_order", if (line != null && line.s("wms_inbound_order_id") == orderId) "1" else "0")
                .put("received", if (received) "1" else "0").put("order_item_id", serial.s("inbound_order_item_id")))
        }
        pack != null -> { hit("GTIN", "GTIN", "gtin"); c.store.byId("item", pack.s("item_id"))?.let { itemTarget(it) } }
        items.any { it.s("code").equals(code, true) } -> { hit("ITEM_CODE", "货品编码", "code"); itemTarget(items.first { it.s("code").equals(code, true) }) }
        items.any { it.s("barcode") == code } -> { hit("ITEM_BARCODE", "货品条码", "barcode"); itemTarget(items.first { it.s("barcode") == code }) }
        task != null -> { hit("TASK", "任务", "number"); target.put("id", task.s("id")).put("name", task.s("number")) }
        else -> out.getJSONArray("warnings").put("条码未识别：$code")
    }
    return okJson(out.put("target", target).put("context", ctx))
}

/** {gtin} → the pack and its item. */
private fun resolveGtin(c: Ctx): JSONObject {
    val g = c.data().s("gtin").trim()
    if (g.isEmpty()) refuse("请扫描 GTIN")
    val pack = c.store.rows("item_pack").firstOrNull { g.all(Char::isDigit) && gtinKey(it.s("gtin")) == gtinKey(g) } ?: refuse("GTIN 未找到：$g")
    val item = c.store.byId("item", pack.s("item_id")) ?: refuse("GTIN 未关联货品：$g")
    return okJson(JSONObject().put("gtin", pack.s("gtin")).put("gtin_input", g).put("pack_id", pack.s("id")).put("pack_name", pack.s("name"))
        .put("pack_level", pack.s("level")).put("uom_code", pack.s("uom_code")).put("qty_base", pack.s("qty_base"))
        .put("convert_type", pack.s("convert_type")).put("item_id", item.s("id")).put("code", item.s("code"))
        .put("name", item.s("name")).put("inventory_unit", item.s("unit")))
}

/** {wms_inbound_order_id, item_code, production_lot_no?} → the order line to receive on. */
private fun matchLine(c: Ctx): JSONObject {
    val d = c.data()
    val order = c.inboundOrder(d.s("wms_inbound_order_id"))
    val code = d.s("item_code").trim()
    val lines = c.store.rows("inbound_order_item").filter { it.s("wms_inbound_order_id") == order.s("id") && it.s("item_code").equals(code, true) }
    if (lines.isEmpty()) refuse("本单没有该货品：$code")
    val lot = d.s("production_lot_no").trim()
    val byLot = if (lot.isEmpty()) null else lines.firstOrNull { it.s("production_lot_no") == lot }
    val line = byLot ?: lines.firstOrNull { it.q("received_quantity") < it.q("plan_quantity") } ?: lines.first()
    return okJson(JSONObject().put("line_id", line.s("id")).put("line_no", line.s("line_no")).put("item_code", line.s("item_code"))
        .put("plan_quantity", line.s("plan_quantity")).put("received_quantity", line.s("received_quantity"))
        .put("status", line.s("status")).put("matched_by", if (byLot != null) "production_lot_no" else "item_code"))
}

private fun addContainer(c: Ctx): JSONObject {
    val d = c.data()
    val wh = d.s("warehouse_id")
    val code = d.s("code").trim()
    if (wh.isEmpty() || c.find("warehouse", wh) == null) refuse("仓库无效")
    if (code.isEmpty()) refuse("请填写容器编码")
    val ext = d.s("external_code").trim()
    if (c.store.rows("container").any { it.s("warehouse_id") == wh && (it.s("code").equals(code, true) || (ext.isNotEmpty() && it.s("external_code").equals(ext, true))) }) {
        refuse("容器编码已存在：$code")
    }
    val row = JSONObject().put("warehouse_id", wh).put("company_id", c.company).put("code", code).put("external_code", ext)
        .put("type", d.optString("type", "CARTON")).put("source_type", d.s("source_type")).put("status", d.optString("status", "EMPTY"))
        .put("max_weight_kg", d.optString("max_weight_kg", "0")).put("max_volume_m3", d.optString("max_volume_m3", "0")).put("location_id", "")
    return okJson(dup(c.store.insert("container", "CT-", row)))
}

/** Stock rows with item, location and container codes; filter on any of them (item query screen). */
private fun inventory(c: Ctx): JSONObject = c.store.page(c.store.scoped("inventory", c.company).filter { it.q("quantity").signum() > 0 }.map { r ->
    val item = c.store.byId("item", r.s("item_id")) ?: JSONObject()
    dup(r).put("item_code", item.s("code")).put("item_name", item.s("name")).put("item_barcode", item.s("barcode"))
        .put("unit", item.s("unit")).put("location_code", c.store.code("location", r.s("location_id")))
        .put("container_code", c.store.code("container", r.s("container_id")))
}, c.p)

// ---- outbound ----

private fun Ctx.lines(o: JSONObject) = store.rows("outbound_order_item").filter { it.s("wms_outbound_order_id") == o.s("id") }
private fun Ctx.packages(o: JSONObject) = store.rows("outbound_package").filter { it.s("order_id") == o.s("id") }
private fun sum(rows: List<JSONObject>, k: String) = rows.filter { it.s("status") != "CANCELLED" }.fold(BigDecimal.ZERO) { a, r -> a + r.q(k) }

private fun orderView(c: Ctx, o: JSONObject): JSONObject {
    val l = c.lines(o)
    return dup(o).put("total_plan_quantity", fmt(sum(l, "plan_quantity"))).put("total_picked_quantity", fmt(sum(l, "picked_quantity")))
        .put("total_actual_quantity", fmt(sum(l, "actual_quantity")))
}

private fun Ctx.order(row: JSONObject, step: String, allowed: List<String>): JSONObject {
    val o = find("outbound_order", row.s("id")) ?: refuse("出库单不存在")
    if (o.s("status") !in allowed) refuse("当前状态为 ${o.s("status")}，不能$step")
    return o
}

private fun review(c: Ctx): JSONObject {
    val o = c.order(c.dataRows().first(), "复核", listOf("PICKED"))
    o.put("status", "REVIEWED")
    return okJson(JSONArray().put(JSONObject().put("id", o.s("id")).put("status", "REVIEWED")))
}

private fun createPackage(c: Ctx): JSONObject {
    val row = c.dataRows().first()
    val o = c.order(row, "打包", listOf("PICKED", "REVIEWED"))
    val code = row.s("code").trim()
    if (code.isEmpty()) refuse("请扫托号/箱号")
    c.store.scoped("outbound_package", c.company).firstOrNull { it.s("code").equals(code, true) }?.let { p ->
        if (p.s("order_id") == o.s("id")) refuse("托号/箱号 $code 已被使用")
        refuse("该托号/箱号属于其他出库单：${c.store.byId("outbound_order", p.s("order_id"))?.s("number")}")
    }
    val mode = row.s("pack_mode").ifEmpty { if (o.s("transport_type") == "EXP") "CARTON" else "PALLET" }
    val p = c.store.insert("outbound_package", "PKG-", JSONObject().put("order_id", o.s("id")).put("company_id", o.s("company_id"))
        .put("code", code).put("pack_mode", mode).put("status", "OPEN"))
    return okJson(JSONArray().put(JSONObject().put("package_id", p.s("id")).put("package_code", code).put("pack_mode", mode).put("status", "OPEN")))
}

/** {id, code: package, items:[{id: order item, quantity}]}: packed ≤ picked; PACKED at remaining 0. */
private fun pack(c: Ctx): JSONObject {
    val row = c.dataRows().first()
    val o = c.order(row, "打包", listOf("PICKED", "REVIEWED"))
    val code = row.s("code").trim()
    val p = c.packages(o).firstOrNull { it.s("code").equals(code, true) } ?: refuse("包装单元不存在：$code，请先建托/建箱")
    if (p.s("status") == "LOADED") refuse("包装单元 $code 已装车，不能再放货")
    val items = row.optJSONArray("items")?.objects().orEmpty()
    if (items.isEmpty()) refuse("请扫描货品")
    val plan = items.map { e ->
        val oi = c.lines(o).firstOrNull { l -> l.s("id") == e.s("id") } ?: refuse("出库单明细不存在：${e.s("id")}")
        val qty = qtyOf(e, "quantity")
        val packable = oi.q("picked_quantity") - oi.q("packed_quantity")
        if (packable.signum() <= 0) refuse("没有可打包数量：${oi.s("item_code")}")
        if (qty > packable) refuse("超过可打包量：${oi.s("item_code")} 可打包 ${fmt(packable)}")
        oi to qty
    }
    plan.forEach { (oi, qty) ->
        oi.add("packed_quantity", qty)
        val pi = c.store.rows("package_item").firstOrNull { it.s("package_id") == p.s("id") && it.s("order_item_id") == oi.s("id") }
            ?: c.store.insert("package_item", "PI-", JSONObject().put("package_id", p.s("id")).put("order_item_id", oi.s("id")).put("quantity", "0"))
        pi.add("quantity", qty)
    }
    val l = c.lines(o)
    val remaining = sum(l, "picked_quantity") - sum(l, "packed_quantity")
    if (remaining.signum() <= 0) o.put("status", "PACKED")
    return okJson(JSONArray().put(JSONObject().put("id", o.s("id")).put("status", o.s("status")).put("package_code", p.s("code"))
        .put("packed_total", fmt(sum(l, "packed_quantity"))).put("picked_total", fmt(sum(l, "picked_quantity"))).put("remaining_total", fmt(remaining))))
}

/** {id, package_code?}: one package, or the whole order without a code; LOADED when all are loaded. */
private fun load(c: Ctx): JSONObject {
    val row = c.dataRows().first()
    val o = c.order(row, "装车", listOf("PICKED", "REVIEWED", "PACKED"))
    val code = row.s("package_code").trim()
    val pkgs = c.packages(o)
    if (code.isNotEmpty()) {
        (pkgs.firstOrNull { it.s("code").equals(code, true) } ?: refuse("包装单元不存在：$code")).put("status", "LOADED")
    } else pkgs.forEach { it.put("status", "LOADED") }
    if (pkgs.all { it.s("status") == "LOADED" }) o.put("status", "LOADED")
    return okJson(JSONArray().put(JSONObject().put("id", o.s("id")).put("status", o.s("status"))
        .put("package_total", pkgs.size.toString()).put("package_scanned", pkgs.count { it.s("status") == "LOADED" }.toString())))
}

/** Ships what was picked: actual = picked, staged stock leaves the shipping docks. */
private fun completeOrder(c: Ctx): JSONObject {
    val row = c.dataRows().first()
    val o = c.order(row, "完成", listOf("PICKED", "REVIEWED", "PACKED", "LOADED"))
    val docks = c.store.rows("location").filter { it.s("warehouse_id") == o.s("warehouse_id") && it.s("staging_operation") == "SHIPPING" }
    c.lines(o).forEach { oi ->
        var left = oi.q("picked_quantity")
        docks.forEach { dock ->
            val have = c.store.stock(oi.s("item_id"), dock.s("id"), null).fold(BigDecimal.ZERO) { a, r -> a + r.q("quantity") }
            val n = left.min(have)
            if (n.signum() > 0) c.store.take(oi.s("item_id"), dock.s("id"), null, null, n)
            left -= n
        }
        oi.put("actual_quantity", oi.s("picked_quantity")).put("status", "COMPLETED")
    }
    o.put("status", "COMPLETED").put("completed_time", nowText())
    return okJson(JSONArray().put(orderView(c, o)))
}
