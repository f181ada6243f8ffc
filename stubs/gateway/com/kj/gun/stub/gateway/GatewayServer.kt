/*
 * Stand-in for the HTTP gateway the app works against: a small in-memory server on the JDK's
 * com.sun.net.httpserver, used by the app's tests and by the start command; it is not part of the app.
 * The contract is ../shared/design/gateway.md. Every answer is computed from the state in Store,
 * which starts from seed.json on each start() and is changed only by the commands.
 *
 * Routes: POST /api/v3/login (signature, 4001 nonce round, probe → 4002), GET /api/v3/company/switch,
 * the task, receiving, inventory and outbound paths of TaskApi.kt and OrderApi.kt, and the update
 * check GET /dist/gun/version.json with the APK it names (GET /dist/gun/kjgun-<version>.apk).
 *
 * Login: one signed with an empty nonce answers code 4001 with a root "nonce"; the re-signed login
 * with it succeeds.
 *
 * Hooks for tests (nothing else is exposed):
 *  - expireSessions(): drops every session, so the next signed call answers code 4006.
 *  - failNext = N: the next N HTTP requests (any path) are answered HTTP 503. With
 *    failNextApplied = true they are handled first (state changes, replies stored) and only the
 *    answer is lost, as when a reply is cut off.
 *  - latestVersion / apkBytes: what version.json announces (default "0.0": nothing is prompted) and
 *    the bytes served as its APK. apkDropAfter = N (≥ 0): the APK's answer announces its full length
 *    and the connection drops after N bytes, as when the network goes mid-download.
 *  - slowPath = path: answers to that path leave half a second late, as over a slow network.
 *  - rows(table) / operations(): copies of the state for assertions. Tables: tenant, user, company,
 *    warehouse, menu, dict, location, item, item_pack, container, serial, inventory, inbound_order,
 *    inbound_order_item, inbound_box, inbound_box_item, inbound_transport, inbound_container,
 *    outbound_order, outbound_order_item, outbound_package, package_item, task, task_item,
 *    task_item_operation, exception_record, exception_record_item.
 *
 * Seed (seed.json): tenant "demo", user admin / 123456 (display name 张三, id U1).
 *  Companies C1 一公司 (default, warehouse W1 一号仓) and C2 二公司 (warehouse W2 二号仓).
 *  W1 locations: RCV-01 (L-RCV01, receiving staging, default) and RCV-02 (L-RCV02), SHP-01 (L-SHP01,
 *  shipping staging, default), storage A-01-01 (L-A0101), A-01-02 (L-A0102), B-01-01 (L-B0101),
 *  B-01-02 (L-B0102), X-99-99 (L-X9999, DISABLED). W2: RCV-01 (L2-RCV01, default), C-01-01 (L2-C0101).
 *  Items: I1 ITEM-001 矿泉水 550ml (barcode 6901234567892, unit 瓶; GTIN 06901234567892 each,
 *  16901234567899 case of 24); I2 ITEM-SN01 手持终端 (serial-managed, barcode 6901234567908, unit 台,
 *  GTIN 16901234567905 box of 5; serials SN0001-SN0005 expected on inbound line IBI2, SN0001-SN0003 in
 *  inbound box BOX-0002; SN0006 already in stock at A-01-01); I3 ITEM-LOT01 婴儿奶粉 900g (lot- and
 *  shelf-life-managed, 540 days, barcode 6901234567915, unit 罐).
 *  Inbound order IB1 IN-0001: lines IBI1 (I1 plan 10), IBI2 (I2 plan 5), IBI3 (I3 plan 20), IBI4 (I1
 *  plan 6, received 6 at RCV-01); box BOX-0001 (BX1: IBI1 ×10), BOX-0002 (BX2: IBI2 ×3 serials).
 *  Tasks (number → task id / item ids):
 *   TK-RCV-0001 RECEIVE T-RCV1: TI-R1 (I1, IBI1, plan 10), TI-R2 (I2 serial, IBI2, plan 5),
 *     TI-R3 (I3 lot, IBI3, plan 20), TI-R4 (I1, IBI4, COMPLETED 6, operation OP-1)
 *   TK-PUT-0001 PUTAWAY T-PUT1: TI-P1 (I1, IBI4, plan 6, from RCV-01, suggested A-01-02)
 *   TK-PICK-0001 PICK T-PICK1: TI-K1 (I1, OBI1 of OUT-0001, plan 4, from A-01-01 (50 loose), to SHP-01)
 *   TK-MOV-0001 MOVE T-MOV1: TI-M1 (I1, plan 5, A-01-01 → A-01-02)
 *   TK-CNT-0001 COUNT T-CNT1: TI-C1 (I3, plan 8 = book stock, B-01-01, batch LOT2401)
 *   TK-PAL-0001 PALLETIZE T-PAL1: TI-PL1 (I1, plan 10, loose stock 10 at A-01-02, pallet PLT-0001 empty)
 *   TK-UNP-0001 UNPALLETIZE T-UNP1: TI-U1 (I1, plan 8, pallet PLT-0002 with 8 at A-01-01)
 *   TK-REP-0001 REPALLETIZE T-REP1: TI-RP1 (I1, plan 5, target PLT-0003 (4) ← sources PLT-0005 (3),
 *     PLT-0006 (2), all at B-01-02)
 *   C2 only: TK-RCV-0101 RECEIVE T2-RCV1: TI2-R1 (I1, plan 3, inbound IN-C2-0001)
 *  Other containers: PLT-0004 (empty), CTN-0001 (carton, external code EXT-8888).
 *  Outbound orders (number / customer number / id): OUT-0001 / CUS-0001 / OB1 ALLOCATED (OBI1 I1 plan 4,
 *  via TK-PICK-0001); OUT-0002 / CUS-0002 / OB2 PICKED, transport EXP (carton): OBI2 I1 3, OBI3 I3 2;
 *  OUT-0003 / CUS-0003 / OB3 PICKED, transport LTL (pallet): OBI4 I1 2; OUT-0004 / CUS-0004 / OB4
 *  CONFIRMED (OBI5 I1 plan 1, nothing picked). Picked stock of OB2/OB3 sits at SHP-01.
 */
