/*
 * Handles a failed recovery attempt; success does nothing here.
 */
package com.kj.gun.net

import org.json.JSONObject

internal object RecoverConnectionCallback : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        if (!result.ok) {
            if (result.code == ApiCode.NETWORK || result.code == ApiCode.HTTP) {
                // probeAttempt is read before the increment, so retries use delays 0 through 7.
                // The ninth consecutive network or HTTP failure marks the state UNAVAILABLE.
                if (ApiClient.probeAttempt < 8) {
                    val attempt = ApiClient.probeAttempt
                    ApiClient.probeAttempt++
                    NetworkRecovery.retryLater(RecoveryPolicy.delay(attempt), RecoverConnectionRetry)
                } else {
                    NetworkRecovery.update(NetworkRecovery.State.UNAVAILABLE)
                }
            } else {
                // Business-level failure: a new login is needed rather than another retry.
                NetworkRecovery.update(NetworkRecovery.State.LOGIN_REQUIRED)
            }
        }
    }
}
