/*
 * Reports a connectivity probe as a success flag and message through deliverProbe, closing the
 * response after reading its body.
 */
package com.kj.gun.net

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ProbeCallback(
    private val callback: (Boolean, String) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        ApiClient.deliverProbe(callback, false, ApiClient.networkMessage(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val body = try {
            response.body()?.string().orEmpty()
        } catch (e: Throwable) {
            ApiClient.deliverProbe(callback, false, "读取响应失败：${e.message.orEmpty()}")
            return
        } finally {
            response.close()
        }
        val code = ApiClient.parseCodeQuietly(body)
        // Success depends on a parseable business code, not on HTTP status. A 500 carrying a code
        // counts as connected, while a 2xx without one is reported as a different service.
        when {
            // 能解析出业务码即视为连接正常。
            code != null -> ApiClient.deliverProbe(callback, true, "连接正常：登录接口已响应（业务码 $code）")
            response.isSuccessful -> ApiClient.deliverProbe(callback, false, "服务器可达，但返回的不是本系统接口（HTTP ${response.code()}）")
            else -> ApiClient.deliverProbe(callback, false, "服务器可达，但登录接口异常（HTTP ${response.code()} ${ApiClient.httpHint(response.code())}）")
        }
    }
}
