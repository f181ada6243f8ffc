/*
 * Holds the fixed tables the scan app talks to its backend with: endpoint paths, menu names, task
 * and page keys, dictionary keys, filter operators and column lists. It also builds org.json
 * request bodies from them and reads result rows back. A menu name maps through MENU_TO_TASK_KEY
 * to a key, and that key picks a display title. resolveApi swaps in a session-supplied path,
 * falling back to a PATH_ constant. Outbound steps are gated by canOutbound* on the order status.
 * Their request bodies wrap one row as {"data":[row]}, and the parse* functions read only the
 * first row of "data" in the response.
 */
package com.kj.gun.net

import com.kj.gun.data.SessionStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 后端接口路径、菜单名、字典键与请求参数构造。 */
object Api {
    /**
     * Absolute backend paths, unlike the menu names below, which are keys looked up in the session
     * by resolveApi.
     */
    const val COMPANY_SWITCH = "/api/v3/company/switch"
    const val LOGIN = "/api/v3/login"

    /**
     * Task keys are upper case because isNonTaskPageKey, taskTitle and taskShortTitle upper-case
     * their input before comparing, so a lower-case constant here would never match.
     */
    const val TASK_RECEIVE = "RECEIVE"
    const val TASK_PUTAWAY = "PUTAWAY"
    const val TASK_PICK = "PICK"
    const val TASK_SHIP = "SHIP"
    const val TASK_MOVE = "MOVE"
    const val TASK_COUNT = "COUNT"
    const val TASK_PALLETIZE = "PALLETIZE"
    const val TASK_UNPALLETIZE = "UNPALLETIZE"
    const val TASK_REPALLETIZE = "REPALLETIZE"
    /**
     * Page keys that share MENU_TO_TASK_KEY with the task keys but are not task types;
     * isNonTaskPageKey tells them apart.
     */
    const val KEY_ITEM_QUERY = "ITEM_QUERY"
    const val KEY_OUTBOUND_WORK = "OUTBOUND_WORK"
    /**
     * Lower-case keys, kept apart from the upper-case task and page keys; none of the upper-casing
     * lookups in this object compare against them.
     */
    const val KEY_BOX_MANDATORY = "box_mandatory"
    const val KEY_ENABLE_CONTAINER_BOX = "enable_container_box"
    const val KEY_ENABLE_GTIN_SCAN = "enable_gtin_scan"

    /**
     * Menu names of the scan pages; all but MENU_GUN_HOME appear as keys of MENU_TO_TASK_KEY, so
     * taskKeyOfMenu returns "" for the home menu.
     */
    const val MENU_GUN_HOME = "km_wms_scan_workbench_mg"
    const val MENU_GUN_RECEIVE = "km_wms_gun_receive_mg"
    const val MENU_GUN_PUTAWAY = "km_wms_gun_putaway_mg"
    const val MENU_GUN_PICK = "km_wms_gun_pick_mg"
    const val MENU_GUN_SHIP = "km_wms_gun_ship_mg"
    const val MENU_GUN_MOVE = "km_wms_gun_move_mg"
    const val MENU_GUN_COUNT = "km_wms_gun_count_mg"
    const val MENU_GUN_ITEM_QUERY = "km_wms_gun_item_query_mg"
    const val MENU_GUN_OUTBOUND_WORK = "km_wms_gun_outbound_work_mg"
    const val MENU_GUN_PALLETIZE = "km_wms_gun_palletize_mg"
    const val MENU_GUN_UNPALLETIZE = "km_wms_gun_unpalletize_mg"
    const val MENU_GUN_REPALLETIZE = "km_wms_gun_repalletize_mg"

