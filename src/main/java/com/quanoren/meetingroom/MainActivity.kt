package com.quanoren.meetingroom

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

class MainActivity : Activity() {

    private val TAG = "MRBoard"

    private lateinit var root: FrameLayout
    private var web: WebView? = null

    private val handler = Handler(Looper.getMainLooper())
    private val probeExecutor = Executors.newSingleThreadExecutor()

    // Board URL with the app version, device brand and model as query params.
    private val boardUrl: String by lazy {
        val params = listOf(
            "app" to "1",
            "v" to BuildConfig.VERSION_NAME,
            "brand" to Build.MANUFACTURER,
            "model" to Build.MODEL
        )
        BuildConfig.BOARD_BASE.trimEnd('/') + "/meetingroom/board/?" +
            params.joinToString("&") { (k, v) -> k + "=" + encodeParam(v) }
    }
    private val boardHost: String by lazy { Uri.parse(BuildConfig.BOARD_BASE).host.orEmpty() }

    private var showingOffline = false      // the offline placeholder (not the board) is showing
    private var boardLoaded = false         // the board page has finished loading
    private var loadFailed = false          // the last main-frame attempt failed

    private fun encodeParam(s: String?) =
        URLEncoder.encode((s ?: "").trim().take(40), "UTF-8")

    private var connectivity: ConnectivityManager? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null

    // Retry the board URL every 10 s while showing the offline page.
    private val retryRunnable = Runnable { probeAndReload() }

    // Watchdog: every minute, ask the board if it is still alive; reload if idle > 5 min.
    private val watchdogRunnable = object : Runnable {
        override fun run() {
            checkPageAlive()
            handler.postDelayed(this, 60000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on and wake it if it went dark.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Draw edge-to-edge.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        root = FrameLayout(this).apply { setBackgroundColor(getColor(R.color.board_navy)) }
        setContentView(root)

        createWebView()
        loadBoard()

        watchNetwork()
        handler.postDelayed(watchdogRunnable, 60000L)
        hideSystemBars()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        // Destroy a previous WebView if recreating (render process crash).
        web?.let { root.removeView(it); it.destroy() }

        val w = WebView(this)
        w.setBackgroundColor(getColor(R.color.board_navy))
        w.overScrollMode = View.OVER_SCROLL_NEVER
        w.isVerticalScrollBarEnabled = false
        w.isHorizontalScrollBarEnabled = false

        w.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = true
            allowContentAccess = false
            setSupportZoom(false)
            builtInZoomControls = false
            userAgentString = userAgentString + " HDSMeetingRoomBoard/" + BuildConfig.VERSION_NAME
        }

        w.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // The hdsboard://wifi link hands off to the system Wi-Fi settings.
                if (uri.scheme == "hdsboard" && uri.host == "wifi") {
                    try {
                        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {}
                    return true
                }
                // The board's own navigation stays inside.
                if (!request.isForMainFrame) return false
                return !(uri.scheme == "file" || uri.host == boardHost)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                Log.i(TAG, "page finished: $url")
                if (!loadFailed && url != null &&
                    url.startsWith(BuildConfig.BOARD_BASE.trimEnd('/') + "/meetingroom/board/")) {
                    boardLoaded = true
                    showingOffline = false
                    handler.removeCallbacks(retryRunnable)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.i(TAG, "error ${error.errorCode} ${error.description} main=${request.isForMainFrame} ${request.url}")
                if (request.isForMainFrame && request.url.scheme != "file") {
                    loadFailed = true
                    showOffline()
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                // A server error on the main frame shows the offline page.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                    loadFailed = true
                    showOffline()
                }
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                // The renderer was killed; rebuild the WebView instead of crashing the app.
                boardLoaded = false
                createWebView()
                loadBoard()
                return true   // handled: do not crash
            }
        }

        root.addView(w, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        web = w
    }

    private fun loadBoard() {
        Log.i(TAG, "loading the board")
        loadFailed = false
        boardLoaded = false
        showingOffline = false
        web?.loadUrl(boardUrl)
    }

    private fun showOffline() {
        if (!showingOffline) {
            showingOffline = true
            boardLoaded = false
            web?.loadUrl("file:///android_asset/offline.html")
        }
        handler.removeCallbacks(retryRunnable)
        handler.postDelayed(retryRunnable, 10000L)
    }

    // Probe the board URL in the background; reload the WebView only if it gives a real answer.
    private fun probeAndReload() {
        if (!showingOffline) return
        probeExecutor.execute {
            val ok = try {
                val conn = URL(boardUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = false
                val code = conn.responseCode
                // A response without the board header (e.g. a redirect) does not count as the board being up.
                val isBoard = (code < 500) && (conn.getHeaderField("X-MR-Board") == "1")
                conn.disconnect()
                isBoard
            } catch (e: Exception) {
                false
            }
            Log.i(TAG, "probe ok=$ok")
            handler.post {
                if (!showingOffline) return@post
                if (ok) loadBoard() else {
                    handler.removeCallbacks(retryRunnable)
                    handler.postDelayed(retryRunnable, 10000L)
                }
            }
        }
    }

    // A network becoming available while offline triggers an immediate probe instead of waiting 10 s.
    private fun watchNetwork() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivity = cm
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                handler.post { if (showingOffline) probeAndReload() }
            }
        }
        netCallback = cb
        try { cm.registerDefaultNetworkCallback(cb) } catch (e: Exception) { /* ignore */ }
    }

    private fun checkPageAlive() {
        val w = web ?: return
        if (!boardLoaded || showingOffline) return
        // Ask the page for its heartbeat timestamp (window.__mrTick).
        w.evaluateJavascript("(window.__mrTick||0)") { result ->
            val ts = result?.trim('"')?.toDoubleOrNull()?.toLong() ?: 0L
            if (ts <= 0L) return@evaluateJavascript   // no heartbeat yet
            val age = System.currentTimeMillis() - ts
            if (age > 300000L) loadBoard()
        }
    }

    // ---- immersive kiosk: hide the system bars ----
    private fun hideSystemBars() {
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemBars()
            // Re-assert after any transient bar reappears.
            handler.postDelayed({ hideSystemBars() }, 3000)
        }
    }

    override fun onResume() { super.onResume(); web?.onResume(); hideSystemBars() }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); hideSystemBars() }

    // Disable the Back key: a guest cannot "leave" the board.
    @Deprecated("Back does nothing: a guest cannot leave the board")
    override fun onBackPressed() { /* no-op */ }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        try { netCallback?.let { connectivity?.unregisterNetworkCallback(it) } } catch (_: Exception) {}
        probeExecutor.shutdown()
        web?.destroy()
        super.onDestroy()
    }
}
