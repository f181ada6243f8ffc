/*
 * Reruns recovery without resetting probeAttempt, so backoff keeps counting.
 */
package com.kj.gun.net

internal object RecoverConnectionRetry : () -> Unit {
    override fun invoke() = ApiClient.recoverConnection()
}