    /**
     * Menu names that resolveApi can look up in the session to get a path, most paired by name
     * with a PATH_ constant used as the fallback.
     */
    const val MENU_WMS_ITEM_PACK_GTIN_RESOLVE = "km_wms_item_pack_gtin_resolve"
    const val MENU_WMS_CONTAINER_INSERT = "km_wms_container_insert"
    const val MENU_WMS_CONTAINER_LIST_QUERY = "km_wms_container_list_query"
    const val MENU_WMS_INVENTORY_LIST_QUERY = "km_wms_inventory_list_query"
    const val MENU_WMS_LOCATION_RECEIVING_LIST_QUERY = "km_wms_location_receiving_list_query"
    const val MENU_WMS_BARCODE_RESOLVE = "km_wms_barcode_resolve"
    const val MENU_WMS_LOCATION_LIST_QUERY = "km_wms_location_list_query"
    const val MENU_WMS_INBOUND_ORDER_ITEM_SCAN_MATCH = "km_wms_task_item_scan_match"
    const val MENU_WMS_OUTBOUND_ORDER_LIST_QUERY = "km_wms_outbound_order_list_query"
    const val MENU_WMS_OUTBOUND_ORDER_ITEM_LIST_QUERY = "km_wms_outbound_order_item_list_query"
    const val MENU_WMS_OUTBOUND_ORDER_REVIEW = "km_wms_outbound_order_review"
    const val MENU_WMS_OUTBOUND_ORDER_PACKAGE_CREATE = "km_wms_outbound_order_package_create"
    const val MENU_WMS_OUTBOUND_ORDER_PACK = "km_wms_outbound_order_pack"
    const val MENU_WMS_OUTBOUND_ORDER_LOAD = "km_wms_outbound_order_load"
    const val MENU_WMS_OUTBOUND_ORDER_COMPLETE = "km_wms_outbound_order_complete"
    const val MENU_TASK_LIST_QUERY = "km_wms_task_list_query"
    const val MENU_TASK_ITEM_LIST_QUERY = "km_wms_task_item_list_query"
    const val MENU_TASK_ITEM_SCAN_EXECUTE = "km_wms_task_item_scan_execute"
    const val MENU_TASK_ITEM_COMPLETE = "km_wms_task_item_complete"
    const val MENU_TASK_ITEM_COMPLETE_CANCEL = "km_wms_task_item_complete_cancel"
    const val MENU_TASK_ITEM_OPERATION_LIST_QUERY = "km_wms_task_item_operation_list_query"
    const val MENU_TASK_ITEM_OPERATION_CANCEL = "km_wms_task_item_operation_cancel"
    const val MENU_TASK_ITEM_RECEIVE_EXCEPTION_ADD = "km_wms_task_item_receive_exception_add"
    const val MENU_EXCEPTION_RECORD_ITEM_LIST_QUERY = "km_exception_record_item_list_query"
    const val MENU_EXCEPTION_RECORD_ITEM_DELETE = "km_exception_record_item_delete"
    const val MENU_INBOUND_ORDER_ITEM_LIST_QUERY = "km_wms_inbound_order_item_list_query"
    const val MENU_INBOUND_CTR_BOX_ITEM_LIST_QUERY = "km_wms_inbound_ctr_box_item_list_query"

    /**
     * Matched against location data as plain strings, so their case must match the backend values
     * exactly.
     */
    const val WMS_LOCATION_TYPE_STAGING_DOCK = "STAGING_DOCK"
    const val WMS_LOCATION_STATUS_DISABLED = "DISABLED"
    const val MENU_INBOUND_ORDER_TRANSPORT_LIST_QUERY = "km_wms_inbound_order_transport_list_query"
    const val MENU_INBOUND_ORDER_TRANSPORT_VERIFY = "km_wms_inbound_order_transport_verify"

