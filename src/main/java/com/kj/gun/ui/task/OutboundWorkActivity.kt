/*
 * Runs the outbound work screen of a handheld scanner: an order is looked up by its number,
 * falling back to the customer number, and is then reviewed, packed into pallets or cartons,
 * loaded and completed through POST calls. The shown order JSON in `order` holds the id and status
 * that gate each action, and renderOrder replaces it and then refreshes the labels, progress lines
 * and buttons. One `busy` flag lets only one request run at a time and greys the buttons while it
 * is in flight. Packing keeps local tallies (knownPackages, localPacked, currentPackageQty) that
 * resetScanProgress clears at each new lookup, while summaries from pack and load responses
 * overwrite the progress fields and patch the order's status in place.
 */
package com.kj.gun.ui.task

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.kj.gun.R
import com.kj.gun.data.DictStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.Api
import com.kj.gun.net.ApiClient
import com.kj.gun.net.ApiCode
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.widget.GunSound
import com.kj.gun.ui.widget.GunTitleBar
import com.kj.gun.ui.widget.ScanEditText
import java.math.BigDecimal
import java.util.HashMap
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * 出库作业：扫出库单号 → 复核 → 扫托号/箱号建托（或建箱）→ 放货品（逐件扫/录数量）→ 扫托号/箱号装车 → 完成。
 *
 * 设计要点：
 * 1) 扫出库单号：先按「出库单号」(number) 查；没命中再按「客户单号」查一遍。
 * 2) 复核：点「复核」按钮提交。
 * 3) 建托：扫托号/箱号建一个托/箱（不自动生成码），服务端报已被使用就直接切到那个当前托继续放货。
 * 4) 放货品：扫货品条码取明细行，数量默认 1（可改），调用 pack 把货品放进当前托。
 * 5) 装车：扫托号/箱号把托装上车，或点「整单装车」全装。
 * 6) 完成：实发数量按已拣货量计算。
 *
 * 系统不自动生成托号/箱号——扫什么码就当什么码。
 */
class OutboundWorkActivity : ScanActivity() {

    private lateinit var titleBar: GunTitleBar

    /**
     * Order number box; queryByNumber writes the cleaned number back into it, and onOrderFound
     * reads it back for the message when the first result row is null.
     */
    private lateinit var etNumber: ScanEditText
    private lateinit var btnQuery: Button
    private lateinit var tvDocInfo: TextView
    private lateinit var tvDocStatus: TextView
    /**
     * Shows the per-status next step from nextStepHint; it is blank for any status that function
     * does not list.
     */
    private lateinit var tvHint: TextView

    /** 打包进度显示 + 装车进度显示。 */
    private lateinit var tvPackInfo: TextView
    /**
     * Rebuilt by updateScanInfo from loadedCount/totalPackage, or from a LOADED status when no
     * package totals are known.
     */
    private lateinit var tvLoadInfo: TextView

    /** 当前打包方式切换按钮（大件打托 PALLET / 快递件装箱 CARTON）。建托/建箱时传这个值。 */
    private lateinit var btnPackMode: Button

    /** 扫托号 / 箱号建托（或建箱）。 */
    private lateinit var etPackCode: ScanEditText
    /**
     * Goes through the same path as a scan of etPackCode, using whatever text is in the box at the
     * time.
     */
    private lateinit var btnCreatePackage: Button
    /**
     * Rendered by renderCurrentPackage: a placeholder when no package is open, otherwise the code
     * plus the label of the current packMode.
     */
    private lateinit var tvCurrentPackage: TextView

    /** 扫货品条码放货品（数量在 etQty 里，默认 1）。 */
    private lateinit var etItemCode: ScanEditText
    /**
     * Read through packQuantity on each pack; resetScanProgress puts it back to 1 for each new
     * order.
     */
    private lateinit var etQty: EditText

    /** 装车扫码框。 */
    private lateinit var etLoadCode: ScanEditText

    /**
     * The enabled state of these four buttons is recomputed by updateButtons from the order status
     * and the busy flag.
     */
    private lateinit var btnReview: Button
    private lateinit var btnLoad: Button
    private lateinit var btnLoadAll: Button
    private lateinit var btnComplete: Button
    /**
     * Single status banner; setStatus recolours it for each StatusState and plays the warn or fail
     * sound.
     */
    private lateinit var tvStatus: TextView
    /**
     * Bound in onCreate and released in onDestroy.
     */
    private lateinit var keyboard: PdaKeyboard

    /** 当前查到的出库单（id/number/status/...）。 */
    private var order: JSONObject? = null

    /** 出库明细列表（查到单后加载；放货品时还没有就补查一次）。 */
    private var orderItems: JSONArray? = null

    /** true=正在加载明细（防止多次扫码同时触发查询）。 */
    private var itemsLoading: Boolean = false

    /** 当前打包方式：PALLET(大件/打托) / CARTON(快递件/装箱)。查到单时按运输方式选默认，
     *  顶部按钮可切换，下次新建生效，已建好的当前托/箱不变。 */
    private var packMode: String = "PALLET"

    /** 当前打开的托号（PALLET 模式）或箱号（CARTON 模式）。空=还没建托/箱。 */
    private var currentPackage: String = ""

    /** 当前托/箱累计已放入的数量（本托合计，按扫描累加，仅展示用）。 */
    private var currentPackageQty: BigDecimal = BigDecimal.ZERO

    /** 本地已建过的托号/箱号集合（扫到已知码直接切换，不再调建托接口）。 */
    private val knownPackages = HashSet<String>()

    /** 本地已放进各托的数量：明细行 id -> 已放入数（避免超出已拣货量时反复报错）。 */
    private val localPacked = HashMap<String, BigDecimal>()

    /** 进度校正（来自 pack 响应的服务端汇总值）。 */
    private var packedTotal: String = ""        // 全单已打包数
    private var packedPickedTotal: String = ""  // 已拣货量（全单）
    private var packedRemainTotal: String = ""  // 剩余量（全单）

    /** 装车进度：[loadedCount]/[totalPackage]。totalPackage=0 表示还没有装车进度数据。 */
    private var loadedCount: Int = 0
    private var totalPackage: Int = 0

    /**
     * True while a lookup, review, complete, create, pack or load request is in flight; entry
     * points check it so a second request is refused, and setBusy greys the buttons. The
     * background line load does not set it; it uses itemsLoading instead.
     */
    private var busy: Boolean = false

