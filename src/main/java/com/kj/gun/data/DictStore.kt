/*
 * Keeps one shared JSON dictionary in memory and answers lookups against it. items lists the
 * code/name pairs of one type, and desc maps a single code of a type to its name. Both scan the
 * outer array in order for an entry whose code equals the type and read its DICT_ITEM array;
 * nothing is indexed.
 */
package com.kj.gun.data

import org.json.JSONArray

/**
 * 字典缓存：把字段"原始代码"翻译成"中文含义"，所有业务页共享。
 */
object DictStore {
    /** 整份字典数组：[{ code:'type', DICT_ITEM:[{code,name},...] }, ...] */
    private var dict: JSONArray? = null

    /** 灌入整份字典数组 */
    fun set(dictArray: JSONArray?) {
        // Stores the reference as given; null or an empty array makes hasData false.
        dict = dictArray
    }

    /** 清空 */
    fun clear() {
        dict = null
    }

    /** 是否已拿到非空字典（null 或空数组都返回 false） */
    fun hasData(): Boolean = (dict?.length() ?: 0) > 0

    /** 取某个字典类型下的全部 (code,name)，用于渲染筛选下拉等。无数据/找不到类型返回空 */
    fun items(type: String): List<Pair<String, String>> {
        val arr = dict ?: return emptyList()
        if (type.isEmpty()) return emptyList()
        for (i in 0 until arr.length()) {
            val entry = arr.optJSONObject(i) ?: continue
            if (entry.optString("code") != type) continue
            // Only the first entry matching the type is used; if it lacks DICT_ITEM, the result is
            // empty and later entries with the same type are not searched.
            val items = entry.optJSONArray("DICT_ITEM") ?: return emptyList()
            val out = ArrayList<Pair<String, String>>(items.length())
            for (j in 0 until items.length()) {
                val item = items.optJSONObject(j) ?: continue
                val code = item.optString("code")
                // Items with an empty code are skipped; a missing name becomes an empty string.
                if (code.isEmpty()) continue
                out.add(code to item.optString("name"))
            }
            return out
        }
        return emptyList()
    }

    /**
     * 字典翻译：根据字典类型(type)+原始值(code)取中文含义(name)，找不到返回 ""。
     * code 匹配不区分大小写。
     */
    fun desc(type: String, code: String): String {
        val arr = dict ?: return ""
        if (type.isEmpty() || code.isEmpty()) return ""
        for (i in 0 until arr.length()) {
            val entry = arr.optJSONObject(i) ?: continue
            if (entry.optString("code") != type) continue
            val items = entry.optJSONArray("DICT_ITEM") ?: return ""
            for (j in 0 until items.length()) {
                val item = items.optJSONObject(j) ?: continue
                val key = item.optString("code")
                // The exact match is tried first, then a case-insensitive one, so code "ab" finds
                // key "AB"; the first match in array order wins.
                if (key == code || key.equals(code, ignoreCase = true)) {
                    return item.optString("name")
                }
            }
        }
        return ""
    }
}