    /**
     * Fallback endpoint paths for resolveApi, used when the session supplies no path for the
     * matching menu name.
     */
    const val PATH_WMS_INBOUND_ORDER_ITEM_SCAN_MATCH = "/api/v3/wms/inbound/order/item/scan/match"
    const val PATH_WMS_ITEM_PACK_GTIN_RESOLVE = "/api/v3/wms/item/pack/gtin/resolve"
    const val PATH_WMS_CONTAINER_INSERT = "/api/v3/wms/container/insert"
    const val PATH_WMS_CONTAINER_LIST_QUERY = "/api/v3/wms/container/list/query"
    const val PATH_WMS_INVENTORY_LIST_QUERY = "/api/v3/wms/inventory/list/query"
    const val PATH_WMS_LOCATION_RECEIVING_LIST_QUERY = "/api/v3/wms/location/receiving/list/query"
    const val PATH_WMS_BARCODE_RESOLVE = "/api/v3/wms/barcode/resolve"
    const val PATH_WMS_LOCATION_LIST_QUERY = "/api/v3/wms/location/list/query"
    const val PATH_WMS_OUTBOUND_ORDER_LIST_QUERY = "/api/v3/wms/outbound/order/list/query"
    const val PATH_WMS_OUTBOUND_ORDER_ITEM_LIST_QUERY = "/api/v3/wms/outbound/order/item/list/query"
    const val PATH_WMS_OUTBOUND_ORDER_REVIEW = "/api/v3/wms/outbound/order/review"
    const val PATH_WMS_OUTBOUND_ORDER_PACKAGE_CREATE = "/api/v3/wms/outbound/order/package/create"
    const val PATH_WMS_OUTBOUND_ORDER_PACK = "/api/v3/wms/outbound/order/pack"
    const val PATH_WMS_OUTBOUND_ORDER_LOAD = "/api/v3/wms/outbound/order/load"
    const val PATH_WMS_OUTBOUND_ORDER_COMPLETE = "/api/v3/wms/outbound/order/complete"
    const val PATH_TASK_LIST_QUERY = "/api/v3/wms/task/list/query"
    const val PATH_TASK_ITEM_LIST_QUERY = "/api/v3/wms/task/item/list/query"
    const val PATH_TASK_ITEM_SCAN_EXECUTE = "/api/v3/wms/task/item/scan/execute"
    const val PATH_TASK_ITEM_COMPLETE = "/api/v3/wms/task/item/complete"
    const val PATH_TASK_ITEM_COMPLETE_CANCEL = "/api/v3/wms/task/item/complete/cancel"
    const val PATH_TASK_ITEM_OPERATION_LIST_QUERY = "/api/v3/wms/task/item/operation/list/query"
    const val PATH_TASK_ITEM_OPERATION_CANCEL = "/api/v3/wms/task/item/operation/cancel"
    const val PATH_TASK_ITEM_RECEIVE_EXCEPTION_ADD = "/api/v3/wms/task/item/receive/exception/add"
    const val PATH_EXCEPTION_RECORD_ITEM_LIST_QUERY = "/api/v3/exception/record/item/list/query"
    const val PATH_EXCEPTION_RECORD_ITEM_DELETE = "/api/v3/exception/record/item/delete"
    const val PATH_INBOUND_ORDER_ITEM_LIST_QUERY = "/api/v3/wms/inbound/order/item/list/query"
    const val PATH_INBOUND_CTR_BOX_ITEM_LIST_QUERY = "/api/v3/wms/inbound/ctr/box/item/list/query"

    /**
     * Dictionary keys naming code lists such as task type or outbound order status.
     */
    const val DICT_TASK_TYPE = "wms_task_type"
    const val DICT_TASK_STATUS = "wms_task_status"
    const val DICT_OPERATION_STATUS = "wms_task_item_operation_status"
    const val DICT_EXCEPTION_TYPE = "exception_type"
    const val DICT_EXCEPTION_RECORD_STATUS = "exception_record_status"
    const val DICT_DAMAGE_DISPOSITION = "damage_disposition"
    const val DICT_TRANSPORT_TYPE = "transport_type"
    const val DICT_WMS_INVENTORY_STATUS = "wms_inventory_status"
    const val DICT_WMS_OUTBOUND_ORDER_STATUS = "wms_outbound_order_status"

    /**
     * Operator strings placed in the "op" field of filter objects; taskFilter and the outbound
     * query builders use OP_EQ and OP_NOT_IN.
     */
    const val OP_EQ = "eq"
    const val OP_NOT_IN = "notin"
    const val OP_OR = "or"
    const val OP_DESC = "DESC"

    /**
     * Compared after trim and upper-case in defaultOutboundPackMode, and the two pack modes are
     * the only values the package-create body will carry as pack_mode.
     */
    const val TRANSPORT_TYPE_EXPRESS = "EXP"
    const val PACK_MODE_CARTON = "CARTON"
    const val PACK_MODE_PALLET = "PALLET"

