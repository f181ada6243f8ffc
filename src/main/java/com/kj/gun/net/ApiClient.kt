/*
 * Signs and sends every gateway call with OkHttp, and keeps the login and session state that those
 * calls share. login hashes the password and calls doLogin, whose handler stores the session
 * through applyLogin. get, post and postReceive go through executeBusiness, which snapshots the
 * login context, arms a timeout and runs a self-referencing attempt that can retry or recover
 * through ensureSession, restoreCompany and relogin. baseUrl, loginGeneration and the SessionStore
 * user fields together define the current session, and recovery results are dropped once these
 * change. init must run first so that baseUrl is set.
 */
package com.kj.gun.net

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.kj.gun.GunConfig
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 网关客户端：
 *
 *  - 登录：POST `/api/v3/login`，body 是表单 `data=<base64 JSON>&result=<md5(base64+passwordHash)>`，
 *                  响应带 `jsessionid`，保存后用于后续请求签名。
 *  - 业务请求：params 编码为 `data=<base64 JSON>`，已登录时追加
 *                  `result=<md5(jsessionid+base64+passwordHash)>` 与 `jsessionid`。
 *                  响应里业务码放 `code`，0 表示成功。
 *  - 服务器地址来自 [GunConfig]，运行时可在设置页读取并修改。
 */
object ApiClient {

    private const val TAG = "KJGunApi"

    /** 领域码 */
    private const val REALM = "www.gateway-realm.example"

    /** 表单请求的 Content-Type。 */
    private const val FORM_TYPE = "application/x-www-form-urlencoded"
    /**
     * Shared by the probe and login request bodies. parse returns null only for a malformed type
     * string, so the !! holds for this constant.
     */
    internal val FORM: MediaType = MediaType.parse(FORM_TYPE)!!

    /**
     * Also serves as the once-only flag in init: it is non-null after the first init.
     */
    private var appContext: Context? = null
    /**
     * Set true only by a successful company switch in restoreCompany. applyServer and applyLogin
     * reset it.
     */
    internal var capabilitiesKnown = false
    /**
     * Bumped by login and applyServer, and compared against snapshots in sessionCurrent. Example:
     * recovery starts with snapshot 3, the user logs in again so the value becomes 4, and the
     * pending restoreCompany result then fails with -4.
     */
    internal var loginGeneration = 0
    /**
     * Set when recovery starts. Cleared by a successful finishSession or by applyServer.
     */
    internal var needsConnectionCheck = false
    /**
     * Reset to 0 whenever finishSession sees a successful recovery.
     */
    internal var probeAttempt = 0
    /**
     * True only after a company switch reports scan_receive_idempotency "1".
     * executeBusinessReplayable uses it to decide whether postReceive may be replayed.
     */
    internal var receiveReplaySupported = false
    /**
     * Keeps ensureSession to a single recovery at a time; later callers only join recoveryWaiters.
     */
    internal var recoveringSession = false

    /**
     * Target for every hop to the main thread and for the executeBusiness timeout.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Marked volatile because OkHttp worker threads may read it while the UI writes it. An empty
     * value means not configured, as isReady reports.
     */
    @Volatile
    internal var baseUrl: String = ""

    /** 会话恢复期间排队等待结果的回调。 */
    private val recoveryWaiters = mutableListOf<(ApiResult<JSONObject>) -> Unit>()

    /** 进程级单例 OkHttpClient：连接池与 Cookie 自动复用 */
    private val client: OkHttpClient by lazy(ClientFactory)

    /**
     * SessionStore.init runs on every call, but the server is read only on the first call. A later
     * init with other settings leaves baseUrl unchanged.
     */
    fun init(context: Context) {
        SessionStore.init(context)
        if (appContext == null) {
            appContext = context.applicationContext
            baseUrl = GunConfig.normalizeServer(GunConfig.load(context).server)
            NetworkRecovery.init(context, InitProbeReset)
        }
    }

    fun baseUrl(): String = baseUrl

    val isReady: Boolean get() = baseUrl.isNotEmpty()

    /**
     * Returns the normalized address so the caller can show what is actually used.
     */
    fun applyServer(server: String): String {
        val configuredServer = GunConfig.normalizeServer(server)
        baseUrl = configuredServer
        // 切换服务器后原登录会话绑定旧域名/库，必须清除，强制重新登录。
        loginGeneration++
        needsConnectionCheck = false
        // These capability flags describe the old server, so they must be learned again after the
        // next company switch.
        capabilitiesKnown = false
        receiveReplaySupported = false
        // Clears the stored jsessionid and the cookies so that nothing from the old server is used
        // to sign requests to the new one.
        SessionStore.clearSession()
        PersistCookieJar.clear()
        return configuredServer
    }

