/*
 * Runs a full-screen kiosk WebView on the server address saved by SetupActivity, and keeps it
 * loaded through network loss, failed page loads and renderer crashes. Every start-page load goes
 * through loadStartUrl. It checks the active network, then runs a TCP connect test on a
 * single-thread executor, and loads the page back on the UI thread. Failures show an overlay and
 * schedule retries with exponential backoff. Network callbacks and a poll of the page's WebSocket
 * status text trigger forced reloads through a 5 s cooldown. Five quick taps open a PIN-gated
 * admin menu for setup, lock-task control and changing the PIN.
 */
package com.prinoto.grcwebapplication

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * onCreate sends the user to setup when no address is saved. onResume reapplies immersive mode,
 * the address check, lock task and status polling. onPause stops polling. onDestroy removes every
 * pending handler callback and tears down the WebView.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Nullable because recreateWebViewAndReload replaces it and onDestroy clears it. Every use
     * goes through ?. so calls made after teardown do nothing.
     */
    private var webView: WebView? = null

    // 에러 상태 UI
    private lateinit var offlineOverlay: LinearLayout
    /**
     * Also rewritten by scheduleRetry to show the current backoff delay.
     */
    private lateinit var offlineText: TextView
    private lateinit var retryButton: Button
    private lateinit var prevUrlButton: Button
    /**
     * Set in onCreate before the first load, because checkOnlineBasic and the network callback
     * both depend on it.
     */
    private lateinit var connectivityManager: ConnectivityManager

    // 재시도/쿨타임/상태
    private var lastForceReloadAt = 0L
    /**
     * Exponent for the retry backoff. It goes back to 0 after a finished page load or a manual
     * retry.
     */
    private var retryAttempt = 0
    /**
     * Kept so the pending retry can be removed before a new one is posted, leaving at most one
     * queued.
     */
    private var retryRunnable: Runnable? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Raised whenever a load is put off for lack of network or server. The next onAvailable
     * consumes it once and clears it.
     */
    private var shouldReloadWhenOnline = false
    private var lastGoodUrl: String? = null // "이전 화면(마지막 성공 URL)" 저장
    /**
     * Set by the error callbacks and cleared in onPageStarted for non-about: pages.
     */
    private var mainFrameFailed = false // 메인 페이지 로딩 실패(onPageFinished에서 성공으로 보지 않음)
    /**
     * One shared instance so removeCallbacks can drop an earlier deferred reload before reposting,
     * which keeps a single queued one.
     */
    private val cooldownReload = Runnable { forceReloadWithCooldown() }

    // 관리자 PIN 시크릿 탭 (화면을 5번 연속 탭하면 관리자 메뉴)
    private var secretTapCount = 0
    /**
     * Resets the tap count 1.5 s after the latest tap; it is replaced on every tap.
     */
    private var secretTapResetRunnable: Runnable? = null

    // 주소가 변경되었는지 감지해서 바뀌면 자동 리로드
    private var lastLoadedBaseUrl: String? = null

    // WS 끊김(미연결) 상태를 주기적으로 확인해서, 일정 시간 지속되면 자동 리로드(선택)
    private var wsPollRunnable: Runnable? = null
    /**
     * Stays false until the status text has shown the connected marker once since the last address
     * change.
     */
    private var wsEverConnected = false
    /**
     * Start of the current not-connected stretch, where 0 means no stretch is being timed.
     */
    private var lastNotConnectedAt = 0L

    // ===== 설정 =====
    companion object {
        private const val WS_STATUS_POLL_MS = 2000L
        /**
         * With a 2 s poll, a reload comes roughly six poll intervals after the first not-connected
         * reading.
         */
        private const val WS_DISCONNECT_THRESHOLD_MS = 12000L
        private const val ENABLE_WS_DISCONNECT_RELOAD = true

        /**
         * Connect timeout passed to the Socket in canReach.
         */
        private const val REACH_TEST_TIMEOUT_MS = 1500

        private const val PREFS = "kiosk_prefs"
        private const val KEY_AUTO_PIN = "auto_pin"
        private const val KEY_ADMIN_PIN = "admin_pin"
        /**
         * Used when no PIN is stored or the stored one is blank.
         */
        private const val DEFAULT_ADMIN_PIN = "1234"

        /**
         * Read in onNewIntent. When true, the start page reloads even if the address is unchanged.
         */
        const val EXTRA_FORCE_RELOAD = "EXTRA_FORCE_RELOAD"

        // WebView 오류 코드 -14
        private const val CACHE_MISS = -14
        /**
         * The backoff reaches 1000 shl 5 = 32000 ms, so this cap applies from the fifth attempt
         * on.
         */
        private const val MAX_RETRY_DELAY_MS = 30_000L

        //  Console ID 기본값 (Console Setup 페이지에서만 적용)
        private const val DEFAULT_CONSOLE_ID = "[ADTSC).[OC_Consoleinfo]-"
    }

    /**
     * All delayed work is posted here so it runs on the main thread and onDestroy can cancel it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so reachability tests run one at a time in the order they were submitted.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun currentBaseUrl(): String? {
        val base = SetupActivity.loadBaseUrl(this)
        return base?.removeSuffix("/") // 끝 슬래시 제거
    }

    private fun startUrl(): String = currentBaseUrl() ?: "about:blank"

    /**
     * Finishing leaves SetupActivity as the only screen, so setup must be saved before the kiosk
     * reopens.
     */
    private fun openSetupAndFinish() {
        startActivity(Intent(this, SetupActivity::class.java))
        finish()
    }

    // 시크릿 탭 감지
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The activity sees every touch before its children do, so taps on the WebView count too.
        // Only ACTION_DOWN counts, so one tap counts once. super still delivers the event to the
        // page.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            handleSecretTap()   // 탭 카운트/관리자 메뉴 트리거
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Each tap restarts the 1.5 s reset timer, so five taps each within 1.5 s of the one before
     * open the menu. A pause longer than that starts the count over.
     */
    private fun handleSecretTap() {
        secretTapCount++
        secretTapResetRunnable?.let { mainHandler.removeCallbacks(it) }
        secretTapResetRunnable = Runnable { secretTapCount = 0 }
        mainHandler.postDelayed(secretTapResetRunnable!!, 1500)

        if (secretTapCount >= 5) {
            secretTapCount = 0
            showAdminMenu()
        }
    }

    /**
     * Compares against the stored PIN only when it has non-blank text.
     */
    private fun getAdminPin(): String {
        return prefs().getString(KEY_ADMIN_PIN, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_ADMIN_PIN
    }

    /**
     * The menu opens only after promptAdminPin reports a match. The auto-pin flag is read when the
     * menu opens, so the toggle label and the new value both reflect that moment. The when
     * branches depend on the order of the items array.
     */
    private fun showAdminMenu() {
        promptAdminPin { ok ->
            if (!ok) return@promptAdminPin

            val autoPinEnabled = prefs().getBoolean(KEY_AUTO_PIN, true)
            val items = arrayOf(
                "설정(서버 URL) 열기",
                if (autoPinEnabled) "키오스크 자동 고정 끄기" else "키오스크 자동 고정 켜기",
                "관리자 PIN 변경",
                "키오스크(앱 고정) 해제",
                "강제 새로고침",
                "앱 종료"
            )

            AlertDialog.Builder(this)
                .setTitle("관리자 메뉴")
                .setItems(items) { _, which ->
                    when (which) {
                        // Setup opens without finishing this activity. On return, onNewIntent or
                        // onResume notices a changed address and reloads.
                        0 -> startActivity(Intent(this, SetupActivity::class.java))
                        1 -> {
                            val newValue = !autoPinEnabled
                            prefs().edit().putBoolean(KEY_AUTO_PIN, newValue).apply()
                            Toast.makeText(this, "자동 고정: ${if (newValue) "ON" else "OFF"}", Toast.LENGTH_SHORT).show()
                            // Turning auto-pin on tries lock task at once. Turning it off leaves
                            // any current pinning in place until the unpin item is used.
                            if (newValue) tryEnterKioskSilently()
                        }
                        2 -> changeAdminPin()
                        3 -> exitKiosk()
                        4 -> loadStartUrl(forceReload = true)
                        5 -> finish()
                    }
                }
                .setNegativeButton("닫기", null)
                .show()
        }
    }

    /**
     * The check is an exact string match. Cancel reports false. Dismissing the dialog any other
     * way does not call onResult at all, so no menu opens.
     */
    private fun promptAdminPin(onResult: (Boolean) -> Unit) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "관리자 PIN"
        }

        AlertDialog.Builder(this)
            .setTitle("관리자 인증")
            .setView(input)
            .setPositiveButton("확인") { _, _ ->
                val ok = input.text?.toString() == getAdminPin()
                if (!ok) Toast.makeText(this, "PIN이 올바르지 않습니다.", Toast.LENGTH_SHORT).show()
                onResult(ok)
            }
            .setNegativeButton("취소") { _, _ -> onResult(false) }
            .show()
    }

    private fun changeAdminPin() {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "새 관리자 PIN (숫자)"
        }

        AlertDialog.Builder(this)
            .setTitle("관리자 PIN 변경")
            .setView(input)
            .setPositiveButton("저장") { _, _ ->
                val newPin = input.text?.toString()?.trim().orEmpty()
                // A PIN shorter than 4 characters is not saved and the old PIN stays.
                if (newPin.length < 4) {
                    Toast.makeText(this, "PIN은 4자리 이상을 권장합니다.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                prefs().edit().putString(KEY_ADMIN_PIN, newPin).apply()
                Toast.makeText(this, "관리자 PIN이 변경되었습니다.", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    /**
     * Called on every resume while auto-pin is on. If startLockTask throws, the app simply stays
     * unpinned.
     */
    private fun tryEnterKioskSilently() {
        try { startLockTask() } catch (_: Throwable) { /* ignore */ }
    }

    /**
     * When stopLockTask throws, the second toast is shown instead of the success one.
     */
    private fun exitKiosk() {
        try {
            stopLockTask()
            Toast.makeText(this, "키오스크(앱 고정) 해제됨", Toast.LENGTH_SHORT).show()
        } catch (_: Throwable) {
            Toast.makeText(this, "현재 앱 고정 상태가 아닙니다.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Compares the trimmed saved address with the one last loaded. For example, if setup changed
     * it from A to B, the WebView is blanked and B is loaded with a cache-busting query. A missing
     * address sends the user back to setup instead.
     */
    private fun reloadIfBaseUrlChanged(force: Boolean = false) {
        val url = currentBaseUrl()
        if (url.isNullOrBlank()) {
            openSetupAndFinish()
            return
        }

        if (force || url != lastLoadedBaseUrl) {
            lastLoadedBaseUrl = url

            // 주소가 바뀌었으면 WS 연결 상태도 초기화해서 "미연결 지속" 로직이 과거 값에 묶이지 않게 함
            wsEverConnected = false
            lastNotConnectedAt = 0L

            // WS 폴링 정지(안전)
            stopWsStatusPolling()

            // 잠깐 공백 → 강제 리로드
            webView?.stopLoading()
            // The load is posted rather than called directly, so it runs after the blanking load
            // has been issued.
            webView?.loadUrl("about:blank")
            mainHandler.post { loadStartUrl(forceReload = true) }
        }
    }

    /**
     * Views are bound before immersive mode and the button listeners, and the network manager is
     * set before the first load. lastLoadedBaseUrl is recorded before loading so that the onResume
     * that follows sees no change and does not load a second time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checks the raw saved value. A missing or blank address hands control to setup before any
        // view is created.
        val url = SetupActivity.loadBaseUrl(this)
        if (url.isNullOrBlank()) {
            openSetupAndFinish()
            return
        }

        // Keeps the display on for as long as this window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)

        // UI 바인딩
        webView = findViewById(R.id.webView)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        offlineText = findViewById(R.id.offlineText)
        retryButton = findViewById(R.id.retryButton)
        prevUrlButton = findViewById(R.id.prevUrlButton)

        enableImmersiveMode()
        blockBackButton()

        // 네트워크 수신기
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        registerNetworkCallback()

        // 버튼 동작
        retryButton.setOnClickListener {
            // Resetting the attempt count makes the next failure back off from 2 s again.
            retryAttempt = 0
            hideOffline()
            loadStartUrl(forceReload = true)
        }
        // Loads the last page that finished without error, if there is one.
        prevUrlButton.setOnClickListener { openLastGoodUrl() }

        // WebView 설정
        webView?.let { applyWebViewConfig(it) }

        // WebView 렌더러 우선순위 정책
        webView?.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false)

        // 시작 페이지 추적
        lastLoadedBaseUrl = currentBaseUrl()
        loadStartUrl(forceReload = false)
    }

    // 관리자설정에서 돌아왔을 때 기존 MainActivity가 재사용되면 여기로 들어옴
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets later getIntent calls see this intent instead of the one that first started the
        // activity.
        setIntent(intent)
        // A forced reload is asked for only through the extra. Otherwise a reload happens only
        // when the address changed.
        reloadIfBaseUrlChanged(intent.getBooleanExtra(EXTRA_FORCE_RELOAD, false))
    }

    override fun onResume() {
        super.onResume()
        enableImmersiveMode()

        // 설정 저장 후 돌아오거나, 최근 앱/백그라운드 복귀 시 주소 변경 감지
        reloadIfBaseUrlChanged(force = false)

        // The default is true, so pinning is attempted until an admin turns it off.
        if (prefs().getBoolean(KEY_AUTO_PIN, true)) tryEnterKioskSilently()

        // WS 상태 폴링 시작 (onPageFinished에서도 시작하지만, 복귀 시 재확인)
        startWsStatusPolling()
    }


    /**
     * While the app is in the background no WebView work happens, so a stale disconnect cannot
     * force a reload on return. onResume restarts polling.
     */
    override fun onPause() {
        super.onPause()

        // 다른 앱/설정으로 나가 있는 동안 자동 리로드가 끼지 않도록 폴링 정지
        stopWsStatusPolling()
    }

    /**
     * Pending retries, cooldown reloads, tap resets and the status poll are all removed.
     * shutdownNow also drops any queued reachability test.
     */
    override fun onDestroy() {
        super.onDestroy()

        stopWsStatusPolling()
        unregisterNetworkCallbackSafe()

        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        mainHandler.removeCallbacks(cooldownReload)
        secretTapResetRunnable?.let { mainHandler.removeCallbacks(it) }

        try {
            io.shutdownNow()
        } catch (_: Exception) {
        }

        webView?.let {
            try {
                it.stopLoading()
                it.loadUrl("about:blank")
                it.clearHistory()
                (it.parent as? ViewGroup)?.removeView(it)
                it.removeAllViews()
                it.destroy()
            } catch (_: Exception) {
            }
        }
        webView = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, hides the system bars again.
        if (hasFocus) enableImmersiveMode()
    }

    // ===== 전체 화면 모드 =====
    private fun enableImmersiveMode() {
        // Lets content draw behind the hidden system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // A swipe shows the bars only briefly, and then they hide again.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // 시스템바가 다시 나타나면 다시 숨김
        window.decorView.setOnSystemUiVisibilityChangeListener {
            // Hides the bars again each time the system reports that their visibility changed.
            WindowInsetsControllerCompat(window, window.decorView)
                .hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    // ===== 뒤로가기 차단 =====
    private fun blockBackButton() {
        // The callback is always enabled and does nothing, so the back key never leaves the page
        // or the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // 아무 것도 하지 않음 → 뒤로가기 완전 차단
                }
            }
        )
    }

    // ===== WebView 설정 =====
    private fun applyWebViewConfig(w: WebView) {
        // Used for both the first WebView and any recreated one, so both get the same settings and
        // client.
        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            builtInZoomControls = false
            displayZoomControls = false

            mediaPlaybackRequiresUserGesture = false

            // Together with clearCache, this makes every page load come from the network.
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        w.clearCache(true)

        w.webChromeClient = WebChromeClient()

        w.webViewClient = object : WebViewClient() {

            // 렌더러가 죽으면 WebView 재생성 + 리로드
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail
            ): Boolean {
                // The WebView is rebuilt on the UI thread, and polling is stopped first so it does
                // not touch the dead view.
                runOnUiThread {
                    stopWsStatusPolling()
                    recreateWebViewAndReload()
                }
                // true = 앱이 직접 처리했다(죽지 않음)
                return true
            }

            // about: loads come from this code's own blanking, for example in showOffline. Letting
            // them through would hide the overlay and clear the failure flag it just set.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (url?.startsWith("about:") == true) return
                mainFrameFailed = false
                hideOffline()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                // WebView also reports a page that failed as finished; it is not kept as a good one.
                if (url?.startsWith("about:") == true || mainFrameFailed) return

                // Only http(s) addresses are kept, including any "_=" query from forced loads.
                if (!url.isNullOrBlank() &&
                    (url.startsWith("http://") || url.startsWith("https://"))
                ) {
                    lastGoodUrl = url
                }

                // A good page ends the backoff sequence, so the next failure starts at 2 s again.
                retryAttempt = 0
                hideOffline()

                // Checked on every finished page, but it acts only on the console setup path.
                injectDefaultsIfConsoleSetPage(url)

                // WS 폴링 시작
                startWsStatusPolling()
            }

            // API 23+
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Failures of images, scripts and other subresources are ignored. Only the main
                // document triggers recovery.
                if (request?.isForMainFrame != true) return
                mainFrameFailed = true

                // 오류 코드 -14면 오프라인 화면 대신 재로딩(온라인 복귀 시 리로드 표시)
                if (error != null && error.errorCode == CACHE_MISS) {
                    view?.stopLoading()
                    shouldReloadWhenOnline = true
                    mainHandler.post { forceReloadWithCooldown() }
                    return
                }

                // Other errors show the overlay and start the backoff retries.
                view?.stopLoading()
                showOffline("페이지 로딩 실패(네트워크/서버). 재시도 중...")
                scheduleRetry()
            }

            // This variant receives no request object, so every error reported here is handled as
            // a main-page failure.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                mainFrameFailed = true
                if (errorCode == CACHE_MISS) {
                    view?.stopLoading()
                    shouldReloadWhenOnline = true
                    mainHandler.post { forceReloadWithCooldown() }
                    return
                }

                view?.stopLoading()
                showOffline("페이지 로딩 실패(네트워크/서버). 재시도 중...")
                scheduleRetry()
            }

            // For example, a 500 on the main document shows the overlay with "500" and schedules a
            // retry. Subresource HTTP errors are ignored.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                if (request?.isForMainFrame != true) return
                mainFrameFailed = true
                view?.stopLoading()
                showOffline("서버 응답 오류(${errorResponse?.statusCode}). 재시도 중...")
                scheduleRetry()
            }
        }
    }

    //  렌더러 크래시 후 WebView 재생성(부모에서 제거 -> 교체 -> 리로드)
    private fun recreateWebViewAndReload() {
        // Does nothing if there is no WebView or it is not attached to a ViewGroup.
        val oldWebView = webView ?: return
        val parent = oldWebView.parent as? ViewGroup ?: return

        // The new view is added at the same index with the same layout params, so it takes the old
        // one's place in the layout.
        val index = parent.indexOfChild(oldWebView)
        val lp = oldWebView.layoutParams

        try {
            oldWebView.stopLoading()
            parent.removeView(oldWebView)
            oldWebView.removeAllViews()
            oldWebView.destroy()
        } catch (_: Exception) {
            // destroy 실패해도 앱 죽지 않게 무시
        }

        val newWebView = WebView(this).apply {
            // Reuses the layout id so the view keeps the same identity in the hierarchy.
            id = R.id.webView
        }

        parent.addView(newWebView, index, lp)
        webView = newWebView

        applyWebViewConfig(newWebView)
        // The policy is not part of applyWebViewConfig, so it is set again here for the new view.
        newWebView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, false)

        hideOffline()
        loadStartUrl(forceReload = true)
    }

    // ===== Reachability 선검사 =====
    private fun canReach(urlString: String, timeoutMs: Int = REACH_TEST_TIMEOUT_MS): Boolean {
        return try {
            val uri = Uri.parse(urlString)
            val host = uri.host ?: return false
            val port = if (uri.port != -1) uri.port else if (uri.scheme == "https") 443 else 80

            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Flow: no address goes to setup; no network raises the reload flag; otherwise the socket test
     * runs off the UI thread and its result is handled back on the UI thread.
     */
    private fun loadStartUrl(forceReload: Boolean) {
        val url = currentBaseUrl()
        if (url.isNullOrBlank()) {
            openSetupAndFinish()
            return
        }

        // Without an INTERNET-capable network, no retry is scheduled here. Recovery waits for
        // onAvailable.
        if (!checkOnlineBasic()) {
            showOffline("오프라인 상태입니다. 네트워크 연결을 확인하세요.")
            shouldReloadWhenOnline = true
            return
        }

        hideOffline()

        io.execute {
            val reachable = canReach(url)
            runOnUiThread {
                if (!reachable) {
                    // An unreachable server blanks the page and starts the backoff retries. It
                    // also raises the flag, so a later onAvailable forces a reload too.
                    webView?.stopLoading()
                    webView?.loadUrl("about:blank")

                    showOffline("서버에 연결할 수 없습니다. 네트워크/서버 상태를 확인하세요.")
                    shouldReloadWhenOnline = true
                    scheduleRetry()
                    return@runOnUiThread
                }

                // Forced loads append a query value such as "?_=<current millis>" (with "&" when the
                // address already has a query) so the server sees a new URL each time.
                val finalUrl = if (forceReload) {
                    url + (if ('?' in url) "&_=" else "?_=") + System.currentTimeMillis()
                } else url

                // A non-forced load uses the address exactly as saved.
                webView?.loadUrl(finalUrl)
            }
        }
    }

    /**
     * Loads the last good address without a cache-busting query. If it is unreachable, the retry
     * scheduled here reloads the start address, not this one.
     */
    private fun openLastGoodUrl() {
        val url = lastGoodUrl
        if (url.isNullOrBlank()) {
            Toast.makeText(this, "이전 화면 기록이 없습니다.", Toast.LENGTH_SHORT).show()
            return
        }

        // Unlike loadStartUrl, this path does not raise the reload-when-online flag.
        if (!checkOnlineBasic()) {
            showOffline("오프라인 상태입니다. 네트워크 연결을 확인하세요.")
            return
        }
        hideOffline()

        io.execute {
            val reachable = canReach(url)
            runOnUiThread {
                if (!reachable) {
                    webView?.stopLoading()
                    webView?.loadUrl("about:blank")

                    showOffline("이전 화면 서버에 연결할 수 없습니다. 네트워크/서버 상태를 확인하세요.")
                    scheduleRetry()
                    return@runOnUiThread
                }
                webView?.loadUrl(url)
            }
        }
    }

    // ===== 강제 새로고침(쿨타임) + 재시도(지수 백오프) =====
    private fun forceReloadWithCooldown() {
        // loadStartUrl 내부에서 도달성 검사 포함
        val now = System.currentTimeMillis()
        // A call within 5 s of the last forced reload is put off until the 5 s are over; scheduled
        // retries do not come through here. The first call always passes because the field starts
        // at 0.
        if (now - lastForceReloadAt < 5000) {
            mainHandler.removeCallbacks(cooldownReload)
            // For example, if the last reload was at 10000 and now is 12000, the reload is posted
            // for 3000 ms later.
            mainHandler.postDelayed(cooldownReload, 5000 - (now - lastForceReloadAt))
            return
        }
        // The timestamp is taken only when a reload actually starts, so a deferred call runs once
        // the wait is over.
        lastForceReloadAt = now
        loadStartUrl(forceReload = true)
    }

    /**
     * While offline this only raises the flag, and onAvailable takes over. Otherwise the delay is
     * 1000 shl min(attempt, 5), capped at 30000: attempts 1 to 4 wait 2, 4, 8 and 16 s, and every
     * attempt after that waits 30 s.
     */
    private fun scheduleRetry() {
        if (!checkOnlineBasic()) {
            shouldReloadWhenOnline = true
            return
        }

        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        retryAttempt += 1

        val base = 1000L
        val delay = minOf(base shl minOf(retryAttempt, 5), MAX_RETRY_DELAY_MS)

        // Shows the delay in whole seconds, for example 2 s on the first retry.
        runOnUiThread { offlineText.text = "연결 재시도 중... (${delay / 1000}s)" }

        // The backoff spaces retries, so they skip the 5 s cooldown, inside which the 4 s one ends.
        retryRunnable = Runnable { loadStartUrl(forceReload = true) }
        // Each retry reloads the start address with a cache-busting query.
        mainHandler.postDelayed(retryRunnable!!, delay)
    }

    // ===== 오프라인 UI =====
    private fun showOffline(message: String) {
        // Posts to the UI thread, so any thread may call it. The WebView is blanked but stays
        // visible under the overlay.
        runOnUiThread {
            offlineText.text = message

            webView?.apply {
                stopLoading()
                loadUrl("about:blank")
                visibility = View.VISIBLE
            }

            // The previous-page button appears only when a good page has been recorded.
            prevUrlButton.visibility =
                if (!lastGoodUrl.isNullOrBlank()) View.VISIBLE else View.GONE

            offlineOverlay.visibility = View.VISIBLE
            // bringToFront and a high translationZ keep the overlay drawn above the WebView,
            // including one added at its index after a renderer crash.
            offlineOverlay.bringToFront()
            offlineOverlay.translationZ = 100f
            offlineOverlay.invalidate()
        }
    }

    private fun hideOffline() {
        runOnUiThread {
            offlineOverlay.visibility = View.GONE
            webView?.visibility = View.VISIBLE
        }
    }

    // ===== 네트워크 콜백 =====
    private fun registerNetworkCallback() {
        // Matches any network that has the INTERNET capability.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            // Connectivity callbacks arrive off the UI thread, so the work is posted there. A
            // pending reload is consumed once and goes through the cooldown.
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    hideOffline()
                    if (shouldReloadWhenOnline) {
                        shouldReloadWhenOnline = false
                        forceReloadWithCooldown()
                    }
                }
            }

            // Losing any matching network shows the overlay and raises the flag, so the next
            // available network forces a reload.
            override fun onLost(network: Network) {
                runOnUiThread {
                    shouldReloadWhenOnline = true
                    showOffline("네트워크 연결이 끊겼습니다. 복구 대기 중...")
                }
            }
        }

        // Unregistered in onDestroy through unregisterNetworkCallbackSafe.
        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }

    private fun unregisterNetworkCallbackSafe() {
        try {
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        } catch (_: Exception) {
        }
        networkCallback = null
    }

    /**
     * Checks only that the active network claims internet access. The server itself is tested
     * separately by canReach.
     */
    private fun checkOnlineBasic(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ===== Console Setup 페이지에서 기본 Console ID 자동 세팅 =====
    private fun injectDefaultsIfConsoleSetPage(url: String?) {
        // Acts only when the path is exactly "/setup/console-set". A query string still matches,
        // but a trailing slash does not.
        if (url.isNullOrBlank()) return

        val path = try {
            Uri.parse(url).path
        } catch (_: Exception) {
            null
        } ?: return

        if (path != "/setup/console-set") return

        // quote turns the constant into a quoted JavaScript string literal, so it can be placed
        // straight into the script.
        val jsValue = JSONObject.quote(DEFAULT_CONSOLE_ID) // 안전 이스케이프

        val js = """
        (function(){
          try{
            // localStorage에 기존 값이 없을 때만 기본값 세팅
            var prev = localStorage.getItem('consoleId');
            if(!prev || !prev.trim()){
              localStorage.setItem('consoleId', $jsValue);
              prev = $jsValue;
            }

            // input이 비어있을 때만 화면에 채우기
            var el = document.getElementById('consoleId');
            if(el && (!el.value || !el.value.trim())){
              el.value = prev;
              // 커서를 끝으로 보내서 뒤에 이어서 입력하기 편하게
              if (el.setSelectionRange) {
                el.setSelectionRange(el.value.length, el.value.length);
              }
            }
          }catch(e){}
        })();
    """.trimIndent()

        // No result is needed, so no callback is passed. The script fills the field only where
        // localStorage or the input is empty.
        webView?.evaluateJavascript(js, null)
    }

    // ===== WS 끊김 장시간 감지 (status 텍스트 기반) =====
    private fun startWsStatusPolling() {
        // The guard keeps a single polling loop even though onResume and every finished page call
        // this.
        if (wsPollRunnable != null) return

        wsPollRunnable = object : Runnable {
            override fun run() {
                // Without a WebView, the loop just checks again after the poll interval.
                val w = webView ?: run {
                    mainHandler.postDelayed(this, WS_STATUS_POLL_MS)
                    return
                }

                // While offline the status is not read, so the network callbacks handle offline
                // periods instead.
                if (!checkOnlineBasic()) {
                    mainHandler.postDelayed(this, WS_STATUS_POLL_MS)
                    return
                }

                try {
                    // The script returns the text of the element with id "status", or an empty
                    // string if it is missing.
                    w.evaluateJavascript(
                        """
                        (function(){
                          var el = document.getElementById('status');
                          return el ? el.textContent : '';
                        })();
                        """.trimIndent()
                    ) { result ->
                        val text = result?.trim()?.trim('"') ?: ""
                        val now = System.currentTimeMillis()

                        // Any text containing the connected marker counts as connected and ends
                        // the current not-connected stretch.
                        if (text.contains("연결됨")) {
                            wsEverConnected = true
                            lastNotConnectedAt = 0L
                        } else {
                            // 한 번도 연결된 적 없으면(초기 로딩/서버 미응답) 자동 리로드하지 않음
                            if (!wsEverConnected) return@evaluateJavascript

                            // The first not-connected reading starts the timer.
                            if (lastNotConnectedAt == 0L) lastNotConnectedAt = now

                            if (ENABLE_WS_DISCONNECT_RELOAD &&
                                now - lastNotConnectedAt >= WS_DISCONNECT_THRESHOLD_MS
                            ) {
                                // Moving the stretch start to now means a further reload can come
                                // only after another full threshold.
                                lastNotConnectedAt = now
                                forceReloadWithCooldown()
                            }
                        }
                    }
                } catch (_: Throwable) {
                    // WebView가 죽었을 가능성 (renderer gone 등)
                    recreateWebViewAndReload()
                }

                // Reposts after every run, including runs that skipped the check or rebuilt the
                // WebView.
                mainHandler.postDelayed(this, WS_STATUS_POLL_MS)
            }
        }

        // The first check runs on the next pass of the main loop, without waiting for the poll
        // interval.
        mainHandler.post(wsPollRunnable!!)
    }

    private fun stopWsStatusPolling() {
        wsPollRunnable?.let { mainHandler.removeCallbacks(it) }
        // Clearing the field lets the next startWsStatusPolling create a new loop.
        wsPollRunnable = null
    }
}