    /**
     * The item query fetches one page of up to 500 rows, while order lookups ask for up to 5 rows
     * per page.
     */
    private const val OUTBOUND_ITEM_PAGE_SIZE = 500
    private const val OUTBOUND_QUERY_PAGE_SIZE = 5

    /** [RECEIVE, PUTAWAY, PICK, SHIP, MOVE, COUNT, PALLETIZE, UNPALLETIZE, REPALLETIZE] */
    val TASK_KEYS = listOf(
        TASK_RECEIVE, TASK_PUTAWAY, TASK_PICK, TASK_SHIP, TASK_MOVE,
        TASK_COUNT, TASK_PALLETIZE, TASK_UNPALLETIZE, TASK_REPALLETIZE,
    )

    /**
     * Outbound order statuses. The canOutbound* checks compare against these after trimming and
     * upper-casing the input.
     */
    const val OUTBOUND_STATUS_DRAFT = "DRAFT"
    const val OUTBOUND_STATUS_CONFIRMED = "CONFIRMED"
    const val OUTBOUND_STATUS_ALLOCATED = "ALLOCATED"
    const val OUTBOUND_STATUS_PICKED = "PICKED"
    const val OUTBOUND_STATUS_REVIEWED = "REVIEWED"
    const val OUTBOUND_STATUS_PACKED = "PACKED"
    const val OUTBOUND_STATUS_LOADED = "LOADED"
    const val OUTBOUND_STATUS_COMPLETED = "COMPLETED"
    const val OUTBOUND_STATUS_CANCELLED = "CANCELLED"

    /**
     * Fallback paths for inbound transport list and verify, paired by name with the two
     * MENU_INBOUND_ORDER_TRANSPORT_ names above.
     */
    const val PATH_INBOUND_ORDER_TRANSPORT_LIST_QUERY = "/api/v3/wms/inbound/order/transport/list/query"
    const val PATH_INBOUND_ORDER_TRANSPORT_VERIFY = "/api/v3/wms/inbound/order/transport/verify"

    /**
     * Column names, each of which must match a backend column exactly. In this object,
     * COUNT_FIELDS and the two OUTBOUND_ lists are the ones sent, as the "fields" array of query
     * bodies via JSONArray(list).
     */
    val TASK_FIELDS = listOf(
        "id", "number", "warehouse_id", "warehouse_name", "customer_name", "document_type",
        "document_number", "container_code", "type", "status", "assigned_to_name", "created_at", "remark",
    )

    /**
     * Short id-plus-quantity column lists, smaller than the full field lists that follow.
     */
    val TASK_ITEM_QTY_FIELDS = listOf("id", "plan_quantity", "actual_quantity")

    val TASK_ITEM_FIELDS = listOf(
        "id", "task_id", "task_type", "document_type", "document_id", "document_item_id", "document_number",
        "warehouse_id", "item_id", "item_code", "item_name", "item_barcode", "item_is_serial_managed",
        "item_is_lot_managed", "item_is_shelf_life_managed", "item_shelf_life_days", "production_lot_no",
        "supplier_lot_no", "production_date", "expiry_date", "item_spec", "item_model", "item_unit", "pack_id",
        "pack_name", "uom_code", "uom_rate", "batch_number", "serial_number", "customer_name",
        "from_location_id", "from_location_code", "to_location_id", "to_location_code", "container_id",
        "plan_quantity", "actual_quantity", "damaged_quantity", "status", "remark", "line_no",
    )

    val INBOUND_ITEM_QTY_FIELDS = listOf("id", "received_quantity", "putaway_quantity")

    val TASK_ITEM_OPERATION_FIELDS = listOf(
        "id", "task_item_id", "operation_type", "status", "quantity", "pieces", "item_unit", "pack_name",
        "uom_code", "scan_code", "source_location_code", "target_location_code", "source_container_code",
        "target_container_code", "batch_number", "operated_by_name", "operated_at", "cancelled_by_name",
        "cancelled_at", "cancel_reason",
    )

