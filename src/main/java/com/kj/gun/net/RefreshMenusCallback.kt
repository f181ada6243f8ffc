/*
 * Applies the server's capability, menu and warehouse data after a company-context sync and
 * reports a MenuSyncResult.
 */
package com.kj.gun.net

import android.util.Log
import com.kj.gun.data.SessionStore
import org.json.JSONObject

internal class RefreshMenusCallback(
    private val callback: (ApiClient.MenuSyncResult) -> Unit
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        val data = result.data
        if (result.ok && data != null) {
            // Setting this lets safeReceive requests skip the session check in
            // ExecuteBusinessAttempt.
            ApiClient.capabilitiesKnown = true
            // 服务端声明支持扫码入库幂等时才开启接收重放。
            ApiClient.receiveReplaySupported = data.optString("scan_receive_idempotency") == "1"
            var updated = false
            val menus = data.optJSONObject("ROLE")?.optJSONArray("ROLE_MENU")
            // An absent or empty ROLE_MENU keeps the stored menus and reports updated as false.
            if (menus != null && menus.length() > 0) {
                SessionStore.saveMenus(menus)
                Log.i("KJGunApi", "菜单已按服务端权限更新: ${menus.length()} 条")
                updated = true
            }
            // Saved even when USER_WAREHOUSE is absent, in which case optJSONArray passes null.
            SessionStore.saveWarehouse(data.optJSONArray("USER_WAREHOUSE"))
            ApiClient.deliverMenuResult(callback, ApiClient.MenuSyncResult(true, updated, ""))
        } else {
            Log.w("KJGunApi", "公司上下文/菜单同步失败: ${result.msg}")
            // An empty message falls back to a generic sync-failure text.
            ApiClient.deliverMenuResult(
                callback,
                ApiClient.MenuSyncResult(false, false, result.msg.ifEmpty { "公司上下文同步失败" })
            )
        }
    }
}
