/*
 * Re-fetches one task item by its "id" from the list query API and copies the server's
 * actual_quantity and status into the caller's JSONObject in place, then reports the outcome
 * through the optional callback.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import org.json.JSONArray
import org.json.JSONObject

object TaskItemRefresh {

    /**
     * The callback gets false if the id is empty, the request fails or no row returns, and true
     * after merging.
     */
    fun refresh(item: JSONObject, callback: ((Boolean) -> Unit)? = null) {
        val id = item.optString("id")
        if (id.isEmpty()) {
            callback?.invoke(false)
            return
        }
        // Filters on id equal to the item's id and requests one row.
        val body = JSONObject()
            .put("filters", JSONArray().put(JSONObject().put("field", "id").put("value", id).put("op", "eq")))
            .put("fields", JSONArray().apply {
                for (field in Api.TASK_ITEM_FIELDS) put(field)
            })
            .put("page", 1).put("pageSize", 1)
        ApiClient.getList(Api.resolveApi("km_wms_task_item_list_query", "/api/v3/wms/task/item/list/query"), body) { r ->
            val newItem = if (r.ok) r.data?.rows?.optJSONObject(0) else null
            if (newItem == null) {
                callback?.invoke(false)
                return@getList
            }
            // Only present, non-null server values overwrite local ones, stored as strings.
            if (newItem.opt("actual_quantity") != null && newItem.opt("actual_quantity") != JSONObject.NULL) {
                item.put("actual_quantity", newItem.optString("actual_quantity"))
            }
            if (newItem.opt("status") != null && newItem.opt("status") != JSONObject.NULL) {
                item.put("status", newItem.optString("status"))
            }
            callback?.invoke(true)
        }
    }
}
