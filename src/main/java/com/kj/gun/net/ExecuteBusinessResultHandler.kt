/*
 * Handles each response to one business request, using Ref cells that the first attempt and every
 * retry share, so all of them see one finished flag, one failure count and one
 * authentication-retry count. Depending on the result it waits for a running session recovery,
 * rejects a stale context, retries once after a session refresh, or replays a replayable request
 * after a network error. Otherwise it ends through executeBusinessFinish with the result or a -4
 * failure.
 */
package com.kj.gun.net

import android.app.Activity

import com.kj.gun.data.SessionStore

import java.lang.ref.WeakReference

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class ExecuteBusinessResultHandler(
    private val finished: Ref.BooleanRef,
    private val expected: String,
    private val expectedGeneration: Int,
    private val authenticationRetries: Ref.IntRef,
    private val sessionSent: String,
    private val attempt: Ref.ObjectRef<() -> Unit>,
    private val failures: Ref.IntRef,
    private val timeout: Ref.ObjectRef<Runnable?>,
    private val owner: WeakReference<Activity>?,
    private val hadOwner: Boolean,
    private val callback: (ApiResult<JSONObject>) -> Unit,
    private val isPost: Boolean,
    private val path: String,
    private val snapshot: JSONObject,
    private val safeReceive: Boolean,
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        // Once the shared flag is set, later responses for this request are dropped.
        if (finished.element) return
        // While another recovery is running, an expired session waits for it and then resumes with
        // the same cells, without using up the one authentication retry.
        if (ApiClient.recoveringSession && ApiCode.isSessionExpired(result.code)) {
            ApiClient.ensureSession(
                false,
                AwaitRecoveryCallback(
                    finished, attempt, failures, timeout, owner, hadOwner, callback,
                ),
            )
            return
        }
        // If the current stamp or login generation differs from the captured one, the response
        // belongs to an older context, so the caller gets -4 instead.
        if (ApiClient.contextStamp() != expected || ApiClient.loginGeneration != expectedGeneration) {
            ApiClient.executeBusinessFinish(
                finished, timeout, owner, hadOwner, callback,
                ApiResult.fail(-4, "作业上下文已改变，请刷新核对操作结果"),
            )
            return
        }
        if (ApiCode.isSessionExpired(result.code) || result.httpStatus == 401) {
            // This is a post-increment, so the first rejection reads 0 and may retry. A second
            // rejection reads 1 and falls through to the login-required branch below.
            val sessionRetry = authenticationRetries.element++
            if (sessionRetry == 0) {
                // A different stored jsessionid means the session changed after this request was
                // sent, so the attempt simply reruns. Otherwise a forced refresh runs first.
                if (sessionSent != SessionStore.jsessionid) {
                    attempt.element()
                } else {
                    ApiClient.ensureSession(
                        true,
                        AwaitRecoveryCallback(
                            finished, attempt, failures, timeout, owner, hadOwner, callback,
                        ),
                    )
                }
                return
            }
        }
        if (ApiCode.isSessionExpired(result.code) || result.httpStatus == 401) {
            NetworkRecovery.update(NetworkRecovery.State.LOGIN_REQUIRED)
            ApiClient.executeBusinessFinish(
                finished, timeout, owner, hadOwner, callback,
                ApiResult.fail(-4, "登录恢复后仍被拒绝，请重新登录；当前输入保留"),
            )
            return
        }
        // Only network failures and HTTP 502, 503 or 504 count. An HTTP 500, for example, is
        // delivered unchanged below.
        val recoverable =
            result.code == ApiCode.NETWORK ||
                (result.code == ApiCode.HTTP && result.httpStatus in listOf(502, 503, 504))
        if (recoverable) {
            ApiClient.needsConnectionCheck = true
            NetworkRecovery.update(
                if (NetworkRecovery.connected()) {
                    NetworkRecovery.State.RECOVERING
                } else {
                    NetworkRecovery.State.OFFLINE
                },
            )
            // A request that cannot be replayed ends with its original code and a note that the
            // outcome is unconfirmed, and a connection recovery is scheduled 2000 ms later.
            val safeRepeat = ApiClient.executeBusinessReplayable(isPost, path, snapshot, safeReceive)
            if (safeRepeat) {
                ApiClient.executeBusinessLater(failures, attempt)
            } else {
                ApiClient.executeBusinessFinish(
                    finished, timeout, owner, hadOwner, callback,
                    ApiResult(
                        result.code,
                        result.msg + "；结果尚未确认，请刷新记录核对后再操作",
                        null,
                        result.httpStatus,
                        result.url,
                    ),
                )
                NetworkRecovery.retryLater(
                    2000L,
                    RecoverConnectionAction,
                )
            }
            return
        }
        // A non-ok result leaves the recovery state unchanged.
        if (result.ok) {
            NetworkRecovery.update(NetworkRecovery.State.ONLINE)
        }
        ApiClient.executeBusinessFinish(finished, timeout, owner, hadOwner, callback, result)
    }
}
