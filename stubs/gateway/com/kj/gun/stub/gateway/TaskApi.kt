/*
 * Stand-in for the HTTP gateway the app works against (tests and the start command only): the task
 * endpoints. Task and item lists, scan/execute for every task type, completion cancel, operation records
 * and their cancel, and the receive exception (damage) records. Quantities in requests are deltas
 * except COUNT, which sets the counted value.
 */
package com.kj.gun.stub.gateway

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

internal val taskRoutes: Map<String, (Ctx) -> JSONObject> = mapOf(
    "/api/v3/wms/task/list/query" to { c -> c.store.page(c.store.scoped("task", c.company), c.p) },
    "/api/v3/wms/task/item/list/query" to { c -> c.store.page(c.store.scoped("task_item", c.company), c.p) },
    "/api/v3/wms/task/item/scan/execute" to ::scanExecute,
    "/api/v3/wms/task/item/complete/cancel" to ::cancelCompletion,
    "/api/v3/wms/task/item/operation/list/query" to { c -> c.store.page(c.store.scoped("task_item_operation", c.company), c.p) },
    "/api/v3/wms/task/item/operation/cancel" to ::cancelOperation,
    "/api/v3/wms/task/item/receive/exception/add" to ::addException,
    "/api/v3/exception/record/item/list/query" to ::listExceptions,
    "/api/v3/exception/record/item/delete" to ::deleteExceptions,
)

private val DECIMAL = Regex("-?\\d+(\\.\\d+)?")

internal fun qtyOf(d: JSONObject, key: String = "actual_quantity", zeroOk: Boolean = false): BigDecimal {
    val t = if (d.isNull(key)) "" else d.opt(key).toString().trim()
    if (t.isEmpty()) refuse("请输入数量")
    if (!DECIMAL.matches(t)) refuse("数量格式不正确：$t")
    val v = BigDecimal(t)
    if (v.signum() < 0 || (!zeroOk && v.signum() == 0)) refuse(if (zeroOk) "数量不能小于 0" else "数量必须大于 0")
    return v
}

private fun Ctx.taskItem(id: String) = find("task_item", id) ?: refuse("任务已失效：明细不存在")
private fun remaining(ti: JSONObject) = (ti.q("plan_quantity") - ti.q("actual_quantity")).max(BigDecimal.ZERO)
private fun closed(ti: JSONObject) = ti.s("status") == "COMPLETED" || ti.s("status") == "CANCELLED"

/** actual += delta; COMPLETED at plan, PROCESSING while started, NORMAL at 0. */
private fun progress(ti: JSONObject, delta: BigDecimal) {
    ti.add("actual_quantity", delta)
    val a = ti.q("actual_quantity")
    ti.put("status", if (a >= ti.q("plan_quantity") && a.signum() > 0) "COMPLETED" else if (a.signum() > 0) "PROCESSING" else "NORMAL")
}

private fun Ctx.loc(ti: JSONObject, which: String) =
    store.byId("location", ti.s("${which}_location_id")) ?: refuse("明细缺少${if (which == "from") "来源" else "目标"}库位")

private fun Ctx.checkItemCode(ti: JSONObject, code: String) {
    if (code.isNotEmpty() && listOf(ti.s("item_code"), ti.s("item_barcode")).none { it.equals(code.trim(), true) }) {
        refuse("货品不匹配：当前明细货品为 ${ti.s("item_code")}")
    }
}

private fun Ctx.record(ti: JSONObject, type: String, qty: BigDecimal, extra: JSONObject): JSONObject {
    val op = JSONObject().put("task_item_id", ti.s("id")).put("task_id", ti.s("task_id")).put("company_id", ti.s("company_id"))
        .put("operation_type", type).put("status", "NORMAL").put("quantity", fmt(qty)).put("pieces", fmt(qty))
        .put("item_id", ti.s("item_id")).put("item_unit", ti.s("item_unit")).put("batch_number", ti.s("batch_number"))
        .put("operated_by_name", userName).put("operated_at", nowText())
    extra.keys().forEach { op.put(it, extra.get(it)) }
    return store.insert("task_item_operation", "OP-", op)
}

