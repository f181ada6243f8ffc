/*
 * Checks a server-side version.json for a newer Android build, asks the user whether to update,
 * downloads the APK into the cache directory and hands it to the system installer. checkAndPrompt
 * runs fetchLatest on a worker thread; fetchLatest chains httpGet, parse, a platform filter, URL
 * resolution and compareVersion. Its result is posted back through mainHandler to
 * showUpdateDialog. Accepting the dialog runs startDownload, which shows a progress dialog and
 * runs download on another thread. The progress dialog and the download loop share one
 * AtomicBoolean for cancelling, and installApk then runs on the main thread.
 */
package com.kj.gun

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 应用内更新器：
 *  - 后台拉取 version.json，比较版本号；有更新则弹窗；
 *  - 用户点「立即更新」时下载 APK 到缓存目录，完成后通过 FileProvider 拉起系统安装器；
 *  - 下载失败时提示，不影响业务使用。
 *
 * 服务端约定：version.json
 *   { "version":"0.87", "url":"apks/KJGun_v0.87-release.apk", "note":"修复 + 优化", "platform":"android", "force":false }
 *   url 经 GunConfig.resolveUrl 解析。
 */
object Updater {

    private const val APK_MIME = "application/vnd.android.package-archive"
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 5_000
    /**
     * The cap is checked only after readText has read the whole body, so an oversized body is
     * fully read and then rejected.
     */
    private const val MAX_RESPONSE_CHARS = 64 * 1024
    private const val TAG = "KJUpdater"

    /**
     * Worker threads post every dialog, toast and install call through this handler so that UI
     * work happens on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 失败静默；有新版本时在主线程弹窗。
     * 内部走后台线程。
     */
    fun checkAndPrompt(activity: AppCompatActivity, config: GunConfig) {
        // 未配置时跳过更新检查
        if (!config.isConfigured) return
        // Network calls are not allowed on the main thread. A null from fetchLatest ends the
        // thread silently, so failures and "no update" look the same to the user.
        Thread {
            val info = fetchLatest(config, BuildConfig.VERSION_NAME) ?: return@Thread
            mainHandler.post {
                // The request may outlive the activity, and showing a dialog on a finishing
                // activity would fail.
                if (activity.isFinishing) return@post
                showUpdateDialog(activity, info)
            }
        }.start()
    }

    /**
     * url holds the raw server value after parse and is replaced by the resolved absolute URL in
     * fetchLatest before it leaves this object.
     */
    private data class UpdateInfo(
        val version: String,
        val url: String,
        val note: String,
        val platform: String = "",
        val force: Boolean = false
    )

    /** 拉 version.json，若服务端有比 currentVersion 新的版本则返回 UpdateInfo，否则 null。 */
    private fun fetchLatest(config: GunConfig, currentVersion: String): UpdateInfo? {
        val versionUrl = config.versionJsonUrl()
        if (versionUrl.isEmpty()) return null
        val body = httpGet(versionUrl) ?: return null
        val info = parse(body) ?: return null
        /**
         * A missing platform is accepted, and the match ignores case. For example, "Android"
         * passes and "ios" returns null.
         */
        if (info.platform.isNotEmpty() && !info.platform.equals("android", ignoreCase = true)) {
            return null
        }
        if (info.version.isEmpty()) return null
        val apkUrl = config.resolveUrl(info.url)
        if (apkUrl.isEmpty()) return null
        /**
         * For example, server "0.87" against installed "0.86" gives 1 and returns info. Equal
         * versions give 0, so no dialog appears for the installed version.
         */
        if (compareVersion(info.version, currentVersion) > 0) {
            return info.copy(url = apkUrl)
        }
        return null
    }