    /**
     * Views are bound before anything is rendered, because renderOrder and updateScanInfo touch
     * the lateinit views. Rendering the empty order first leaves every action button disabled
     * until a status exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_outbound_work)

        titleBar = findViewById(R.id.titleBar)
        etNumber = findViewById(R.id.etNumber)
        btnQuery = findViewById(R.id.btnQuery)
        tvDocInfo = findViewById(R.id.tvDocInfo)
        tvDocStatus = findViewById(R.id.tvDocStatus)
        tvHint = findViewById(R.id.tvHint)
        tvPackInfo = findViewById(R.id.tvPackInfo)
        tvLoadInfo = findViewById(R.id.tvLoadInfo)
        btnPackMode = findViewById(R.id.btnPackMode)
        etPackCode = findViewById(R.id.etPackCode)
        btnCreatePackage = findViewById(R.id.btnCreatePackage)
        tvCurrentPackage = findViewById(R.id.tvCurrentPackage)
        etItemCode = findViewById(R.id.etItemCode)
        etQty = findViewById(R.id.etQty)
        etLoadCode = findViewById(R.id.etLoadCode)
        btnReview = findViewById(R.id.btnReview)
        btnLoad = findViewById(R.id.btnLoad)
        btnLoadAll = findViewById(R.id.btnLoadAll)
        btnComplete = findViewById(R.id.btnComplete)
        tvStatus = findViewById(R.id.tvStatus)

        titleBar.setTitleText(TITLE)
        titleBar.showBack { finish() }
        titleBar.hideRight()

        keyboard = PdaKeyboard(this)
        keyboard.bind(PdaKeyboard.isAutoEnabled(this))

        // 扫出库单号框：扫码 / 回车直接查。
        bindScanBox(R.id.etNumber) { raw -> queryByNumber(raw) }
        // 其余扫码框：扫码 / 回车直接触发对应操作。
        etPackCode.setOnScanSubmit { raw -> onPackCodeScanned(raw) }
        etItemCode.setOnScanSubmit { raw -> doPackItem(raw) }
        etLoadCode.setOnScanSubmit { raw -> doLoad(raw) }

        // The button paths pass the raw box text; queryByNumber cleans and trims it the same way
        // it does a scan.
        btnQuery.setOnClickListener { queryByNumber(etNumber.text?.toString().orEmpty()) }
        btnReview.setOnClickListener { doReview() }
        btnPackMode.setOnClickListener { togglePackMode() }
        btnCreatePackage.setOnClickListener { onPackCodeScanned(etPackCode.text?.toString().orEmpty()) }
        btnLoad.setOnClickListener { doLoad(etLoadCode.text?.toString().orEmpty()) }
        btnLoadAll.setOnClickListener { confirmLoadAll() }
        btnComplete.setOnClickListener { confirmComplete() }

        renderOrder(null)
        updatePackModeButton()
        updateScanInfo()
        setStatus("请扫描或输入出库单号（OB...）", StatusState.INFO)

        // 进页面即校验登录：未登录 → 立刻回登录页。
        if (!SessionStore.isLoggedIn()) {
            expireSession()
        }
    }

    override fun onDestroy() {
        // runCatching keeps an exception from releasing the keyboard from skipping
        // super.onDestroy.
        runCatching { keyboard.release() }
        super.onDestroy()
    }

    // ---------- 扫出库单号 → 查单 ----------

    /**
     * 扫出库单号查询：先按「出库单号」(number) 查；没命中再按「客户单号」兜底。
     */
    private fun queryByNumber(raw: String) {
        // A new lookup is refused while any request runs, so a scan made during a pack or load is
        // dropped without a message.
        if (busy) return
        val number = ScanEditText.clean(raw).trim()
        if (number.isEmpty()) {
            setStatus("请输入或扫描出库单号", StatusState.ERROR)
            etNumber.focusAndSelectAll()
            return
        }
        // Writing the cleaned value back makes the box show exactly what was queried.
        etNumber.setText(number)
        setBusy(true)
        // Clearing the order and all local progress before the request means a failed or empty
        // lookup leaves no stale order that later scans could act on.
        renderOrder(null)
        resetScanProgress()
        setStatus("正在查询 $number ...", StatusState.BUSY)
        // busy stays true across both queries; it is cleared by onOrderFound or onOrderMissing, or
        // by fetch's failure branch.
        fetch(Api.outboundQueryByNumberParams(number)) { rows ->
            if (isFinishing) return@fetch
            // 第一次查：按出库单号命中。
            if (rows.length() > 0) {
                // When several orders match, only the first row is used.
                onOrderFound(rows.optJSONObject(0))
            } else {
                // 第二次兜底：按出库单号没命中 → 当客户单号再查一遍。
                fetch(Api.outboundQueryByNumberParams(number, true)) { customerRows ->
                    if (isFinishing) return@fetch
                    if (customerRows.length() > 0) onOrderFound(customerRows.optJSONObject(0))
                    else onOrderMissing(number)
                }
            }
        }
    }

    /**
     * Ends a successful lookup: clears busy, resets the pack mode from the transport type, shows
     * the order, reports the next action and starts loading its lines in the background.
     */
    private fun onOrderFound(json: JSONObject?) {
        setBusy(false)
        if (json == null) {
            // A null first row, which optJSONObject returns for an entry that is not an object, is
            // treated like no match.
            onOrderMissing(etNumber.text?.toString().orEmpty())
            return
        }
        // 按运输方式选默认打包方式（之前手动切换过也会重置）。
        packMode = Api.defaultOutboundPackMode("", json.optString("transport_type"))
        updatePackModeButton()
        renderOrder(json)
        val number = json.optString("number")
        val status = json.optString("status")
        setStatus(
            "已查到 $number（${Api.outboundStatusText(status)}）" + nextActionWord(status),
            StatusState.OK
        )
        GunSound.playOk()
        // 顺手把出库明细也加载一下（后面「放货品」要用来校验货品是否在本单）。
        json.optString("id").takeIf { it.isNotEmpty() }?.let { loadOrderItems(it) }
        // 焦点移到下一个能输的框。
        focusNextScanBox()
    }

    /**
     * Shared ending for a miss on both queries and for a null row; rendering null also disables
     * every action button.
     */
    private fun onOrderMissing(number: String) {
        setBusy(false)
        renderOrder(null)
        setStatus("没有查到出库单 $number（单号 / 客户单号都没命中）", StatusState.WARN)
        etNumber.focusAndSelectAll()
    }