/** Location/container ends of an operation, by id and code, for the records and their reversal. */
private fun Ctx.ends(srcLoc: String, srcCt: String, dstLoc: String, dstCt: String) = JSONObject()
    .put("source_location_id", srcLoc).put("source_location_code", store.code("location", srcLoc))
    .put("source_container_id", srcCt).put("source_container_code", store.code("container", srcCt))
    .put("target_location_id", dstLoc).put("target_location_code", store.code("location", dstLoc))
    .put("target_container_id", dstCt).put("target_container_code", store.code("container", dstCt))

private fun scanExecute(c: Ctx): JSONObject {
    val d = c.data()
    val rid = d.s("request_id").ifEmpty { d.s("client_request_id") }
    if (rid.isNotEmpty()) c.store.replies["${c.session.userId}|$rid"]?.let { return JSONObject(it) }
    val ti = c.taskItem(d.s("id"))
    if (ti.s("status") == "CANCELLED") refuse("任务已失效：明细已取消")
    if (ti.s("status") == "COMPLETED") refuse("明细已完成，不能继续作业")
    when (ti.s("task_type")) {
        "RECEIVE" -> c.receive(ti, d)
        "PUTAWAY" -> c.putaway(ti, d)
        "PICK" -> c.pick(ti, d)
        "MOVE" -> c.move(ti, d)
        "COUNT" -> c.count(ti, d)
        "PALLETIZE" -> c.palletize(ti, d)
        "UNPALLETIZE" -> c.unpalletize(ti, d)
        "REPALLETIZE" -> c.repalletize(ti, d)
        else -> refuse("不支持的任务类型：${ti.s("task_type")}")
    }
    c.store.refreshTask(ti.s("task_id"))
    val answer = okJson(dup(ti))
    if (rid.isNotEmpty()) c.store.replies["${c.session.userId}|$rid"] = answer.toString()
    return answer
}

private fun Ctx.receive(ti: JSONObject, d: JSONObject) {
    val qty = qtyOf(d)
    val loc = store.byId("location", d.s("location_id"))?.takeIf {
        it.s("warehouse_id") == ti.s("warehouse_id") && it.s("type") == "STAGING_DOCK" &&
            it.s("staging_operation") == "RECEIVING" && it.s("status") == "ENABLED"
    } ?: refuse("收货库位无效，请重新选择收货库位")
    if (qty > remaining(ti)) refuse("超过计划数量：剩余可收 ${fmt(remaining(ti))}")
    val line = store.byId("inbound_order_item", ti.s("document_item_id")) ?: refuse("来源入库单明细不存在")
    val lot = d.s("production_lot_no").trim()
    val pd = d.s("production_date").trim()
    val ed = d.s("expiry_date").trim()
    if (ti.s("item_is_lot_managed") == "1" && lot.isEmpty()) refuse("请输入生产批号")
    if (ti.s("item_is_shelf_life_managed") == "1" && pd.isEmpty()) refuse("请输入生产日期")
    if (pd.isNotEmpty() && ed.isNotEmpty() && pd > ed) refuse("生产日期不能晚于有效期至")
    val serials = d.optJSONArray("serial_numbers")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty()
    if (ti.s("item_is_serial_managed") == "1") {
        if (serials.isEmpty()) refuse("序列号管理的货品请逐个扫描序列号")
        if (BigDecimal(serials.size).compareTo(qty) != 0) refuse("序列号数量必须等于收货数量")
        if (serials.toSet().size != serials.size) refuse("序列号重复")
        serials.forEach { sn ->
            val row = store.rows("serial").firstOrNull { it.s("serial_number").equals(sn, true) } ?: return@forEach
            if (row.s("status") == "IN_STOCK") refuse("序列号 $sn 已收货")
            if (row.s("item_id") != ti.s("item_id")) refuse("序列号 $sn 不属于货品 ${ti.s("item_code")}")
        }
    }
    val box = store.byId("inbound_box", d.s("inbound_box_id"))
    val ct = store.byId("container", d.s("container_id"))
        ?: d.s("container_code").takeIf { it.isNotEmpty() }?.let { store.container(ti.s("warehouse_id"), it) }
    val proto = JSONObject().put("batch_number", lot).put("production_lot_no", lot).put("supplier_lot_no", d.s("supplier_lot_no"))
        .put("production_date", pd).put("expiry_date", ed)
    if (ti.s("item_is_serial_managed") == "1") {
        serials.forEach { sn ->
            val row = store.rows("serial").firstOrNull { it.s("serial_number").equals(sn, true) }
                ?: store.insert("serial", "SN-", JSONObject().put("serial_number", sn).put("item_id", ti.s("item_id")))
            row.put("status", "IN_STOCK").put("location_id", loc.s("id")).put("inbound_order_item_id", line.s("id"))
            store.put(dup(proto).put("serial_number", row.s("serial_number")), ti.s("item_id"), loc.s("id"), ct?.s("id").orEmpty(), BigDecimal.ONE)
        }
    } else {
        store.put(proto, ti.s("item_id"), loc.s("id"), ct?.s("id").orEmpty(), qty)
    }
    listOf("production_lot_no", "supplier_lot_no", "production_date", "expiry_date").forEach { k -> if (d.s(k).isNotEmpty()) ti.put(k, d.s(k)) }
    if (lot.isNotEmpty()) ti.put("batch_number", lot)
    progress(ti, qty)
    line.add("received_quantity", qty)
    store.refreshInboundLine(line)
    record(ti, "RECEIVE", qty, ends("", "", loc.s("id"), ct?.s("id").orEmpty())
        .put("target_container_code", ct?.s("code") ?: box?.s("code") ?: d.s("container_code"))
        .put("scan_code", d.s("scan_code")).put("batch_number", lot).put("request_id", d.s("request_id"))
        .put("serial_numbers", JSONArray(serials)).put("gtin", d.s("gtin")))
}

