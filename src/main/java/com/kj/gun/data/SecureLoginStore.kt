/*
 * Keeps the login account and tenant as plain SharedPreferences strings and the password as a
 * ciphertext/IV pair produced by LoginCrypto, gated by a remember flag and by API level. Every
 * public entry point catches its own exceptions and falls back to a default (true, an empty
 * string, or doing nothing), so callers never see a failure. The save method writes the flag,
 * account, tenant and password fields through one editor applied once. The password method reads
 * that pair back and deletes it when decryption fails.
 */
package com.kj.gun.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

/**
 * 登录凭证本地存储（SharedPreferences + Android Keystore 加密密码）。
 *
 * - 账号、租户：明文 SP（kjgun.xml），方便下次默认填充。
 * - 密码：[LoginCrypto] 加密后存入 SP（密文与 IV 分开保存）。
 * - 「记住密码」标志位：未勾选时不持久化密码密文（账号/租户仍可记住）。
 * - 老设备、Keystore 异常等场景静默降级为「不记住密码」，账号仍正常保存。
 */
object SecureLoginStore {

    private const val TAG = "KJGunLoginStore"
    const val PREFS_NAME = "kjgun"

    private const val KEY_ACCOUNT = "login_account"
    private const val KEY_TENANT = "login_tenant"
    private const val KEY_PWD_ENC = "login_pwd_enc"
    private const val KEY_PWD_IV = "login_pwd_iv"
    private const val KEY_REMEMBER = "remember_pwd"

    private val MIN_KEYSTORE_SDK = Build.VERSION_CODES.M // Android 6.0

    /** 取 SP；失败（极少见）返回 null，调用方按空处理 */
    private fun prefs(context: Context): SharedPreferences? =
        runCatching { context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }.getOrNull()

    fun isRemember(context: Context): Boolean = runCatching {
        // A missing key or unavailable prefs both give true, so a fresh install starts with
        // remembering on.
        prefs(context)?.getBoolean(KEY_REMEMBER, true) ?: true
    }.getOrDefault(true)

    fun setRemember(context: Context, remember: Boolean) {
        runCatching {
            prefs(context)?.edit()?.putBoolean(KEY_REMEMBER, remember)?.apply()
        }
    }

    /**
     * Below API 23 no password is ever stored or returned; account and tenant still work.
     */
    fun isPasswordSupported(): Boolean = Build.VERSION.SDK_INT >= MIN_KEYSTORE_SDK

    fun account(context: Context): String = stringOf(context, KEY_ACCOUNT)
    fun tenant(context: Context): String = stringOf(context, KEY_TENANT)

    /**
     * A missing key, null prefs or a thrown exception all collapse to an empty string.
     */
    private fun stringOf(context: Context, key: String): String =
        runCatching { prefs(context)?.getString(key, "").orEmpty() }.getOrDefault("")

    /** 取已保存的明文密码；未记住/解密失败时返回空串（按未记住处理，不阻断登录） */
    fun password(context: Context): String {
        if (!isRemember(context) || !isPasswordSupported()) return ""
        val enc = stringOf(context, KEY_PWD_ENC)
        val iv = stringOf(context, KEY_PWD_IV)
        // Both halves are required; if either is absent there is nothing decryptable, so this
        // reads as not remembered.
        if (enc.isEmpty() || iv.isEmpty()) return ""
        return runCatching { decrypt(enc, iv) }.getOrElse {
            Log.w(TAG, "密码解密失败（按未记住处理）：${it.message ?: it.javaClass.simpleName}")
            // Deleting the pair makes later calls stop at the empty check instead of failing to
            // decrypt every time.
            clearPassword(context)
            ""
        }
    }

    /**
     * 保存登录凭证。账号非空时保存账号/租户；密码仅在「记住密码」勾选时加密覆盖，
     * 未勾选则清除旧密文（保留账号/租户，方便再次登录）。
     */
    fun save(context: Context, tenant: String, account: String, password: String, remember: Boolean) {
        val prefs = prefs(context) ?: return
        runCatching {
            prefs.edit().apply {
                putBoolean(KEY_REMEMBER, remember)
                // An empty account leaves the previously saved account and tenant untouched, and
                // the tenant is only written together with an account.
                if (account.isNotEmpty()) {
                    putString(KEY_ACCOUNT, account)
                    putString(KEY_TENANT, tenant)
                }
                // 密码：需勾选「记住密码」且系统支持 Keystore；加密失败时 encrypt 返回 null 自动降级
                if (remember && isPasswordSupported() && password.isNotEmpty()) {
                    // The first element is the ciphertext and the second the IV, the same order
                    // decrypt takes them.
                    val pair = encrypt(password)
                    if (pair != null) {
                        putString(KEY_PWD_ENC, pair.first)
                        putString(KEY_PWD_IV, pair.second)
                    } else {
                        // Dropping the old pair keeps an earlier password from being returned
                        // after this one failed to encrypt.
                        remove(KEY_PWD_ENC)
                        remove(KEY_PWD_IV)
                    }
                } else {
                    // 未勾选记住、系统不支持 或 密码为空：清除旧密文
                    remove(KEY_PWD_ENC)
                    remove(KEY_PWD_IV)
                }
            }.apply()
        }.onFailure {
            Log.w(TAG, "保存登录信息失败：${it.message ?: it.javaClass.simpleName}")
        }
    }

    /** 仅清除已加密的密码（保留账号/租户），用于解密失败静默降级 */
    fun clearPassword(context: Context) {
        runCatching {
            prefs(context)?.edit()?.remove(KEY_PWD_ENC)?.remove(KEY_PWD_IV)?.apply()
        }
    }

    /**
     * Returns null instead of throwing so save can fall back to removing the stored pair.
     */
    private fun encrypt(plain: String): Pair<String, String>? {
        if (Build.VERSION.SDK_INT < MIN_KEYSTORE_SDK) return null
        return runCatching { LoginCrypto.encrypt(plain) }.getOrElse {
            Log.w(TAG, "密码加密失败：${it.message ?: it.javaClass.simpleName}")
            null
        }
    }

    private fun decrypt(encBase64: String, ivBase64: String): String {
        if (Build.VERSION.SDK_INT < MIN_KEYSTORE_SDK) return ""
        return LoginCrypto.decrypt(encBase64, ivBase64)
    }
}
