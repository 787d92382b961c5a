/*
 * Captures a QR code from a WebView page. A JavaScript probe reports the page state and may return
 * an image data URL, which is saved on a background thread. If there is no data URL or saving it
 * fails, the visible WebView is grabbed with PixelCopy, or drawn into a bitmap, and handed to
 * QrBitmapProcessor. Each attempt holds a CaptureLeaseGate token. A 3.4-second watchdog and a
 * shared completed flag limit it to at most one onOutcome call, and finish posts to the main
 * looper, where that flag is checked.
 */
package kr.evrorel.qrwidget.web

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import android.webkit.WebView
import java.util.concurrent.Executors
import kr.evrorel.qrwidget.data.QrCacheRepository
import org.json.JSONObject

object WebViewQrCapturer {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single-thread executor runs repository saves and bitmap decoding one at a time, off the
     * main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * onVerified is posted to the main thread only when the repository returns a non-null path. A
     * blank URL returns without queuing any work.
     */
    fun saveVerifiedAsyncCandidate(dataUrl: String, qrRepo: QrCacheRepository, onVerified: (String) -> Unit) {
        if (dataUrl.isBlank()) return
        worker.execute {
            val path = qrRepo.saveVerifiedQrDataUrl(dataUrl)
            if (path != null) {
                mainHandler.post { onVerified(path) }
            }
        }
    }

    fun inspectAndCapture(
        gate: CaptureLeaseGate,
        window: Window?,
        webView: WebView,
        customSelector: String,
        allowClickTrigger: Boolean,
        qrRepo: QrCacheRepository,
        onOutcome: (CaptureOutcome) -> Unit,
    ) {
        // When the gate grants no token, nothing runs and onOutcome is never called.
        val token = gate.tryAcquire() ?: return
        // completed is a one-shot flag shared by the watchdog, finish and the script callback.
        // Once it is set, any later result is dropped.
        var completed = false
        // Reports Waiting if the capture has not finished in time.
        val watchdog = Runnable {
            if (!completed) {
                completed = true
                // The outcome is reported only if the gate accepts the token on release.
                if (gate.release(token)) onOutcome(CaptureOutcome.Waiting)
            }
        }
        mainHandler.postDelayed(watchdog, 3400L)

        // Posting to the main handler keeps the flag check, watchdog removal and release on the
        // main thread, even when finish is called from the worker.
        fun finish(outcome: CaptureOutcome) {
            mainHandler.post {
                if (completed) return@post
                completed = true
                mainHandler.removeCallbacks(watchdog)
                if (gate.release(token)) onOutcome(outcome)
            }
        }

        val script = PhoenixJsScripts.buildInspectAndExtractQrScript(customSelector, allowClickTrigger)
        val started = runCatching {
            webView.evaluateJavascript(script) { raw ->
                if (completed) return@evaluateJavascript
                // A parse failure yields null, which leaves state empty and sends the attempt to
                // visual capture.
                val root = parseJsJsonString(raw)
                val state = root?.optString("state").orEmpty()
                val message = root?.optString("message").orEmpty()
                val rect = root?.optJSONObject("rect")

                if (state == "LOGIN_REQUIRED") {
                    finish(CaptureOutcome.LoginRequired)
                    return@evaluateJavascript
                }
                // The data URL is saved on the worker. A null path means the repository rejected
                // it, so visual capture is posted back to the main thread because it reads view
                // state.
                if (state == "QR_FOUND") {
                    val jsQrDataUrl = root?.optString("dataUrl").orEmpty()
                    if (jsQrDataUrl.isNotBlank()) {
                        worker.execute {
                            val savedPath = qrRepo.saveVerifiedQrDataUrl(jsQrDataUrl)
                            if (savedPath != null) {
                                finish(CaptureOutcome.QrCaptured(savedPath))
                            } else {
                                mainHandler.post {
                                    if (completed) return@post
                                    captureVisualAndDecode(window, webView, rect, qrRepo, state, message, ::finish)
                                }
                            }
                        }
                        return@evaluateJavascript
                    }
                }
                // Every other state, including QR_FOUND without a data URL, falls through here.
                // The JS state and message are kept for the fallback outcome.
                captureVisualAndDecode(window, webView, rect, qrRepo, state, message, ::finish)
            }
        }.isSuccess

        // If evaluateJavascript throws, the attempt ends at once with Waiting.
        if (!started) {
            finish(CaptureOutcome.Waiting)
        }
    }

