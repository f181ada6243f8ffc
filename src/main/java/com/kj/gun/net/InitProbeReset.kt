/*
 * Restarts connection recovery with the backoff counter reset to zero.
 */
package com.kj.gun.net

internal object InitProbeReset : () -> Unit {
    override fun invoke() {
        ApiClient.probeAttempt = 0
        ApiClient.recoverConnection()
    }
}