    /** 用给定地址探测连通性（用于设置页「测试连接」），结果回到主线程。 */
    fun probe(server: String, callback: (Boolean, String) -> Unit) {
        // An address that normalizes to empty is reported without any network call.
        val base = GunConfig.normalizeServer(server)
        if (base.isEmpty()) {
            deliverProbe(callback, false, "请先填写服务器地址")
            return
        }
        // Request.Builder.url throws on an unparsable URL; that case is caught and reported as a
        // format error.
        val request = try {
            Request.Builder()
                .url("$base/api/v3/login")
                .post(RequestBody.create(FORM, "data=&result="))
                .header("X-Request-Id", Digest.uuid())
                .build()
        } catch (e: Throwable) {
            deliverProbe(callback, false, "地址格式不对：${e.message ?: base}")
            return
        }
        // Sends an unsigned login with empty data and result fields. ProbeCallback alone decides
        // what the response means.
        client.newCall(request).enqueue(ProbeCallback(callback))
    }

    /**
     * Returns null, not ApiCode.PARSE, for a body that is not JSON or has no code. Example: an
     * HTML page gives null, and {"code":"abc"} gives ApiCode.PARSE.
     */
    internal fun parseCodeQuietly(text: String): Int? = runCatching {
        val json = JSONObject(text)
        if (json.has("code")) parseCode(json) else null
    }.getOrNull()

