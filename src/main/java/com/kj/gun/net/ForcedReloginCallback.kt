package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class ForcedReloginCallback(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : (ApiResult<JSONObject>) -> Unit {
    /**
     * Used after a forced relogin; keeps the original Ref cells so the resumed attempt shares
     * finished state and counters.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        ApiClient.executeBusinessRecoveryResult(
            finished, attempt, failures, timeout, owner, hadOwner, callback, result,
        )
    }
}
