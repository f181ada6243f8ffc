/*
 * Handles the result of a session check. An expired-session code or an HTTP 401 calls
 * ApiClient.relogin with the stored tenant, username, company, hash, server and generation. Any
 * other result goes to finishSession.
 */
package com.kj.gun.net

import org.json.JSONObject

internal class EnsureSessionCallback(
    private val tenant: String,
    private val username: String,
    private val company: String,
    private val hash: String,
    private val server: String,
    private val generation: Int,
    private val user: String,
    private val companyName: String,
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        if (ApiCode.isSessionExpired(result.code) || result.httpStatus == 401) {
            ApiClient.relogin(tenant, username, company, hash, server, generation, user, companyName)
        } else {
            ApiClient.finishSession(result)
        }
    }
}