    val EXCEPTION_ITEM_FIELDS = listOf(
        "id", "exception_record_id", "document_item_id", "document_item_number", "item_id", "item_code",
        "item_name", "exception_type", "exception_qty", "exception_unit", "reason", "detail", "handled_status",
        "handled_at", "handled_by_name", "handled_remark", "disposition", "responsible_party", "claim_amount",
        "created_by_name", "created_at", "document_type", "document_id", "document_number", "record_status",
        "exception_level", "summary",
    )

    val COUNT_FIELDS = listOf("id", "type", "status")

    /**
     * Sent by outboundItemListParams as the item columns of an outbound order.
     */
    val OUTBOUND_ORDER_ITEM_FIELDS = listOf("id", "item_code", "barcode", "plan_quantity", "picked_quantity", "status")

    /**
     * Sent by every outbound order lookup built through outboundQueryParams.
     */
    val OUTBOUND_ORDER_FIELDS = listOf(
        "id", "number", "status", "transport_type", "customer_name", "warehouse_name", "total_plan_quantity",
        "total_picked_quantity", "total_actual_quantity", "completed_time", "remark",
    )

    /**
     * The match ignores case, so "item_query" and "Outbound_Work" both return true, while any task
     * key returns false.
     */
    fun isNonTaskPageKey(key: String) =
        key.uppercase() == KEY_ITEM_QUERY || key.uppercase() == KEY_OUTBOUND_WORK

    /**
     * linkedMapOf keeps insertion order, so iterating this map follows the menu order written
     * here. It maps to both task keys and the two page keys.
     */
    val MENU_TO_TASK_KEY: Map<String, String> = linkedMapOf(
        MENU_GUN_RECEIVE to TASK_RECEIVE,
        MENU_GUN_PUTAWAY to TASK_PUTAWAY,
        MENU_GUN_PICK to TASK_PICK,
        MENU_GUN_SHIP to TASK_SHIP,
        MENU_GUN_MOVE to TASK_MOVE,
        MENU_GUN_COUNT to TASK_COUNT,
        MENU_GUN_ITEM_QUERY to KEY_ITEM_QUERY,
        MENU_GUN_OUTBOUND_WORK to KEY_OUTBOUND_WORK,
        MENU_GUN_PALLETIZE to TASK_PALLETIZE,
        MENU_GUN_UNPALLETIZE to TASK_UNPALLETIZE,
        MENU_GUN_REPALLETIZE to TASK_REPALLETIZE,
    )

    /**
     * An unknown menu name yields "", and taskTitle("") then falls to its default title.
     */
    fun taskKeyOfMenu(menuName: String): String = MENU_TO_TASK_KEY[menuName] ?: ""

    /**
     * Upper-cases the key before matching, so "pick" and "PICK" give the same title. Any unmatched
     * key, including "", gets the generic list title.
     */
    fun taskTitle(key: String): String = when (key.uppercase()) {
        TASK_RECEIVE -> "入库收货"
        TASK_PUTAWAY -> "入库上架"
        TASK_PICK -> "出库拣货"
        TASK_SHIP -> "出库发货"
        TASK_MOVE -> "移库任务"
        TASK_COUNT -> "盘点任务"
        TASK_PALLETIZE -> "打托作业"
        TASK_UNPALLETIZE -> "拆托作业"
        TASK_REPALLETIZE -> "重组托"
        KEY_ITEM_QUERY -> "货品查询"
        KEY_OUTBOUND_WORK -> "出库作业"
        else -> "任务列表"
    }

    /**
     * Short labels. KEY_ITEM_QUERY has no branch here, so it falls to the generic default, unlike
     * in taskTitle.
     */
    fun taskShortTitle(key: String): String = when (key.uppercase()) {
        TASK_RECEIVE -> "收货"
        TASK_PUTAWAY -> "上架"
        TASK_PICK -> "拣货"
        TASK_SHIP -> "发货"
        TASK_MOVE -> "移库"
        TASK_COUNT -> "盘点"
        TASK_PALLETIZE -> "打托"
        TASK_UNPALLETIZE -> "拆托"
        TASK_REPALLETIZE -> "重组托"
        KEY_OUTBOUND_WORK -> "出库"
        else -> "任务"
    }

