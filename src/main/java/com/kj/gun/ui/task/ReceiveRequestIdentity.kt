/*
 * Gives each receive payload a request_id that stays the same across retries. The id is stored in
 * private shared preferences under an MD5 of the user id, company id and payload text. attach()
 * returns that key so the caller can later pass it to complete().
 */
package com.kj.gun.ui.task

import android.content.Context
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Digest
import org.json.JSONObject
import java.util.UUID

// Keeps one stored request id per user, company and payload until complete() removes it.
object ReceiveRequestIdentity {
    private const val PREF = "pending_receive_operations"

    private fun key(payload: JSONObject): String =
        Digest.md5("${SessionStore.userId}:${SessionStore.companyId}:$payload")

    fun attach(context: Context, payload: JSONObject): String {
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val attemptKey = key(payload)
        // check() throws if commit() fails, so request_id is never added to the payload with an id
        // that was not saved.
        val requestId = prefs.getString(attemptKey, null)
            ?: UUID.randomUUID().toString().also { generatedId ->
                check(prefs.edit().putString(attemptKey, generatedId).commit()) {
                    "无法保存收货操作ID，请重试"
                }
            }
        payload.put("request_id", requestId)
        return attemptKey
    }

    fun complete(context: Context, key: String) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(key).commit()
    }
}
