/*
 * Names numeric result codes and decides which ones mean an expired session.
 */
package com.kj.gun.net

/**
 * 通用错误码。isSessionExpired 用于识别凭证过期类错误。
 */
object ApiCode {
    const val OK = 0

    /** 设备级没有 Nonce */
    const val NEED_NONCE = 4001

    /** 客户端本地构造的 HTTP 错误 */
    const val HTTP = -2

    /** 网络异常 */
    const val NETWORK = -1

    /** 客户端本地构造的解析异常 */
    const val PARSE = -3

    /**
     * Only 401, 4006 and 520 count as expired.
     */
    fun isSessionExpired(code: Int): Boolean = when (code) {
        401, 4006, 520 -> true
        else -> false
    }
}