    private fun httpGet(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "KJGun/${BuildConfig.VERSION_NAME}")
            }
            // Any status other than 200 counts as failure, and finally still disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // An oversized body becomes "", which parse rejects, so it ends as null just like a
            // failure.
            BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                val text = reader.readText()
                // 响应过大时视为无效
                if (text.length > MAX_RESPONSE_CHARS) "" else text
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers malformed URLs, timeouts and security exceptions,
            // which keeps the check silent.
            Log.d(TAG, "版本检查失败: ${t.message}")
            null
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun parse(body: String?): UpdateInfo? {
        val text = body?.trim()
        // This pre-check rejects empty bodies and non-object responses, such as HTML error pages,
        // before JSONObject is tried.
        if (text.isNullOrEmpty() || !text.startsWith("{")) return null
        return try {
            val json = JSONObject(text)
            // Missing fields default to empty strings and false. An empty version is later
            // rejected by fetchLatest.
            UpdateInfo(
                version = json.optString("version", "").trim(),
                url = json.optString("url", "").trim(),
                note = json.optString("note", "").trim(),
                platform = json.optString("platform", "").trim(),
                force = json.optBoolean("force", false)
            )
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * 数字段逐个比较。"0.87" > "0.86" => 1；"1.0.1" < "1.0.10" => -1。
     */
    fun compareVersion(newer: String, base: String): Int {
        val x = numericParts(newer)
        val y = numericParts(base)
        // The shorter list is padded with zeros, so "1.0" and "1.0.0" compare equal (0). For
        // "1.0.1" vs "1.0.10", the third parts 1 and 10 differ and the result is -1.
        val n = maxOf(x.size, y.size)
        for (i in 0 until n) {
            val xv = if (i < x.size) x[i] else 0
            val yv = if (i < y.size) y[i] else 0
            if (xv != yv) return if (xv > yv) 1 else -1
        }
        return 0
    }

    /**
     * Each part keeps only its leading digits: "2rc" gives 2, while "beta" or a number too large
     * for Int gives 0. So "1.0-beta" parses as [1,0,0].
     */
    private fun numericParts(v: String): List<Int> =
        v.trim().split('.', '-', '_', '+').map { part ->
            part.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        }

    private fun showUpdateDialog(activity: AppCompatActivity, info: UpdateInfo) {
        // One of four messages is chosen by whether the update is forced and whether a note is
        // present.
        val message = buildString {
            if (info.force && info.note.isNotEmpty())
                append(activity.getString(R.string.update_force_with_note, info.version, info.note))
            else if (info.force)
                append(activity.getString(R.string.update_force, info.version))
            else if (info.note.isNotEmpty())
                append(activity.getString(R.string.update_message_with_note, info.version, info.note))
            else
                append(activity.getString(R.string.update_message, info.version))
        }
        try {
            val builder = AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(message)
                .setCancelable(!info.force)
                .setPositiveButton(R.string.action_update_now) { _, _ ->
                    startDownload(activity, info)
                }
            // A forced update is not cancelable and gets no "later" button, so updating is the
            // only button offered.
            if (!info.force) {
                builder.setNegativeButton(R.string.action_later, null)
            }
            builder.show()
        } catch (ignored: Throwable) {
            // 已经 finishing / 系统拒绝 dialog
        }
    }

    private fun startDownload(activity: AppCompatActivity, info: UpdateInfo) {
        // 进度条 dialog：手动构造 ProgressBar
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        // The dialog's cancel button sets this flag on the main thread, and the download loop
        // reads it on the worker thread. The atomic makes the write visible across threads.
        val cancelled = AtomicBoolean(false)
        val progressDialog = try {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_downloading_title)
                .setView(progressBar)
                .setCancelable(false)
                .setNegativeButton(R.string.action_cancel) { dialog, _ ->
                    cancelled.set(true)
                    dialog.dismiss()
                }
                .create()
        } catch (ignored: Throwable) {
            null
        }
        // If the dialog cannot be built or shown, the download still runs, just without visible
        // progress.
        if (progressDialog != null) {
            try {
                progressDialog.show()
            } catch (ignored: Throwable) {
            }
        }

        Thread {
            val apk = download(activity, info, progressBar, cancelled)
            mainHandler.post {
                try {
                    // The progress dialog is dismissed before the finishing check so that it is
                    // not left behind.
                    if (progressDialog?.isShowing == true) progressDialog.dismiss()
                } catch (ign: Throwable) {
                    // ignore
                }
                if (activity.isFinishing) return@post
                if (apk == null) {
                    // A user cancel also yields null but shows no failure toast.
                    if (!cancelled.get()) {
                        Toast.makeText(activity, R.string.update_failed, Toast.LENGTH_LONG).show()
                    }
                    return@post
                }
                installApk(activity, apk)
            }
        }.start()
    }

    private fun download(
        activity: AppCompatActivity,
        info: UpdateInfo,
        progressBar: ProgressBar,
        cancelled: AtomicBoolean
    ): File? {
        var conn: HttpURLConnection? = null
        var out: FileOutputStream? = null
        var target: File? = null
        try {
            // The external cache is used when available, with the internal cache as a fallback.
            // cachedApkFile picks the directory the same way.
            val cacheDir = activity.externalCacheDir ?: activity.cacheDir ?: return null
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // apkFileIn returns null when the version string would place the file outside
            // cacheDir, which aborts the download.
            target = apkFileIn(cacheDir, info.version) ?: return null
            if (target.exists()) target.delete()

            conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                // The read timeout is longer than the one used for version.json because this
                // transfer is a large binary.
                connectTimeout = 5000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "KJGun/${BuildConfig.VERSION_NAME}")
            }
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // contentLength is -1 when the server sends no length. In that case progress is never
            // updated and the length check below is skipped.
            val total = conn.contentLength.toLong()

            out = FileOutputStream(target)
            conn.inputStream.use { input ->
                val buf = ByteArray(8 * 1024)
                var read: Int
                var written = 0L
                var lastPct = -1
                while (true) {
                    // Cancel is only noticed between reads. A blocked read ends only when data
                    // arrives or the read timeout fires.
                    if (cancelled.get()) break
                    read = input.read(buf)
                    if (read <= 0) break
                    out.write(buf, 0, read)
                    written += read
                    if (total > 0) {
                        // For example, 4096 of 8192 bytes gives 50. A post is made only when the
                        // percentage changes, so there are at most about 101 UI posts.
                        val pct = (written * 100 / total).toInt()
                        if (pct != lastPct) {
                            lastPct = pct
                            progressBar.post { progressBar.progress = pct }
                        }
                    }
                }
            }
            out.flush()
            out.close()
            // The stream is closed before the file length is checked, and it is nulled so that
            // finally does not close it again.
            out = null

            // A stream that ends before the announced length is a broken download, not a package.
            if (cancelled.get() || !target.exists() || target.length() <= 0 || (total > 0 && target.length() != total)) {
                // Removing partial or cancelled files keeps cachedApkFile from reporting them as
                // usable packages.
                target.delete()
                return null
            }
            return target
        } catch (t: Throwable) {
            Log.w(TAG, "下载失败: ${t.message}")
            // target is still null if the exception happened before it was assigned.
            target?.delete()
            return null
        } finally {
            try { out?.close() } catch (ignored: Throwable) {}
            try { conn?.disconnect() } catch (ignored: Throwable) {}
        }
    }

    private fun installApk(activity: AppCompatActivity, apk: File) {
        // Android 8+ 需要「安装未知应用」权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // If the query throws, the app is treated as allowed and the installer is launched
            // anyway.
            val canInstall = try { activity.packageManager.canRequestPackageInstalls() } catch (ignored: Throwable) { true }
            if (!canInstall) {
                showInstallPermissionDialog(activity)
                return
            }
        }
        val uri = try {
            // The authority is the package name plus ".fileprovider" and must match the
            // FileProvider authority declared for this app. Otherwise getUriForFile throws and the
            // catch below shows a toast.
            FileProvider.getUriForFile(activity, activity.packageName + FILE_PROVIDER_SUFFIX, apk)
        } catch (t: Throwable) {
            Log.w(TAG, "FileProvider 取 Uri 失败: ${t.message}")
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
            return
        }
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant lets the installer's process open the content URI. NEW_TASK starts
            // the installer in its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            activity.startActivity(intent)
        } catch (t: Throwable) {
            Toast.makeText(activity, R.string.update_install_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun showInstallPermissionDialog(activity: AppCompatActivity) {
        try {
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_perm_title)
                .setMessage(R.string.update_perm_message)
                .setNegativeButton(R.string.action_cancel, null)
                .setPositiveButton(R.string.action_goto_setting) { _, _ ->
                    goUnknownSourceSetting(activity)
                }
                .show()
        } catch (ignored: Throwable) {
        }
    }

    private fun goUnknownSourceSetting(activity: AppCompatActivity) {
        try {
            // The per-app "install unknown apps" page is tried first, then the general security
            // settings, and finally a toast asking the user to change the setting manually.
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.packageName)
            ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            activity.startActivity(intent)
        } catch (t: Throwable) {
            try {
                activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (ignored: Throwable) {
                Toast.makeText(activity, R.string.update_perm_manual, Toast.LENGTH_LONG).show()
            }
        }
    }

    // ======== 对外辅助 ========

    fun isNewer(newer: String, base: String): Boolean = compareVersion(newer, base) > 0

    /** 返回缓存目录中对应版本号的 APK 文件，不存在则返回 null。 */
    fun cachedApkFile(context: Context, version: String): File? {
        val cacheDir = context.externalCacheDir ?: context.cacheDir ?: return null
        val target = apkFileIn(cacheDir, version) ?: return null
        return if (target.exists()) target else null
    }

    private fun apkFileIn(dir: File, version: String): File? {
        // For example, version "0.87" gives "kjgun-0.87.apk".
        val target = File(dir, "kjgun-$version.apk")
        return try {
            // Comparing canonical paths rejects versions containing separators such as "../x" that
            // would resolve outside dir. An IOException while resolving also yields null.
            if (target.canonicalFile.parentFile == dir.canonicalFile) target else null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * This suffix is appended to the package name to form the FileProvider authority used in
     * installApk.
     */
    private const val FILE_PROVIDER_SUFFIX = ".fileprovider"
}