package com.kj.gun.stub.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

internal class Session(val id: String, val userId: String, var companyId: String, val hash: String)

/** One signed call: its session, its decoded params and the state. */
internal class Ctx(val store: Store, val session: Session, val p: JSONObject) {
    val company get() = session.companyId
    val userName get() = store.byId("user", session.userId)?.s("display_name").orEmpty()
    /** Single-object commands: {"data":{…}}. */
    fun data(): JSONObject = p.optJSONObject("data") ?: refuse("参数错误：缺少 data", 4002)
    /** Batch-row commands: {"data":[{…}]}. */
    fun dataRows(): List<JSONObject> = p.optJSONArray("data")?.objects().orEmpty().ifEmpty { refuse("参数错误：缺少 data", 4002) }
    fun find(table: String, id: String) = store.byId(table, id)?.takeIf { !it.has("company_id") || it.s("company_id") == company }
}

class GatewayServer private constructor(private val http: HttpServer, private val pool: ExecutorService, seed: JSONObject) {
    @Volatile var failNext = 0
    @Volatile var failNextApplied = false
    @Volatile var latestVersion = "0.0"
    @Volatile var apkBytes: ByteArray = "stand-in apk".toByteArray()
    @Volatile var apkDropAfter = -1
    @Volatile var slowPath = ""

    private val lock = Any()
    private val store = Store(seed)
    private val sessions = HashMap<String, Session>()
    private val nonces = HashMap<String, String>()
    private val routes: Map<String, (Ctx) -> JSONObject> = taskRoutes + orderRoutes + ("/api/v3/company/switch" to ::switchCompany)

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    fun expireSessions() = synchronized(lock) { sessions.clear() }