    /** item_is_serial_managed 是否为序列号物品（1 或 "true" → true）。 */
    fun isSerialManaged(item: JSONObject): Boolean = when (val value = item.opt("item_is_serial_managed")) {
        // org.json's opt returns Kotlin null only for a missing key. A JSON null arrives as
        // JSONObject.NULL and lands in the else branch, also false. A Number is truncated by
        // toInt, so 1.9 counts as true and 0.5 as false.
        null -> false
        is Number -> value.toInt() == 1
        is Boolean -> value
        is String -> value.trim() == "1" || value.trim().equals("true", ignoreCase = true)
        else -> false
    }

    /** item_is_lot_managed 是否为批次管理（1 或 "true" → true）。 */
    fun isLotManaged(item: JSONObject): Boolean = when (val value = item.opt("item_is_lot_managed")) {
        // Same parsing as isSerialManaged, on a different key: " TRUE " trims to "TRUE" and counts
        // as true, while "yes" counts as false.
        null -> false
        is Number -> value.toInt() == 1
        is Boolean -> value
        is String -> value.trim() == "1" || value.trim().equals("true", ignoreCase = true)
        else -> false
    }

    /** item_is_shelf_life_managed 是否为保质期管理（1 或 "true" → true）。 */
    fun isShelfLifeManaged(item: JSONObject): Boolean = when (val value = item.opt("item_is_shelf_life_managed")) {
        // Same parsing again: the number 1, the boolean true, "1" or "true" in any case mean
        // managed. Every other value, and a missing key, means not managed.
        null -> false
        is Number -> value.toInt() == 1
        is Boolean -> value
        is String -> value.trim() == "1" || value.trim().equals("true", ignoreCase = true)
        else -> false
    }

    /**
     * Builds two filters: type equals the given value, and status not in COMPLETED or CANCELLED,
     * so only open tasks of that type match.
     */
    @Throws(JSONException::class)
    fun taskFilter(type: String): JSONArray =
        JSONArray()
            .put(JSONObject().put("field", "type").put("value", type).put("op", OP_EQ))
            .put(JSONObject().put("field", "status")
                .put("values", JSONArray().put("COMPLETED").put("CANCELLED"))
                .put("op", OP_NOT_IN))

    /**
     * Requests page 1 with a page size of 1 and includeSummary set, using the open-task filter
     * from taskFilter and only the COUNT_FIELDS columns.
     */
    fun taskCountParams(type: String): JSONObject =
        JSONObject()
            .put("filters", taskFilter(type))
            .put("fields", JSONArray(COUNT_FIELDS))
            .put("page", 1)
            .put("pageSize", 1)
            .put("includeSummary", true)

    /**
     * Unknown statuses are returned trimmed but not upper-cased, so " shipped " shows as
     * "shipped".
     */
    fun outboundStatusText(status: String): String = when (status.trim().uppercase()) {
        "CONFIRMED" -> "已确认"
        "PICKED" -> "已拣货"
        "REVIEWED" -> "已复核"
        "PACKED" -> "已打包"
        "LOADED" -> "已装车"
        "ALLOCATED" -> "已分配"
        "DRAFT" -> "草稿"
        "COMPLETED" -> "已完成"
        "CANCELLED" -> "已取消"
        else -> status.trim()
    }

    /**
     * Only PALLET and CARTON get a label; any other mode is shown trimmed as given.
     */
    fun packModeText(mode: String): String = when (mode.trim().uppercase()) {
        "PALLET" -> "打托"
        "CARTON" -> "装箱"
        else -> mode.trim()
    }

    /**
     * Status is trimmed and upper-cased before matching, so the OUTBOUND_STATUS_ constants must
     * stay upper case. Review needs the goods picked.
     */
    fun canOutboundReview(status: String): Boolean = when (status.trim().uppercase()) {
        // Only PICKED passes, so a REVIEWED order cannot be reviewed again; DRAFT, CONFIRMED and
        // ALLOCATED are also rejected.
        OUTBOUND_STATUS_PICKED -> true
        else -> false
    }

    /**
     * Packing may skip review: both REVIEWED and PICKED pass. Example: " picked" trims and
     * upper-cases to PICKED, giving true.
     */
    fun canOutboundPack(status: String): Boolean = when (status.trim().uppercase()) {
        OUTBOUND_STATUS_REVIEWED, OUTBOUND_STATUS_PICKED -> true
        else -> false
    }

