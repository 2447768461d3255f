/*
 * Each test builds MainActivity lazily, reaches its WebView, client and private fields by
 * reflection through the KioskStart.kt helpers, and injects load outcomes by calling the client's
 * callbacks directly. An in-process HttpServer plays the board, sending the status and headers in
 * `answer` and counting requests in `hits`. It runs only after startServer and stops after each
 * test. Time moves only when a test advances the main looper, and awaitProbe joins the background
 * probe before running what it posted back.
 */
package com.quanoren.meetingroom

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork

// BuildConfig.BOARD_BASE points at 127.0.0.1 (the README's test command); probes reach `server` there.
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is lazy, so setup runs on first use. startShowsTheBoardFullScreen can therefore set the
     * build manufacturer and model before the activity builds its first URL.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    /**
     * These are getters rather than values because the activity replaces its WebView after a
     * renderer crash.
     */
    private val web get() = webOf(activity)
    private val client get() = shadowOf(web).webViewClient
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val board = BuildConfig.BOARD_BASE + "/meetingroom/board/"
    private val offline = "file:///android_asset/offline.html"
    private val boardHeader = mapOf("X-MR-Board" to "1")

    private var server: HttpServer? = null
    private var answer = 200 to boardHeader
    @Volatile private var hits = 0

    private fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", URI(BuildConfig.BOARD_BASE).port), 0).apply {
            createContext("/") { ex ->
                hits++
                answer.second.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
                ex.sendResponseHeaders(answer.first, -1); ex.close()
            }
            // HttpServer picks the longest matching context, so requests here get a board-like 200
            // and are not counted in hits.
            createContext("/elsewhere") { ex -> ex.responseHeaders.set("X-MR-Board", "1"); ex.sendResponseHeaders(200, -1); ex.close() }
            start()
        }
    }

    @After fun stopServer() { server?.stop(0) }

    private fun flag(name: String) = activity.field(name) as Boolean
    private fun retryPending() = (activity.field("handler") as Handler).hasCallbacks(activity.field("retryRunnable") as Runnable)
    private fun idle(seconds: Long) = looper.idleFor(Duration.ofSeconds(seconds))
    /**
     * Blocks until an empty task submitted after the probe has run, then runs whatever the probe
     * posted to the main looper.
     */
    private fun awaitProbe() { (activity.field("probeExecutor") as ExecutorService).submit {}.get(); looper.idle() }
    private fun goOffline() = client.onReceivedError(web, request(loaded), error)
    private fun networkBack() {
        // Reports network id 1 as available to every callback the activity registered.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        looper.idle(); awaitProbe()
    }

    @Test fun startShowsTheBoardFullScreen() {
        ShadowBuild.setManufacturer("  Acme ")
        ShadowBuild.setModel("Room Panel/" + "x".repeat(40))
        // The manufacturer loses its spaces, and the 51-character model is cut to 40 (Room Panel/
        // plus 29 x's). Both are then form-encoded, so the space becomes + and the slash becomes
        // %2F.
        assertEquals(board + "?app=1&v=1.0.1&brand=Acme&model=Room+Panel%2F" + "x".repeat(29), loaded)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn)
        assertFalse(activity.window.decorFitsSystemWindows())
        assertEquals(activity.getColor(R.color.board_navy), shadowOf(web).backgroundColor)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" HDSMeetingRoomBoard/1.0.1"))
    }

    @Test fun boardIsLoadedOnlyWhenAGoodLoadFinishes() {
        val url = loaded
        goOffline()
        client.onPageFinished(web, url)
        assertFalse(flag("boardLoaded"))
        startServer()
        networkBack()
        // The probe reloaded the board, yet the retry stays queued until that load finishes.
        assertTrue(retryPending())
        client.onPageFinished(web, url)
        assertTrue(flag("boardLoaded"))
        assertFalse(retryPending())
    }

    @Test fun mainFrameFailuresShowTheOfflinePageAndRetry() {
        val url = loaded
        // Sub-frame errors, errors on the offline page itself and a 404 leave the page alone. Only
        // the 500 switches to offline and queues a retry.
        client.onReceivedError(web, request(url, main = false), error)
        client.onReceivedError(web, request(offline), error)
        client.onReceivedHttpError(web, request(url), response(404))
        assertEquals(url, loaded)
        assertFalse(retryPending())
        client.onReceivedHttpError(web, request(url), response(500))
        assertEquals(offline, loaded)
        assertTrue(retryPending())
        activity.assets.open("offline.html").close()
    }

    @Test fun probeReloadsOnlyForTheBoardsOwnAnswer() {
        goOffline()
        // Ten seconds of looper time brings the next probe. With no server it fails, and the
        // offline page stays.
        idle(10); awaitProbe()
        assertEquals(offline, loaded)
        startServer()
        // A 200 without the board header, a redirect to a board-like path and a board-headed 503
        // must each leave the offline page up.
        for (next in listOf(200 to emptyMap(), 302 to mapOf("Location" to "/elsewhere"), 503 to boardHeader)) {
            answer = next
            idle(10); awaitProbe()
            assertEquals(offline, loaded)
        }
        answer = 200 to boardHeader
        idle(10); awaitProbe()
        assertTrue(loaded.startsWith(board))
    }

    @Test fun networkBackProbesAtOnceOnlyWhileOffline() {
        startServer()
        networkBack()
        assertEquals(0, hits)
        goOffline()
        // When online, a returning network sends no probe. When offline, it probes at once, and
        // the good answer reloads the board.
        networkBack()
        assertEquals(1, hits)
        assertTrue(loaded.startsWith(board))
    }

    @Test fun onlyTheBoardAndFilePagesLoadInside() {
        fun refused(url: String, main: Boolean = true) = client.shouldOverrideUrlLoading(web, request(url, main))
        assertTrue(refused("hdsboard://wifi"))
        val wifi = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.action)
        assertTrue(wifi.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertFalse(refused(board + "rooms/2"))
        assertFalse(refused(offline))
        // Foreign hosts are kept out of the main frame but may load in sub-frames.
        assertTrue(refused("https://elsewhere.example/"))
        assertFalse(refused("https://elsewhere.example/ad", main = false))
    }

    @Test fun watchdogReloadsAStaleBoard() {
        val page = shadowOf(web)
        client.onPageFinished(web, loaded)
        idle(60)
        // After 60 seconds of a loaded board, the watchdog reads the page's tick counter.
        assertEquals("(window.__mrTick||0)", page.lastEvaluatedJavascript)
        val first = page.lastEvaluatedJavascriptCallback
        // Neither a zero, from a page without the tick, nor a current tick unloads the board.
        first.onReceiveValue("0")
        first.onReceiveValue("${System.currentTimeMillis()}")
        assertTrue(flag("boardLoaded"))
        idle(60)
        val second = page.lastEvaluatedJavascriptCallback
        assertNotSame(first, second)
        // A tick 301 seconds old is stale and marks the board unloaded.
        second.onReceiveValue("${System.currentTimeMillis() - 301_000}")
        assertFalse(flag("boardLoaded"))
        client.onPageFinished(web, loaded)
        goOffline()
        idle(60)
        // While offline the watchdog evaluates nothing, so the last callback is unchanged.
        assertSame(second, page.lastEvaluatedJavascriptCallback)
    }

    @Test fun rendererCrashRebuildsTheWebView() {
        val old = web
        // Returning true reports the crash as handled. The old view is destroyed and detached, and
        // a new one in root loads the board.
        assertTrue(client.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }))
        assertTrue(shadowOf(old).wasDestroyCalled())
        assertNull(old.parent)
        assertSame(activity.field("root"), web.parent)
        assertTrue(loaded.startsWith(board))
    }

    @Test fun backIsSwallowedAndBarsStayHidden() {
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertFalse(activity.isFinishing)
        val bars = activity.window.insetsController!!
        val statusAndNavigation = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
        assertEquals(0, bars.requestedVisibleTypes and statusAndNavigation)
        bars.show(statusAndNavigation)
        activity.onWindowFocusChanged(true)
        assertEquals(0, bars.requestedVisibleTypes and statusAndNavigation)
    }

    @Test fun destroyStopsTimersCallbackProbesAndWebView() {
        val page = shadowOf(web)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        client.onPageFinished(web, loaded)
        controller.destroy()
        assertTrue(connectivity.networkCallbacks.isEmpty())
        assertTrue(page.wasDestroyCalled())
        assertTrue((activity.field("probeExecutor") as ExecutorService).isShutdown)
        // Two minutes after destroy the watchdog has run no script, so its timer is gone.
        idle(120)
        assertNull(page.lastEvaluatedJavascript)
    }
}
