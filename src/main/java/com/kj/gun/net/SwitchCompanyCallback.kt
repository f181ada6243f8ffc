/*
 * Commits a company switch only when the menu sync succeeded; the result always reaches the
 * optional callback.
 */
package com.kj.gun.net

import android.util.Log
import com.kj.gun.data.SessionStore

internal class SwitchCompanyCallback(
    private val companyId: String,
    private val companyName: String,
    private val callback: ((ApiClient.MenuSyncResult) -> Unit)?
) : (ApiClient.MenuSyncResult) -> Unit {
    override fun invoke(result: ApiClient.MenuSyncResult) {
        if (result.ok) {
            // Bumping the generation first makes pending ExecuteBusinessAttempt tries cancel and
            // LoginValidity checks fail.
            ApiClient.loginGeneration += 1
            SessionStore.setCompany(companyId, companyName)
            Log.i("KJGunApi", "已切换公司: $companyName($companyId)")
        }
        callback?.invoke(result)
    }
}
