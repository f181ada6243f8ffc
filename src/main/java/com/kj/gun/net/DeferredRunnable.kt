package com.kj.gun.net

import android.app.Activity

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Passes the shared Ref cells, not their values, so runDeferred sees the flag and holder as they
 * are when it runs.
 */
class DeferredRunnable(
    private val flag: Ref.BooleanRef,
    private val holder: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
) : Runnable {
    override fun run() {
        ApiClient.runDeferred(flag, holder, owner, hadOwner, callback)
    }
}
