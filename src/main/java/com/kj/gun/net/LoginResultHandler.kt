/*
 * Handles a login response. If the accept check fails, the caller gets a -4 failure. A NEED_NONCE
 * reply carrying a non-empty nonce calls doLogin once more with that nonce and retried set. A
 * successful result with data goes through applyLogin before delivery, and every other result is
 * delivered unchanged.
 */
package com.kj.gun.net

import android.util.Log

import org.json.JSONObject

internal class LoginResultHandler(
    private val accept: () -> Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
    private val retried: Boolean,
    private val tenantCode: String,
    private val username: String,
    private val password: String,
    private val passwordHash: String,
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        if (!accept()) {
            ApiClient.deliver(callback, ApiResult.fail(-4, "登录上下文已改变，请重新操作"))
            return
        }
        val data = result.data
        // Because retried is set on the second call, a repeated NEED_NONCE is delivered as is
        // instead of looping.
        if (result.code == ApiCode.NEED_NONCE && !retried && data != null) {
            val nonce = data.optString("nonce")
            if (nonce.isNotEmpty()) {
                Log.i("KJGunApi", "登录需要 nonce，重签一次")
                ApiClient.doLogin(
                    tenantCode, username, password, passwordHash, nonce,
                    true, accept, callback,
                )
                return
            }
        }
        if (result.ok && data != null) {
            ApiClient.applyLogin(data, passwordHash, tenantCode)
            ApiClient.deliver(callback, result)
        } else {
            ApiClient.deliver(callback, result)
        }
    }
}
