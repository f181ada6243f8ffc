/*
 * Wraps a JSON row array with paging totals, and size counts the rows actually returned.
 */
package com.kj.gun.net

import org.json.JSONArray

/** 列表结果：明细行、总数以及可选的分页信息。 */
data class ApiPage(
    val rows: JSONArray,
    val totalCount: Int,
    val pageSize: Int = 0,
    val currentPage: Int = 0
) {
    val size: Int get() = rows.length()
}