private fun Ctx.putaway(ti: JSONObject, d: JSONObject) {
    val code = d.s("to_location_code").trim().uppercase()
    if (code.isEmpty()) refuse("请扫描目标库位")
    val to = store.location(ti.s("warehouse_id"), code) ?: refuse("库位不存在：$code")
    if (to.s("status") == "DISABLED") refuse("库位已停用：$code")
    if (to.s("type") == "STAGING_DOCK") refuse("不能上架到暂存位：$code")
    val line = if (ti.s("document_item_id").isEmpty()) null
    else store.byId("inbound_order_item", ti.s("document_item_id")) ?: refuse("来源入库单明细不存在")
    val available = if (line != null) line.q("received_quantity") - line.q("putaway_quantity") else remaining(ti)
    val ctCode = d.s("container_code").trim().uppercase()
    val ct = if (ctCode.isEmpty()) null else store.container(ti.s("warehouse_id"), ctCode) ?: refuse("托盘不存在：$ctCode")
    val from = ct?.s("location_id") ?: loc(ti, "from").s("id")
    val qty = if (ct != null && d.s("actual_quantity").isEmpty()) {
        store.onContainer(ct.s("id"), ti.s("item_id")).min(available).also { if (it.signum() == 0) refuse("托盘 $ctCode 上没有可上架的该货品") }
    } else qtyOf(d)
    if (qty > available) refuse("超过可上架数量：可上架 ${fmt(available)}")
    val ctId = ct?.s("id").orEmpty()
    store.move(ti.s("item_id"), from, ct?.s("id"), null, to.s("id"), ctId, qty)
    progress(ti, qty)
    line?.add("putaway_quantity", qty)
    record(ti, "PUTAWAY", qty, ends(from, ctId, to.s("id"), ctId).put("scan_code", d.s("scan_code")))
}

/** The order item a PICK line works for; the order turns PICKED when all its pick lines are closed. */
private fun Ctx.refreshOrderAfterPick(ti: JSONObject) {
    val order = store.byId("outbound_order", ti.s("document_id")) ?: return
    val lines = store.rows("task_item").filter { it.s("task_type") == "PICK" && it.s("document_id") == order.s("id") }
    if (lines.all(::closed)) {
        if (order.s("status") in listOf("CONFIRMED", "ALLOCATED")) order.put("status", "PICKED")
    } else if (order.s("status") == "PICKED") order.put("status", "ALLOCATED")
}

