/*
 * Shows one damage record passed in as JSON extras and lets the user delete it. onCreate parses
 * the record and its line item, renders the rows under a title, and attaches a cancel action. That
 * action opens a confirmation dialog whose positive button calls cancelDamage. cancelDamage posts
 * the record id and calls finishWithResult on success. The base-class isBusy flag is checked both
 * when the dialog opens and when the request starts, and it is cleared as soon as the response
 * callback runs.
 */
package com.kj.gun.ui.task

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.DetailStatus
import com.kj.gun.ui.base.SimpleDetailActivity
import com.kj.gun.ui.widget.GunSound
import org.json.JSONArray
import org.json.JSONObject

/**
 * 货损异常记录详情页。
 *
 * 复用 SimpleDetailActivity 外壳，渲染一条货损登记，并提供“取消货损”。
 */
class DamageDetailActivity : SimpleDetailActivity() {

    /**
     * Both start as empty objects, so lookups work even if parsing yields nothing; parseJsonObject
     * replaces them from the intent extras.
     */
    private var record: JSONObject = JSONObject()
    private var item: JSONObject = JSONObject()

    override fun titleText(): String = TITLE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        record = parseJsonObject(intent?.getStringExtra(EXTRA_RECORD_JSON), "货损记录")
        item = parseJsonObject(intent?.getStringExtra(EXTRA_ITEM_JSON), "明细")

        // Without a record id nothing is rendered, no cancel action is attached, and the login
        // check below is skipped.
        if (record.optString("id").isEmpty()) {
            setStatus("缺少货损记录数据，无法显示", DetailStatus.ERROR)
            return
        }

        // The section title is left blank when the item extra is absent or parsed to an empty
        // object.
        renderSectionTitle(if (item.length() > 0) itemDisplayTitle(item) else "")

        // 枚举值先查字典得中文描述，查不到时回退原值。
        val exceptionType = record.optString("exception_type")
        // Type and disposition are looked up in separate dictionaries; an empty description falls
        // back to the raw code in the rows below.
        val exceptionTypeText = dictDesc("exception_type", exceptionType)
        val qty = record.optString("exception_qty")
        val unit = record.optString("exception_unit")
        val disposition = record.optString("disposition")
        val dispositionText = dictDesc("damage_disposition", disposition)
        // An empty detail falls back to the record's reason field.
        val detail = record.optString("detail")

        renderRows(
            listOf(
                "异常类型" to (if (exceptionTypeText.isEmpty()) record.optString("exception_type") else exceptionTypeText),
                "数量" to quantityText(qty, unit),
                "处置方式" to (if (dispositionText.isEmpty()) record.optString("disposition") else dispositionText),
                "说明" to (if (detail.isEmpty()) record.optString("reason") else detail),
                "登记人" to record.optString("created_by_name"),
                "登记时间" to record.optString("created_at")
            )
        )

        // 页面挂一个“取消货损”，点击再二次确认。
        showAction(TEXT_CANCEL) {
            confirmCancelDamage()
        }

        // 未登录时按会话过期处理。
        if (!SessionStore.isLoggedIn()) {
            onSessionExpired()
        }
    }

    private fun confirmCancelDamage() {
        // Ignored while a request is in flight, so a second tap cannot open another dialog over a
        // pending delete.
        if (isBusy) return
        // runCatching swallows any exception thrown while building or showing the dialog, leaving
        // the page unchanged.
        runCatching {
            AlertDialog.Builder(this)
                .setTitle(TEXT_CANCEL)
                .setMessage(CONFIRM_MESSAGE)
                .setNegativeButton(TEXT_NO, null)
                .setPositiveButton(TEXT_YES) { _, _ ->
                    cancelDamage()
                }
                .show()
        }
    }

    /**
     * 取消货损：POST /api/v3/exception/record/item/delete（默认路径），data 为 [{ id }]。
     */
    private fun cancelDamage() {
        // Checked again at confirm time, because the dialog's buttons are not tied to isBusy.
        if (isBusy) return

        // 按记录 id 删除这一条。
        val recordId = record.optString("id")
        if (recordId.isEmpty()) {
            setStatus("缺少货损记录 id，无法取消", DetailStatus.ERROR)
            return
        }

        isBusy = true
        setStatus("正在取消...", DetailStatus.BUSY)

        // The body becomes {"data":[{"id":recordId}]}, a one-element list.
        val ids = JSONArray().put(JSONObject().put("id", recordId))
        // The endpoint comes from Api.resolveApi under this key, with the given path passed as the
        // default.
        val url = Api.resolveApi("km_exception_record_item_delete", "/api/v3/exception/record/item/delete")

        ApiClient.post(url, JSONObject().put("data", ids)) { result ->
            isBusy = false

            // Session expiry is handled before the generic failure path, so it gets neither an
            // error status nor the fail sound.
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    onSessionExpired()
                    return@post
                }

                // An empty server message falls back to a generic failure text.
                val msg = result.msg.ifEmpty { "取消失败" }

                setStatus(msg, DetailStatus.ERROR)
                GunSound.playFail("CANCEL_DAMAGE")
                return@post
            }

            // Status and sound are given before finishWithResult is called.
            setStatus("取消成功", DetailStatus.OK)
            GunSound.playOk("CANCEL_DAMAGE")

            // 删除成功后回传结果并关闭页面。
            finishWithResult()
        }
    }

    companion object {
        private const val TITLE = "货损异常详情"

        private const val CONFIRM_MESSAGE = "将删除这条货损记录，确定取消？"

        private const val TEXT_CANCEL = "取消货损"
        private const val TEXT_NO = "取消"
        private const val TEXT_YES = "确定"

        // 路由 extra
        const val EXTRA_RECORD_JSON = "recordJson"
        /**
         * Callers pass the record and the item as JSON strings under these keys; the record must
         * carry an id for the page to render.
         */
        const val EXTRA_ITEM_JSON = "itemJson"
    }
}
