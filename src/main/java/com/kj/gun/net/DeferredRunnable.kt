package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Passes the shared Ref cells, not their values, so runDeferred sees finished and timeout as they
 * are when it runs.
 */
class DeferredRunnable(
    private val finished: Ref.BooleanRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : Runnable {
    override fun run() {
        ApiClient.runDeferred(finished, timeout, owner, hadOwner, callback)
    }
}