private fun Ctx.pick(ti: JSONObject, d: JSONObject) {
    val qty = qtyOf(d)
    if (qty > remaining(ti)) refuse("超过待拣数量：待拣 ${fmt(remaining(ti))}")
    val oi = store.byId("outbound_order_item", ti.s("document_item_id")) ?: refuse("来源出库单明细不存在")
    val order = store.byId("outbound_order", oi.s("wms_outbound_order_id"))
    if (order?.s("status") !in listOf("CONFIRMED", "ALLOCATED", "PICKED")) refuse("任务已失效：出库单状态为 ${order?.s("status")}")
    val wh = ti.s("warehouse_id")
    val ctCode = d.s("container_code").trim().uppercase()
    val stCode = d.s("staging_location_code").trim().uppercase()
    if (ctCode.isEmpty() && stCode.isEmpty()) refuse("请扫容器码或选择出库暂存位")
    val staging = if (stCode.isNotEmpty()) store.location(wh, stCode) ?: refuse("暂存位不存在：$stCode")
    else store.byId("location", ti.s("to_location_id")) ?: store.rows("location").firstOrNull {
        it.s("warehouse_id") == wh && it.s("staging_operation") == "SHIPPING" && it.s("is_default") == "1"
    } ?: refuse("没有出库暂存位")
    val src = d.s("source_location_code").trim().let { if (it.isEmpty()) loc(ti, "from") else store.location(wh, it) ?: refuse("库位不存在：$it") }
    val srcCt = d.s("source_container_code").trim().let { if (it.isEmpty()) null else store.container(wh, it) ?: refuse("容器不存在：$it") }
    var ct = if (ctCode.isEmpty()) null else store.container(wh, ctCode)
    if (ct != null && ct.s("status") == "IN_USE" && ct.s("location_id") != staging.s("id")) refuse("容器 $ctCode 不在暂存位 ${staging.s("code")}")
    val serials = d.optJSONArray("serial_numbers")?.let { a -> (0 until a.length()).map { a.optString(it).trim() } }.orEmpty()
    if (ti.s("item_is_serial_managed") == "1") {
        if (BigDecimal(serials.size).compareTo(qty) != 0) refuse("拣货数量必须等于已扫描SN数量")
        serials.forEach { sn ->
            store.rows("inventory").firstOrNull { it.s("serial_number").equals(sn, true) && it.s("location_id") == src.s("id") }
                ?: refuse("序列号 $sn 不在库位 ${src.s("code")}")
        }
    }
    if (ct == null && ctCode.isNotEmpty()) {
        ct = store.insert("container", "CT-", JSONObject().put("warehouse_id", wh).put("company_id", ti.s("company_id"))
            .put("code", ctCode).put("external_code", "").put("type", "CARTON").put("source_type", "WMS").put("status", "EMPTY")
            .put("max_weight_kg", "0").put("max_volume_m3", "0").put("location_id", staging.s("id")))
    }
    val toCt = ct?.s("id").orEmpty()
    if (serials.isNotEmpty()) {
        serials.forEach { sn ->
            val row = store.rows("inventory").first { it.s("serial_number").equals(sn, true) && it.s("location_id") == src.s("id") }
            store.move(ti.s("item_id"), src.s("id"), row.s("container_id"), row.s("batch_number"), staging.s("id"), toCt, BigDecimal.ONE)
            store.rows("serial").firstOrNull { it.s("serial_number").equals(sn, true) }?.put("status", "PICKED")?.put("location_id", staging.s("id"))
        }
    } else {
        store.move(ti.s("item_id"), src.s("id"), srcCt?.s("id"), d.s("source_batch_number").trim(), staging.s("id"), toCt, qty)
    }
    progress(ti, qty)
    if (d.s("finish_short") == "1") ti.put("status", "COMPLETED")
    oi.add("picked_quantity", qty)
    refreshOrderAfterPick(ti)
    record(ti, "PICK", qty, ends(src.s("id"), srcCt?.s("id").orEmpty(), staging.s("id"), toCt)
        .put("batch_number", d.s("source_batch_number")).put("serial_numbers", JSONArray(serials))
        .put("scan_code", d.s("item_code")).put("request_id", d.s("client_request_id")))
}

private fun Ctx.move(ti: JSONObject, d: JSONObject) {
    val qty = qtyOf(d)
    if (qty > remaining(ti)) refuse("超过待移数量：待移 ${fmt(remaining(ti))}")
    val from = loc(ti, "from")
    val to = loc(ti, "to")
    store.move(ti.s("item_id"), from.s("id"), "", ti.s("batch_number"), to.s("id"), "", qty)
    progress(ti, qty)
    record(ti, "MOVE", qty, ends(from.s("id"), "", to.s("id"), ""))
}

