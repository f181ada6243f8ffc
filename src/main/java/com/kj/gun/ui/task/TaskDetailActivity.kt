/*
 * Lists the line items of one warehouse task and opens the matching work screen when an item is
 * tapped. The task arrives as a JSON string extra, and its id becomes a task_id equality filter.
 * Pages of items are fetched from the task item list query and mapped to ItemRow values, which
 * bindRow draws onto each card. The parsed task object is the state that fetchPage and onItemClick
 * share, so it is set in onCreate before the first reload. After the first load, the list is
 * fetched again each time the screen returns to the foreground.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.BaseListActivity
import com.kj.gun.ui.base.quantityWithUnit
import com.kj.gun.ui.login.LoginActivity
import com.kj.gun.ui.widget.GunTitleBar

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * 任务明细页。
 *
 * <p>受点击那条任务以 JSON（Intent extra）携带，用其中的任务单 id 作为
 * task_id 过滤，分页调 km_wms_task_item_list_query 取任务明细（item）。列表卡片逐项展示：
 * 状态标签 / 物料代码 / 物料名称 / 生产批 / 供应商批 / 生产日期 / 有效期至 / 计划数量 /
 * 实际数量 / 已报损 / 库位 / 批号，物料名称、库位、批号缺失则隐藏。
 */
class TaskDetailActivity : BaseListActivity<TaskDetailActivity.ItemRow>() {

    companion object {
        /** 启动本页时传入的任务单 JSON Intent extra key */
        const val EXTRA_TASK_JSON = "taskJson"
        /**
         * Title text shown in the title bar set up in onCreate.
         */
        private const val TITLE = "任务明细"
        /** 明细分页大小 */
        private const val PAGE_SIZE = 200
    }

    /** 受点击的任务单 JSON；用其中的 id 作为明细 task_id 过滤 */
    private var task = JSONObject()

