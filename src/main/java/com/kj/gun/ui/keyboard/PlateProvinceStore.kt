/*
 * Keeps a count of how often each plate province character is picked, stored in SharedPreferences
 * as one comma-separated "province:count" string, and derives a short favorites list from it.
 * record reads the list, bumps one entry, re-sorts by count descending, trims it and writes it
 * back; favorites reads the same list and fills any spare slots from the presets. read is the only
 * parser, so malformed, unknown, duplicate or non-positive entries never reach either caller.
 */
package com.kj.gun.ui.keyboard

import android.content.Context
import android.content.SharedPreferences

/**
 * 省份（车牌首字）使用记录与常用排序：
 *  - [record] 每次用户选中某省份就 +1
 *  - [favorites] 按频次降序给出前 N 个
 *  - 从没用过时给一组兜底预设，保证一上来就有常用快捷位
 *
 * 数据存在 SharedPreferences（`kjgun`/`plate_province_usage`）里的 "省:次数," 串；
 * 任何存储异常静默降级（不影响选省正常使用）。
 */
object PlateProvinceStore {

    const val PREFS_NAME = "kjgun"
    const val KEY = "plate_province_usage"

    /** 收藏槽位上限。 */
    const val MAX_FAVORITES = 6

    /** 持久化保留的（首字 → 次数）条数上限，防无限增长。 */
    private const val STORE_MAX = 12

    /** 车牌省份首字。 */
    val PROVINCES: List<String> = listOf(
        "京", "津", "冀", "晋", "蒙", "辽", "吉", "黑", "沪", "苏", "浙", "皖", "闽",
        "赣", "鲁", "豫", "鄂", "湘", "粤", "桂", "琼", "川", "贵", "云", "渝", "陕",
        "甘", "青", "宁", "新", "藏",
    )

    /** 从没用过时的兜底预设：粤 沪 京 苏 浙 鲁。 */
    val DEFAULT_FAVORITES: List<String> = listOf("粤", "沪", "京", "苏", "浙", "鲁")

    /**
     * 当前的快捷收藏序列（首字），最多 [limit] 个。从未记录过频次 → 返回 [DEFAULT_FAVORITES]；
     * 有记录 → 按存储顺序（次数降序）取前 [limit]，不足再用 [DEFAULT_FAVORITES] 的剩余项补齐。
     */
    fun favorites(context: Context, limit: Int = MAX_FAVORITES): List<String> {
        val usage = read(context)
        if (usage.isEmpty()) return DEFAULT_FAVORITES.take(limit)
        // coerceAtLeast(0) keeps the initial capacity valid when a negative limit is passed.
        val out = ArrayList<String>(limit.coerceAtLeast(0))
        // The stored order is already count-descending because record sorts before writing, so
        // this loop takes the most-used provinces first.
        for ((province, _) in usage) {
            if (out.size >= limit) break
            if (out.none { it == province }) out.add(province)
        }
        // Example: with 川:5,粤:2 stored and limit 6, the result is 川, 粤, 沪, 京, 苏, 浙, because 粤 is
        // skipped here as a duplicate.
        for (preset in DEFAULT_FAVORITES) {
            if (out.size >= limit) break
            if (out.none { it == preset }) out.add(preset)
        }
        return out
    }

    /** 用户选中某一省份：对应频次 +1，不在 [PROVINCES] 内的忽略。 */
    fun record(context: Context, province: String) {
        val picked = province.trim()
        if (picked.isEmpty() || picked !in PROVINCES) return
        val usage = read(context)
        val prevCount = usage.firstOrNull { it.first == picked }?.second ?: 0
        val merged = ArrayList<Pair<String, Int>>(usage.size + 1)
        // The picked entry goes in first so that the stable sort below puts it ahead of older
        // entries with the same count. For example, with 粤:3,川:2 stored, picking 川 gives 川:3,粤:3.
        merged.add(picked to (prevCount + 1))
        for (entry in usage) if (entry.first != picked) merged.add(entry)
        // 按次数降序封顶，避免存储无限增长。
        val trimmed = merged.sortedByDescending { it.second }.take(STORE_MAX)
        write(context, trimmed)
    }

    /** 清空使用记录。 */
    fun reset(context: Context) {
        // With the key gone, describe returns an empty string, so favorites falls back to the
        // presets.
        try { prefs(context).edit().remove(KEY).apply() } catch (_: Throwable) { /* ignore */ }
    }

    /** 返回原始存储串（"省:次数,省:次数..."）；从没记录过 → 空串。不抛异常（取不到给空串）。 */
    fun describe(context: Context): String = try { prefs(context).getString(KEY, "").orEmpty() } catch (_: Throwable) { "" }

    // ---- 存储串 → 列表 ----

    private fun read(context: Context): List<Pair<String, Int>> {
        val raw = describe(context)
        if (raw.isEmpty()) return emptyList()
        val out = ArrayList<Pair<String, Int>>(8)
        for (tok in raw.split(',')) {
            val kv = tok.trim().split(':')
            if (kv.size != 2) continue
            val province = kv[0].trim()
            if (province.length != 1 || province !in PROVINCES) continue // 只收已知省份首字（容错旧数据/手改）
            // On duplicate keys, the first occurrence wins.
            if (out.any { it.first == province }) continue
            // A count that is not numeric becomes 0, and the next line then drops the entry.
            val count = kv[1].trim().toIntOrNull() ?: 0
            if (count > 0) out.add(province to count)
        }
        return out
    }

    private fun write(context: Context, list: List<Pair<String, Int>>) {
        // No escaping is needed, because each key is a single known character and each count is an
        // Int.
        val raw = list.joinToString(",") { "${it.first}:${it.second}" }
        try { prefs(context).edit().putString(KEY, raw).apply() } catch (_: Throwable) { /* ignore */ }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
