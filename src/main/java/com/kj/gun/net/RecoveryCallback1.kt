package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class RecoveryCallback1(
    private val finished: Ref.BooleanRef,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : (ApiResult<JSONObject>) -> Unit {
    /**
     * Hands the same Ref cells back, so the finished flag, failure count and timeout stay shared
     * across every retry.
     */
    override fun invoke(result: ApiResult<JSONObject>) {
        ApiClient.executeBusinessRecoveryResult(
            finished, attempt, failures, timeout, owner, hadOwner, callback, result,
        )
    }
}
