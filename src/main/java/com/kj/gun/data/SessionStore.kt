/*
 * Keeps the login session in SharedPreferences file kjgun_session: session ID, user, tenant,
 * company, warehouse, role menus, company list and cookies, several of them as JSON strings. The
 * password hash lives only in memory. init must run before anything else: until then prefs is
 * null, every getter returns "" or an empty collection, and every write is silently dropped.
 * saveLogin writes the core fields in one batch, and the save* methods store JSON that menus(),
 * companies(), menuApi() and loadCookies() parse back. isLoggedIn needs both the stored session ID
 * and the in-memory hash, so after a process restart it is false even while hasSession is true.
 */
package com.kj.gun.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 会话仓库 — 持久化 JSESSIONID / Cookie / 租户 / 公司 / 仓库 / 菜单权限。
 *
 *  - token 字段等同于 JSESSIONID，保存在 SharedPreferences。
 *  - 密码哈希只缓存在内存，进程重启后 isLoggedIn() 为 false，需重新登录。
 */
object SessionStore {

    const val PREFS_NAME = "kjgun_session"

    private const val KEY_JSESSIONID = "jsessionid"
    private const val KEY_TOKEN = "token"                       // 实际值=JSESSIONID
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_NAME = "user_name"               // 登录名
    private const val KEY_DISPLAY_NAME = "display_name"         // 显示名
    private const val KEY_TENANT_CODE = "tenant_code"
    private const val KEY_TENANT_ID = "tenant_id"
    private const val KEY_WAREHOUSE_ID = "warehouse_id"
    private const val KEY_WAREHOUSE_NAME = "warehouse_name"
    private const val KEY_COMPANY_ID = "company_id"
    private const val KEY_COMPANY_NAME = "company_name"
    private const val KEY_MENUS = "menus"          // JSON { name -> api }
    private const val KEY_ROLE_MENUS = "role_menus"   // JSON [{name,title,parent,type,api}]
    private const val KEY_COOKIES = "cookies"          // JSON { name -> [value...] }
    private const val KEY_COMPANIES = "companies"      // JSON [{id,code,name,title,is_default}]

    private var appContext: Context? = null
    /**
     * Only the first call takes effect, and later calls are ignored. The application context is
     * stored so that an Activity passed in is not held for the life of the process.
     */
    fun init(context: Context) { if (appContext == null) appContext = context.applicationContext }
    fun appContext() = appContext

