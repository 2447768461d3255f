/*
 * A polling loop pairs real 100 ms sleeps with equal steps of the main looper, so the activity's
 * timers run at about wall-clock pace. Each new WebView URL is replayed once through play, which
 * maps the result of a real HTTP fetch onto the client's callbacks. The top-level helpers build
 * the fake request, error and response that MainActivityTest also passes to those callbacks.
 */
package com.quanoren.meetingroom

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The start: runs MainActivity under Robolectric for -Dlauncher.seconds of real time and does the
// host WebView's part, fetching each main-frame page the app loads and reporting how it went.
// Named so that plain `mvn test` skips it; the README's start command runs it with -Dtest=KioskStart.
@RunWith(RobolectricTestRunner::class)
class KioskStart {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The property is in seconds and defaults to 60. For example, -Dlauncher.seconds=5 ends
        // the loop 5000 ms after setup, and a value that is not a number fails with
        // NumberFormatException.
        val end = System.currentTimeMillis() + 1000 * System.getProperty("launcher.seconds", "60").toLong()
        var played: String? = null
        while (System.currentTimeMillis() < end) {
            // The WebView is read again on every pass because the activity can swap in a new one,
            // as it does after a renderer crash.
            val web = webOf(activity)
            val url = shadowOf(web).lastLoadedUrl
            // This is an identity check, so a fresh load whose URL string equals the previous one
            // still counts as new.
            if (url !== played) { played = url; play(web, url) }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    private fun play(web: WebView, url: String) {
        val client = shadowOf(web).webViewClient
        // file: pages, such as the bundled offline page, are not fetched and count as finished at
        // once.
        if (url.startsWith("file:")) return client.onPageFinished(web, url)
        val status = try {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000; readTimeout = 5000; responseCode.also { disconnect() }
            }
        } catch (e: IOException) { 0 }
        when {
            status == 0 -> client.onReceivedError(web, request(url), error)
            status >= 400 -> client.onReceivedHttpError(web, request(url), response(status))
            else -> client.onPageFinished(web, url)
        }
    }
}

fun MainActivity.field(name: String): Any? =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

fun webOf(activity: MainActivity) = activity.field("web") as WebView

fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val error = object : WebResourceError() {
    override fun getErrorCode() = WebViewClient.ERROR_CONNECT
    override fun getDescription() = "no answer"
}

fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "status", emptyMap(), null)
