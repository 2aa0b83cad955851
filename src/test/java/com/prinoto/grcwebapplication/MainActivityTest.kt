/*
 * Robolectric tests of MainActivity, the kiosk screen. Before each test a local socket is bound,
 * its address is saved as the base URL and the device reports internet. The tests drive the
 * activity's WebViewClient, its network callback, touch taps and admin dialogs directly. They then
 * wait on awaitServerCheck so the background connect check and its main-thread follow-up have run
 * before asserting. The WebView shadow's last loaded URL shows what happened: about:blank means
 * nothing loaded after it, and a "?_=" suffix marks a forced reload.
 */
package com.prinoto.grcwebapplication

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // A bound socket answers the kiosk's connect check; a closed one refuses it.
    private var server = ServerSocket()
    private lateinit var url: String

    @Before
    fun serverAndOnlineDevice() {
        // Port 0 lets the system choose a free port, and url is built from whichever port it
        // picked.
        server.bind(InetSocketAddress("127.0.0.1", 0))
        url = "http://127.0.0.1:${server.localPort}"
        // Saving an address before launch keeps MainActivity from redirecting to setup.
        SetupActivity.saveBaseUrl(app(), url)
        setOnline(true)
    }

    @After
    fun closeServer() = server.close()

    /**
     * Waits for the startup server check so the first load or overlay is settled before a test
     * reads it.
     */
    private fun start() = launch(MainActivity::class.java).get().also { awaitServerCheck(it) }
    private fun webView(a: MainActivity) = a.findViewById<WebView>(R.id.webView)
    private fun loaded(a: MainActivity) = shadowOf(webView(a)).lastLoadedUrl
    /**
     * Calling the installed client directly simulates page events in place of a real page load.
     */
    private fun client(a: MainActivity) = shadowOf(webView(a)).webViewClient
    /**
     * This moves Robolectric's main-looper clock, so delayed posts such as retry timers run;
     * idleFor(0.0) runs only what is already due. The real clock does not move.
     */
    private fun idleFor(seconds: Double) =
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /**
     * Returns null while the overlay is hidden, so one assertion checks both visibility and text.
     */
    private fun overlay(a: MainActivity): String? =
        if (a.findViewById<View>(R.id.offlineOverlay).visibility != View.VISIBLE) null
        else a.findViewById<TextView>(R.id.offlineText).text.toString()

    /**
     * A minimal GET request for the saved URL. Only isForMainFrame varies, and it decides whether
     * an error counts as the page failing.
     */
    private fun request(mainFrame: Boolean): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(this@MainActivityTest.url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(code: Int): WebResourceError = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    /**
     * Sends ACTION_DOWN events only. As the tap test shows, five of them in quick succession open
     * the PIN prompt.
     */
    private fun tap(a: MainActivity, times: Int) = repeat(times) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
    }

    /**
     * Depth-first search of the view tree for the first EditText, so the dialog's field is found
     * without knowing its layout.
     */
    private fun findEditText(v: View): EditText? = v as? EditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEditText(g.getChildAt(it)) } }

    /** Types into the latest dialog's field and presses its positive button; returns a dialog it opened. */
    private fun answer(text: String): AlertDialog? {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click's posted work so that any dialog it opens is showing.
        idleFor(0.0)
        // A result counts only if it is a different dialog that is still showing. A refused PIN
        // leaves the old dialog as the latest, so the result is null.
        return (ShadowDialog.getLatestDialog() as AlertDialog).takeIf { it !== dialog && it.isShowing }
    }

    /**
     * Positions used by the tests: 0 opens setup, 1 toggles auto-pin, 2 changes the PIN, 3 unpins,
     * 4 reloads and 5 closes. 1234 is accepted until the PIN is changed.
     */
    private fun chooseAdminItem(a: MainActivity, item: Int, pin: String = "1234") {
        tap(a, 5)
        answer(pin)!!.listView.performItemClick(null, item, item.toLong())
        idleFor(0.0)
    }

    @Test
    fun withoutSavedAddressMainOpensSetupAndFinishes() {
        // Clearing kiosk_prefs removes the address that the Before hook saved.
        app().getSharedPreferences("kiosk_prefs", 0).edit().clear().commit()
        val activity = launch(MainActivity::class.java).get()
        assertEquals(SetupActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun kioskLoadsReachableAddressKeepsScreenOnPinsAndSwallowsBack() {
        val a = start()
        assertEquals(url, loaded(a))
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(shadowOf(a).isLockTask)
        // Back goes through the dispatcher, so a callback the activity registered can consume it;
        // the activity staying open shows that it did.
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
    }

    @Test
    fun withoutInternetTheOverlaySaysOffline() {
        // Going offline after the Before hook but before launch makes the first check see no
        // internet.
        setOnline(false)
        val a = start()
        assertEquals("오프라인 상태입니다. 네트워크 연결을 확인하세요.", overlay(a))
        assertEquals("about:blank", loaded(a))
    }

    @Test
    fun unreachableServerShowsRetryAndRetryButtonReloads() {
        // The port is kept so the same address can be served again after closing the socket makes
        // the connect check fail.
        val port = server.localPort
        server.close()
        val a = start()
        assertEquals("about:blank", loaded(a))
        assertEquals("연결 재시도 중... (2s)", overlay(a))

        // reuseAddress lets the just-closed port be bound again.
        server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", port)) }
        a.findViewById<Button>(R.id.retryButton).performClick()
        awaitServerCheck(a)
        assertNull(overlay(a))
        // A retry forces a reload, so the URL carries the "?_=" suffix instead of being bare.
        assertTrue(loaded(a).startsWith("$url?_="))
    }

    @Test
    fun automaticRetriesBackOffToThirtySecondsWhileServerStaysDown() {
        server.close()
        val a = start()
        // The delay doubles from 2 s: 2, 4, 8, 16, then 32 is capped at 30, and it stays at 30.
        for (delay in listOf(2, 4, 8, 16, 30, 30)) {
            assertEquals("연결 재시도 중... (${delay}s)", overlay(a))
            // Just before each delay ends nothing has loaded. The last 0.1 s fires the retry, and
            // its failing check schedules the next one.
            idleFor(delay - 0.1)
            assertEquals("about:blank", loaded(a))
            idleFor(0.1)
            awaitServerCheck(a)
        }
    }

    @Test
    fun previousScreenOpensLastFinishedPageOrSaysThereIsNone() {
        val a = start()
        val previous = a.findViewById<Button>(R.id.prevUrlButton)
        previous.performClick()
        assertEquals("이전 화면 기록이 없습니다.", ShadowToast.getTextOfLatestToast())

        // Only a page reported as finished becomes the previous screen. The blank load after it
        // makes the later reopen visible.
        client(a).onPageFinished(webView(a), "$url/page")
        webView(a).loadUrl("about:blank")
        previous.performClick()
        awaitServerCheck(a)
        assertEquals("$url/page", loaded(a))
    }

    @Test
    fun lostNetworkShowsOverlayAndRegainedOneReloadsBehindTheCooldown() {
        val a = start()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // single() also checks that exactly one network callback was registered.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        assertEquals("네트워크 연결이 끊겼습니다. 복구 대기 중...", overlay(a))

        callback.onAvailable(cm.activeNetwork!!)
        awaitServerCheck(a)
        assertNull(overlay(a))
        assertTrue(loaded(a).startsWith("$url?_="))

        // A second loss and return within 5 s of that forced reload does not reload yet.
        callback.onLost(cm.activeNetwork!!)
        callback.onAvailable(cm.activeNetwork!!)
        awaitServerCheck(a)
        // about:blank shows the page was cleared after the loss and not loaded again when the
        // network returned.
        assertEquals("about:blank", loaded(a))
    }

    @Test
    fun mainFrameErrorShowsOverlayCacheMissReloadsAndSubresourceErrorsAreIgnored() {
        val a = start()
        // A failed subresource leaves both the page and the overlay unchanged.
        client(a).onReceivedError(webView(a), request(mainFrame = false), error(-2))
        assertNull(overlay(a))
        assertEquals(url, loaded(a))

        // A main-frame error with code -14, the cache-miss case, reloads instead of showing the
        // overlay.
        client(a).onReceivedError(webView(a), request(mainFrame = true), error(-14))
        awaitServerCheck(a)
        assertNull(overlay(a))
        assertTrue(loaded(a).startsWith("$url?_="))

        // A second cache miss inside the 5 s cooldown reloads once the cooldown is over.
        webView(a).loadUrl("about:blank")
        client(a).onReceivedError(webView(a), request(mainFrame = true), error(-14))
        awaitServerCheck(a)
        Thread.sleep(5_000) // the cooldown reads the real clock
        // idleFor then runs the reload that was held back until the cooldown ended.
        idleFor(5.0)
        awaitServerCheck(a)
        assertTrue(loaded(a).startsWith("$url?_="))

        // WebView still reports the failed page as finished; the overlay stays.
        client(a).onPageStarted(webView(a), url, null)
        client(a).onReceivedError(webView(a), request(mainFrame = true), error(-2))
        client(a).onPageFinished(webView(a), url)
        assertEquals("연결 재시도 중... (2s)", overlay(a))
    }

    @Test
    fun httpErrorShowsOverlayAndDeadRendererIsReplacedAndReloaded() {
        val a = start()
        val old = webView(a)
        val response = WebResourceResponse("text/html", "utf-8", 500, "Server Error", emptyMap(), null)
        // An HTTP 500 on the main frame shows the same 2 s retry overlay as a connection error.
        client(a).onReceivedHttpError(old, request(mainFrame = true), response)
        assertEquals("연결 재시도 중... (2s)", overlay(a))

        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_BOUND
        }
        // Returning true tells WebView the app handled the renderer's loss, and the activity puts
        // a new WebView in place of the old one.
        assertTrue(client(a).onRenderProcessGone(old, gone))
        val fresh = webView(a)
        assertNotSame(old, fresh)
        // Index 0 means the new WebView is drawn first, beneath its siblings.
        assertEquals(0, (fresh.parent as ViewGroup).indexOfChild(fresh))
        awaitServerCheck(a)
        assertNull(overlay(a))
        assertTrue(loaded(a).startsWith("$url?_="))
    }

    @Test
    fun fiveQuickTapsAndTheRightPinOpenTheAdminMenu() {
        val a = start()
        tap(a, 4)
        // After a 1.6 s gap the first four taps no longer count, so the next four do not open the
        // prompt.
        idleFor(1.6)
        tap(a, 4)
        assertNull(ShadowDialog.getLatestDialog())

        // One more tap makes five since the gap, which opens the PIN prompt.
        tap(a, 1)
        assertNull(answer("0000"))
        assertEquals("PIN이 올바르지 않습니다.", ShadowToast.getTextOfLatestToast())

        tap(a, 5)
        // The admin menu has six entries.
        assertEquals(6, answer("1234")!!.listView.count)
    }

    @Test
    fun adminMenuChangesPinTogglesAutoPinUnpinsReloadsOpensSetupAndCloses() {
        val controller = launch(MainActivity::class.java)
        val a = controller.get()
        awaitServerCheck(a)

        chooseAdminItem(a, 2)
        // The short PIN is not stored, since the next menu opening still accepts 1234; 5678 then
        // replaces it.
        answer("12")
        assertEquals("PIN은 4자리 이상을 권장합니다.", ShadowToast.getTextOfLatestToast())
        chooseAdminItem(a, 2)
        answer("5678")
        tap(a, 5)
        assertNull(answer("1234"))

        // Auto-pin starts on, so a single toggle turns it off.
        chooseAdminItem(a, 1, "5678")
        assertEquals("자동 고정: OFF", ShadowToast.getTextOfLatestToast())
        chooseAdminItem(a, 3, "5678")
        assertFalse(shadowOf(a).isLockTask)
        controller.pause().resume()
        // With auto-pin off, pausing and resuming does not pin the screen again.
        assertFalse(shadowOf(a).isLockTask)

        chooseAdminItem(a, 0, "5678")
        assertEquals(SetupActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        chooseAdminItem(a, 4, "5678")
        awaitServerCheck(a)
        assertTrue(loaded(a).startsWith("$url?_="))
        chooseAdminItem(a, 5, "5678")
        assertTrue(a.isFinishing)
    }

    @Test
    fun changedAddressOnResumeOrForceExtraReloadsTheNewAddress() {
        val controller = launch(MainActivity::class.java)
        val a = controller.get()
        awaitServerCheck(a)

        // localhost reaches the same socket through a different address string, so a reload to it
        // shows the new address was read.
        val moved = "http://localhost:${server.localPort}"
        SetupActivity.saveBaseUrl(a, moved)
        controller.pause().resume()
        awaitServerCheck(a)
        assertTrue(loaded(a).startsWith("$moved?_="))

        webView(a).loadUrl("about:blank")
        // The force-reload extra, which setup sends after Save, reloads even though the address
        // has not changed.
        controller.newIntent(Intent(a, MainActivity::class.java).putExtra(MainActivity.EXTRA_FORCE_RELOAD, true))
        awaitServerCheck(a)
        assertTrue(loaded(a).startsWith("$moved?_="))
    }

    @Test
    fun consoleSetPageAloneGetsTheDefaultConsoleIdScript() {
        val a = start()
        // Only the console-set page gets the console-id script; other setup pages are left alone.
        client(a).onPageFinished(webView(a), "$url/setup/other")
        assertFalse(shadowOf(webView(a)).lastEvaluatedJavascript.orEmpty().contains("consoleId"))

        client(a).onPageFinished(webView(a), "$url/setup/console-set")
        val script = shadowOf(webView(a)).lastEvaluatedJavascript
        assertTrue(script.contains("localStorage.setItem('consoleId', \"[ADTSC).[OC_Consoleinfo]-\")"))
        assertTrue(script.contains("getElementById('consoleId')"))
    }

    @Test
    fun wsWatchReloadsAfterTwelveSecondsWithoutConnectedOnlyOnceConnected() {
        // Two activities are watched separately: one that sees the connected status and one that
        // never does.
        val connected = start()
        val never = start()
        fun reply(a: MainActivity, status: String) {
            val web = shadowOf(webView(a))
            assertTrue(web.lastEvaluatedJavascript.contains("getElementById('status')"))
            // The callback gets the status as a quoted JSON string, the form evaluateJavascript
            // returns.
            web.lastEvaluatedJavascriptCallback.onReceiveValue("\"$status\"")
        }
        reply(never, "연결 끊김")
        reply(connected, "연결됨")
        reply(connected, "연결 끊김")
        Thread.sleep(12_100) // the watch reads the real clock
        reply(never, "연결 끊김")
        reply(connected, "연결 끊김")
        awaitServerCheck(connected)
        awaitServerCheck(never)
        // Only the activity that was once connected reloads after more than 12 s of disconnected
        // replies; the other keeps its first load.
        assertTrue(loaded(connected).startsWith("$url?_="))
        assertEquals(url, loaded(never))
    }
}
