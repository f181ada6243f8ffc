/*
 * Handles the reply for one serial in a batch receive. A success increments the shared okCount and
 * copies the returned actual_quantity and status onto the activity's item before redrawing. A
 * failure records the serial with its message. Either way the callback then calls
 * receiveSerialsBatchNext to continue with the pending queue.
 */
package com.kj.gun.ui.task

import com.kj.gun.net.ApiResult
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.util.ArrayDeque

internal class ReceiveSerialsNextCallback(
    private val okCount: Ref.IntRef,
    private val activity: ReceiveSnActivity,
    private val failures: ArrayList<String>,
    private val serial: String,
    private val pending: ArrayDeque<String>,
    private val total: Int
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        if (result.ok) {
            okCount.element++
            val row = result.data?.optJSONObject("data")
            // Empty values are skipped, so a reply without these fields leaves the item unchanged.
            row?.optString("actual_quantity")?.let { if (it.isNotEmpty()) activity.item.put("actual_quantity", it) }
            row?.optString("status")?.let { if (it.isNotEmpty()) activity.item.put("status", it) }
            activity.renderQtySummary()
            activity.syncEntryVisibility()
        } else {
            failures.add("$serial：${result.msg.ifEmpty { "提交失败" }}")
        }
        receiveSerialsBatchNext(pending, activity, failures, okCount, total)
    }
}