private fun Ctx.count(ti: JSONObject, d: JSONObject) {
    val counted = qtyOf(d, zeroOk = true)
    val at = loc(ti, "from")
    val book = store.stock(ti.s("item_id"), at.s("id"), null, ti.s("batch_number")).fold(BigDecimal.ZERO) { a, r -> a + r.q("quantity") }
    val diff = counted - book
    if (diff.signum() > 0) {
        val proto = store.stock(ti.s("item_id"), at.s("id"), null, ti.s("batch_number")).firstOrNull()?.let(::dup)
            ?: JSONObject().put("batch_number", ti.s("batch_number"))
        store.put(proto, ti.s("item_id"), at.s("id"), "", diff)
    } else if (diff.signum() < 0) {
        store.take(ti.s("item_id"), at.s("id"), null, ti.s("batch_number"), diff.negate())
    }
    ti.put("actual_quantity", fmt(counted)).put("status", "COMPLETED")
    record(ti, "COUNT", counted, ends(at.s("id"), "", at.s("id"), "").put("book_quantity", fmt(book)))
}

private fun Ctx.pallet(ti: JSONObject, d: JSONObject): JSONObject {
    val code = d.s("container_code").trim().uppercase()
    if (code.isEmpty()) refuse("请扫托盘码")
    return store.container(ti.s("warehouse_id"), code) ?: refuse("托盘不存在：$code")
}

private fun Ctx.palletize(ti: JSONObject, d: JSONObject) {
    val ct = pallet(ti, d)
    checkItemCode(ti, d.s("item_code"))
    val qty = qtyOf(d)
    if (qty > remaining(ti)) refuse("超过待打托数量：待打托 ${fmt(remaining(ti))}")
    val at = loc(ti, "from")
    if (ct.s("status") == "IN_USE" && ct.s("location_id") != at.s("id")) refuse("托盘 ${ct.s("code")} 不在库位 ${at.s("code")}")
    store.move(ti.s("item_id"), at.s("id"), "", null, at.s("id"), ct.s("id"), qty)
    progress(ti, qty)
    record(ti, "PALLETIZE", qty, ends(at.s("id"), "", at.s("id"), ct.s("id")).put("scan_code", d.s("item_code")))
}

private fun Ctx.unpalletize(ti: JSONObject, d: JSONObject) {
    val ct = pallet(ti, d)
    if (ti.s("container_code").isNotEmpty() && !ti.s("container_code").equals(ct.s("code"), true)) {
        refuse("托盘与任务不符：应为 ${ti.s("container_code")}")
    }
    checkItemCode(ti, d.s("item_code"))
    val onPallet = store.onContainer(ct.s("id"), ti.s("item_id"))
    if (onPallet.signum() == 0) refuse("托盘 ${ct.s("code")} 上没有该货品")
    val qty = if (d.s("actual_quantity").isBlank()) onPallet else qtyOf(d)
    if (qty > onPallet) refuse("超过托盘上的数量：托盘上有 ${fmt(onPallet)}")
    val at = ct.s("location_id")
    store.move(ti.s("item_id"), at, ct.s("id"), null, at, "", qty)
    progress(ti, qty)
    if (ct.s("status") == "EMPTY") ti.put("status", "COMPLETED")
    record(ti, "UNPALLETIZE", qty, ends(at, ct.s("id"), at, ""))
}