    /**
     * Loading accepts any status from PICKED onward up to PACKED; LOADED itself does not pass, so
     * an order is not loaded twice by this check.
     */
    fun canOutboundLoad(status: String): Boolean = when (status.trim().uppercase()) {
        OUTBOUND_STATUS_PACKED, OUTBOUND_STATUS_REVIEWED, OUTBOUND_STATUS_PICKED -> true
        else -> false
    }

    /**
     * Completion accepts PICKED, REVIEWED, PACKED or LOADED, so the pack and load steps are not
     * required. COMPLETED and CANCELLED give false.
     */
    fun canOutboundComplete(status: String): Boolean = when (status.trim().uppercase()) {
        OUTBOUND_STATUS_LOADED, OUTBOUND_STATUS_PACKED, OUTBOUND_STATUS_PICKED,
        OUTBOUND_STATUS_REVIEWED -> true
        else -> false
    }

    /**
     * The order's own mode wins when it normalizes to CARTON or PALLET. Otherwise the transport
     * type decides. Examples: (" carton ", any) gives CARTON; ("", "exp") gives CARTON; ("",
     * "TRUCK") gives PALLET.
     */
    fun defaultOutboundPackMode(orderPackMode: String, transportType: String): String {
        val orderMode = orderPackMode.trim().uppercase()
        return if (orderMode == "CARTON" || orderMode == "PALLET") orderMode
        else when (transportType.trim().uppercase()) {
            TRANSPORT_TYPE_EXPRESS -> "CARTON"
            else -> "PALLET"
        }
    }

    /**
     * Shared body for single-order lookups: one equality filter on the given field, the
     * OUTBOUND_ORDER_FIELDS columns, page 1 of up to 5 rows, and includeSummary.
     */
    private fun outboundQueryParams(field: String, value: String): JSONObject =
        JSONObject()
            .put("filters", JSONArray()
                .put(JSONObject().put("field", field).put("value", value).put("op", OP_EQ)))
            .put("fields", JSONArray(OUTBOUND_ORDER_FIELDS))
            .put("page", 1)
            .put("pageSize", OUTBOUND_QUERY_PAGE_SIZE)
            .put("includeSummary", true)

    /**
     * customerNumber switches the filter column from "number" to "customer_number". The value is
     * passed without trimming.
     */
    fun outboundQueryByNumberParams(number: String, customerNumber: Boolean = false): JSONObject =
        outboundQueryParams(if (customerNumber) "customer_number" else "number", number)

    fun outboundQueryByIdParams(id: String): JSONObject =
        outboundQueryParams("id", id)

    /**
     * Filters by the order id on wms_outbound_order_id and asks for a single page of up to 500
     * item rows, without includeSummary.
     */
    fun outboundItemListParams(orderId: String): JSONObject =
        JSONObject()
            .put("filters", JSONArray()
                .put(JSONObject().put("field", "wms_outbound_order_id").put("value", orderId).put("op", OP_EQ)))
            .put("fields", JSONArray(OUTBOUND_ORDER_ITEM_FIELDS))
            .put("page", 1)
            .put("pageSize", OUTBOUND_ITEM_PAGE_SIZE)

    /**
     * review_remark is added only for a non-empty remark, and the remark is not trimmed.
     */
    fun outboundReviewParams(id: String, remark: String = ""): JSONObject {
        val row = JSONObject().put("id", id)
        if (remark.isNotEmpty()) row.put("review_remark", remark)
        return JSONObject().put("data", JSONArray().put(row))
    }

    /**
     * The code is trimmed. pack_mode is sent only when the normalized mode is PALLET or CARTON, so
     * "pallet " becomes PALLET while "BOX" or "" leaves the key out.
     */
    fun outboundPackageCreateParams(id: String, code: String, packMode: String): JSONObject {
        val row = JSONObject().put("id", id).put("code", code.trim())
        val mode = packMode.trim().uppercase()
        if (mode == "PALLET" || mode == "CARTON") row.put("pack_mode", mode)
        return JSONObject().put("data", JSONArray().put(row))
    }

