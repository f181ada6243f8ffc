package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class RecoveryCallback2(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : (ApiResult<JSONObject>) -> Unit {
    /**
     * Uses the same Ref cells as the first attempt, so retries share one finished flag, failure
     * count and timeout.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        ApiClient.executeBusinessRecoveryResult(
            finished, attempt, failures, timeout, owner, hadOwner, callback, result,
        )
    }
}
