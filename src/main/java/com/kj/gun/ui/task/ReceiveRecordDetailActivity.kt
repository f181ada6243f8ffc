/*
 * Shows one receive operation passed in as JSON extras and lets the user cancel it when its status
 * is NORMAL. onCreate parses the operation and item, renders the rows and chooses the action
 * button. Cancelling runs from startCancelReceive to the reason picker, then a confirmation
 * dialog, then cancelReceive, which posts to the cancel API. The shared isBusy flag is checked at
 * each step, so a repeated tap cannot start another request while one is pending. On success the
 * activity finishes and returns the server's new actual quantity when one is given.
 */
package com.kj.gun.ui.task

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.kj.gun.R
import com.kj.gun.data.GunCancelReasons
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.DetailStatus
import com.kj.gun.ui.base.SimpleDetailActivity
import com.kj.gun.ui.widget.GunSound
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

class ReceiveRecordDetailActivity : SimpleDetailActivity() {

    companion object {
        const val EXTRA_OPERATION_JSON = "operationJson"
        const val EXTRA_ITEM_JSON = "itemJson"
        const val EXTRA_ACTUAL_QUANTITY = "actualQuantity"

        private const val TITLE = "收货记录详情"
        private const val TEXT_CANCEL = "取消收货"
        private const val TEXT_YES = "确定"
        private const val TEXT_NO = "取消"
        private const val CONFIRM_MESSAGE = "将回退该笔已收数量。"
        private const val STATUS_NORMAL = "NORMAL"
    }

    override fun titleText(): String = TITLE
    override fun getLabelMinWidthDimen(): Int = R.dimen.gun_field_label_min_width

    private var operation: JSONObject = JSONObject()
    private var item: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        operation = parseJsonObject(intent?.getStringExtra(EXTRA_OPERATION_JSON), "收货记录")
        item = parseJsonObject(intent?.getStringExtra(EXTRA_ITEM_JSON), "明细")

        val id = operation.optString("id")
        // Without an id nothing can be shown or cancelled, so onCreate stops here before rendering
        // rows or setting up the action button.
        if (id.isEmpty()) {
            setStatus("缺少收货记录数据，无法显示", DetailStatus.ERROR)
            return
        }

        // The section title stays blank when the item extra has no keys.
        renderSectionTitle(if (item.length() > 0) itemDisplayTitle(item) else "")

        // The operation's own unit wins, and the item's unit is used only when the operation has
        // none.
        val unit = operation.optString("item_unit").ifEmpty { itemUnit(item) }
        // Dictionary descriptions are preferred, and the row falls back to the raw code when none
        // is found, so an unknown status code appears as-is.
        val opTypeDesc = dictDesc("wms_task_type", operation.optString("operation_type"))
        val opStatusDesc = dictDesc("wms_task_item_operation_status", operation.optString("status"))
        renderRows(
            listOf(
                "类型" to opTypeDesc.ifEmpty {
                    operation.optString("operation_type")
                },
                "状态" to opStatusDesc.ifEmpty {
                    operation.optString("status")
                },
                "数量" to quantityText(operation.optString("quantity"), unit),
                "扫码" to operation.optString("scan_code"),
                "库位" to operation.optString("target_location_code")
                    .ifEmpty { operation.optString("source_location_code") },
                "操作人" to operation.optString("operated_by_name"),
                "时间" to operation.optString("operated_at")
            )
        )

        // Uppercasing with Locale.ROOT makes the match case-insensitive, so "normal" also offers
        // cancel, while every other status hides the action.
        if (operation.optString("status").uppercase(Locale.ROOT) == STATUS_NORMAL) {
            showAction(TEXT_CANCEL) { startCancelReceive() }
        } else {
            hideAction()
        }

        // The session check runs only after rendering has finished.
        if (!SessionStore.isLoggedIn()) {
            onSessionExpired()
        }
    }

    private fun startCancelReceive() {
        if (isBusy) return
        // A null or empty reason is treated as no choice: a warning is shown and no request is
        // sent.
        GunCancelReasons.choose(this) { reason ->
            if (reason.isNullOrEmpty()) {
                setStatus("未选择取消原因，未发送取消请求", DetailStatus.WARN)
                return@choose
            }
            confirmCancelReceive(reason)
        }
    }

    private fun confirmCancelReceive(reason: String) {
        if (isBusy) return
        // runCatching swallows any exception from building or showing the dialog, and the tap then
        // has no effect.
        runCatching {
            AlertDialog.Builder(this)
                .setTitle(TEXT_CANCEL)
                .setMessage("$CONFIRM_MESSAGE\n取消原因：$reason\n\n确定取消？")
                .setNegativeButton(TEXT_NO, null)
                .setPositiveButton(TEXT_YES) { _, _ -> cancelReceive(reason) }
                .show()
        }
    }

    private fun cancelReceive(reason: String) {
        if (isBusy) return
        val id = operation.optString("id")
        // This is the last step before the request, so it checks the id and the reason again
        // itself.
        if (id.isEmpty()) {
            setStatus("缺少收货记录 id，无法取消", DetailStatus.ERROR)
            return
        }
        if (reason.isEmpty()) {
            setStatus("未选择取消原因，未发送取消请求", DetailStatus.WARN)
            return
        }

        // isBusy is set before posting and cleared first thing in the callback, on both success
        // and failure.
        isBusy = true
        setStatus("正在取消...", DetailStatus.BUSY)
        // The body wraps a single object in a data array: {"data":[{"id":…,"cancel_reason":…}]}.
        val data = JSONArray().put(JSONObject()
            .put("id", id)
            .put("cancel_reason", reason))
        val body = JSONObject().put("data", data)
        ApiClient.post(
            Api.resolveApi("km_wms_task_item_operation_cancel", "/api/v3/wms/task/item/operation/cancel"),
            body
        ) { result ->
            isBusy = false
            if (!result.ok) {
                // An expired session goes to onSessionExpired without the fail sound, while other
                // errors show the server message or "取消失败".
                if (ApiCode.isSessionExpired(result.code)) {
                    onSessionExpired()
                } else {
                    setStatus(result.msg.ifEmpty { "取消失败" }, DetailStatus.ERROR)
                    GunSound.playFail("CANCEL_OP")
                }
                return@post
            }
            // When firstDataRow gives null or the field is missing, actual stays empty.
            val actual = firstDataRow(result.data)?.optString("actual_quantity") ?: ""
            setStatus("取消成功", DetailStatus.OK)
            GunSound.playOk("CANCEL_OP")
            // The actual-quantity extra is added only when the server returned a non-empty value.
            finishWithResult(Intent().apply {
                if (actual.isNotEmpty()) putExtra(EXTRA_ACTUAL_QUANTITY, actual)
            })
        }
    }
}
