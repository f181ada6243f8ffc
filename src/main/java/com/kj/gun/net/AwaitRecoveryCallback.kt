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
     * Used when recovery was already running; keeps the original Ref cells so the resumed attempt
     * shares state with the first.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        ApiClient.executeBusinessRecoveryResult(
            finished, attempt, failures, timeout, owner, hadOwner, callback, result,
        )
    }
}