private fun Ctx.repalletize(ti: JSONObject, d: JSONObject) {
    val target = pallet(ti, d)
    val codes = d.s("source_container_code").split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
    if (codes.isEmpty()) refuse("请扫来源托盘")
    val sources = codes.map { code ->
        if (code.equals(target.s("code"), true)) refuse("来源托盘不能与目标托盘相同")
        store.container(ti.s("warehouse_id"), code) ?: refuse("来源托盘不存在：$code")
    }
    val content = sources.flatMap { s -> store.rows("inventory").filter { it.s("container_id") == s.s("id") && it.q("quantity").signum() > 0 } }
    if (content.isEmpty()) refuse("来源托盘没有库存")
    val dst = target.s("location_id").ifEmpty { sources.first().s("location_id") }
    var moved = BigDecimal.ZERO
    content.forEach { r ->
        val n = r.q("quantity")
        store.move(r.s("item_id"), r.s("location_id"), r.s("container_id"), r.s("batch_number"), dst, target.s("id"), n)
        if (r.s("item_id") == ti.s("item_id") || ti.s("item_id").isEmpty()) moved += n
    }
    progress(ti, moved)
    record(ti, "REPALLETIZE", moved, ends(sources.first().s("location_id"), sources.first().s("id"), dst, target.s("id"))
        .put("source_container_code", codes.joinToString(",")))
}

/** complete/cancel (reopen) of task items: {"data":[{"id":…}]}. */
private fun cancelCompletion(c: Ctx): JSONObject {
    val out = JSONArray()
    c.dataRows().forEach { r ->
        val ti = c.taskItem(r.s("id"))
        if (ti.s("status") != "COMPLETED") refuse("明细未完成，无需取消完成")
        if (ti.s("task_type") == "PICK" && c.store.byId("outbound_order", ti.s("document_id"))?.s("status") !in listOf("CONFIRMED", "ALLOCATED", "PICKED")) {
            refuse("出库单已进入复核/打包，不能取消完成")
        }
        ti.put("status", if (ti.q("actual_quantity").signum() > 0) "PROCESSING" else "NORMAL")
        if (ti.s("task_type") == "PICK") c.refreshOrderAfterPick(ti)
        c.store.refreshTask(ti.s("task_id"))
        out.put(dup(ti))
    }
    return okJson(out)
}

/** Reverses an operation's stock and quantities: {"data":[{"id":op,"cancel_reason":…}]}. */
private fun cancelOperation(c: Ctx): JSONObject {
    val out = JSONArray()
    c.dataRows().forEach { r ->
        val op = c.find("task_item_operation", r.s("id")) ?: refuse("操作记录不存在")
        if (op.s("status") != "NORMAL") refuse("该记录已取消")
        if (r.s("cancel_reason").isBlank()) refuse("请选择取消原因")
        val ti = c.taskItem(op.s("task_item_id"))
        val qty = op.q("quantity")
        val item = ti.s("item_id")
        val back = { c.store.move(item, op.s("target_location_id"), op.s("target_container_id"), null, op.s("source_location_id"), op.s("source_container_id"), qty) }
        when (op.s("operation_type")) {
            "RECEIVE" -> {
                val line = c.store.byId("inbound_order_item", ti.s("document_item_id"))
                if (line != null && line.q("received_quantity") - qty < line.q("putaway_quantity")) refuse("已上架，不能取消收货")
                val sns = op.optJSONArray("serial_numbers")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
                val have = c.store.stock(item, op.s("target_location_id"), op.s("target_container_id"), op.s("batch_number").ifEmpty { null })
                    .filter { sns.isEmpty() || it.s("serial_number") in sns }.fold(BigDecimal.ZERO) { a, x -> a + x.q("quantity") }
                if (have < qty) refuse("收货库存已上架或移动，不能取消收货")
                if (sns.isEmpty()) c.store.take(item, op.s("target_location_id"), op.s("target_container_id"), op.s("batch_number").ifEmpty { null }, qty)
                sns.forEach { sn ->
                    c.store.rows("inventory").removeAll { it.s("serial_number") == sn && it.s("location_id") == op.s("target_location_id") }
                    c.store.rows("serial").firstOrNull { it.s("serial_number") == sn }?.put("status", "EXPECTED")?.put("location_id", "")
                }
                c.store.syncContainer(op.s("target_container_id"))
                line?.add("received_quantity", qty.negate())?.let { c.store.refreshInboundLine(it) }
            }
            "PUTAWAY" -> { back(); c.store.byId("inbound_order_item", ti.s("document_item_id"))?.add("putaway_quantity", qty.negate()) }
            "PICK" -> {
                val oi = c.store.byId("outbound_order_item", ti.s("document_item_id"))
                if (c.store.byId("outbound_order", ti.s("document_id"))?.s("status") !in listOf("CONFIRMED", "ALLOCATED", "PICKED")) {
                    refuse("出库单已进入复核/打包，不能取消拣货")
                }
                back()
                oi?.add("picked_quantity", qty.negate())
            }
            "MOVE", "PALLETIZE", "UNPALLETIZE" -> back()
            else -> refuse("该类型操作不支持取消")
        }
        op.put("status", "CANCELLED").put("cancelled_by_name", c.userName).put("cancelled_at", nowText()).put("cancel_reason", r.s("cancel_reason"))
        progress(ti, qty.negate())
        if (ti.s("task_type") == "PICK") c.refreshOrderAfterPick(ti)
        c.store.refreshTask(ti.s("task_id"))
        out.put(JSONObject().put("id", op.s("id")).put("status", "CANCELLED").put("task_item_id", ti.s("id"))
            .put("actual_quantity", ti.s("actual_quantity")).put("item_status", ti.s("status")))
    }
    return okJson(out)
}