    /**
     * items is placed into the row as given. Each element is expected in the shape built by
     * outboundPackItemParams: {"id": itemId, "quantity": text}.
     */
    fun outboundPackParams(id: String, code: String, items: JSONArray): JSONObject {
        val row = JSONObject().put("id", id).put("code", code.trim()).put("items", items)
        return JSONObject().put("data", JSONArray().put(row))
    }

    /**
     * The quantity stays a trimmed string, not a number, so " 3 " is sent as "3".
     */
    fun outboundPackItemParams(itemId: String, quantity: String): JSONObject =
        JSONObject().put("id", itemId).put("quantity", quantity.trim())

    /**
     * A blank or whitespace-only package code omits package_code entirely instead of sending "".
     */
    fun outboundLoadParams(id: String, packageCode: String = ""): JSONObject {
        val row = JSONObject().put("id", id)
        val code = packageCode.trim()
        if (code.isNotEmpty()) row.put("package_code", code)
        return JSONObject().put("data", JSONArray().put(row))
    }

    /**
     * The smallest of the outbound bodies: just the order id wrapped as {"data":[{"id":id}]}.
     */
    fun outboundCompleteParams(id: String): JSONObject =
        JSONObject().put("data", JSONArray().put(JSONObject().put("id", id)))

    /**
     * Result rows keep the backend values as strings, except the package counts in
     * OutboundLoadResult, which are parsed to Int.
     */
    data class OutboundPackageResult(val packageId: String, val packageCode: String, val status: String)
    data class OutboundPackResult(
        val status: String,
        val packageCode: String,
        val packedTotal: String,
        val pickedTotal: String,
        val remainingTotal: String,
    )
    data class OutboundLoadResult(val status: String, val packageTotal: Int, val packageScanned: Int)

    /**
     * Returns null when body is null, "data" is missing or not an array, the first element is not
     * an object, or package_code is empty. Only the code is required; id and status may be "".
     */
    fun parseOutboundPackageResult(body: JSONObject?): OutboundPackageResult? {
        val row = firstDataRow(body) ?: return null
        val code = row.optString("package_code")
        if (code.isEmpty()) return null
        return OutboundPackageResult(row.optString("package_id"), code, row.optString("status"))
    }

    /**
     * optJSONArray gives null for a missing or non-array "data", and optJSONObject(0) gives null
     * for an empty array or a non-object first element, so any such shape ends as null. Rows after
     * the first are ignored.
     */
    private fun firstDataRow(body: JSONObject?): JSONObject? =
        body?.optJSONArray("data")?.optJSONObject(0)

    /**
     * A row counts as a result if either status or packed_total is non-empty. The remaining fields
     * may come back as "".
     */
    fun parseOutboundPackResult(body: JSONObject?): OutboundPackResult? {
        val row = firstDataRow(body) ?: return null
        val status = row.optString("status")
        val packed = row.optString("packed_total")
        if (status.isEmpty() && packed.isEmpty()) return null
        return OutboundPackResult(
            status, row.optString("package_code"), packed,
            row.optString("picked_total"), row.optString("remaining_total"),
        )
    }

    /**
     * The counts fall back to 0 when missing or not whole numbers: " 4 " parses to 4, while "" or
     * "4.0" give 0. A row with only a status still yields a result with total 0.
     */
    fun parseOutboundLoadResult(body: JSONObject?): OutboundLoadResult? {
        val row = firstDataRow(body) ?: return null
        val status = row.optString("status")
        val total = row.optString("package_total")
        if (status.isEmpty() && total.isEmpty()) return null
        return OutboundLoadResult(
            status,
            total.trim().toIntOrNull() ?: 0,
            row.optString("package_scanned").trim().toIntOrNull() ?: 0,
        )
    }

    /** 取菜单下发的接口路径；未下发时使用 fallback。 */
    fun resolveApi(menuName: String, fallback: String): String {
        // An empty string from SessionStore.menuApi means no path was supplied, and the caller's
        // fallback is returned unchanged.
        val path = SessionStore.menuApi(menuName)
        return if (path.isNotEmpty()) path else fallback
    }
}
