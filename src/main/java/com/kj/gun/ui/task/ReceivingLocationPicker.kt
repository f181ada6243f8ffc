/*
 * Turns location rows from JSON into candidates, matches scanned codes against them and builds
 * display labels.
 */
package com.kj.gun.ui.task

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object ReceivingLocationPicker {
    data class Candidate(
        val id: String,
        val code: String,
        val name: String,
        val isDefault: Boolean
    )

    fun parse(rows: JSONArray): List<Candidate> {
        val result = ArrayList<Candidate>(rows.length())
        for (index in 0 until rows.length()) {
            // Rows that are not objects or have no id are dropped, so the list can be shorter than
            // rows.
            val row = rows.optJSONObject(index) ?: continue
            val id = row.optString("id")
            if (id.isEmpty()) continue
            result.add(
                Candidate(
                    id = id,
                    code = row.optString("code"),
                    name = row.optString("name"),
                    isDefault = row.optString("default") == "1"
                )
            )
        }
        return result
    }

    fun findByCode(candidates: List<Candidate>, scanned: String): Candidate? {
        // Both sides are trimmed and uppercased, so " a-01 " finds code "A-01", and a blank scan
        // returns null.
        val code = scanned.trim().uppercase(Locale.ROOT)
        if (code.isEmpty()) return null
        return candidates.firstOrNull { it.code.trim().uppercase(Locale.ROOT) == code }
    }

    fun label(candidate: Candidate?): String {
        if (candidate == null) return ""
        val name = candidate.name.trim()
        // The trimmed name is appended only when it is non-empty and differs from the code: code
        // A1 with name Dock gives "A1 Dock", and with name A1 gives "A1".
        return if (name.isNotEmpty() && name != candidate.code) "${candidate.code} $name" else candidate.code
    }
}
