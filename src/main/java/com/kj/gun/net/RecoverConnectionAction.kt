/*
 * Function object that calls ApiClient.recoverConnection, passed to NetworkRecovery.retryLater.
 */
package com.kj.gun.net

internal object RecoverConnectionAction : () -> Unit {
    override fun invoke() {
        ApiClient.recoverConnection()
    }
}
