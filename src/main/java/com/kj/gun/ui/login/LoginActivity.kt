/*
 * Runs the login screen, where a self-drawn PdaKeyboard replaces the system soft keyboard for the
 * tenant, account and password fields. On create it prefills the fields from SecureLoginStore,
 * then GunConfig, then plain SharedPreferences, and skips straight to home when SessionStore
 * already holds a login. doLogin validates the fields, calls ApiClient.login, saves the remembered
 * fields and then runs alignCompanyThenHome. That step races ApiClient.refreshMenus against a
 * 4-second timeout on mainHandler. Every route into home after a login goes through gotoHomeOnce,
 * whose enteredHome flag lets only one navigation happen.
 */
package com.kj.gun.ui.login

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.kj.gun.GunConfig
import com.kj.gun.R
import com.kj.gun.data.SecureLoginStore
import com.kj.gun.data.SessionStore
import com.kj.gun.net.ApiClient
import com.kj.gun.ui.base.ScanActivity
import com.kj.gun.ui.home.NativeHomeActivity
import com.kj.gun.ui.keyboard.PdaKeyboard
import com.kj.gun.ui.settings.ServerSettingsDialog

/**
 * 登录页。原生输入框 + 自绘 PDA 键盘。
 *
 * 登录成功流程：
 * 1. 按"记住账号密码"勾选保存企业代码 / 账号 / 密码（SecureLoginStore）
 * 2. 会话里有公司时 refreshMenus(companyId) 对齐菜单；没有公司、失败或超时也照样进首页，并带提示
 * 3. 跳转首页 NativeHomeActivity
 */
class LoginActivity : ScanActivity() {

  /**
   * Bound to the main looper so the timeout Runnable runs on the UI thread; onDestroy drops
   * everything still queued on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  // 切公司超时已触发（之后到达的 refreshMenus 回调直接忽略）
  private var switchTimedOut = false
  // 防止 timeout 与正常回调重复 hideLoading/goHome
  private var enteredHome = false

  private lateinit var etTenant: EditText
  private lateinit var etUsername: EditText
  private lateinit var etPassword: EditText
  private lateinit var btnLogin: Button
  private lateinit var tvStatus: TextView
  private lateinit var cbRemember: CheckBox
  private lateinit var btnTogglePassword: TextView

  private lateinit var keyboard: PdaKeyboard
  /**
   * Blocks a second doLogin while a request is in flight. It is reset only when login fails; on
   * success the page finishes, so it stays true.
   */
  private var busy = false
  private var passwordVisible = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    // Must run before renderServerLine, which reads ApiClient.baseUrl().
    ApiClient.init(this)

    etTenant = findViewById(R.id.etTenant)
    etUsername = findViewById(R.id.etUsername)
    etPassword = findViewById(R.id.etPassword)
    btnLogin = findViewById(R.id.btnLogin)
    tvStatus = findViewById(R.id.tvLoginStatus)
    cbRemember = findViewById(R.id.cbRemember)
    btnTogglePassword = findViewById(R.id.btnTogglePassword)

    // 服务器地址入口：显示当前地址，点地址行或设置按钮都可修改
    renderServerLine(findViewById(R.id.tvLoginServer))
    findViewById<TextView>(R.id.btnServerSettings).setOnClickListener { openServerSettings() }
    findViewById<TextView>(R.id.tvLoginServer).setOnClickListener { openServerSettings() }

    // Turned off on all three fields so focusing one never brings up the system keyboard over the
    // PdaKeyboard.
    disableSystemIme(etTenant); disableSystemIme(etUsername); disableSystemIme(etPassword)

    keyboard = PdaKeyboard(this).apply { bind(true) }

    // Enter on the password field submits and returns true to consume the key; on any other field
    // it returns false and the key is left to the keyboard.
    keyboard.onEnterKey = {
      if (it === etPassword) { doLogin(); true } else false
    }

