/*
 * Encrypts and decrypts strings with one AES-256 key held in the Android Keystore under a fixed
 * alias, using GCM with a 128-bit tag. encrypt lets the cipher choose a fresh IV and returns it
 * beside the ciphertext, both as Base64 without line breaks, and decrypt needs that same pair
 * back. secretKey loads the key on every call and creates it on first use, so stored data can be
 * decrypted only while that keystore entry survives.
 */
package com.kj.gun.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * 登录凭据加解密（Android Keystore + AES-GCM），把密码用设备密钥加密落盘。
 */
object LoginCrypto {

    private const val KEY_ALIAS = "kjgun_login_aes"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    /** AES-GCM 要求 Android API 23+（KeyStore） */
    const val MIN_SDK = 23

    private const val KEY_SIZE = 256
    private const val TAG = "KJGunLoginCrypto"

    /** 加密明文，返回 (cipherTextBase64, ivBase64)。失败返回 null */
    fun encrypt(plain: String): Pair<String, String>? = try {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        val key = secretKey()
        // No IV is passed; in encrypt mode the Keystore generates a random one, which is read back
        // from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val cipherText = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(cipherText, Base64.NO_WRAP) to Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
    } catch (t: Throwable) {
        Log.w(TAG, "密码加密失败：${t.message ?: t.javaClass.simpleName}")
        null
    }

    /**
     * Unlike encrypt, this throws to the caller on bad Base64 or a failed GCM tag check, for
     * example when data was altered or the key was regenerated after deletion.
     */
    fun decrypt(cipherTextBase64: String, ivBase64: String): String {
        val cipherText = Base64.decode(cipherTextBase64, Base64.NO_WRAP)
        val iv = Base64.decode(ivBase64, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The IV must be the one encrypt returned; GCM authenticates with it, so any other IV
        // fails.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))
        return String(cipher.doFinal(cipherText), Charsets.UTF_8)
    }

    private fun secretKey(): SecretKey {
        // load(null) must run before the AndroidKeyStore instance can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The new key is limited to GCM without padding at 256 bits and needs no user
        // authentication before use.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(KEY_SIZE)
            .setUserAuthenticationRequired(false)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }
}
