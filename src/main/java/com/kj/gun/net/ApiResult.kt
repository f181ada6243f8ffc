/*
 * Carries one call's code, message and payload, and ok and isSessionExpired are both derived from
 * code through ApiCode.
 */
package com.kj.gun.net

/**
 * 业务统一结果：code、msg、data，附带 HTTP 状态码与请求地址。
 */
data class ApiResult<T>(
    val code: Int,
    val msg: String,
    val data: T? = null,
    val httpStatus: Int = 0,
    val url: String = ""
) {
    val ok: Boolean get() = code == ApiCode.OK
    val isSessionExpired: Boolean get() = ApiCode.isSessionExpired(code)

    companion object {
        fun <T> ok(body: T?, msg: String = "ok") = ApiResult(ApiCode.OK, msg, body)
        // Failures always have null data and an empty url.
        fun <T> fail(code: Int, msg: String, httpStatus: Int = 0) =
            ApiResult<T>(code, msg, null, httpStatus)
    }
}