    // 预填：优先 SecureLoginStore，企业代码其次取 GunConfig，
    // 最后兜底 SharedPreferences("kjgun_native") 的 login_tenant / login_username。
    prefill()

    // 调用方通过 EXTRA_STATUS 传入的提示，原样显示一次。
    val preStatus = intent?.getStringExtra(EXTRA_STATUS).orEmpty()
    if (preStatus.isNotEmpty()) tvStatus.text = preStatus

    // 记住账号/密码：初始勾选态来自已保存的偏好；切换勾选实时持久化。
    applyRememberState(SecureLoginStore.isRemember(this))
    // Attached after applyRememberState, so setting isChecked at startup neither clears the
    // password nor writes the preference.
    cbRemember.setOnCheckedChangeListener { _, checked ->
      // 取消勾选立即清掉本地密码，避免残留。
      if (!checked) SecureLoginStore.clearPassword(this)
      SecureLoginStore.setRemember(this, checked)
    }

    // 密码显示/隐藏切换
    btnTogglePassword.setOnClickListener { togglePasswordVisible() }

    btnLogin.setOnClickListener { doLogin() }
    // A second submit path for editor actions; the busy flag stops it from overlapping a click.
    etPassword.setOnEditorActionListener { _, actionId, _ ->
      if (actionId == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
    }

    // 已登录则直接进首页，不再弹键盘。
    if (SessionStore.isLoggedIn()) { gotoHome(); return }

    // 布局完成后弹出键盘：已有焦点的输入框优先；都没焦点时账号空 → 账号，否则 → 密码。
    etUsername.post {
      // The posted block runs after layout, by which time gotoHome may already have finished the
      // activity.
      if (isFinishing) return@post
      // prefill usually gives one field focus. If none has it, an empty account picks etUsername;
      // an account like "abc" picks etPassword.
      val target = when {
        etPassword.hasFocus() -> etPassword
        etUsername.hasFocus() -> etUsername
        etTenant.hasFocus() -> etTenant
        etUsername.text.isNullOrEmpty() -> etUsername
        else -> etPassword
      }
      if (!keyboard.isShowing()) keyboard.show(target, "登录页兜底")
    }
  }

  // ===== 服务器地址入口 =====

  /** 显示当前生效的服务器地址；为空时提示未配置。 */
  private fun renderServerLine(line: TextView) {
    val current = ApiClient.baseUrl()
    val shown = current.ifEmpty { "未配置（GunConfig.SERVER 为空）" }
    line.text = "服务器：$shown（点此修改）"
  }

  private fun openServerSettings() {
    ServerSettingsDialog.show(this) { _, changed ->
      // 改完刷一遍 UI：URL 文字 + 清空状态提示栏
      findViewById<TextView>(R.id.tvLoginServer)?.let { renderServerLine(it) }
      tvStatus.text = ""
      if (changed) Log.i(TAG, "服务器地址已变更，登录态已清除")
    }
  }

  /** "记住账号密码"复选框初始态 + 本机不支持加密存储时的降级（灰掉并提示只能记账号）。 */
  private fun applyRememberState(remember: Boolean) {
    cbRemember.isChecked = remember
    // Overrides the saved choice. The listener is not attached yet, so this forced false is not
    // written back.
    if (!SecureLoginStore.isPasswordSupported()) {
      // 不支持加密存储密码 → 强制取消勾选并禁用
      cbRemember.isChecked = false
      cbRemember.isEnabled = false
      cbRemember.text = "记住密码（本机不支持加密存储，只记账号）"
    }
  }