private val RECORD_FIELDS = listOf("document_type", "document_id", "document_number", "record_status", "exception_level", "summary")

private fun addException(c: Ctx): JSONObject {
    val d = c.data()
    val ti = c.taskItem(d.s("id"))
    val entries = d.optJSONObject("EXCEPTION_RECORD")?.optJSONArray("EXCEPTION_RECORD_ITEM")?.objects().orEmpty()
    if (entries.isEmpty()) refuse("请填写异常明细")
    val qtys = entries.map { e ->
        if (e.s("exception_type").isEmpty()) refuse("请选择异常类型")
        qtyOf(e, "exception_qty")
    }
    val rec = c.store.rows("exception_record").firstOrNull { it.s("document_id") == ti.s("document_id") && it.s("record_status") == "OPEN" }
        ?: c.store.insert("exception_record", "EXR-", JSONObject().put("company_id", ti.s("company_id"))
            .put("document_type", ti.s("document_type")).put("document_id", ti.s("document_id")).put("document_number", ti.s("document_number"))
            .put("record_status", "OPEN").put("exception_level", "NORMAL").put("summary", "收货异常")
            .put("created_by_name", c.userName).put("created_at", nowText()))
    entries.forEachIndexed { i, e ->
        val row = JSONObject().put("exception_record_id", rec.s("id")).put("company_id", ti.s("company_id")).put("task_item_id", ti.s("id"))
            .put("document_item_id", ti.s("document_item_id")).put("document_item_number", ti.s("line_no"))
            .put("item_id", ti.s("item_id")).put("item_code", ti.s("item_code")).put("item_name", ti.s("item_name"))
            .put("exception_qty", fmt(qtys[i])).put("handled_status", "PENDING").put("created_by_name", c.userName).put("created_at", nowText())
        listOf("exception_type", "exception_unit", "disposition", "detail", "reason", "responsible_party", "claim_amount").forEach { row.put(it, e.s(it)) }
        c.store.insert("exception_record_item", "EXI-", row)
        ti.add("damaged_quantity", qtys[i])
    }
    return okJson(JSONObject().put("id", rec.s("id")).put("damaged_quantity", ti.s("damaged_quantity")))
}

private fun listExceptions(c: Ctx): JSONObject {
    val rows = c.store.scoped("exception_record_item", c.company).map { e ->
        val rec = c.store.byId("exception_record", e.s("exception_record_id")) ?: JSONObject()
        dup(e).apply { RECORD_FIELDS.forEach { put(it, rec.s(it)) } }
    }
    return c.store.page(rows, c.p)
}

private fun deleteExceptions(c: Ctx): JSONObject {
    val out = JSONArray()
    c.dataRows().forEach { r ->
        val e = c.find("exception_record_item", r.s("id")) ?: refuse("异常记录不存在")
        if (e.s("handled_status") != "PENDING") refuse("异常已处理，不能删除")
        c.store.byId("task_item", e.s("task_item_id"))?.add("damaged_quantity", e.q("exception_qty").negate())
        c.store.rows("exception_record_item").remove(e)
        if (c.store.rows("exception_record_item").none { it.s("exception_record_id") == e.s("exception_record_id") }) {
            c.store.rows("exception_record").removeAll { it.s("id") == e.s("exception_record_id") }
        }
        out.put(JSONObject().put("id", e.s("id")))
    }
    return okJson(out)
}