    /**
     * Skips the onResume that directly follows onCreate, which has already called reload. Without
     * this flag the first page would be requested twice. Later resumes, for example returning from
     * a work screen, still reload, so progress recorded there shows up in the list.
     */
    private var resumedOnce = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)

        // This must run before reload, because fetchPage reads the id from task. A missing or
        // malformed extra leaves an empty object, so fetchPage reports the missing id instead of
        // sending a query.
        task = parseRow(intent?.getStringExtra(EXTRA_TASK_JSON))

        findViewById<GunTitleBar>(R.id.titleBar).apply {
            setTitleText(TITLE)
            showBack { finish() }
            hideRight()
        }

        // Each request asks for up to 200 items.
        setPageSize(PAGE_SIZE)
        setupList(findViewById<FrameLayout>(R.id.listContainer), R.layout.item_task_item)

        // 点击明细行：按任务类型进入对应作业页。
        setOnItemClick { position ->
            onItemClick(itemAt(position))
        }

        // The list is already set up at this point, but with no session the page goes straight to
        // login and no query is sent.
        if (!SessionStore.isLoggedIn()) {
            onSessionExpired()
            return
        }

        reload()
    }

    override fun onResume() {
        super.onResume()
        if (!resumedOnce) {
            resumedOnce = true
            return
        }
        // Avoids a reload while the activity is closing, such as after onSessionExpired has called
        // finish.
        if (isFinishing) return
        reload()
    }

    override fun onSessionExpired() {
        // Clears both the session and the cached dictionaries before sending the user to login. A
        // failed login launch is swallowed so that finish still runs.
        SessionStore.clear()
        DictStore.clear()
        toast("登录已失效，请重新登录")
        try { startActivity(Intent(this, LoginActivity::class.java)) } catch (_: Throwable) {}
        finish()
    }

    /** 解析 Intent 携带的任务单 JSON（解析失败提示并返回空对象）。 */
    private fun parseRow(json: String?): JSONObject {
        // A null or empty extra returns an empty object without a toast. Only text that fails to
        // parse shows a message.
        if (json.isNullOrEmpty()) {
            return JSONObject()
        }
        return try {
            JSONObject(json)
        } catch (t: Throwable) {
            toast("任务数据解析失败：${t.message ?: ""}")
            JSONObject()
        }
    }

    override fun fetchPage(page: Int, size: Int, callback: BaseListActivity.PageCallback<ItemRow>) {
        val taskId = task.optString("id")
        // An empty id ends the request here with code 0, and no network call is made.
        if (taskId.isEmpty()) {
            callback.onFailure(0, "任务数据缺少 id，无法查询明细")
            return
        }

        // 以任务单 id 按 task_id 精确过滤
        val filters = JSONArray().put(
            JSONObject().put("field", "task_id").put("value", taskId).put("op", "eq")
        )
        // The requested columns are copied in order from Api.TASK_ITEM_FIELDS.
        val fields = JSONArray()
        for (f in Api.TASK_ITEM_FIELDS) {
            fields.put(f)
        }

        val body = JSONObject()
            .put("filters", filters)
            .put("fields", fields)
            .put("page", page)
            .put("pageSize", size)
            .put("includeSummary", true)

        val api = Api.resolveApi(
            "km_wms_task_item_list_query",
            "/api/v3/wms/task/item/list/query"
        )
        ApiClient.getList(api, body) { result ->
            if (!result.ok) {
                callback.onFailure(result.code, result.msg)
                return@getList
            }
            // This page is the result payload and shadows the page number parameter. A missing
            // payload gives no rows and a total of 0. Entries that are not objects are skipped, so
            // the list can be shorter than rows.length() while the total still comes from the
            // server.
            val page = result.data
            val rows = page?.rows ?: JSONArray()
            val list = ArrayList<ItemRow>(rows.length())
            for (i in 0 until rows.length()) {
                val row = rows.optJSONObject(i) ?: continue
                list.add(ItemRow.from(row))
            }
            callback.onSuccess(list, page?.totalCount ?: 0)
        }
    }

    override fun bindRow(itemView: View, row: ItemRow, position: Int) {
        val unit = row.unit

        itemView.findViewById<TextView>(R.id.tvItemCode).text = row.itemCode

        val tvStatus = itemView.findViewById<TextView>(R.id.tvStatus)
        // The label prefers the dictionary description and falls back to the raw status code, and
        // it is hidden when both are empty. For example, status "processing" with no dictionary
        // entry shows "processing" on the blue background, because statusColor uppercases the code
        // before matching.
        val statusText = row.statusDesc.ifEmpty { row.status }
        if (statusText.isEmpty()) {
            tvStatus.visibility = View.GONE
        } else {
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = statusText
            tvStatus.setBackgroundColor(statusColor(row.status))
        }

        bindOptionalText(itemView, R.id.tvItemName, row.itemName)
        // Empty batch and date values show "-" so the card layout stays the same from row to row.
        itemView.findViewById<TextView>(R.id.tvProductionBatch).text = dashIfEmpty(row.productionBatchNo)
        itemView.findViewById<TextView>(R.id.tvSupplierBatch).text = dashIfEmpty(row.supplierBatchNo)
        itemView.findViewById<TextView>(R.id.tvProductionDate).text = dashIfEmpty(row.productionDate)
        itemView.findViewById<TextView>(R.id.tvExpiryDate).text = dashIfEmpty(row.expiryDate)
        // All three quantities use the same unit, picked through the fallback chain in
        // ItemRow.from.
        itemView.findViewById<TextView>(R.id.tvPlan).text = quantityWithUnit(row.planQuantity, unit)
        itemView.findViewById<TextView>(R.id.tvActual).text = quantityWithUnit(row.actualQuantity, unit)
        itemView.findViewById<TextView>(R.id.tvDamaged).text = quantityWithUnit(row.damagedQuantity, unit)

        // Hiding the whole row removes the label together with the value. The value text is only
        // written when the row is shown.
        bindOptionalRow(itemView, R.id.rowLocation, R.id.tvLocation, row.locationCode)
        bindOptionalRow(itemView, R.id.rowBatch, R.id.tvBatch, row.batchNumber)

        // 已完成/已取消的明细整卡淡化，作业中/未开始明显
        itemView.findViewById<View>(R.id.cardRoot).alpha = if (row.isDone) 0.55f else 1f
    }

    /**
     * 可选单值字段（物料名称）：空则整行隐藏，有值则显示。
     */
    private fun bindOptionalText(root: View, id: Int, value: String) {
        // Only this TextView is hidden, unlike bindOptionalRow, which hides a surrounding row.
        val tv = root.findViewById<TextView>(id)
        if (value.isEmpty()) {
            tv.visibility = View.GONE
        } else {
            tv.visibility = View.VISIBLE
            tv.text = value
        }
    }

    /**
     * 可选字段（库位/批号）：字段缺失则整行隐藏，存在则显示。
     */
    private fun bindOptionalRow(root: View, rowId: Int, valueId: Int, value: String) {
        val row = root.findViewById<View>(rowId)
        if (value.isEmpty()) {
            row.visibility = View.GONE
        } else {
            row.visibility = View.VISIBLE
            root.findViewById<TextView>(valueId).text = value
        }
    }

    /** 任务状态标签底色：未开始橙 / 作业中蓝 / 已完成或已取消灰。 */
    private fun statusColor(status: String): Int {
        // Matching ignores case, so "Waiting" and "WAITING" get the same orange. NORMAL, ASSIGNED
        // and PROCESSING share one blue, COMPLETED and CANCELLED share one grey, and any other or
        // empty status falls to the darker grey default.
        return when (status.uppercase(Locale.ROOT)) {
            "NORMAL" -> 0xFF2F7AE5.toInt()
            "CANCELLED" -> 0xFFC0C4CC.toInt()
            "ASSIGNED" -> 0xFF2F7AE5.toInt()
            "PROCESSING" -> 0xFF2F7AE5.toInt()
            "COMPLETED" -> 0xFFC0C4CC.toInt()
            "WAITING" -> 0xFFE6A23C.toInt()
            else -> 0xFF909399.toInt()
        }
    }

    /**
     * Used for batch numbers and dates, so an empty field shows a single dash.
     */
    private fun dashIfEmpty(value: String): String {
        return if (value.isEmpty()) "-" else value
    }

    /**
     * 点击明细行：按任务类型进入对应作业页。
     * 收货入站（RECEIVE）→ [ReceivingLocationActivity] 选择收货库位。
     */
    private fun onItemClick(row: ItemRow?) {
        if (row == null) {
            return
        }
        // The screen is chosen by the task's type, not by the item, so every row of a task opens
        // the same kind of screen. Matching ignores case, and the uppercased type is sent on as
        // taskKey.
        val taskType = task.optString("type")
        val typeUpper = taskType.uppercase(Locale.ROOT)
        if (typeUpper == "RECEIVE") {
            // Each launch is wrapped so that a failure shows a toast naming the screen instead of
            // ending the activity.
            try {
                startActivity(
                    Intent(this, ReceivingLocationActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开选择收货库位页失败：${t.message ?: ""}")
            }
            return
        }
        // This branch sends only itemJson and taskKey, with no serialManaged extra.
        if (typeUpper == "PALLETIZE") {
            try {
                startActivity(
                    Intent(this, PalletizeActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                )
            } catch (t: Throwable) {
                toast("打开打托作业页失败：${t.message ?: ""}")
            }
            return
        }
        if (typeUpper == "PUTAWAY") {
            try {
                startActivity(
                    Intent(this, PutawayActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开上架作业页失败：${t.message ?: ""}")
            }
            return
        }
        // 拣货任务（PICK）→ [PickActivity] 拣货作业页
        if (typeUpper == "PICK") {
            try {
                startActivity(
                    Intent(this, PickActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开拣货作业页失败：${t.message ?: ""}")
            }
            return
        }
        // 独立发货（SHIP）已停用，引导至出库作业
        if (typeUpper == "SHIP") {
            // SHIP tasks open nothing; they only show a hint to use the outbound work instead.
            toast("独立发货任务已停用，请进入出库作业")
            return
        }
        // 移库任务（MOVE）→ [MoveActivity] 移库作业页
        if (typeUpper == "MOVE") {
            try {
                startActivity(
                    Intent(this, MoveActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开移库作业页失败：${t.message ?: ""}")
            }
            return
        }
        // 盘点作业（COUNT）→ [CountActivity] 盘点作业页
        if (typeUpper == "COUNT") {
            try {
                startActivity(
                    Intent(this, CountActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开盘点作业页失败：${t.message ?: ""}")
            }
            return
        }
        // 拆托作业（UNPALLETIZE）→ [UnpalletizeActivity] 拆托作业页
        if (typeUpper == "UNPALLETIZE") {
            try {
                startActivity(
                    Intent(this, UnpalletizeActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开拆托作业页失败：${t.message ?: ""}")
            }
            return
        }
        // 重组托作业（REPALLETIZE）→ [RepalletizeActivity] 重组托作业页
        if (typeUpper == "REPALLETIZE") {
            try {
                startActivity(
                    Intent(this, RepalletizeActivity::class.java)
                        .putExtra("itemJson", row.json.toString())
                        .putExtra("taskKey", typeUpper)
                        .putExtra("serialManaged", row.serialManaged)
                )
            } catch (t: Throwable) {
                toast("打开重组托作业页失败：${t.message ?: ""}")
            }
            return
        }
        // Reached for any type not matched above, including an empty one. In that case the message
        // ends with just the colon.
        toast("该任务类型的作业页未实现（已实现：收货、上架、打托、拣货、发货、移库、盘点、拆托、重组托）：$typeUpper")
    }

    /**
     * Text shown when the query returns no items.
     */
    override fun emptyText(): String = "没有明细"

    /**
     * 任务明细行模型 + JSON → 模型 转换（字段取值用 optString 兜底空串）。
     *
     * @param id 明细 id
     * @param statusDesc 状态显示标签（任务状态字典 wms_task_status）
     * @param itemName 物料名称（可为空）
     * @param productionDate 生产日期
     * @param expiryDate 有效期至
     * @param locationCode 库位（取 to_location_code；缺失回退 from_location_code）
     * @param serialManaged 是否序列号管理，由 Api.isSerialManaged 判定
     */
    data class ItemRow(
        val json: JSONObject,
        val id: String,
        val itemCode: String,
        val itemName: String,
        val status: String,
        val statusDesc: String,
        val productionBatchNo: String,
        val supplierBatchNo: String,
        val productionDate: String,
        val expiryDate: String,
        val planQuantity: String,
        val actualQuantity: String,
        val damagedQuantity: String,
        val locationCode: String,
        val batchNumber: String,
        val unit: String,
        val serialManaged: Boolean,
        val isDone: Boolean
    ) {

        companion object {
            /**
             * optString yields an empty string for missing keys, so every String field is non-null
             * and the visibility checks in bindRow rely on emptiness.
             */
            fun from(item: JSONObject): ItemRow {
                val status = item.optString("status")
                // The uppercased status is used only for isDone, so "completed" in any case dims
                // the card.
                val statusUpper = status.uppercase(Locale.ROOT)
                return ItemRow(
                    json = item,
                    id = item.optString("id"),
                    itemCode = item.optString("item_code"),
                    itemName = item.optString("item_name"),
                    status = status,
                    // 状态显示标签走字典 wms_task_status
                    statusDesc = DictStore.desc("wms_task_status", status),
                    productionBatchNo = item.optString("production_lot_no"),
                    supplierBatchNo = item.optString("supplier_lot_no"),
                    productionDate = item.optString("production_date"),
                    expiryDate = item.optString("expiry_date"),
                    planQuantity = item.optString("plan_quantity"),
                    actualQuantity = item.optString("actual_quantity"),
                    damagedQuantity = item.optString("damaged_quantity"),
                    locationCode = item.optString("to_location_code").ifEmpty {
                        // The target location wins. For example, with to_location_code empty and
                        // from_location_code "A-01", the card shows "A-01".
                        item.optString("from_location_code")
                    },
                    batchNumber = item.optString("batch_number"),
                    unit = item.optString("pack_name").ifEmpty {
                        // The unit is the first non-empty value among pack_name, uom_code,
                        // item_unit, inventory_unit and unit. For example, an empty pack_name with
                        // uom_code "BOX" gives "BOX". If all five are empty, the unit is an empty
                        // string.
                        item.optString("uom_code").ifEmpty {
                            item.optString("item_unit").ifEmpty {
                                item.optString("inventory_unit").ifEmpty {
                                    item.optString("unit")
                                }
                            }
                        }
                    },
                    serialManaged = Api.isSerialManaged(item),
                    isDone = statusUpper == "COMPLETED" || statusUpper == "CANCELLED"
                )
            }
        }
    }
}
