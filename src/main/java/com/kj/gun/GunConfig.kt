/*
 * Holds the scanner's connection settings and builds the work page, version.json and resource URLs
 * from a normalized server base plus normalized paths. Companion functions read and write one
 * private SharedPreferences file, falling back to defaults or dropping the write when storage
 * throws. A volatile process-wide action-mode cache, filled by refreshActionMode or
 * applyActionMode, backs the block and clear predicates, so callers can check the mode without
 * touching storage. Until load or one of those two runs, the predicates see the default mode 0,
 * which enables none of them.
 */
package com.kj.gun

import android.content.Context
import android.net.Uri
import java.net.URLEncoder
import java.util.Locale

data class GunConfig(
    val server: String = "",
    val tenant: String = TENANT,
    val path: String = DEFAULT_PATH,
    val gunDir: String = DEFAULT_PATH,
    val menu: String = DEFAULT_MENU,
    val hideSoftKeyboard: Boolean = true,
    val disableBackExit: Boolean = false,
    val kiosk: Boolean = KIOSK,
    val actionMode: Int = DEFAULT_ACTION_MODE
) {
    /**
     * Only the server decides this; tenant and paths always have defaults.
     */
    val isConfigured: Boolean get() = server.isNotBlank()

    fun workUrl(): String {
        val base = normalizeServer(server)
        if (base.isEmpty()) return ""
        return base + normalizePath(path)
    }

    fun versionJsonUrl(): String {
        val base = normalizeServer(server)
        if (base.isEmpty()) return ""
        return base + normalizePath(gunDir) + "/version.json"
    }

    fun resolveUrl(raw: String): String {
        val value = raw.trim()
        if (value.isEmpty()) return ""
        // Absolute http or https URLs, matched case-insensitively, pass through unchanged even
        // when no server is set.
        if (value.startsWith("http://", true) || value.startsWith("https://", true)) return value
        val base = normalizeServer(server)
        if (base.isEmpty()) return ""
        return if (value.startsWith("/")) base + value
        else base + normalizePath(gunDir) + "/" + value
    }

    fun normalized(): GunConfig {
        // The flags and actionMode are kept as they are; a blank path or gunDir becomes
        // DEFAULT_PATH through normalizePath.
        return copy(
            server = normalizeServer(server),
            tenant = tenant.trim(),
            path = normalizePath(path),
            gunDir = normalizePath(gunDir),
            menu = menu.trim()
        )
    }

    companion object {
        const val PREFS_NAME = "kjgun"
        const val KEY_SERVER = "server"
        const val KEY_TENANT = "tenant"
        const val KEY_PATH = "path"
        const val KEY_GUN_DIR = "gun_dir"
        const val KEY_MENU = "menu"
        const val KEY_HIDE_KEYBOARD = "hide_soft_keyboard"
        const val KEY_DISABLE_BACK_EXIT = "disable_back_exit"
        const val KEY_KIOSK = "kiosk"
        const val KEY_SOUND_ENABLED = "sound_feedback"
        const val KEY_ACTION_MODE = "action_mode"

        const val ACTION_SET_ACTION_MODE = "com.kj.gun.SET_ACTION_MODE"
        const val DEFAULT_ACTION_MODE = 0
        /**
         * Modes run 0..6, and ACTION_MODE_MAX bounds the clamping in applyActionMode and
         * toActionMode.
         */
        const val ACTION_MODE_NONE = 0
        const val ACTION_MODE_WEBVIEW = 1
        const val ACTION_MODE_WINDOW = 2
        const val ACTION_MODE_STARTED = 3
        const val ACTION_MODE_WINDOW_AND_STARTED = 4
        const val ACTION_MODE_ALL = 5
        const val ACTION_MODE_CLEAR_ONLY = 6
        const val ACTION_MODE_MAX = 6

        /**
         * Volatile so a mode written on one thread is seen by readers on others; the cache itself
         * is not persisted.
         */
        @Volatile private var actionModeCache: Int = DEFAULT_ACTION_MODE

        fun actionMode(): Int = actionModeCache

        fun blockWindowStartActionMode(): Boolean {
            val mode = actionModeCache
            // Window blocking is on for modes 2, 4 and 5; WebView blocking for 1 and 5; clearing
            // on start for 3, 4 and 5; mode 6 only clears the menu.
            return mode == ACTION_MODE_WINDOW || mode == ACTION_MODE_WINDOW_AND_STARTED || mode == ACTION_MODE_ALL
        }

        fun blockInWebViewStartActionMode(): Boolean {
            val mode = actionModeCache
            return mode == ACTION_MODE_WEBVIEW || mode == ACTION_MODE_ALL
        }

        fun clearActionModeOnStarted(): Boolean {
            val mode = actionModeCache
            return mode == ACTION_MODE_STARTED || mode == ACTION_MODE_WINDOW_AND_STARTED || mode == ACTION_MODE_ALL
        }

        fun clearActionModeMenuOnly(): Boolean {
            return actionModeCache == ACTION_MODE_CLEAR_ONLY
        }

        fun refreshActionMode(context: Context): Int {
            val value = try {
                // Read through `all` rather than getInt, so a value stored as a Long or String
                // does not throw but is converted by toActionMode.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .all[KEY_ACTION_MODE]
                    .toActionMode()
            } catch (_: Throwable) {
                // On any failure the cache is reset to the default rather than keeping the
                // previous mode.
                DEFAULT_ACTION_MODE
            }
            actionModeCache = value
            return value
        }

        fun applyActionMode(context: Context, mode: Int): Int {
            // Out-of-range input is clamped, e.g. 9 becomes 6 and -1 becomes 0. The cache is set
            // before the write, so it holds the new mode even if persisting throws.
            val value = mode.coerceIn(0, ACTION_MODE_MAX)
            actionModeCache = value
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_ACTION_MODE, value)
                    .apply()
            } catch (_: Throwable) {
            }
            return value
        }

        private fun Any?.toActionMode(): Int {
            // Unparseable strings and any other type fall back to the default; a Long is truncated
            // by toInt before clamping.
            val value = when (this) {
                is Int -> this
                is Long -> toInt()
                is String -> trim().toIntOrNull() ?: DEFAULT_ACTION_MODE
                else -> DEFAULT_ACTION_MODE
            }
            return value.coerceIn(0, ACTION_MODE_MAX)
        }

        const val SERVER = "http://server.example"
        const val TENANT = ""
        const val DEFAULT_PATH = "/dist/gun/gun.html"
        const val DEFAULT_GUN_DIR = "/dist/gun"
        const val DEFAULT_MENU = "km_wms_scan_workbench_mg"