    /**
     * Looks the preferences up on every access. It is null until init, which makes every read
     * below fall back to "" and every write a no-op.
     */
    private val prefs: SharedPreferences? get() {
        val context = appContext ?: return null
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** 会话 ID（JSESSIONID） */
    var jsessionid: String
        get() = prefs?.getString(KEY_JSESSIONID, "") ?: ""
        /**
         * Each assignment does its own edit and asynchronous apply through putString.
         */
        internal set(value) { putString(KEY_JSESSIONID, value) }

    /** 兼容字段：与 jsessionid 相同值 */
    val token: String
        get() = jsessionid

    /** 仅内存，不持久化 */
    @Volatile private var passwordHashMemory: String = ""
    /**
     * Never written to disk. Any code reading it after a cold start gets "" until saveLogin or a
     * set runs again.
     */
    internal var passwordHash: String
        get() = passwordHashMemory
        set(value) { passwordHashMemory = value }

    // ----- 字段 -----
    var userId: String
        get() = prefs?.getString(KEY_USER_ID, "") ?: ""
        /**
         * These setters, like the ones below, each commit separately. saveLogin batches the same
         * keys into a single edit.
         */
        internal set(value) { putString(KEY_USER_ID, value) }

    var userName: String
        get() = prefs?.getString(KEY_USER_NAME, "") ?: ""
        internal set(value) { putString(KEY_USER_NAME, value) }

    var displayName: String
        get() = prefs?.getString(KEY_DISPLAY_NAME, "") ?: ""
        internal set(value) { putString(KEY_DISPLAY_NAME, value) }

    var tenantCode: String
        get() = prefs?.getString(KEY_TENANT_CODE, "") ?: ""
        internal set(value) { putString(KEY_TENANT_CODE, value) }

    var tenantId: String
        get() = prefs?.getString(KEY_TENANT_ID, "") ?: ""
        internal set(value) { putString(KEY_TENANT_ID, value) }

    var companyId: String
        get() = prefs?.getString(KEY_COMPANY_ID, "") ?: ""
        internal set(value) { putString(KEY_COMPANY_ID, value) }

    var companyName: String
        get() = prefs?.getString(KEY_COMPANY_NAME, "") ?: ""
        internal set(value) { putString(KEY_COMPANY_NAME, value) }

    var warehouseId: String
        get() = prefs?.getString(KEY_WAREHOUSE_ID, "") ?: ""
        internal set(value) { putString(KEY_WAREHOUSE_ID, value) }

    var warehouseName: String
        get() = prefs?.getString(KEY_WAREHOUSE_NAME, "") ?: ""
        internal set(value) { putString(KEY_WAREHOUSE_NAME, value) }

    /** 仓库清单 JSON [{id,name,is_default}]，默认仓为 is_default=1，否则取第一个 */
    internal fun saveWarehouse(warehouses: JSONArray?) {
        // The first usable entry is kept as a fallback in case no entry is marked default.
        var defaultId = ""
        var defaultName = ""
        var firstId = ""
        var firstName = ""
        if (warehouses != null) {
            for (i in 0 until warehouses.length()) {
                val warehouse = warehouses.optJSONObject(i) ?: continue
                // The first-entry fallback is taken from the first object whose id is non-empty,
                // because an empty id leaves firstId empty for the next object to fill.
                if (firstId.isEmpty()) { firstId = warehouse.optString("id"); firstName = warehouse.optString("name") }
                if (warehouse.optString("is_default") == "1") {
                    // Stops at the first is_default "1". For example,
                    // [{id:"3"},{id:"7",is_default:"1"},{id:"9",is_default:"1"}] selects 7, and
                    // with no default flag it selects 3.
                    defaultId = warehouse.optString("id"); defaultName = warehouse.optString("name"); break
                }
            }
            if (defaultId.isEmpty()) { defaultId = firstId; defaultName = firstName }
        }
        // Written even when the array is null or empty, so the current warehouse is cleared to "".
        warehouseId = defaultId
        warehouseName = defaultName
    }

    /** 是否已登录（密码哈希仅在本次进程内存在时返回 true） */
    fun isLoggedIn(): Boolean = jsessionid.isNotEmpty() && passwordHash.isNotEmpty()

    /** 是否已有会话（仅 JSESSIONID，不含密码哈希） */
    fun hasSession(): Boolean = jsessionid.isNotEmpty()

    /** 持久化公司清单 JSON：[{id,code,name,title,is_default},...] */
    internal fun saveCompanies(companies: JSONArray?) {
        // A null array leaves the stored list untouched, unlike saveWarehouse, which clears its
        // fields.
        if (companies == null) return
        val list = JSONArray()
        (0 until companies.length()).forEach { i ->
            val company = companies.optJSONObject(i) ?: return@forEach
            val id = company.optString("id")
            // Entries without an id are dropped, and is_default is kept as the raw string that
            // companies() later compares with "1".
            if (id.isEmpty()) return@forEach
            list.put(
                JSONObject()
                    .put("id", id)
                    .put("code", company.optString("code"))
                    .put("name", company.optString("name"))
                    .put("title", company.optString("title"))
                    .put("is_default", company.optString("is_default"))
            )
        }
        // Replaces the whole stored list rather than merging into it.
        putString(KEY_COMPANIES, list.toString())
    }

    /** 已持久化的公司清单 */
    fun companies(): List<CompanyItem> {
        val raw = prefs?.getString(KEY_COMPANIES, "") ?: ""
        if (raw.isEmpty()) return emptyList()
        // Corrupt or non-array JSON yields an empty list instead of throwing.
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val company = arr.optJSONObject(i) ?: return@mapNotNull null
                val id = company.optString("id")
                if (id.isEmpty()) return@mapNotNull null
                // isDefault is true only for the exact string "1". "true" or 1 stored as text
                // elsewhere would read as false.
                CompanyItem(
                    id = id,
                    code = company.optString("code"),
                    name = company.optString("name"),
                    title = company.optString("title"),
                    isDefault = company.optString("is_default") == "1"
                )
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** 切换当前公司 */
    internal fun setCompany(companyId: String, companyName: String) {
        // Before init nothing is written. Both keys go into one edit, so the ID and name are never
        // left from different companies.
        val p = prefs ?: return
        p.edit()
            .putString(KEY_COMPANY_ID, companyId)
            .putString(KEY_COMPANY_NAME, companyName)
            .apply()
    }

    /** 完全清除（退出登录） */
    fun clear() {
        passwordHashMemory = ""
        // Wipes every key, including user, tenant, company and warehouse, unlike clearSession.
        try { prefs?.edit()?.clear()?.apply() } catch (_: Throwable) {}
    }

    /** 清除内存中的密码哈希及会话、菜单、Cookie，保留用户/租户/公司/仓库信息 */
    fun clearSession() {
        // User, tenant, company, companies list and warehouse survive, so the next login screen
        // can still show them.
        passwordHashMemory = ""
        prefs?.edit()
            ?.remove(KEY_JSESSIONID)
            ?.remove(KEY_TOKEN)
            ?.remove(KEY_MENUS)
            ?.remove(KEY_ROLE_MENUS)
            ?.remove(KEY_COOKIES)
            ?.apply()
    }

    // ---------- 菜单权限 ----------

    internal fun saveMenus(roleMenu: JSONArray?) {
        // A null array keeps the previously stored menus.
        if (roleMenu == null) return
        val menusObj = JSONObject()
        val roleMenuArr = JSONArray()
        (0 until roleMenu.length()).forEach { i ->
            val menu = roleMenu.optJSONObject(i) ?: return@forEach
            val name = menu.optString("name")
            val api  = menu.optString("api")
            // Items without a name are skipped entirely.
            if (name.isNotEmpty()) {
                // The lookup map only gets entries that have an api, and a repeated name
                // overwrites the earlier api. The list below still keeps every named entry,
                // including duplicates.
                if (api.isNotEmpty()) menusObj.put(name, api)
                roleMenuArr.put(
                    JSONObject()
                        .put("name", name)
                        .put("title", menu.optString("title"))
                        .put("parent", menu.optString("parent"))
                        .put("type", menu.optString("type"))
                        .put("api", api)
                )
            }
        }
        // The two keys are written in separate apply calls, not as one edit.
        putString(KEY_MENUS, menusObj.toString())
        putString(KEY_ROLE_MENUS, roleMenuArr.toString())
    }

    /** 按菜单名查询 API 路径，未找到返回空串 */
    fun menuApi(menuName: String): String {
        val raw = prefs?.getString(KEY_MENUS, "") ?: ""
        if (raw.isEmpty()) return ""
        // Returns "" when the name is absent, the stored JSON is invalid, or nothing has been
        // saved.
        return try { JSONObject(raw).optString(menuName) } catch (_: Throwable) { "" }
    }

    /** 已持久化的菜单列表 */
    fun menus(): List<MenuItem> {
        val raw = prefs?.getString(KEY_ROLE_MENUS, "") ?: ""
        if (raw.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { i ->
                val menu = arr.optJSONObject(i) ?: return@mapNotNull null
                // No name filtering is needed here because saveMenus already dropped unnamed
                // items.
                MenuItem(
                    name   = menu.optString("name"),
                    title  = menu.optString("title"),
                    parent = menu.optString("parent"),
                    type   = menu.optString("type"),
                    api    = menu.optString("api"),
                )
            }
        } catch (_: Throwable) { emptyList() }
    }

    fun childMenus(parentName: String): List<MenuItem> {
        // An empty parent returns nothing, rather than the top-level items whose parent is "".
        if (parentName.isEmpty()) return emptyList()
        return menus().filter { it.parent == parentName }
    }

    /**
     * Parses the whole stored JSON on every call.
     */
    fun menuCount(): Int = menus().size

    // ---------- Cookies ----------

    internal fun saveCookies(cookies: Map<String, List<String>>) {
        // Replaces the stored cookies wholesale. An empty map stores "{}", which loadCookies reads
        // back as an empty map.
        val json = JSONObject()
        cookies.forEach { (name, values) ->
            val arr = JSONArray()
            values.forEach { arr.put(it) }
            json.put(name, arr)
        }
        putString(KEY_COOKIES, json.toString())
    }

    internal fun loadCookies(): Map<String, List<String>> {
        val raw = prefs?.getString(KEY_COOKIES, "") ?: ""
        if (raw.isEmpty()) return emptyMap()
        return try {
            val json = JSONObject(raw)
            val map = HashMap<String, List<String>>()
            // Keys whose value is not an array are skipped. The result is a HashMap, so key order
            // is not kept.
            json.keys().forEach { name ->
                val arr = json.optJSONArray(name) ?: return@forEach
                val list = ArrayList<String>(arr.length())
                for (i in 0 until arr.length()) list.add(arr.optString(i))
                map.put(name, list)
            }
            map
        } catch (_: Throwable) { emptyMap() }
    }

    /**
     * 一次性持久化完整登录结果（密码哈希不写盘，仅保存在内存供本次进程使用）。
     */
    internal fun saveLogin(
        jsessionid: String, passwordHash: String,
        userId: String, userName: String, displayName: String,
        tenantCode: String, tenantId: String,
        companyId: String, companyName: String
    ) {
        // Set before the prefs check, so the hash is kept even before init. isLoggedIn still stays
        // false then, because jsessionid reads "".
        passwordHashMemory = passwordHash   // 仅内存；冷启动后必须重新登录
        val p = prefs ?: return
        // Writes the session ID under both the jsessionid and token keys, together with the
        // identity fields, in one edit.
        p.edit()
            .putString(KEY_JSESSIONID, jsessionid)
            .putString(KEY_TOKEN, jsessionid)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USER_NAME, userName)
            .putString(KEY_DISPLAY_NAME, displayName)
            .putString(KEY_TENANT_CODE, tenantCode)
            .putString(KEY_TENANT_ID, tenantId)
            .putString(KEY_COMPANY_ID, companyId)
            .putString(KEY_COMPANY_NAME, companyName)
            .apply()
    }

    // ---- 内部 ----
    private fun putString(key: String, value: String) {
        // Write failures are swallowed, and apply persists asynchronously, so a read right
        // afterwards in the same process still sees the new value.
        try { prefs?.edit()?.putString(key, value)?.apply() } catch (_: Throwable) {}
    }

    /**
     * Mirrors one entry of the role_menus JSON written by saveMenus.
     */
    data class MenuItem(
        val name: String,     // 菜单名
        val title: String,    // 显示标题
        val parent: String,   // 父菜单 name
        val type: String,     // 菜单类型
        val api: String,      // API 调用路径
    )

    data class CompanyItem(
        val id: String,
        val code: String,
        val name: String,       // 公司名
        val title: String,      // 公司抬头
        val isDefault: Boolean,
    ) {
        /**
         * Falls back from name to title to code and then to "#id". For example, with name and
         * title empty and code "A01" it gives "A01", and with all three empty and id 12 it gives
         * "#12".
         */
        val displayName: String
            get() = name.ifEmpty { title }.ifEmpty { code }.ifEmpty { "#$id" }
    }
}
