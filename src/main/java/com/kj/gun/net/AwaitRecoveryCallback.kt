package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class AwaitRecoveryCallback(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : (ApiResult<JSONObject>) -> Unit {
    /**
     * Used when recovery was already running, and after a forced relogin. It hands the original
     * Ref cells back, so the resumed attempt shares one finished flag, failure count and timeout
     * with the first and with every retry.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        ApiClient.executeBusinessRecoveryResult(
            finished, attempt, failures, timeout, owner, hadOwner, callback, result,
        )
    }
}