    /**
     * Calls the callback inline when already on the main looper; otherwise it posts it.
     */
    internal fun deliverProbe(callback: (Boolean, String) -> Unit, ok: Boolean, message: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) callback(ok, message) else mainHandler.post { callback(ok, message) }
    }

    /** 安全的 URL 解析；失败时返回 null。 */
    private fun String.toHttpUrlOrNull(): HttpUrl? = runCatching { HttpUrl.parse(this) }.getOrNull()

    // ---- 登录 ----------------------------------------------------------

    /**
     * 登录。调用前需 [init] 已配置服务器地址。
     *
     * @param tenant 企业代码（tenant_code）
     * @param username 账号
     * @param password 原始密码，本地做 SHA-256 后参与签名
     */
    fun login(
        tenant: String,
        username: String,
        password: String,
        callback: (ApiResult<JSONObject>) -> Unit,
    ) {
        // Checked before the field checks, so an unconfigured server is reported first.
        if (!isReady) {
            deliver(callback, ApiResult.fail(-1, "未配置服务器地址，请先读取 GunConfig.SERVER"))
            return
        }
        // Tenant and username are trimmed, but the password is checked as given, so a password
        // made only of spaces passes.
        val trimmedTenant = tenant.trim()
        val trimmedUsername = username.trim()
        if (trimmedTenant.isEmpty()) {
            deliver(callback, ApiResult.fail(-1, "请填写企业代码"))
            return
        }
        if (trimmedUsername.isEmpty()) {
            deliver(callback, ApiResult.fail(-1, "请填写账号"))
            return
        }
        if (password.isEmpty()) {
            deliver(callback, ApiResult.fail(-1, "请填写密码"))
            return
        }
        // Hashed once. The same hash feeds the challenge, the login signature and, after login,
        // every request signature.
        val passwordHash = Digest.sha256(password)
        // The bump makes any running recovery or earlier login stale. LoginValidity holds this
        // generation and the server captured below.
        loginGeneration++
        val generation = loginGeneration
        // Captured so that a server change during the login causes the result to be rejected.
        val server = baseUrl
        // 首次登录 nonce 为空
        doLogin(trimmedTenant, trimmedUsername, password, passwordHash, nonce = "", retried = false, accept = LoginValidity(generation, server), callback = callback)
    }

    /**
     * 真正发登录请求；[retried] 表示是否已自动重试过一次。
     * [accept] 返回 false 时说明登录上下文已变化，结果不再落地。
     */
    internal fun doLogin(
        tenant: String,
        username: String,
        password: String,
        passwordHash: String,
        nonce: String,
        retried: Boolean,
        accept: () -> Boolean = AlwaysAccept,
        callback: (ApiResult<JSONObject>) -> Unit,
    ) {
        // response = md5(`${tenant}&${username}&${passwordHash}&${REALM}&${nonce}&login`)
        val payload = JSONObject().apply {
            put("username", username)
            put("tenant_code", tenant)
            put("app_type", "web-v3")
            // The parts are joined with '&'. With the empty first nonce, tenant T1 and user u,
            // this is md5 of "T1&u&<hash>&<REALM>&&login".
            put("response", Digest.md5("$tenant&$username&$passwordHash&$REALM&$nonce&login"))
        }
        // No session exists yet, so the form signature is only md5(base64 + passwordHash), with no
        // jsessionid.
        val base64 = Digest.base64(payload.toString())
        val result = Digest.md5("$base64$passwordHash")
        // Only the base64 text is URL-encoded; the digest is appended as returned.
        val form = "data=${urlEncode(base64)}&result=${result}"
        // Uses the live baseUrl. Rejecting a result from another server is left to accept.
        val request = Request.Builder()
            .url("$baseUrl/api/v3/login")
            .post(RequestBody.create(FORM, form))
            .header("X-Request-Id", Digest.uuid())
            .build()
        // The handler gets the retried flag and every input needed to rebuild this request, plus
        // accept for stale contexts.
        handle(request, LoginResultHandler(accept, callback, retried, tenant, username, password, passwordHash))
    }

    /** 把登录结果落到 SessionStore + DictStore。 */
    internal fun applyLogin(body: JSONObject, passwordHash: String, tenantUsed: String) {
        // A new session must run a company switch again before postReceive replay is allowed.
        capabilitiesKnown = false
        receiveReplaySupported = false
        // A missing data object becomes empty, so every lookup below falls back to an empty
        // string.
        val data = body.optJSONObject("data") ?: JSONObject()
        // jsessionid 在响应根级别
        val sessionId = body.optString("jsessionid").ifEmpty { body.optString("JSESSIONID") }
        // 租户
        val tenant = data.optJSONObject("TENANT") ?: JSONObject()
        // 公司：is_default = "1" 的那一条为默认；退化为列表第一条
        val companies = data.optJSONArray("COMPANY") ?: JSONArray()
        var defaultCompanyId = ""
        var defaultCompanyName = ""
        // The first item with is_default "1" wins. Example:
        // [{id:a},{id:b,is_default:"1"},{id:c,is_default:"1"}] gives b.
        for (i in 0 until companies.length()) {
            val item = companies.optJSONObject(i) ?: continue
            if (item.optString("is_default") == "1") {
                defaultCompanyId = item.optString("id")
                defaultCompanyName = item.optString("name")
                break
            }
        }
        // Fallback to item 0. If item 0 is not an object, id and name stay empty.
        if (defaultCompanyId.isEmpty() && companies.length() > 0) {
            companies.optJSONObject(0)?.let {
                defaultCompanyId = it.optString("id")
                defaultCompanyName = it.optString("name")
            }
        }
        // Tries related_name, then employee_name, then name. optString yields an empty string for
        // a missing key, so the next key is tried.
        val employeeName = data.optString("related_name")
            .ifEmpty { data.optString("employee_name") }
            .ifEmpty { data.optString("name") }
        // The tenant code falls back to the code the user typed when the response has no
        // TENANT.code.
        SessionStore.saveLogin(
            sessionId,
            passwordHash,
            data.optString("id"),
            data.optString("name"),
            employeeName,
            tenant.optString("code").ifEmpty { tenantUsed },
            tenant.optString("id"),
            defaultCompanyId,
            defaultCompanyName,
        )
        // 菜单
        val role = data.optJSONObject("ROLE")
        // Null when ROLE or ROLE_MENU is absent. It is passed on to SessionStore unchanged.
        val menus: JSONArray? = role?.optJSONArray("ROLE_MENU")
        SessionStore.saveMenus(menus)
        // 公司、库存组织
        SessionStore.saveCompanies(companies)
        SessionStore.saveWarehouse(data.optJSONArray("USER_WAREHOUSE"))
        // 字典
        DictStore.set(data.optJSONArray("DICT"))
        // Reads the values back from SessionStore, so the log shows what was actually stored.
        Log.i(TAG, "登录成功: user=${SessionStore.userName} tenant=${SessionStore.tenantCode} company=${SessionStore.companyName}")
    }

    /**
     * 可选地刷新菜单。登录响应已自带 `ROLE.ROLE_MENU`，通常无须额外打接口；
     * 仅当需要按公司切换拉取不同菜单时调用。
     */
    fun refreshMenus(companyId: String, callback: ((MenuSyncResult) -> Unit)? = null) {
        // Needs both a server and a stored session, because the switch request is signed with the
        // session.
        if (!isReady || !SessionStore.hasSession()) {
            deliverMenuResult(callback, MenuSyncResult(false, false, "未登录或未配置服务器地址"))
            return
        }
        // An empty companyId sends empty params, leaving the choice of company to the server.
        val params = JSONObject().apply {
            if (companyId.isNotEmpty()) put("company_id", companyId)
        }
        get("/api/v3/company/switch", params, RefreshMenusCallback(callback ?: {}))
    }

    /**
     * 切换公司，并按该公司刷新菜单。
     */
    fun switchCompany(companyId: String, companyName: String, callback: ((MenuSyncResult) -> Unit)? = null) {
        // Rejected here, before refreshMenus, so an empty id never reaches the switch call.
        if (companyId.isEmpty()) {
            deliverMenuResult(callback, MenuSyncResult(false, false, "缺少公司ID，无法切换"))
            return
        }
        // SwitchCompanyCallback wraps the caller's callback and receives the target id and name.
        refreshMenus(companyId, SwitchCompanyCallback(companyId, companyName, callback))
    }

    /**
     * A null callback means fire-and-forget; the result is dropped.
     */
    internal fun deliverMenuResult(callback: ((MenuSyncResult) -> Unit)?, result: MenuSyncResult) {
        if (callback == null) return
        if (Looper.myLooper() == Looper.getMainLooper()) callback(result) else mainHandler.post { callback(result) }
    }

    // ---- 通用业务调用 -------------------------------------------------

    /**
     * GET 调用：params 会 base64 后作为 query 的 `data` 参数。
     *
     * @param path 路径（不含 baseUrl），如 `/api/v3/km_wms/barcode_log/queryBarcodeInfo`
     * @param params 业务入参
     */
    fun get(
        path: String,
        params: JSONObject = JSONObject(),
        callback: (ApiResult<JSONObject>) -> Unit
    ) {
        // Every GET goes through the same context snapshot, timeout and retry logic as POST.
        executeBusiness(path, params, isPost = false, callback = callback)
    }

    /** POST 调用：params 会 base64 后作为表单的 `data` 字段。 */
    fun post(
        path: String,
        params: JSONObject = JSONObject(),
        callback: (ApiResult<JSONObject>) -> Unit
    ) {
        // The same as get except for isPost, which executeBusiness passes on to each attempt and
        // to the replay check.
        executeBusiness(path, params, isPost = true, callback = callback)
    }

    /** 扫码收货命令需携带 `data.request_id`；服务端声明支持幂等后才允许自动重放。 */
    fun postReceive(
        path: String,
        params: JSONObject,
        callback: (ApiResult<JSONObject>) -> Unit
    ) = executeBusiness(path, params, isPost = true, callback = callback, safeReceive = true)

    /**
     * Joins four context fields with "|". Example: base, T1, u42 and c7 give "base|T1|u42|c7".
     * executeBusiness takes it once per call and gives it to each attempt.
     */
    internal fun contextStamp(): String =
        listOf(baseUrl, SessionStore.tenantCode, SessionStore.userId, SessionStore.companyId).joinToString("|")

    /**
     * The callback is queued before the busy check, so a second caller during a recovery also gets
     * the shared result from finishSession.
     */
    internal fun ensureSession(forceLogin: Boolean, callback: (ApiResult<JSONObject>) -> Unit) {
        recoveryWaiters += callback
        if (recoveringSession) return
        // Only the first caller takes the snapshot below; later callers reuse the running
        // recovery.
        recoveringSession = true
        needsConnectionCheck = true
        val targetCompanyId = SessionStore.companyId
        val targetCompanyName = SessionStore.companyName
        val targetUserId = SessionStore.userId
        val tenant = SessionStore.tenantCode
        val user = SessionStore.userName
        val targetPasswordHash = SessionStore.passwordHash
        val targetBaseUrl = baseUrl
        val loginGenerationSnapshot = loginGeneration
        // forceLogin goes straight to a new login. Otherwise a plain company switch is tried
        // first, and EnsureSessionCallback holds the inputs for a later relogin.
        if (forceLogin) {
            relogin(
                tenant,
                user,
                targetCompanyId,
                targetPasswordHash,
                targetBaseUrl,
                loginGenerationSnapshot,
                targetUserId,
                targetCompanyName,
            )
        } else {
            restoreCompany(
                targetCompanyId,
                targetBaseUrl,
                loginGenerationSnapshot,
                targetUserId,
                targetPasswordHash,
                targetCompanyName,
                skipCompanyCheck=false,
                EnsureSessionCallback(
                    tenant,
                    user,
                    targetCompanyId,
                    targetPasswordHash,
                    targetBaseUrl,
                    loginGenerationSnapshot,
                    targetUserId,
                    targetCompanyName,)
            )
        }
    }

    /**
     * An empty hash always fails, so a store with no password hash never counts as current.
     */
    private fun sessionCurrent(server: String, generation: Int, userId: String, hash: String): Boolean =
        server == baseUrl && generation == loginGeneration && SessionStore.userId == userId &&
            SessionStore.passwordHash == hash && hash.isNotEmpty()

    /**
     * The waiters are copied and cleared before being called. A waiter that calls ensureSession
     * again therefore starts a new recovery instead of joining this finished one.
     */
    internal fun finishSession(result: ApiResult<JSONObject>) {
        recoveringSession = false
        if (result.ok) {
            needsConnectionCheck = false
            probeAttempt = 0
            NetworkRecovery.update(NetworkRecovery.State.ONLINE)
        }
        val waiting = recoveryWaiters.toList()
        recoveryWaiters.clear()
        waiting.forEach { it(result) }
    }

    /**
     * Fails fast with -4 when the session is no longer current or there is no company id. Unless
     * skipCompanyCheck is set, it also fails when the stored company differs from the target.
     */
    private fun restoreCompany(companyId: String, server: String, generation: Int, userId: String, passwordHash: String, companyName: String, skipCompanyCheck: Boolean, callback: (ApiResult<JSONObject>) -> Unit) {
        if (!sessionCurrent(server, generation, userId, passwordHash) || companyId.isEmpty() ||
            (!skipCompanyCheck && SessionStore.companyId != companyId)
        ) { callback(ApiResult.fail(-4, "登录或公司上下文已改变，请重新选择作业")); return }
        val params = JSONObject().put("company_id", companyId)
        // Recorded before the request. A company change while the switch is in flight makes the
        // result be dropped.
        val preflightCompanyId = SessionStore.companyId
        // Sent to the captured server, not the live baseUrl, and signed with the current
        // jsessionid through encodeParams.
        val req = Request.Builder().url("${server}/api/v3/company/switch?${encodeParams(params)}").get().build()
        handle(req) { result ->
            if (!sessionCurrent(server, generation, userId, passwordHash) ||
                SessionStore.companyId != preflightCompanyId
            ) {
                callback(ApiResult.fail(-4, "登录或公司上下文已改变，请重新操作"))
                return@handle
            }
            if (result.ok) {
                val data = result.data
                capabilitiesKnown = true
                receiveReplaySupported = data?.optString("scan_receive_idempotency") == "1"
                val menus = data?.optJSONObject("ROLE")?.optJSONArray("ROLE_MENU")
                // Stored menus are replaced only when the switch returns a non-empty list.
                if (menus != null && menus.length() > 0) SessionStore.saveMenus(menus)
                SessionStore.saveWarehouse(data?.optJSONArray("USER_WAREHOUSE"))
                // The company is stored only on success. The callback below still gets failures as
                // they are.
                SessionStore.setCompany(companyId, companyName)
            }
            callback(result)
        }
    }

    /**
     * This ends the recovery itself, so a failed precondition goes straight to finishSession,
     * which wakes every waiter.
     */
    internal fun relogin(tenant: String, user: String, companyId: String, passwordHash: String, server: String, generation: Int, userId: String, companyName: String) {
        if (!sessionCurrent(server, generation, userId, passwordHash) || tenant.isEmpty() ||
            user.isEmpty() || companyId.isEmpty()
        ) { finishSession(ApiResult.fail(-4, "无法自动恢复登录，请重新登录")); return }
        NetworkRecovery.update(NetworkRecovery.State.RECOVERING)
        // Signs only with the stored hash: the raw password and the nonce are empty. accept also
        // requires the company to be unchanged.
        doLogin(
            tenant,
            user,
            "",
            passwordHash,
            "",
            retried=false,
            accept={sessionCurrent(server,generation,userId,passwordHash)&&SessionStore.companyId==companyId}
        ) { result ->
            if (!result.ok) { finishSession(result); return@doLogin }
            // The login can succeed with another account; that case stops here instead of
            // restoring the old company.
            if (SessionStore.userId != userId) { finishSession(ApiResult.fail(-4, "登录账号已改变，请重新登录")); return@doLogin }
            SessionStore.setCompany(companyId, companyName)
            // Passing finishSession as the callback sends the company-switch result to all queued
            // waiters.
            restoreCompany(companyId, server, generation, userId, passwordHash, companyName, skipCompanyCheck=true, ::finishSession)
        }
    }

    /**
     * Offline stops at OFFLINE. With no login or no server, there is nothing to restore, so the
     * state goes to ONLINE. Otherwise the session is restored without a forced login.
     */
    internal fun recoverConnection() {
        if (!NetworkRecovery.connected()) {
            NetworkRecovery.update(NetworkRecovery.State.OFFLINE)
            return
        }
        if (!SessionStore.isLoggedIn() || !isReady) {
            NetworkRecovery.update(NetworkRecovery.State.ONLINE)
            return
        }
        needsConnectionCheck = true
        NetworkRecovery.update(NetworkRecovery.State.RECOVERING)
        ensureSession(false, RecoverConnectionCallback)
    }

    private fun executeBusiness(path: String, params: JSONObject, isPost: Boolean, callback: (ApiResult<JSONObject>) -> Unit, safeReceive: Boolean = false) {
        // From a worker thread, params are copied on the calling thread before the re-post, so
        // later changes by the caller do not reach the request.
        if (Looper.myLooper() != Looper.getMainLooper()) { val copy=JSONObject(params.toString()); mainHandler.post{executeBusiness(path,copy,isPost,callback,safeReceive)}; return }
        // A second copy on the main thread gives the attempts their own snapshot, apart from the
        // caller's object.
        val copy = JSONObject(params.toString())
        val stamp = contextStamp()
        val generation = loginGeneration
        val owner = NetworkRecovery.owner()
        // A page that later turns null counts as closed only if one existed at the start. Calls
        // made without a page still get their callback.
        val hadOwner = owner.get() != null
        // The Ref boxes are shared by the timeout, the attempt and the helpers below, so each sees
        // the others' updates.
        val finished = Ref.BooleanRef()
        // Uses the same window as the timeout posted below.
        val deadline = SystemClock.elapsedRealtime() + RecoveryPolicy.WINDOW_MS
        val authenticationRetries = Ref.IntRef()
        val failures = Ref.IntRef()
        val timeout = Ref.ObjectRef<Runnable?>()
        // The runnable is kept in its own box so that executeBusinessFinish can remove it.
        timeout.element = DeferredRunnable(finished, timeout, owner, hadOwner, callback)
        mainHandler.postDelayed(timeout.element!!, RecoveryPolicy.WINDOW_MS)
        // The attempt box refers to itself, which lets a retry or a recovery run the same attempt
        // again.
        val attempt = Ref.ObjectRef<() -> Unit>()
        attempt.element = ExecuteBusinessAttempt(finished, owner, hadOwner, timeout, deadline, stamp, generation, isPost, safeReceive, path, copy, attempt, failures, callback, authenticationRetries)
        attempt.element()
    }

    /**
     * Replay needs a request_id inside the data object of the snapshot. Receive safety counts only
     * when the server has reported idempotency.
     */
    internal fun executeBusinessReplayable(isPost: Boolean, path: String, snapshot: JSONObject, safeReceive: Boolean): Boolean {
        val receivePath = Api.resolveApi(
            "km_wms_task_item_scan_execute",
            "/api/v3/wms/task/item/scan/execute",
        )
        val requestId = snapshot.optJSONObject("data")?.optString("request_id").orEmpty()
        return RecoveryPolicy.canReplay(isPost, path, receivePath, requestId, safeReceive && receiveReplaySupported)
    }

    internal fun executeBusinessFinish(finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, owner: WeakReference<Activity>?, hadOwner: Boolean, callback: (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) {
        // The first finish wins. Example: the timeout fires and sets finished, so a network result
        // that comes later returns here.
        if (finished.element) return
        finished.element = true
        timeout.element?.let { mainHandler.removeCallbacks(it) }
        val page = owner?.get()
        // 发起请求的页面已关闭时不再回调
        if (hadOwner && (page == null || page.isFinishing || page.isDestroyed)) return
        callback(result)
    }

    /** 业务请求的 2 分钟超时（[DeferredRunnable]）。 */
    internal fun runDeferred(finished: Ref.BooleanRef, timeout: Ref.ObjectRef<Runnable?>, owner: WeakReference<Activity>?, hadOwner: Boolean, callback: (ApiResult<JSONObject>) -> Unit) {
        // A timeout during recovery downgrades RECOVERING to UNAVAILABLE. Other states are left as
        // they are.
        if (NetworkRecovery.state == NetworkRecovery.State.RECOVERING) NetworkRecovery.update(NetworkRecovery.State.UNAVAILABLE)
        executeBusinessFinish(finished, timeout, owner, hadOwner, callback, ApiResult.fail(-1, "连接恢复超时，当前输入已保留。请恢复网络后重试"))
    }

    internal fun executeBusinessLater(failures: Ref.IntRef, attempt: Ref.ObjectRef<() -> Unit>) {
        // Post-increment: the first retry uses delay(0), the second delay(1), and so on.
        val delayMs = RecoveryPolicy.delay(failures.element++)
        NetworkRecovery.retryLater(delayMs) { attempt.element() }
    }

    /**
     * Success runs the attempt again, NETWORK or HTTP failures back off and retry, and any other
     * failure needs a new login and ends the call with -4.
     */
    internal fun executeBusinessRecoveryResult(finished: Ref.BooleanRef, attempt: Ref.ObjectRef<() -> Unit>, failures: Ref.IntRef, timeout: Ref.ObjectRef<Runnable?>, owner: WeakReference<Activity>?, hadOwner: Boolean, callback: (ApiResult<JSONObject>) -> Unit, result: ApiResult<JSONObject>) {
        if (finished.element) return
        if (result.ok) attempt.element()
        else if (result.code == ApiCode.NETWORK || result.code == ApiCode.HTTP) executeBusinessLater(failures, attempt)
        else { NetworkRecovery.update(NetworkRecovery.State.LOGIN_REQUIRED); executeBusinessFinish(finished, timeout, owner, hadOwner, callback, ApiResult.fail(-4, "自动恢复失败：${result.msg}；请重新登录，当前输入保留")) }
    }

    /**
     * 列表查询：明细行取响应根级 `data` 数组，总数取根级 `totalCount`。
     */
    fun getList(
        path: String,
        params: JSONObject,
        callback: (ApiResult<ApiPage>) -> Unit
    ) {
        get(path, params, GetListCallback(callback))
    }

    /**
     * Examples: 12 gives 12, " 12 " gives 12, 3.9 gives 3, "abc", null or a missing key give
     * default.
     */
    internal fun optIntCompat(body: JSONObject, key: String, default: Int): Int = body.opt(key).let { when (it) { null, JSONObject.NULL -> default; is Number -> it.toInt(); is String -> it.trim().toIntOrNull() ?: default; else -> default } }

    /** 拼参数：data=base64 编码，已登录时追加 result=md5(jsessionid+base64+passwordHash) 与 jsessionid。 */
    internal fun encodeParams(params: JSONObject): String {
        // Without a session, only data is sent. With one, the signature concatenates jsessionid,
        // base64 and hash with no separators.
        val json = params.toString()
        val base64 = Digest.base64(json)
        val sb = StringBuilder("data=").append(urlEncode(base64))
        val sessionId = SessionStore.jsessionid
        if (sessionId.isNotEmpty()) {
            val result = Digest.md5("$sessionId$base64${SessionStore.passwordHash}")
            sb.append("&result=").append(result)
            sb.append("&jsessionid=").append(urlEncode(sessionId))
        }
        return sb.toString()
    }

    /**
     * Falls back to the raw text if encoding throws.
     */
    private fun urlEncode(s: String): String = try {
        URLEncoder.encode(s, "UTF-8")
    } catch (_: Throwable) {
        s
    }

    internal fun handle(request: Request, callback: (ApiResult<JSONObject>) -> Unit
    ) {
        val url = request.url().toString()
        // 日志只记路径，不记带 jsessionid 与签名的 query
        val logUrl = url.substringBefore('?')
        // The call is asynchronous. The thread HandleCallback delivers on decides where the
        // callback runs.
        client.newCall(request).enqueue(HandleCallback(logUrl, callback))
    }

    /** 业务码兼容：可能是 Int，也可能是 String ("0" / "1024" / "ok").*/
    internal fun parseCode(body: JSONObject): Int {
        // Examples: 0 gives 0, " 1024 " gives 1024, "OK" or "Success" give ApiCode.OK, and a
        // missing code or an object gives ApiCode.PARSE.
        val raw = body.opt("code")
        return when (raw) {
            is Number -> raw.toInt()
            is String -> {
                val parsed = raw.trim().toIntOrNull()
                when {
                    parsed != null -> parsed
                    raw.equals("ok", ignoreCase = true) -> ApiCode.OK
                    raw.equals("success", ignoreCase = true) -> ApiCode.OK
                    else -> ApiCode.PARSE
                }
            }
            else -> ApiCode.PARSE
        }
    }

    /**
     * Session-expired codes are tested before the generic negative branch, so they keep their own
     * message whatever their sign.
     */
    internal fun defaultMessage(code: Int): String = when {
        code == ApiCode.OK -> "ok"
        code == ApiCode.NEED_NONCE -> "登录校验失败，请重试"
        ApiCode.isSessionExpired(code) -> "登录已失效，请重新登录"
        code < 0 -> "客户端错误（$code）"
        else -> "操作失败（错误码 $code）"
    }

    /**
     * The exception type picks the hint. Any other IOException shows its message, or its class
     * name when the message is null.
     */
    internal fun networkMessage(e: IOException): String = when (e) {
        is SocketTimeoutException -> "网络超时，请检查网络后重试"
        is UnknownHostException -> "找不到服务器，请检查服务器地址与网络"
        is ConnectException -> "连不上服务器，请检查服务是否启动/端口是否可达"
        else -> "网络异常：${e.message ?: e.javaClass.simpleName}"
    }

    /**
     * Shared by login and the validation paths so that callbacks run on the main thread.
     */
    internal fun <T> deliver(callback: (ApiResult<T>) -> Unit, result: ApiResult<T>) {
        if (Looper.myLooper() == Looper.getMainLooper()) callback(result) else mainHandler.post { callback(result) }
    }

    /**
     * Codes not listed here, such as 429 or 504, get the generic hint.
     */
    internal fun httpHint(code: Int): String = when (code) {
        401 -> "未授权，需要重新登录"
        403 -> "无权限访问"
        404 -> "接口不存在"
        400 -> "请求参数错误"
        500, 502, 503 -> "服务器错误"
        else -> "HTTP 错误"
    }

    /**
     * ok and menusUpdated are separate, so a switch can succeed without replacing menus.
     */
    data class MenuSyncResult(val ok: Boolean, val menusUpdated: Boolean, val msg: String)

    /** 持久化 Cookie Jar，把 Cookie 序列化进 SessionStore，杀进程重启后还能续用。 */
    internal object PersistCookieJar : CookieJar {
        /**
         * Keyed by origin, not by cookie domain or path, so cookies are sent back only to the
         * exact scheme, host and port.
         */
        private val store = HashMap<String, MutableList<Cookie>>()
        /**
         * Entries whose origin or cookie lines do not parse are skipped. Any failure leaves the
         * jar empty rather than breaking its creation.
         */
        init {
            runCatching {
                SessionStore.loadCookies().forEach { (origin, list) ->
                    val url = origin.toHttpUrlOrNull() ?: return@forEach
                    val parsed = list.mapNotNull { Cookie.parse(url, it) }
                    if (parsed.isNotEmpty()) store[origin] = parsed.toMutableList()
                }
            }
        }

        /**
         * Matched by name only. A newer cookie replaces the old one, an expired cookie deletes the
         * old one, and an expired cookie with no match is ignored.
         */
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            if (cookies.isEmpty()) return
            val originKey = originOf(url)
            val entry = store.getOrPut(originKey) { mutableListOf() }
            for (cookie in cookies) {
                val index = entry.indexOfFirst { it.name() == cookie.name() }
                if (index >= 0) {
                    if (cookie.expiresAt() <= System.currentTimeMillis()) entry.removeAt(index) else entry[index] = cookie
                } else if (cookie.expiresAt() > System.currentTimeMillis()) entry.add(cookie)
            }
            persist()
        }

        /**
         * Expired cookies are pruned in place; the copy returned keeps callers from changing the
         * store.
         */
        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val key = originOf(url)
            val list = store[key] ?: return emptyList()
            val now = System.currentTimeMillis()
            // This pruning is not persisted here; the next save or clear writes it out.
            list.removeAll(ExpiredCookieFilter(now))
            return list.toList()
        }

        /**
         * HttpUrl.port supplies the scheme's default port, so an address with and without an
         * explicit default port shares a key.
         */
        private fun originOf(url: HttpUrl): String =
            "${url.scheme()}://${url.host()}:${url.port()}"

        /**
         * Writes the now empty map, so the cookies are also gone after a restart.
         */
        @Synchronized fun clear() {
            store.clear()
            persist()
        }

        /**
         * Serialized with Cookie.toString and read back by Cookie.parse in init. It is called only
         * from synchronized methods, and failures are swallowed.
         */
        private fun persist() {
            runCatching {
                val out = HashMap<String, List<String>>()
                for ((origin, cookies) in store) out[origin] = cookies.map { it.toString() }
                SessionStore.saveCookies(out)
            }
        }
    }
}
