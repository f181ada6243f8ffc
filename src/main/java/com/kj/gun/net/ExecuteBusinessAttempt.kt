/*
 * Runs one try of a business request, checking in a fixed order whether to drop it, time it out,
 * wait for the session, cancel it, queue it or send it. The Ref fields are shared with the timeout
 * runnable, the result handler and later retries. That keeps finished, failures and the attempt
 * closure as one state across every try. timeout and attempt must be set before invoke, because
 * both are read with !!.
 */
package com.kj.gun.net

import android.app.Activity
import android.os.SystemClock
import com.kj.gun.data.SessionStore
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

internal class ExecuteBusinessAttempt(
    private val finished: Ref.BooleanRef,
    private val owner: WeakReference<Activity>,
    private val hadOwner: Boolean,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val deadline: Long,
    private val expected: String,
    private val expectedGeneration: Int,
    private val isPost: Boolean,
    private val safeReceive: Boolean,
    private val path: String,
    private val snapshot: JSONObject,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val callback: (ApiResult<JSONObject>) -> Unit,
    private val authenticationRetries: Ref.IntRef
) : () -> Unit {
    override fun invoke() {
        if (finished.element) return
        val currentOwner = owner.get()
        // Only requests started with an owner are tied to it. When that activity is gone or
        // closing, the operation ends silently: the timeout is removed and callback is never
        // invoked.
        if (hadOwner && (currentOwner == null || currentOwner.isFinishing || currentOwner.isDestroyed)) {
            finished.element = true
            ApiClient.mainHandler.removeCallbacks(timeout.element!!)
            return
        }
        // elapsedRealtime is monotonic, so the deadline is unaffected by wall-clock changes.
        // Running the timeout runnable here ends the operation directly.
        if (SystemClock.elapsedRealtime() >= deadline) {
            timeout.element!!.run()
            return
        }
        // While a session recovery is in progress nothing is sent. On success failures resets to 0
        // and the whole attempt reruns, so every check above and below is made again.
        if (ApiClient.recoveringSession) {
            ApiClient.ensureSession(false, { result: ApiResult<JSONObject> ->
                if (finished.element) {
                    // Request deadline already completed the visible operation.
                } else if (result.ok) {
                    failures.element = 0
                    attempt.element!!.invoke()
                } else {
                    ApiClient.executeBusinessFinish(
                        finished,
                        timeout,
                        owner,
                        hadOwner,
                        callback,
                        ApiResult.fail(-1, result.msg)
                    )
                }
            })
            return
        }
        // expected and expectedGeneration were captured when the operation began. A changed
        // context stamp or a bumped loginGeneration, as SwitchCompanyCallback does, cancels with
        // code -4 instead of sending under the new account.
        if (ApiClient.contextStamp() != expected || ApiClient.loginGeneration != expectedGeneration) {
            ApiClient.executeBusinessFinish(
                finished,
                timeout,
                owner,
                hadOwner,
                callback,
                ApiResult.fail(-4, "账号、公司或服务器已改变，已取消原请求，请刷新后操作")
            )
            return
        }
        if (!ApiClient.isReady) {
            ApiClient.executeBusinessFinish(
                finished,
                timeout,
                owner,
                hadOwner,
                callback,
                ApiResult.fail(-1, "未配置服务器地址")
            )
            return
        }
        // needsConnectionCheck forces the session check below on the next online try. A POST not
        // marked safeReceive fails at once without being sent. GETs and safeReceive POSTs are
        // queued through executeBusinessLater with the same counters.
        if (!NetworkRecovery.connected()) {
            ApiClient.needsConnectionCheck = true
            NetworkRecovery.update(NetworkRecovery.State.OFFLINE)
            if (isPost && !safeReceive) {
                ApiClient.executeBusinessFinish(
                    finished,
                    timeout,
                    owner,
                    hadOwner,
                    callback,
                    ApiResult.fail(-1, "网络已断开，当前操作未发送，输入已保留")
                )
            } else {
                ApiClient.executeBusinessLater(failures, attempt)
            }
            return
        }
        // && binds tighter than ||, so this reads needsConnectionCheck, or not logged in, or
        // (safeReceive and capabilities still unknown). capabilitiesKnown is set by
        // RefreshMenusCallback.
        if (ApiClient.needsConnectionCheck || !SessionStore.isLoggedIn() || safeReceive && !ApiClient.capabilitiesKnown) {
            ApiClient.ensureSession(false, { result: ApiResult<JSONObject> ->
                if (finished.element) {
                    // Request deadline already completed the visible operation.
                } else if (result.ok) {
                    failures.element = 0
                    attempt.element!!.invoke()
                } else {
                    ApiClient.executeBusinessFinish(
                        finished,
                        timeout,
                        owner,
                        hadOwner,
                        callback,
                        ApiResult.fail(-1, result.msg)
                    )
                }
            })
            return
        }
        val token = SessionStore.jsessionid
        // Building is wrapped because Request.Builder.url throws on a malformed URL. That ends the
        // operation with code -1 naming the path.
        val request = try {
            val builder = Request.Builder()
                .header("X-Request-Id", Digest.uuid())
            if (isPost) {
                builder.url(ApiClient.baseUrl + path).post(RequestBody.create(ApiClient.FORM, ApiClient.encodeParams(snapshot)))
            } else {
                builder.url("${ApiClient.baseUrl}$path?${ApiClient.encodeParams(snapshot)}").get()
            }.build()
        } catch (_: Exception) {
            ApiClient.executeBusinessFinish(
                finished,
                timeout,
                owner,
                hadOwner,
                callback,
                ApiResult.fail(-1, "请求地址不合法：$path")
            )
            return
        }
        ApiClient.handle(request, ExecuteBusinessResultHandler(finished, expected, expectedGeneration, authenticationRetries, token, attempt, failures, timeout, owner, hadOwner, callback, isPost, path, snapshot, safeReceive))
    }
}
