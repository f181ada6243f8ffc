/*
 * Turns a JSON result whose data is a paging object into an ApiPage. Failures are forwarded
 * unchanged, but with null data.
 */
package com.kj.gun.net

import org.json.JSONArray
import org.json.JSONObject

/** 外层 data 是分页对象，真正列表在内层 data 数组。 */
internal class GetListCallback(
    private val callback: (ApiResult<ApiPage>) -> Unit
) : (ApiResult<JSONObject>) -> Unit {
    override fun invoke(result: ApiResult<JSONObject>) {
        if (!result.ok) {
            ApiClient.deliver(callback, ApiResult(result.code, result.msg, null, result.httpStatus, result.url))
            return
        }
        val inner = result.data ?: JSONObject()
        val list = inner.optJSONArray("data") ?: JSONArray()
        // Missing fields fall back: pageSize to the row count, and totalCount and currentPage to
        // 0. For example, {"data":[a,b]} alone gives pageSize 2 and totalCount 0.
        val page = ApiPage(
            rows = list,
            totalCount = ApiClient.optIntCompat(inner, "totalCount", 0),
            pageSize = ApiClient.optIntCompat(inner, "pageSize", list.length()),
            currentPage = ApiClient.optIntCompat(inner, "currentPage", 0)
        )
        ApiClient.deliver(callback, ApiResult(ApiCode.OK, result.msg, page, result.httpStatus, result.url))
    }
}
