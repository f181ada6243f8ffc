/*
 * Turns each OkHttp outcome into one ApiResult passed to ApiClient.deliver. Transport errors
 * become NETWORK, non-2xx responses HTTP and unparsable bodies PARSE. JSON bodies carry the
 * business code from parseCode, with the whole object as data.
 */
package com.kj.gun.net

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/** 统一的响应处理：把 HTTP 层错误全部收敛为 ApiResult。 */
internal class HandleCallback(
    private val requestUrl: String,
    private val callback: (ApiResult<JSONObject>) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Log.w("KJGunApi", "请求失败: $requestUrl -> ${e.message}")
        ApiClient.deliver(callback, ApiResult(ApiCode.NETWORK, ApiClient.networkMessage(e), null, 0, requestUrl))
    }

    override fun onResponse(call: Call, response: Response) {
        // finally closes the response on every path, including the early return when reading
        // fails.
        val body = try {
            response.body()?.string().orEmpty()
        } catch (e: Throwable) {
            ApiClient.deliver(callback, ApiResult(ApiCode.NETWORK, "读取响应失败：${e.message.orEmpty()}", null, response.code(), requestUrl))
            return
        } finally {
            response.close()
        }
        // A non-2xx response ends with HTTP and discards the body, so an error page never reaches
        // the JSON step.
        if (!response.isSuccessful) {
            Log.w("KJGunApi", "HTTP ${response.code()} $requestUrl")
            ApiClient.deliver(callback, ApiResult(ApiCode.HTTP, "服务器返回 ${response.code()}（${ApiClient.httpHint(response.code())}）", null, response.code(), requestUrl))
            return
        }
        val json = try {
            JSONObject(body)
        } catch (e: Throwable) {
            Log.w("KJGunApi", "响应不是 JSON: ${body.take(120)}")
            ApiClient.deliver(callback, ApiResult(ApiCode.PARSE, "响应格式不正确（不是 JSON）", null, response.code(), requestUrl))
            return
        }
        val code = ApiClient.parseCode(json)
        // An empty or missing msg falls back to defaultMessage for that code.
        ApiClient.deliver(callback, ApiResult(code, json.optString("msg").ifEmpty { ApiClient.defaultMessage(code) }, json, response.code(), requestUrl))
    }
}