    fun rows(table: String): List<JSONObject> = synchronized(lock) { store.rows(table).map(::dup) }

    fun operations(): List<JSONObject> = rows("task_item_operation")

    private fun apkName() = "kjgun-$latestVersion.apk"

    private fun handle(ex: HttpExchange) {
        try {
            val failing = synchronized(lock) { if (failNext > 0) { failNext--; true } else false }
            if (failing && !failNextApplied) return send(ex, 503, "text/plain", "Service Unavailable".toByteArray())
            val path = ex.requestURI.path
            if (path == slowPath) Thread.sleep(500)
            if (path == "/dist/gun/${apkName()}" && apkDropAfter >= 0) {
                ex.sendResponseHeaders(200, apkBytes.size.toLong())
                return ex.responseBody.run { write(apkBytes, 0, apkDropAfter); flush() }
            }
            val (status, type, body) = when {
                path == "/dist/gun/version.json" -> Triple(200, JSON, JSONObject().put("version", latestVersion)
                    .put("url", apkName()).put("note", "").put("platform", "android").put("force", false).toString().toByteArray())
                path == "/dist/gun/${apkName()}" -> Triple(200, "application/vnd.android.package-archive", apkBytes)
                path.startsWith("/api/") -> api(ex, path)
                else -> Triple(404, "text/plain", "Not Found".toByteArray())
            }
            if (failing) send(ex, 503, "text/plain", "Service Unavailable".toByteArray()) else send(ex, status, type, body)
        } catch (e: Throwable) {
            send(ex, 500, "text/plain", (e.message ?: e.toString()).toByteArray())
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun api(ex: HttpExchange, path: String): Triple<Int, String, ByteArray> {
        val form = HashMap<String, String>()
        val raw = listOfNotNull(ex.requestURI.rawQuery, ex.requestBody.readBytes().toString(Charsets.UTF_8).takeIf { it.isNotEmpty() })
        raw.flatMap { it.split('&') }.filter { it.isNotEmpty() }.forEach {
            val kv = it.split('=', limit = 2)
            form[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        val answer = synchronized(lock) {
            try {
                if (path == "/api/v3/login") login(form) else call(path, form)
            } catch (e: Biz) {
                JSONObject().put("code", e.code).put("msg", e.message)
            }
        } ?: return Triple(404, JSON, JSONObject().put("code", 404).put("msg", "接口不存在：$path").toString().toByteArray())
        return Triple(200, JSON, answer.toString().toByteArray())
    }

    private fun call(path: String, form: Map<String, String>): JSONObject? {
        val handler = routes[path] ?: return null
        val b64 = form["data"].orEmpty()
        val s = sessions[form["jsessionid"].orEmpty()]
        if (s == null || md5(s.id + b64 + s.hash) != form["result"]) {
            return JSONObject().put("code", 4006).put("msg", "登录已失效，请重新登录").put("data", JSONObject.NULL)
        }
        val params = if (b64.isEmpty()) JSONObject() else JSONObject(String(Base64.getDecoder().decode(b64), Charsets.UTF_8))
        return handler(Ctx(store, s, params))
    }

    // ---- session ----

    private fun login(form: Map<String, String>): JSONObject {
        val b64 = form["data"].orEmpty()
        if (b64.isEmpty()) refuse("参数错误", 4002)
        val payload = runCatching { JSONObject(String(Base64.getDecoder().decode(b64), Charsets.UTF_8)) }.getOrNull() ?: refuse("参数错误", 4002)
        val t = payload.s("tenant_code").trim()
        val u = payload.s("username").trim()
        val tenant = store.rows("tenant").firstOrNull { it.s("code") == t } ?: refuse("企业代码不存在：$t", 1001)
        val user = store.rows("user").firstOrNull { it.s("tenant_id") == tenant.s("id") && it.s("username") == u }
            ?: refuse("账号或密码错误", 1002)
        val h = sha256(user.s("password"))
        if (md5(b64 + h) != form["result"]) refuse("账号或密码错误", 1002)
        fun signed(nonce: String) = payload.s("response") == md5("$t&$u&$h&$REALM&$nonce&login")
        val key = "$t&$u"
        val issued = nonces.remove(key)
        when {
            issued != null && signed(issued) -> Unit
            signed("") -> {
                val n = UUID.randomUUID().toString().replace("-", "")
                nonces[key] = n
                return JSONObject().put("code", 4001).put("msg", "需要重新签名").put("nonce", n)
            }
            else -> refuse("登录校验失败，请重试", 1003)
        }
        val links = user.optJSONArray("companies")?.objects().orEmpty()
        val company = (links.firstOrNull { it.s("is_default") == "1" } ?: links.firstOrNull())?.s("company_id").orEmpty()
        val s = Session(UUID.randomUUID().toString().replace("-", "").uppercase(), user.s("id"), company, h)
        sessions[s.id] = s
        val companies = JSONArray()
        links.forEach { l ->
            val c = store.byId("company", l.s("company_id")) ?: return@forEach
            companies.put(JSONObject().put("id", c.s("id")).put("code", c.s("code")).put("name", c.s("name"))
                .put("title", c.s("title")).put("is_default", if (l.s("company_id") == company) "1" else "0"))
        }
        val dict = JSONArray()
        store.rows("dict").forEach { dict.put(dup(it)) }
        val data = JSONObject().put("id", user.s("id")).put("name", user.s("username")).put("related_name", user.s("display_name"))
            .put("TENANT", JSONObject().put("id", tenant.s("id")).put("code", tenant.s("code")).put("name", tenant.s("name")))
            .put("COMPANY", companies).put("ROLE", JSONObject().put("ROLE_MENU", menus()))
            .put("USER_WAREHOUSE", warehouses(company)).put("DICT", dict)
        return okJson(data).put("jsessionid", s.id)
    }

    private fun menus() = JSONArray().apply { store.rows("menu").forEach { put(dup(it)) } }

    private fun warehouses(company: String) = JSONArray().apply {
        store.rows("warehouse").filter { it.s("company_id") == company }.forEach {
            put(JSONObject().put("id", it.s("id")).put("code", it.s("code")).put("name", it.s("name")).put("is_default", it.s("is_default")))
        }
    }

    private fun switchCompany(c: Ctx): JSONObject {
        val id = c.p.s("company_id").ifEmpty { c.company }
        val user = store.byId("user", c.session.userId)
        if (user?.optJSONArray("companies")?.objects().orEmpty().none { it.s("company_id") == id }) refuse("无权访问该公司：$id")
        c.session.companyId = id
        return okJson().put("ROLE", JSONObject().put("ROLE_MENU", menus())).put("USER_WAREHOUSE", warehouses(id))
            .put("scan_receive_idempotency", "1")
    }

    companion object {
        const val TENANT = "demo"
        const val USERNAME = "admin"
        const val PASSWORD = "123456"
        private const val REALM = "www.gateway-realm.example"
        private const val JSON = "application/json;charset=utf-8"

        internal fun md5(text: String) = hex("MD5", text)
        internal fun sha256(text: String) = hex("SHA-256", text)
        private fun hex(alg: String, text: String) =
            MessageDigest.getInstance(alg).digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

        /** Starts a fresh stand-in on 127.0.0.1 (port 0 = any free port), state from seed.json. */
        fun start(port: Int = 0): GatewayServer {
            val seed = GatewayServer::class.java.getResourceAsStream("seed.json")?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("seed.json missing next to GatewayServer")
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "gateway-stand-in").apply { isDaemon = true } }
            val server = GatewayServer(http, pool, JSONObject(seed))
            http.executor = pool
            http.createContext("/") { server.handle(it) }
            http.start()
            return server
        }

        /** args[0] = port (default 18080); prints the base URL and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.getOrNull(0)?.toIntOrNull() ?: 18080)
            println(server.baseUrl)
            CountDownLatch(1).await()
        }
    }
}
