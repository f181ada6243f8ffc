/*
 * Hashes or Base64-encodes UTF-8 text and makes random UUID strings; each hash call gets a fresh
 * MessageDigest, so no digest state is shared between calls.
 */
package com.kj.gun.net

import android.util.Base64
import java.security.MessageDigest
import java.util.UUID

/**
 * 散列与编码工具，输出小写十六进制。
 */
object Digest {

    fun md5(text: String): String = hex(MessageDigest.getInstance("MD5"), text)
    fun sha256(text: String): String = hex(MessageDigest.getInstance("SHA-256"), text)

    private val HEX = "0123456789abcdef".toCharArray()

    /**
     * Each byte is masked to 0..255, then its high and low nibbles index HEX, so the 16 bytes of
     * an MD5 become 32 characters.
     */
    private fun hex(digest: MessageDigest, text: String): String {
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xFF
            out.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return out.toString()
    }

    /**
     * 单行输出。Android 自带的 Base64.DEFAULT 每 76 列会插入一个 \n，
     * 这里用 NO_WRAP 避免编出带换行的串。
     */
    fun base64(text: String): String =
        Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    /** java.util.UUID 即 RFC4122 v4 */
    fun uuid(): String = UUID.randomUUID().toString()
}