  private fun prefill() {
    // 优先 SecureLoginStore
    val config = try { GunConfig.load(this) } catch (_: Throwable) { null }
    val store = SecureLoginStore
    // Each source is read only while the value is still empty. For example, an empty stored tenant
    // with a config tenant "A" gives "A", and the preferences are not used for it. The account
    // skips GunConfig.
    var tenant = store.tenant(this)
    var username = store.account(this)
    if (tenant.isEmpty()) tenant = config?.tenant.orEmpty()
    // 兜底：SharedPreferences
    try {
      val prefs = getSharedPreferences(PREFS_NATIVE, MODE_PRIVATE)
      if (tenant.isEmpty()) tenant = prefs.getString(KEY_TENANT, "").orEmpty()
      if (username.isEmpty()) username = prefs.getString(KEY_USERNAME, "").orEmpty()
    } catch (_: Throwable) { /* ignore */ }
    if (tenant.isNotEmpty()) etTenant.setText(tenant)
    if (username.isNotEmpty()) etUsername.setText(username)
    // 已保存过密码 → 直接填入密码框，光标放到末尾
    val savedPassword = store.password(this)
    if (savedPassword.isNotEmpty()) {
      etPassword.setText(savedPassword)
      etPassword.setSelection(etPassword.text.length)
    }
    // 焦点：账号空 → 账号；否则 → 密码。
    if (etUsername.text.isNullOrEmpty()) etUsername.requestFocus()
    else etPassword.requestFocus()
  }

  /** 切换密码框的 显示/隐藏，并保留光标位置。 */
  private fun togglePasswordVisible() {
    passwordVisible = !passwordVisible
    // Read before the transformation changes. A negative value means there is no selection, and
    // the cursor is then not restored.
    val start = etPassword.selectionStart
    if (passwordVisible) {
      etPassword.transformationMethod = null
    } else {
      etPassword.transformationMethod = PasswordTransformationMethod.getInstance()
    }
    if (start >= 0) etPassword.setSelection(start.coerceAtMost(etPassword.text.length))
    btnTogglePassword.text = if (passwordVisible) "隐藏" else "显示"
  }

  /** 输入框聚焦时不弹系统软键盘（使用自绘 PDA 键盘）。*/
  private fun disableSystemIme(et: EditText) {
    // showSoftInputOnFocus exists only from API 21; on older devices the system keyboard can still
    // appear.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) et.showSoftInputOnFocus = false
  }

  private fun doLogin() {
    if (busy) return
    // Tenant and account are trimmed but the password is not, so spaces around a password are sent
    // as typed.
    val tenant = etTenant.text?.toString().orEmpty().trim()
    val username = etUsername.text?.toString().orEmpty().trim()
    val password = etPassword.text?.toString().orEmpty()
    if (tenant.isEmpty()) { tvStatus.text = "请填写企业代码"; return }
    if (username.isEmpty()) { tvStatus.text = "请填写账号"; return }
    if (password.isEmpty()) { tvStatus.text = "请填写密码"; return }

    busy = true
    btnLogin.isEnabled = false
    tvStatus.text = ""
    // 主动收起键盘
    hideIme()
    showLoading("正在登录…")
    // On failure the busy flag, the button and the loading state are restored and the server
    // message is shown. On success they stay locked while the page moves on.
    ApiClient.login(tenant, username, password) { r ->
      if (!r.ok) {
        busy = false; btnLogin.isEnabled = true
        hideLoading()
        tvStatus.text = r.msg; return@login
      }
      saveRemembered(tenant, username, password)
      // 对齐公司菜单后进首页
      alignCompanyThenHome()
    }
  }

  /** 登录成功后按勾选保存企业代码 / 账号 / 密码（勾选且支持加密存储时才记密码）。
   *  整体 try-catch：存储失败只记日志，不影响登录主流程。
   */
  private fun saveRemembered(tenant: String, username: String, password: String) {
    val store = SecureLoginStore
    try {
      // The password is stored only when the box is checked and encrypted storage is supported.
      store.save(this, tenant, username, password,
          cbRemember.isChecked && store.isPasswordSupported())
    } catch (t: Throwable) {
      Log.w(TAG, "保存登录信息失败：${t.message ?: ""}")
    }
  }