    private fun captureVisualAndDecode(
        window: Window?,
        webView: WebView,
        hintRect: JSONObject?,
        qrRepo: QrCacheRepository,
        jsState: String,
        jsMessage: String,
        finish: (CaptureOutcome) -> Unit,
    ) {
        // PixelCopy is used only when a window exists, the view is attached and the view is at
        // least 80 by 80.
        val canPixelCopy = window != null && webView.isAttachedToWindow &&
            webView.width >= 80 && webView.height >= 80
        val fallbackToWebViewDraw: () -> Unit = { decodeFromWebViewDraw(webView, null, hintRect, jsState, jsMessage, qrRepo, finish) }

        if (!canPixelCopy) {
            fallbackToWebViewDraw()
            return
        }

        val loc = IntArray(2)
        webView.getLocationInWindow(loc)
        val webWidth = webView.width
        val webHeight = webView.height
        val decorWidth = window!!.decorView.width
        val decorHeight = window.decorView.height

        // Clamp the WebView bounds to the window's decor view.
        val safeLeft = loc[0].coerceIn(0, (decorWidth - 1).coerceAtLeast(0))
        val safeTop = loc[1].coerceIn(0, (decorHeight - 1).coerceAtLeast(0))
        // Example: with loc (0, 2100), a 1080 by 2000 view and a 1080 by 2200 decor, bottom 4100
        // clamps to 2200, so pixelHeight is 100.
        val safeRight = (loc[0] + webWidth).coerceIn(safeLeft + 1, decorWidth.coerceAtLeast(safeLeft + 1))
        val safeBottom = (loc[1] + webHeight).coerceIn(safeTop + 1, decorHeight.coerceAtLeast(safeTop + 1))
        val pixelWidth = safeRight - safeLeft
        val pixelHeight = safeBottom - safeTop

        // A view that is mostly off screen after clamping is drawn directly instead.
        if (pixelWidth < 80 ||
            pixelHeight < 80
        ) {
            fallbackToWebViewDraw()
            return
        }

        // runCatching also catches allocation errors, which send the capture to the draw fallback.
        val bitmap = runCatching { Bitmap.createBitmap(pixelWidth, pixelHeight, Bitmap.Config.ARGB_8888) }.getOrNull()
            ?: return fallbackToWebViewDraw()

        runCatching {
            PixelCopy.request(
                window,
                Rect(safeLeft, safeTop, safeRight, safeBottom),
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // On success the copied bitmap is passed on, and decodeFromWebViewDraw
                        // takes over recycling it.
                        decodeFromWebViewDraw(webView, bitmap, hintRect, jsState, jsMessage, qrRepo, finish)
                    } else {
                        bitmap.recycle()
                        fallbackToWebViewDraw()
                    }
                },
                mainHandler,
            )
        }.onFailure {
            // Here the request itself threw, so the unused bitmap is freed before falling back.
            bitmap.recycle()
            fallbackToWebViewDraw()
        }
    }

    private fun decodeFromWebViewDraw(
        webView: WebView,
        preCapturedWebViewBitmap: Bitmap?,
        hintRect: JSONObject?,
        jsState: String,
        jsMessage: String,
        qrRepo: QrCacheRepository,
        finish: (CaptureOutcome) -> Unit,
    ) {
        // Whether passed in or drawn here, the bitmap is recycled on the worker once extraction
        // ends.
        val bitmap = preCapturedWebViewBitmap ?: captureViaWebViewDraw(webView)
        if (bitmap == null) {
            finish(fallbackOutcomeFromJsState(jsState, jsMessage))
            return
        }
        worker.execute {
            val extracted = try { QrBitmapProcessor.extractQrFromFullWebViewBitmap(bitmap, hintRect) } finally { bitmap.recycle() }
            if (extracted != null) {
                val (qrBitmap, qrPath) = extracted
                // qrBitmap is recycled even if saving throws. The reported path comes from the
                // extractor, not from the repository.
                val saved = try { qrRepo.saveQrBitmap(qrBitmap, true) } finally { qrBitmap.recycle() }
                if (saved) {
                    finish(CaptureOutcome.QrCaptured(qrPath))
                    return@execute
                }
            }
            // Reached when no QR was extracted or the save failed.
            finish(fallbackOutcomeFromJsState(jsState, jsMessage))
        }
    }

    private fun captureViaWebViewDraw(webView: WebView): Bitmap? =
        runCatching {
            // An unlaid-out view gets a default 1080 by 1920 canvas.
            val width = if (webView.width >= 80) webView.width else 1080
            val height = if (webView.height >= 80) webView.height else 1920
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                // Shifting by the negative scroll offset places the currently scrolled viewport at
                // the bitmap's origin.
                translate(-webView.scrollX.toFloat(), -webView.scrollY.toFloat())
            }
            webView.draw(canvas)
            bitmap
        }.getOrNull()

    /**
     * Only CLICKED_TRIGGER and NEED_DAILY_AUTH carry the JS message. A blank auth message is
     * replaced with a fixed default.
     */
    private fun fallbackOutcomeFromJsState(jsState: String, jsMessage: String): CaptureOutcome {
        return if (jsState == "CLICKED_TRIGGER") {
            CaptureOutcome.ClickedTrigger(jsMessage)
        } else if (jsState == "NEED_DAILY_AUTH") {
            CaptureOutcome.NeedDailyAuth(jsMessage.ifBlank { "오늘의 1회 본인인증이 필요합니다" })
        } else {
            CaptureOutcome.Waiting
        }
    }

    // evaluateJavascript returns the script's result JSON-encoded, so the string is unwrapped first.
    private fun parseJsJsonString(raw: String?): JSONObject? =
        if (raw.isNullOrBlank() || raw == "null") {
            null
        } else {
            runCatching {
                // Wrapping the raw result as a value unquotes a JSON string, for example
                // "{\"state\":\"QR_FOUND\"}" becomes {"state":"QR_FOUND"}, which is then parsed as
                // an object.
                val wrapped = JSONObject("{\"v\":$raw}").getString("v")
                JSONObject(wrapped)
            }.getOrNull()
        }
}