    /**
     * Runs one list query against the order endpoint. A failure is handled here (busy cleared,
     * then session expiry or an error banner), so onRows is only called on success, with an empty
     * array when the response carries no rows.
     */
    private fun fetch(params: JSONObject, onRows: (JSONArray) -> Unit) {
        val path = Api.resolveApi("km_wms_outbound_order_list_query", "/api/v3/wms/outbound/order/list/query")
        ApiClient.getList(path, params) { result ->
            if (isFinishing) return@getList
            if (!result.ok) {
                setBusy(false)
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                } else {
                    setStatus(
                        result.msg.ifEmpty { "查询出库单失败" },
                        StatusState.ERROR
                    )
                }
                return@getList
            }
            onRows(result.data?.rows ?: JSONArray())
        }
    }

    /** 查这张出库单的明细列表（含 picked_quantity），用于「放货品」时校验 + 取可打包量。 */
    private fun loadOrderItems(orderId: String, onDone: (() -> Unit)? = null) {
        // Only one line load runs at a time; a call made while one is in flight returns at once,
        // and its onDone does not run.
        if (itemsLoading) return
        itemsLoading = true
        val path = Api.resolveApi(
            "km_wms_outbound_order_item_list_query",
            "/api/v3/wms/outbound/order/item/list/query"
        )
        ApiClient.getList(path, Api.outboundItemListParams(orderId)) { result ->
            itemsLoading = false
            if (isFinishing) return@getList
            // Lines of an order no longer shown are dropped; the shown order, whose own load was
            // turned away while these were in flight, loads its lines now.
            val shownId = order?.optString("id").orEmpty()
            if (shownId != orderId) {
                if (shownId.isNotEmpty()) loadOrderItems(shownId)
                return@getList
            }
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                } else {
                    // Setting the lines back to null on failure makes the next item scan in
                    // doPackItem start another load.
                    orderItems = null
                    setStatus(
                        "查询出库明细失败：" + result.msg,
                        StatusState.ERROR
                    )
                }
                return@getList
            }
            // An empty array, unlike null, means the order has no lines, so item scans then report
            // the item as not in the order.
            orderItems = result.data?.rows ?: JSONArray()
            // onDone runs only on success and only for the order it was requested for; doPackItem
            // passes a callback that replays the scan that triggered the load.
            onDone?.invoke()
        }
    }

    /** 状态有变 / 要刷新进度：按 id（没有 id 则按单号）重查单据刷新顶部卡片。 */
    private fun reloadOrder(successText: String) {
        // Returns only when no order is shown; an order with an empty number still refreshes.
        val number = order?.optString("number") ?: return
        val id = order?.optString("id").orEmpty()
        // Querying by id is preferred; the number query is used only when the shown JSON has no
        // id.
        val params = if (id.isNotEmpty()) Api.outboundQueryByIdParams(id) else Api.outboundQueryByNumberParams(number)
        val path = Api.resolveApi("km_wms_outbound_order_list_query", "/api/v3/wms/outbound/order/list/query")
        // The action before this already succeeded, so a failed or empty refresh becomes a warning
        // appended to successText rather than an error, and busy is not touched.
        ApiClient.getList(path, params) { result ->
            if (isFinishing) return@getList
            // A refresh for an order no longer shown is dropped, as its lines are.
            if (order?.optString("number") != number) return@getList
            val rows = if (result.ok) result.data?.rows ?: JSONArray() else JSONArray()
            if (rows.length() > 0) {
                val orderJson = rows.optJSONObject(0)
                // The fresh row replaces the shown order, so its status drives the buttons, the
                // hint and the next focus.
                renderOrder(orderJson)
                val status = orderJson?.optString("status").orEmpty()
                setStatus(
                    successText +
                        "，当前状态：" + Api.outboundStatusText(status) +
                        nextActionWord(status),
                    StatusState.OK
                )
                focusNextScanBox()
            } else {
                setStatus(
                    successText +
                        "（状态刷新失败：" +
                        result.msg.ifEmpty { "没有取到单据" } +
                        "，可再点「查询」）",
                    StatusState.WARN
                )
            }
        }
    }

    // ---------- 复核 / 完成（按钮） ----------

    private fun doReview() {
        // Returns quietly when no order is shown; the busy check happens inside runAction.
        val orderId = order?.optString("id") ?: return
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法复核", StatusState.ERROR)
            return
        }
        runAction(
            label = "复核",
            path = Api.resolveApi("km_wms_outbound_order_review", "/api/v3/wms/outbound/order/review"),
            params = Api.outboundReviewParams(orderId)
        )
    }

    /**
     * Only asks for confirmation; doComplete does the request. runCatching keeps an exception
     * raised while building or showing the dialog from propagating.
     */
    private fun confirmComplete() {
        val orderJson = order ?: return
        if (busy) return
        runCatching {
            AlertDialog.Builder(this)
                .setTitle("出库完成")
                .setMessage(
                    "确认将出库单 " + orderJson.optString("number") +
                        " 置为「已完成」？\n完成时实发数量按已拣货量计算，完成后枪端无法撤销。"
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("确定完成") { _, _ -> doComplete() }
                .show()
        }
    }

    /**
     * Reads the order id when the dialog is confirmed, not when it was opened.
     */
    private fun doComplete() {
        val orderId = order?.optString("id") ?: return
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法完成", StatusState.ERROR)
            return
        }
        runAction(
            label = "完成",
            path = Api.resolveApi("km_wms_outbound_order_complete", "/api/v3/wms/outbound/order/complete"),
            params = Api.outboundCompleteParams(orderId)
        )
    }

    /**
     * Shared POST for review and complete. On success the new status is not set locally;
     * reloadOrder fetches it, so the card shows what the server now holds.
     */
    private fun runAction(label: String, path: String, params: JSONObject) {
        if (busy) return
        setBusy(true)
        setStatus("正在$label ...", StatusState.BUSY)
        ApiClient.post(path, params) { result ->
            if (isFinishing) return@post
            // busy is cleared before the result is examined so both the failure and success paths
            // leave the buttons usable.
            setBusy(false)
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession()
                } else {
                    setStatus(
                        result.msg.ifEmpty { label + "失败" },
                        StatusState.ERROR
                    )
                }
                return@post
            }
            toast(label + "成功")
            GunSound.playOk("")
            reloadOrder(label + "成功")
        }
    }

    // ---------- 打包方式切换（大件打托 PALLET / 快递件装箱 CARTON）----------

    private fun updatePackModeButton() {
        btnPackMode.text = Api.packModeText(packMode)
    }

    /**
     * 切换打包方式（顶部按钮点击时调用）：双值轮换 PALLET ⇄ CARTON。
     * 只改 UI + 显示一条状态；已建好的当前托/箱不变，下次建托/建箱才用新模式。
     */
    private fun togglePackMode() {
        // Any value other than CARTON, whatever the transport type set, becomes CARTON on the
        // first press.
        if (busy) return
        packMode = if (packMode == "CARTON") "PALLET" else "CARTON"
        updatePackModeButton()
        val hint = if (packMode == "CARTON") {
            "快递件装箱"
        } else {
            "大件打托"
        }
        setStatus(
            "打包方式已切换为「" + Api.packModeText(packMode) + "」（" + hint + "，下次建托/建箱生效）",
            StatusState.INFO
        )
    }

    // ---------- 建托 / 建箱（扫托号或箱号框）----------

    /**
     * 扫托号 / 箱号（按钮「建托」也走这里）：扫得什么码就当什么码。
     *
     * 流程：
     * - 没拿到出库单：提示先查单 + 跳回单号框。
     * - 单据不可打包：拦 + 提示。
     * - 扫到的是本单单号：当作重新查单。
     * - 码为空：提示（系统不自动生成托号/箱号）。
     * - 码本地已建过：直接切到这个当前托。
     * - 否则走 package/create：成功后切到该当前托；服务端报「已被使用」也切过去继续放。
     */
    private fun onPackCodeScanned(raw: String) {
        val orderJson = order
        if (orderJson == null) {
            setStatus("请先扫描查询出库单号，再建托/建箱", StatusState.WARN)
            etNumber.focusAndSelectAll()
            return
        }
        if (busy) {
            setStatus("上一个请求还在处理，请稍等再扫", StatusState.WARN)
            return
        }
        val orderId = orderJson.optString("id")
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法建托/建箱", StatusState.ERROR)
            return
        }
        val status = orderJson.optString("status")
        // The status gate runs before the code is read, so an order that cannot be packed never
        // gets a package, even from a valid scan.
        if (!Api.canOutboundPack(status)) {
            setStatus(packBlockedText(status), StatusState.WARN)
            focusNextScanBox()
            return
        }
        // code：托号 / 箱号（按当前 packMode，不能自动生成）。
        val code = ScanEditText.clean(raw).trim()
        // A scan of the order's own number becomes a fresh lookup instead of a package code, which
        // also resets all local pack progress.
        if (sameOrderNumberScanned(code)) return
        if (code.isEmpty()) {
            setStatus("请扫入或输入托号/箱号再建（系统不自动生成托号/箱号）", StatusState.WARN)
            etPackCode.focusAndSelectAll()
            return
        }
        // 本地已建过 → 直接切当前包装单元。
        if (code in knownPackages) {
            switchPackage(code, "已切换到当前托 ")
            return
        }
        // Only a code that was not created or switched to earlier reaches the server.
        createPackage(orderId, code)
    }

    /** 建托/建箱（按当前 packMode），成功后切到该托/箱。 */
    private fun createPackage(orderId: String, code: String) {
        // The box is cleared up front, so the next scan starts empty even if the create fails.
        setBusy(true)
        etPackCode.setText("")
        setStatus(
            "正在建" + (if (packMode == "CARTON") "箱 " else "托 ") + code + " ...",
            StatusState.BUSY
        )
        val path = Api.resolveApi(
            "km_wms_outbound_order_package_create",
            "/api/v3/wms/outbound/order/package/create"
        )
        // The mode sent is packMode at the moment of the request; toggling later does not change
        // this package.
        ApiClient.post(
            path,
            Api.outboundPackageCreateParams(orderId, code, packMode)
        ) { result ->
            if (isFinishing) return@post
            setBusy(false)
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession(); return@post
                }
                // 托号/箱号已存在：切到该托/箱继续放。
                if (isPackageAlreadyUsed(result.msg)) {
                    // Recording the code makes later scans of it switch directly, without another
                    // create call.
                    knownPackages.add(code)
                    switchPackage(code, "托号/箱号已存在，已切换为当前托 ")
                    return@post
                }
                setStatus(result.msg.ifEmpty { "建托/建箱失败" }, StatusState.ERROR)
                etPackCode.focusAndSelectAll()
                return@post
            }
            // A code returned by the server is used when present; a null parse result or an empty
            // code falls back to the scanned code.
            val created = Api.parseOutboundPackageResult(result.data)
            val newPackage = created?.packageCode?.ifEmpty { code } ?: code
            knownPackages.add(newPackage)
            val modeLabel = if (packMode == "CARTON") "箱" else "托"
            switchPackage(newPackage, "已建$modeLabel ")
            GunSound.playOk("PACK")
        }
    }

    /**
     * 该 code 是不是本单自己的出库单号 → 是的话当作「又查了一遍单」。
     * 命中返回 true（调用方直接 return，不再进建托/放货/装车流程）。
     */
    private fun sameOrderNumberScanned(code: String): Boolean {
        // The match is exact and case-sensitive, unlike item matching, and an empty order number
        // matches nothing.
        if (code.isEmpty()) return false
        val currentNumber = order?.optString("number").orEmpty()
        if (currentNumber.isNotEmpty() && code == currentNumber) {
            // Every caller has already checked busy, so this re-query is not dropped by
            // queryByNumber's busy guard.
            queryByNumber(code)
            return true
        }
        return false
    }

    /** 切到某当前包装单元（托/箱）：之后放货都记到这个 code 上。 */
    private fun switchPackage(code: String, prefix: String) {
        // Each switch zeroes currentPackageQty, so the per-package count shows only what was
        // placed since this switch, even when returning to a package that already holds goods.
        currentPackage = code
        currentPackageQty = BigDecimal.ZERO
        renderCurrentPackage()
        updateScanInfo()
        setStatus(
            "$prefix$code" + "；现在扫货品条码，扫一件就放进这个" +
                if (packMode == "CARTON") "箱" else "托",
            StatusState.OK
        )
        toast(prefix + code)
        etItemCode.focusAndSelectAll()
    }

    /** 服务端报「码已被使用」类的——算切换当前托/箱（容器已存在），而不是真失败。 */
    private fun isPackageAlreadyUsed(msg: String): Boolean =
        msg.contains("已被使用") || msg.contains("已被占用")

    // ---------- 放货品（扫货品条码框）----------

    /** 当前要放进托的数量（默认 1，空 / 解析失败 / 不大于 0 都按 1）。 */
    private fun packQuantity(): BigDecimal {
        // Examples: "2.50" gives 2.50, "abc" gives 1, "0" or "-3" gives 1, and an empty box gives
        // 1.
        val text = etQty.text?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return BigDecimal.ONE
        val qty = runCatching { BigDecimal(text) }.getOrDefault(BigDecimal.ONE)
        return if (qty <= BigDecimal.ZERO) BigDecimal.ONE else qty
    }

    /**
     * 扫货品条码 → 在本单明细里找到对应行 → 调 pack 放进当前托。
     *
     * 流程：
     * - 没拿到出库单 / 单据不可打包 / 没当前托 / 明细没下来（先补查，查完接着放）。
     * - 按 barcode/item_code 在明细里匹配（**同货品可能拆多行**）：
     *   - 优先挑「本地已累计放量 < 已拣货量」那行放。
     *   - 某行报数量不足 → 换下一个候选行再试。
     */
    private fun doPackItem(raw: String) {
        // Gates run in step order (order, busy, status, own number, empty code, open package,
        // loaded lines) so the message points at the earliest missing step.
        val orderJson = order
        if (orderJson == null) {
            setStatus("请先扫描查询出库单号，再扫货品", StatusState.WARN)
            etNumber.focusAndSelectAll()
            return
        }
        if (busy) {
            setStatus("上一个请求还在处理，请稍等再扫", StatusState.WARN)
            return
        }
        val status = orderJson.optString("status")
        if (!Api.canOutboundPack(status)) {
            setStatus(packBlockedText(status), StatusState.WARN)
            focusNextScanBox()
            return
        }
        val barcode = ScanEditText.clean(raw).trim()
        // 扫到本单单号 → 当作重新查单。
        if (sameOrderNumberScanned(barcode)) return
        // An empty scan only refocuses the box, with no message or sound.
        if (barcode.isEmpty()) {
            etItemCode.focusAndSelectAll()
            return
        }
        if (currentPackage.isEmpty()) {
            setStatus("还没有当前托：先扫托号/箱号建托（或扫已存在的托号），再扫货品", StatusState.WARN)
            etPackCode.focusAndSelectAll()
            return
        }
        // 明细没下来 → 先补查一次，回调里接着放。
        val items = orderItems
        if (items == null) {
            setStatus("正在查出库明细，请再扫一次货品 ...", StatusState.BUSY)
            val orderId = orderJson.optString("id")
            // The callback re-enters doPackItem with the cleaned barcode, so every gate is checked
            // again against the state when the lines arrive.
            loadOrderItems(orderId) { doPackItem(barcode) }
            return
        }
        // Several lines may match one code; submitPack chooses among them.
        val candidates = matchOrderItems(items, barcode)
        if (candidates.isEmpty()) {
            setStatus("该货品不在本单（扫到的码：$barcode）", StatusState.ERROR)
            GunSound.playFail()
            etItemCode.focusAndSelectAll()
            return
        }
        // Each scan starts with a fresh tried set, and the quantity is read once here and reused
        // on every retry of this scan.
        submitPack(candidates, packQuantity(), HashSet())
    }

    /**
     * 在明细里按 barcode/item_code 匹配所有命中行（同货品可能拆多行，这里只做"挑哪一行"的备选集）。
     * 排除已取消的行。barcode / item_code 任一相等就算命中（不区分大小写）。
     */
    private fun matchOrderItems(items: JSONArray, barcode: String): List<JSONObject> {
        // Rows keep the server's line order, which submitPack uses as its tie-break between lines.
        val result = ArrayList<JSONObject>(2)
        for (i in 0 until items.length()) {
            val row = items.optJSONObject(i) ?: continue
            // The status is trimmed and uppercased so "cancelled" or " CANCELLED " are both
            // skipped.
            val rowStatus = row.optString("status").trim().uppercase()
            if (rowStatus == OUTBOUND_ITEM_CANCELLED) continue
            val barcodeField = row.optString("barcode").trim()
            val itemCodeField = row.optString("item_code").trim()
            if (barcodeField.equals(barcode, ignoreCase = true) ||
                itemCodeField.equals(barcode, ignoreCase = true)
            ) {
                result.add(row)
            }
        }
        return result
    }

    /** 当前行可放剩余量 = picked_quantity - 本地已放量；picked_quantity 缺失或无效按 0。 */
    private fun localRemaining(line: JSONObject): BigDecimal {
        // Example: picked_quantity "10" with 7 already packed locally gives 3; a missing
        // picked_quantity with 7 packed gives -7, so that line is passed over in the first pass of
        // submitPack.
        val picked = decimalOrZero(line.optString("picked_quantity"))
        val used = localPacked[line.optString("id")] ?: BigDecimal.ZERO
        return picked.subtract(used)
    }

    /** 提交打包：在 candidates 里挑一个未尝试过的行放；挑不到任何行就提示可打包量已用完。 */
    private fun submitPack(candidates: List<JSONObject>, qty: BigDecimal, tried: MutableSet<String>) {
        // 优先挑"本地剩余量 > 0"的未试过行；都没有就挑第一个未试过行试一次（兜底让服务端说话）。
        val candidate = candidates.firstOrNull { it.optString("id") !in tried && localRemaining(it) > BigDecimal.ZERO }
            ?: candidates.firstOrNull { it.optString("id") !in tried }
        // On the first call candidates is non-empty and tried is empty, so a line is always found;
        // null arises only on a retry.
        if (candidate == null) {
            setStatus("该货品的可打包量已用完（已拣货量都进包装单元了），不能再放", StatusState.WARN)
            focusNextScanBox()
            return
        }
        val itemId = candidate.optString("id")
        // The line is marked tried before the request, so a quantity rejection moves on to a
        // different line.
        tried.add(itemId)
        // The order and current package are read afresh on each attempt, retries included.
        val orderJson = order ?: return
        val orderId = orderJson.optString("id")
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法打包", StatusState.ERROR)
            return
        }
        val packageCode = currentPackage
        if (packageCode.isEmpty()) {
            setStatus("还没有当前托，无法打包", StatusState.WARN)
            etPackCode.focusAndSelectAll()
            return
        }
        setBusy(true)
        // Example: 2.50 is sent as "2.5" and 100 as "100"; toPlainString keeps stripTrailingZeros
        // from producing "1E+2".
        val qtyText = qty.stripTrailingZeros().toPlainString()
        setStatus(
            "正在放入 " + packageCode + "：" + candidate.optString("item_code") + " × $qtyText ...",
            StatusState.BUSY
        )
        val path = Api.resolveApi("km_wms_outbound_order_pack", "/api/v3/wms/outbound/order/pack")
        val items = JSONArray().put(Api.outboundPackItemParams(itemId, qtyText))
        ApiClient.post(
            path,
            Api.outboundPackParams(orderId, packageCode, items)
        ) { result ->
            if (isFinishing) return@post
            setBusy(false)
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession(); return@post
                }
                // 该行报数量不足 → 换下一个候选行再试一次（会先挑"本地剩余量>0"的）。
                if (isQuantityRejected(result.msg) && tried.size < candidates.size) {
                    // The recursion is bounded by the number of candidates, since each attempt
                    // adds one id to tried.
                    submitPack(candidates, qty, tried)
                    return@post
                }
                setStatus(result.msg.ifEmpty { "打包失败" }, StatusState.ERROR)
                etItemCode.focusAndSelectAll()
                return@post
            }
            // pack 成功：本地累计放量 + 用响应里的汇总（若有）校正进度。
            localPacked[itemId] = (localPacked[itemId] ?: BigDecimal.ZERO).add(qty)
            currentPackageQty = currentPackageQty.add(qty)
            val pack = Api.parseOutboundPackResult(result.data)
            // With no parsable summary the order card is refetched instead, so status still comes
            // from the server, though the packed totals stay as they were.
            if (pack == null) {
                toast("已放入 $packageCode")
                GunSound.playOk("PACK")
                reloadOrder("打包成功")
                return@post
            }
            applyPackResult(pack)
        }
    }

    /** 服务端报数量不足：「超过可打包量」或「没有可打包数量」。 */
    private fun isQuantityRejected(msg: String): Boolean =
        msg.contains("超过可打包量") || msg.contains("没有可打包数量")

    /**
     * Stores the server totals and patches status and picked total into the shown order JSON in
     * place, so buttons and hints follow without another request; it then chooses the finished or
     * continue message.
     */
    private fun applyPackResult(pack: Api.OutboundPackResult) {
        packedTotal = pack.packedTotal
        // An empty pickedTotal falls back to packedTotal for the progress display.
        packedPickedTotal = pack.pickedTotal.ifEmpty { pack.packedTotal }
        packedRemainTotal = pack.remainingTotal
        order?.let { orderJson ->
            if (pack.status.isNotEmpty()) orderJson.put("status", pack.status)
            if (pack.pickedTotal.isNotEmpty()) orderJson.put("total_picked_quantity", pack.pickedTotal)
        }
        renderOrder(order)
        GunSound.playOk("PACK")
        // An empty package code in the response falls back to the open package.
        val packageCode = pack.packageCode.ifEmpty { currentPackage }
        if (packFinished(pack)) {
            setStatus(
                "已全部打包（当前托 " + packageCode + "）：已打包 " + formatQuantity(packedTotal) +
                    " / 已拣 " + formatQuantity(packedPickedTotal) + "，可以去装车了",
                StatusState.OK
            )
            toast("已全部打包，可以去装车")
            focusNextScanBox()
        } else {
            setStatus(
                "已放入 " + packageCode + "：本托已放 " + formatQuantity(currentPackageQty.toString()) +
                    "｜全单已打包 " + formatQuantity(packedTotal) + " / 已拣 " + formatQuantity(packedPickedTotal) +
                    "，剩余 " + formatQuantity(packedRemainTotal) + "；继续扫货品（或扫下一个托号/箱号）",
                StatusState.OK
            )
            etItemCode.focusAndSelectAll()
        }
    }

    /** 全单打包完成：状态=PACKED，或剩余量归 0。 */
    private fun packFinished(pack: Api.OutboundPackResult): Boolean {
        // Examples: " packed " normalises to PACKED and is finished; an empty status with
        // remaining "0.00" is finished; an empty remaining is not, because isZero treats empty as
        // non-zero.
        val status = pack.status.trim().uppercase()
        if (status == "PACKED") return true
        val remain = pack.remainingTotal
        return remain.isNotEmpty() && isZero(remain)
    }

    // ---------- 装车（扫装车扫码框 / 整单装车）----------

    /**
     * 扫托号/箱号装车：拿单据 id + 该码调 order/load；返回已装数 / 总托数 / status。
     * status == LOADED → 提示可以「完成」。
     */
    private fun doLoad(raw: String) {
        val orderJson = order
        if (orderJson == null) {
            setStatus("请先扫描查询出库单号，再扫托号/箱号装车", StatusState.WARN)
            etNumber.focusAndSelectAll()
            return
        }
        if (busy) {
            setStatus("上一个请求还在处理，请稍等再扫", StatusState.WARN)
            return
        }
        val orderId = orderJson.optString("id")
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法装车", StatusState.ERROR)
            return
        }
        val status = orderJson.optString("status")
        // The load gate is the same one confirmLoadAll uses, so both paths refuse the same
        // statuses.
        if (!Api.canOutboundLoad(status)) {
            setStatus(loadBlockedText(status), StatusState.WARN)
            focusNextScanBox()
            return
        }
        // code 空 = 整单装车，非空 = 扫托号/箱号逐个装。
        val code = ScanEditText.clean(raw).trim()
        // 扫到本单单号 → 当作重新查单。
        if (sameOrderNumberScanned(code)) return
        // Busy and status were checked above, so requestLoad only sends.
        requestLoad(orderId, code)
    }

    /** 点「整单装车」→ 二次确认，确认后把所有托/箱一次性标记为已装车（code 空串 = 整单装车）。 */
    private fun confirmLoadAll() {
        val orderJson = order ?: return
        if (busy) return
        // The order is checked, busy is refused and the status is gated before the dialog opens,
        // so an order that cannot be loaded never shows the prompt.
        val orderId = orderJson.optString("id")
        if (orderId.isEmpty()) {
            setStatus("缺少出库单 id，无法装车", StatusState.ERROR)
            return
        }
        val status = orderJson.optString("status")
        if (!Api.canOutboundLoad(status)) {
            setStatus(loadBlockedText(status), StatusState.WARN)
            return
        }
        runCatching {
            AlertDialog.Builder(this)
                .setTitle("整单装车")
                .setMessage(
                    "确认把出库单 " + orderJson.optString("number") +
                        " 的所有托/箱一次性标记为已装车？\n（不扫托号/箱号，等于跳过逐个核对，现场要确认车上确实装齐了）"
                )
                .setNegativeButton("取消", null)
                .setPositiveButton("确定装车") { _, _ -> requestLoad(orderId, "") }
                .show()
        }
    }

    /**
     * Callers have already done the order, busy and status checks; an empty code asks the server
     * to load the whole order.
     */
    private fun requestLoad(orderId: String, code: String) {
        setBusy(true)
        etLoadCode.setText("")
        setStatus(
            "正在" + (if (code.isEmpty()) "整单装车" else "装车（$code）") + " ...",
            StatusState.BUSY
        )
        val path = Api.resolveApi("km_wms_outbound_order_load", "/api/v3/wms/outbound/order/load")
        ApiClient.post(path, Api.outboundLoadParams(orderId, code)) { result ->
            if (isFinishing) return@post
            setBusy(false)
            if (!result.ok) {
                if (ApiCode.isSessionExpired(result.code)) {
                    expireSession(); return@post
                }
                setStatus(result.msg.ifEmpty { "装车失败" }, StatusState.ERROR)
                etLoadCode.focusAndSelectAll()
                return@post
            }
            // With no parsable summary the order is refetched instead of updating the load
            // counters.
            val load = Api.parseOutboundLoadResult(result.data)
            if (load == null) {
                toast("装车成功")
                GunSound.playOk("")
                reloadOrder("装车成功")
                return@post
            }
            applyLoadResult(code, load)
        }
    }

    private fun applyLoadResult(code: String, load: Api.OutboundLoadResult) {
        // The previous count is kept before the fields are overwritten, so this response can be
        // compared with the last one; it is 0 for the first load after a lookup.
        val prevCount = loadedCount
        totalPackage = load.packageTotal
        loadedCount = load.packageScanned
        // Patching the status in place lets renderOrder switch the buttons, for example enabling
        // complete once LOADED arrives.
        order?.let { orderJson ->
            if (load.status.isNotEmpty()) orderJson.put("status", load.status)
        }
        renderOrder(order)
        GunSound.playOk("")
        val isLoaded = load.status.trim().uppercase() == "LOADED"
        if (isLoaded) {
            // A LOADED status with a package total of 0 comes from a whole-order load of an order
            // that has no packages.
            if (load.packageTotal > 0) {
                setStatus(
                    "已全部装车（已装 " + load.packageScanned + " / 共 " + load.packageTotal +
                        " 托），可以点「完成」出库",
                    StatusState.OK
                )
            } else {
                setStatus("已装车（该单没有包装单元，整单装车），可以点「完成」出库", StatusState.OK)
            }
            toast("已全部装车，可以点「完成」")
            focusNextScanBox()
        } else {
            // 已装数与上次相比没有新增 → 多半是托号不存在或已装过，提示一下，免得误以为累加了。
            if (code.isNotEmpty() && load.packageScanned <= prevCount) {
                setStatus(
                    "扫的 " + code + " 没有新增装车（托号不存在，或这一托已经装过）｜已装 " +
                        load.packageScanned + " / 共 " + load.packageTotal + " 托",
                    StatusState.WARN
                )
                etLoadCode.focusAndSelectAll()
            } else {
                // Example: 5 packages with 3 scanned leaves 2; when scanned exceeds the total the
                // remainder is clamped to 0.
                val remain = if (load.packageTotal > load.packageScanned) load.packageTotal - load.packageScanned else 0
                setStatus(
                    "已装 " + (if (code.isEmpty()) "整单" else code) + "：已装 " + load.packageScanned +
                        " / 共 " + load.packageTotal + " 托，还剩 " + remain +
                        " 托没装；继续扫下一个托号/箱号",
                    StatusState.OK
                )
                etLoadCode.focusAndSelectAll()
            }
        }
    }

    // ---------- 渲染 ----------

    private fun renderOrder(json: JSONObject?) {
        // Assigning the field here is how every caller replaces or clears the shown order. It does
        // not clear local pack progress; queryByNumber calls resetScanProgress for that.
        order = json
        if (json == null) {
            tvDocInfo.visibility = View.GONE
            tvDocInfo.text = ""
            tvDocStatus.text = "--"
            tvDocStatus.setTextColor(color(R.color.gun_status_text))
            tvHint.text = "扫描出库单号后，这里显示它当前状态和能做的作业"
            renderCurrentPackage()
            updateScanInfo()
            updateButtons()
            return
        }
        val status = json.optString("status")
        tvDocInfo.visibility = View.VISIBLE
        tvDocInfo.text = buildDocInfo(json)
        tvDocStatus.text = Api.outboundStatusText(status)
        tvDocStatus.setTextColor(color(statusColor(status)))
        tvHint.text = nextStepHint(status)
        renderCurrentPackage()
        updateScanInfo()
        updateButtons()
    }

    private fun renderCurrentPackage() {
        tvCurrentPackage.text = if (currentPackage.isEmpty()) {
            "--（先扫托号/箱号建托）"
        } else {
            // 当前容器名 + 当前打包方式（让用户扫了之后立刻看懂自己是托还是箱）。
            "$currentPackage（${Api.packModeText(packMode)}）"
        }
    }

    /**
     * Builds up to three lines (number, then customer and warehouse, then transport, plan and
     * picked); a line whose parts are all empty is left out, and parts are joined by a full-width
     * space.
     */
    private fun buildDocInfo(json: JSONObject): String {
        val lines = ArrayList<String>(3)
        lines.add("出库单 " + json.optString("number"))
        val customer = json.optString("customer_name")
        val warehouse = json.optString("warehouse_name")
        val partyParts = ArrayList<String>(2)
        if (customer.isNotEmpty()) partyParts.add("客户 $customer")
        if (warehouse.isNotEmpty()) partyParts.add("仓库 $warehouse")
        if (partyParts.isNotEmpty()) lines.add(partyParts.joinToString("　"))
        val meta = ArrayList<String>(3)
        val transportType = json.optString("transport_type")
        if (transportType.isNotEmpty()) {
            // An empty dictionary description falls back to the raw transport code.
            val desc = DictStore.desc("transport_type", transportType)
            meta.add("运输方式 " + desc.ifEmpty { transportType })
        }
        val planQty = json.optString("total_plan_quantity")
        if (planQty.isNotEmpty()) meta.add("计划 " + formatQuantity(planQty))
        val pickedQty = json.optString("total_picked_quantity")
        if (pickedQty.isNotEmpty()) meta.add("已拣 " + formatQuantity(pickedQty))
        if (meta.isNotEmpty()) lines.add(meta.joinToString("　"))
        return lines.joinToString("\n")
    }

    /**
     * 底部进度汇总：
     * - packedTotal/packedPickedTotal/packedRemainTotal：全单打包进度（与已拣货量对照）。
     * - loadedCount/totalPackage：装车进度（已装/总托数）。
     * - currentPackage / currentPackageQty：当前正在打包的托/箱层面进度。
     */
    private fun updateScanInfo() {
        // Before any pack response (packedTotal empty) the picked figure comes from the order's
        // total_picked_quantity; after one, the server summary from applyPackResult is shown.
        val pickedFallback = packedPickedTotal.ifEmpty { order?.optString("total_picked_quantity").orEmpty() }
        val currentLabel = if (currentPackage.isEmpty()) "当前托 --" else "当前托 $currentPackage"
        tvPackInfo.text = if (packedTotal.isEmpty()) {
            if (pickedFallback.isEmpty() || isZero(pickedFallback)) {
                "已拣 0；先建托/建箱再扫货品"
            } else {
                "已拣 " + formatQuantity(pickedFallback) + "；先建托/建箱再扫货品"
            }
        } else {
            "$currentLabel｜本托已放 ${formatQuantity(currentPackageQty.toString())}｜" +
                "全单已打包 ${formatQuantity(packedTotal)} / 已拣 ${formatQuantity(packedPickedTotal)}，" +
                "剩余 ${formatQuantity(packedRemainTotal)}"
        }
        val status = order?.optString("status").orEmpty()
        // Example: loadedCount 3 and totalPackage 5 shows three loaded of five with two left;
        // equal counts show the all-loaded wording.
        val loadLine = if (totalPackage > 0) {
            val remain = if (totalPackage > loadedCount) totalPackage - loadedCount else 0
            "已装 $loadedCount / 共 $totalPackage 托" +
                if (remain > 0) "，还剩 $remain 托" else "（全部装完）"
        } else if (status.trim().uppercase() == "LOADED") {
            "已装车（该单没有包装单元，整单装车）"
        } else {
            "扫托号/箱号逐个装车，或点「整单装车」"
        }
        tvLoadInfo.text = loadLine
    }

    /**
     * The status is trimmed and uppercased so case or stray spaces in server values still match;
     * unknown statuses give an empty hint.
     */
    private fun nextStepHint(status: String): String = when (status.trim().uppercase()) {
        "DRAFT" -> "草稿：还没确认，先在 PC 端确认并拣货，之后才能复核/建托/打包/装车/完成"
        "ALLOCATED", "CONFIRMED" -> "还没拣货：拣货完成后才能复核（复核按钮已置灰）"
        "PICKED" -> "下一步：复核；若公司没开复核环节，可直接扫托号建托、再扫货品打包"
        "REVIEWED" -> "下一步：扫托号/箱号「建托/建箱」→ 扫货品（每扫一件放一件）"
        "PACKED" -> "下一步：扫托号/箱号装车 —— 全部托/箱都装完才会变「已装车」"
        "LOADED" -> "已装车：可以点「完成」出库（实发数量按已拣货量）"
        "COMPLETED" -> "该出库单已完成，无需再作业"
        "CANCELLED" -> "该出库单已取消，不能再作业"
        else -> ""
    }

    /**
     * The first capability that matches wins, so a status that allows both review and pack gets
     * the review wording.
     */
    private fun nextActionWord(status: String): String = when {
        Api.canOutboundReview(status) -> "，可以点「复核」或直接建托/扫货品打包"
        Api.canOutboundPack(status) -> "，可以扫托号/箱号建托、再扫货品"
        Api.canOutboundLoad(status) -> "，可以扫托号/箱号装车"
        Api.canOutboundComplete(status) -> "，可以点「完成」出库"
        else -> ""
    }

    /**
     * ALLOCATED and CONFIRMED share one text; unlisted statuses fall back to the readable status
     * name.
     */
    private fun packBlockedText(status: String): String = when (status.trim().uppercase()) {
        "ALLOCATED" -> "还没拣货，不能打包：先把货拣完"
        "PACKED" -> "该单已全部打包（当前状态：已打包），不需要再放货；下一步装车"
        "LOADED" -> "该单已装车，不能再打包"
        "COMPLETED" -> "该单已完成，不能再打包"
        "CANCELLED" -> "该单已取消，不能再打包"
        "DRAFT" -> "草稿单不能打包：先在 PC 端确认并拣货"
        "CONFIRMED" -> "还没拣货，不能打包：先把货拣完"
        else -> "当前状态（" + Api.outboundStatusText(status) + "）不能打包"
    }

    /** 不能装车的原因：未拣货 / 已装车 / 已取消 / 已完成 / 草稿。 */
    private fun loadBlockedText(status: String): String = when (status.trim().uppercase()) {
        "ALLOCATED" -> "还没拣货，不能装车：先把货拣完"
        "LOADED" -> "该单已全部装车，点「完成」即可出库"
        "CANCELLED" -> "该单已取消，不能装车"
        "COMPLETED" -> "该单已完成，不能再装车"
        "DRAFT" -> "草稿单不能装车：先在 PC 端确认并拣货"
        "CONFIRMED" -> "还没拣货，不能装车：先把货拣完"
        else -> "当前状态（" + Api.outboundStatusText(status) + "）不能装车"
    }

    /**
     * Warning colour marks the not-yet-picked states; every other status, including unknown ones,
     * uses the primary colour.
     */
    private fun statusColor(status: String): Int = when (status.trim().uppercase()) {
        "CANCELLED" -> R.color.gun_status_error_text
        "COMPLETED" -> R.color.gun_status_ok_text
        "ALLOCATED", "DRAFT",
        "CONFIRMED" -> R.color.gun_status_warn_text
        else -> R.color.gun_btn_primary
    }

    /**
     * hasOrder is false while busy, so every action button is disabled during a request and
     * re-enabled when setBusy(false) calls back here.
     */
    private fun updateButtons() {
        val status = order?.optString("status").orEmpty()
        val hasOrder = !busy && status.isNotEmpty()
        btnReview.isEnabled = hasOrder && Api.canOutboundReview(status)
        btnPackMode.isEnabled = hasOrder && Api.canOutboundPack(status)        // 切换只在打包阶段有意义
        btnCreatePackage.isEnabled = hasOrder && Api.canOutboundPack(status)
        btnLoad.isEnabled = hasOrder && Api.canOutboundLoad(status)
        btnLoadAll.isEnabled = hasOrder && Api.canOutboundLoad(status)
        btnComplete.isEnabled = hasOrder && Api.canOutboundComplete(status)
    }

    /**
     * Example: a packable order with no open package focuses the package box, with one open the
     * item box; a loadable order focuses the load box, and anything else goes back to the number
     * box.
     */
    private fun focusNextScanBox() {
        val status = order?.optString("status").orEmpty()
        when {
            Api.canOutboundPack(status) && currentPackage.isEmpty() -> etPackCode.focusAndSelectAll()
            Api.canOutboundPack(status) -> etItemCode.focusAndSelectAll()
            Api.canOutboundLoad(status) -> etLoadCode.focusAndSelectAll()
            else -> etNumber.focusAndSelectAll()
        }
    }

    /**
     * Clears every per-order tally and the cached lines so nothing from the previous order is
     * reused against a new one.
     */
    private fun resetScanProgress() {
        packedTotal = ""
        packedPickedTotal = ""
        packedRemainTotal = ""
        totalPackage = 0
        loadedCount = 0
        currentPackage = ""
        currentPackageQty = BigDecimal.ZERO
        knownPackages.clear()
        localPacked.clear()
        // Null lines make the next item scan load them again if the background load has not
        // arrived yet.
        orderItems = null
        etPackCode.setText("")
        etItemCode.setText("")
        etLoadCode.setText("")
        etQty.setText("1")
        renderCurrentPackage()
        updateScanInfo()
    }

    /**
     * The query button is handled here because updateButtons does not touch it.
     */
    private fun setBusy(value: Boolean) {
        busy = value
        btnQuery.isEnabled = !value
        updateButtons()
    }

    /**
     * Each call builds a new rounded background from the colour triple for the state, so the
     * banner's look always matches the last message.
     */
    private fun setStatus(text: String, state: StatusState) {
        tvStatus.text = text
        val (bgColor, strokeColor, textColor) = when (state) {
            StatusState.INFO -> Triple(R.color.gun_status_bg, R.color.gun_status_stroke, R.color.gun_status_text)
            StatusState.BUSY -> Triple(R.color.gun_status_busy_bg, R.color.gun_status_busy_stroke, R.color.gun_status_busy_text)
            StatusState.OK -> Triple(R.color.gun_status_ok_bg, R.color.gun_status_ok_stroke, R.color.gun_status_ok_text)
            StatusState.WARN -> Triple(R.color.gun_status_warn_bg, R.color.gun_status_warn_stroke, R.color.gun_status_warn_text)
            StatusState.ERROR -> Triple(R.color.gun_status_error_bg, R.color.gun_status_error_stroke, R.color.gun_status_error_text)
        }
        tvStatus.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color(bgColor))
            setStroke(dim(R.dimen.gun_card_border), color(strokeColor))
            cornerRadius = dim(R.dimen.gun_input_radius).toFloat()
        }
        tvStatus.setTextColor(color(textColor))
        // 失败态再 Toast 一次，避免用户不知道操作没成功。
        if (state == StatusState.ERROR && text.isNotEmpty()) toast(text)
        // Every warning and error message, gate refusals included, also plays a sound.
        when (state) {
            StatusState.WARN -> GunSound.playWarn()
            StatusState.ERROR -> GunSound.playFail()
            else -> Unit
        }
    }

    // ---------- 数字工具 ----------

    private fun formatQuantity(value: String): String {
        // Examples: "12.500" gives "12.5", "0.000" gives "0", "" gives "0", and an unparsable
        // "abc" is returned unchanged.
        if (value.isEmpty()) return "0"
        return runCatching {
            val decimal = BigDecimal(value.trim())
            // Zero is handled separately so a zero of any scale prints as "0".
            if (decimal.compareTo(BigDecimal.ZERO) == 0) "0" else decimal.stripTrailingZeros().toPlainString()
        }.getOrDefault(value)
    }

    /** 把字符串解成 BigDecimal，空或解析失败按 0。 */
    private fun decimalOrZero(value: String): BigDecimal {
        // Example: " 3.5 " gives 3.5, while "" or "n/a" gives 0, so a bad picked_quantity counts
        // as nothing picked.
        val txt = value.trim()
        if (txt.isEmpty()) return BigDecimal.ZERO
        return runCatching { BigDecimal(txt) }.getOrDefault(BigDecimal.ZERO)
    }

    /**
     * Empty or unparsable input is false rather than zero, so a missing remaining total never
     * counts as finished.
     */
    private fun isZero(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        return runCatching { BigDecimal(trimmed).compareTo(BigDecimal.ZERO) == 0 }.getOrDefault(false)
    }

    private fun dim(id: Int): Int = resources.getDimensionPixelSize(id)

    private fun color(id: Int): Int = ContextCompat.getColor(this, id)

    private enum class StatusState { INFO, BUSY, OK, WARN, ERROR }

    /**
     * TITLE feeds the title bar; the cancelled constant is compared against uppercased line status
     * in matchOrderItems.
     */
    companion object {
        private const val TITLE = "出库作业"
        /** 明细行状态「已取消」。放货品匹配时跳过。 */
        private const val OUTBOUND_ITEM_CANCELLED = "CANCELLED"
    }
}