  /** 会话没有公司时直接进首页并提示；否则 refreshMenus(companyId) 对齐菜单，
   *  失败或超时也进首页并提示。所有路径都经 [gotoHomeOnce] 收敛到唯一进首页出口。 */
  private fun alignCompanyThenHome() {
    tvStatus.text = ""
    showLoading("正在进入…")

    val targetId = SessionStore.companyId
    // An empty company id skips the menu refresh and goes home with a warning.
    if (targetId.isEmpty()) {
      // 登录成功但没拿到默认公司
      Log.w(TAG, "登录响应里没有默认公司，公司上下文为空")
      val warn = "登录成功，但该账号没有可用公司（公司上下文为空），任务列表会是空的，请联系管理员分配公司"
      gotoHomeOnce(warn)
      return
    }

    // 兜底：超时未回调 → 进首页 + 提示，让用户可以重试。
    val timeoutRunnable = Runnable {
      // Set before navigating so a refreshMenus result that arrives later is dropped.
      switchTimedOut = true
      Log.w(TAG, "登录后切公司超过 ${SWITCH_TIMEOUT_MS}ms 未返回，进首页并提示重试")
      gotoHomeOnce("公司上下文同步超时（任务可能为空），可点此重试")
    }
    mainHandler.postDelayed(timeoutRunnable, SWITCH_TIMEOUT_MS)

    // The callback first removes the timeout. If the timeout already fired, the switchTimedOut
    // check makes the callback do nothing.
    ApiClient.refreshMenus(targetId) { r ->
      mainHandler.removeCallbacks(timeoutRunnable)
      // 超时已触发并进首页 → 忽略迟到的回调
      if (switchTimedOut) return@refreshMenus

      if (r.ok) {
        // 日志区分是否下发了新菜单，便于排查
        Log.i(TAG, if (r.menusUpdated) "登录后已按当前公司对齐菜单"
                   else "登录后公司没有下发新菜单，沿用登录响应那份")
        // An empty warning means gotoHome adds no EXTRA_COMPANY_WARNING extra.
        gotoHomeOnce("")
      } else {
        Log.w(TAG, "登录后切公司失败：${r.msg}")
        gotoHomeOnce("公司上下文同步失败：${r.msg}（任务可能为空），可点此重试")
      }
    }
  }

  /** 一次性出口：loading 隐藏 + 进首页。重复调用静默忽略（防止 timeout 与正常回调双重导航）。 */
  private fun gotoHomeOnce(warning: String) {
    // Both the timeout and the refresh callback can get here; only the first call navigates.
    if (enteredHome || isFinishing) return
    enteredHome = true
    hideLoading()
    gotoHome(warning)
  }

  /**
   * 跳首页并关闭登录页。
   * [warning]（可选）：非空时作为 companyWarning 随跳转传给首页。
   */
  private fun gotoHome(warning: String = "") {
    try {
      val home = Intent(this, NativeHomeActivity::class.java)
      if (warning.isNotEmpty()) home.putExtra(NativeHomeActivity.EXTRA_COMPANY_WARNING, warning)
      startActivity(home)
    } catch (t: Throwable) {
      toast("打开首页失败：${t.message ?: ""}")
    }
    // Runs even if startActivity threw, so a failed launch still closes the login page after the
    // toast.
    finish()
  }

  override fun onDestroy() {
    // 清空待执行的 postDelayed（Handler 持有 Activity 引用，不清会内存泄漏）
    mainHandler.removeCallbacksAndMessages(null)
    // An error while releasing the keyboard is ignored so that super.onDestroy still runs.
    try { keyboard.release() } catch (_: Throwable) { }
    super.onDestroy()
  }

  companion object {
    private const val TAG = "KJGunLogin"
    // 预填兜底用的 SharedPreferences（企业代码 / 账号）
    private const val PREFS_NATIVE = "kjgun_native"
    private const val KEY_TENANT = "login_tenant"
    private const val KEY_USERNAME = "login_username"
    // 登录后切公司的超时
    private const val SWITCH_TIMEOUT_MS = 4_000L
    // 登录页启动时要显示的提示
    const val EXTRA_STATUS = "loginStatus"
  }
}