const val DISABLE_BACK_EXIT = true
        const val KIOSK = false
        val UA_TAG = "KJGun/0.133"
        const val SCHEME = "kjgun://config"

        fun load(context: Context): GunConfig {
            // Only the server and action mode come from storage; every other field is a fixed
            // constant. A blank saved server falls back to SERVER.
            val server = savedServer(context).ifEmpty { SERVER }
            val actionMode = refreshActionMode(context)
            return GunConfig(
                server = server,
                tenant = TENANT,
                path = DEFAULT_PATH,
                gunDir = DEFAULT_GUN_DIR,
                menu = DEFAULT_MENU,
                hideSoftKeyboard = true,
                disableBackExit = DISABLE_BACK_EXIT,
                kiosk = KIOSK,
                actionMode = actionMode
            ).normalized()
        }

        fun saveServer(context: Context, server: String): String {
            // Stored in normalized form so savedServer reads back the same base; the value is
            // returned even when the write fails.
            val value = normalizeServer(server)
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_SERVER, value).apply()
            } catch (_: Throwable) {
            }
            return value
        }

        fun isSoundEnabled(context: Context): Boolean =
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getBoolean(KEY_SOUND_ENABLED, DEFAULT_SOUND_ENABLED)
            } catch (_: Throwable) {
                DEFAULT_SOUND_ENABLED
            }

        fun saveSoundEnabled(context: Context, enabled: Boolean) {
            try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putBoolean(KEY_SOUND_ENABLED, enabled).apply()
            } catch (_: Throwable) {
            }
        }

        fun savedServer(context: Context): String {
            // A storage exception and a missing or null value both end up as "".
            val saved = try {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_SERVER, "")
            } catch (_: Throwable) {
                ""
            } ?: ""
            return normalizeServer(saved)
        }

        const val DEFAULT_SOUND_ENABLED = true

        private val HOST_PATTERN = Regex("^[A-Za-z0-9.-]+$")

        fun normalizeServer(raw: String): String {
            var value = raw.trim()
            if (value.isEmpty()) return ""
            // CR, LF, double quotes and angle brackets are removed wherever they appear, not only
            // at the ends.
            value = value.replace("\r", "").replace("\n", "")
                .replace("\"", "").replace("<", "").replace(">", "")
            if (!value.contains("://")) value = "http://$value"
            // Every trailing slash is dropped, so appended paths never produce "//".
            while (value.endsWith("/")) value = value.substring(0, value.length - 1)
            return value
        }

        fun validateServer(raw: String): String {
            // Returns the normalized server when accepted and "" on any rejection.
            val value = normalizeServer(raw)
            if (value.isEmpty()) return ""
            if (value.any { it.isWhitespace() }) return ""
            // Query and fragment are refused because paths are appended straight onto the base.
            if (value.contains("?") || value.contains("#")) return ""
            val uri = try {
                Uri.parse(value)
            } catch (_: Throwable) {
                return ""
            }
            val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
            if (scheme != "http" && scheme != "https") return ""
            val host = uri.host.orEmpty()
            if (host.isEmpty()) return ""
            // Only letters, digits, dots and hyphens are allowed, so IPv6 literals and non-ASCII
            // host names are refused.
            if (!HOST_PATTERN.matches(host)) return ""
            // Credentials embedded in the URL are rejected
            if (!uri.userInfo.isNullOrEmpty()) return ""
            val port = uri.port
            // Uri.port is -1 when no port is given; an explicit port must lie in 1..65535.
            if (port != -1 && port !in 1..65535) return ""
            return value
        }

        fun normalizePath(raw: String): String {
            var value = raw.trim()
            // A blank value becomes DEFAULT_PATH, including when gunDir is being normalized.
            if (value.isEmpty()) return DEFAULT_PATH
            if (!value.startsWith("/")) value = "/$value"
            // A lone "/" is kept, but "dist/gun/" becomes "/dist/gun".
            while (value.length > 1 && value.endsWith("/")) value = value.substring(0, value.length - 1)
            return value
        }

        fun originOf(url: String): String {
            return try {
                val uri = Uri.parse(url)
                val scheme = uri.scheme ?: return ""
                val authority = uri.authority ?: return ""
                if (scheme.isEmpty() || authority.isEmpty()) "" else "$scheme://$authority"
            } catch (_: Exception) {
                ""
            }
        }

        fun encode(value: String): String =
            try {
                // URLEncoder does form encoding, turning spaces into "+"; a literal plus is
                // already "%2B", so replacing "+" with "%20" only affects spaces.
                URLEncoder.encode(value, "UTF-8").replace("+", "%20")
            } catch (_: Exception) {
                value
            }
    }
}
