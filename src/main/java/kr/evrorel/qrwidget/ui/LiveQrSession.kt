package kr.evrorel.qrwidget.ui

import android.os.Handler
import android.os.Looper
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.web.CaptureLeaseGate
import kr.evrorel.qrwidget.web.CaptureOutcome
import kr.evrorel.qrwidget.web.KoreanWebViewHelper
import kr.evrorel.qrwidget.web.PhoenixJsScripts
import kr.evrorel.qrwidget.web.PhoenixUrls
import kr.evrorel.qrwidget.web.WebViewQrCapturer
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider

/**
 * The live site session that the main screen and the QR popup both run in their WebView: the
 * `__phoenixBridge` the page reports to, auto-login on the login page, and the QR capture poll.
 * Each screen keeps its own views and chrome client and reacts through [Screen].
 */
internal class LiveQrSession(
    private val activity: AppCompatActivity,
    private val webView: WebView,
    private val prefs: AppPrefs,
    private val qrRepo: QrCacheRepository,
    private val screen: Screen,
    /** Receives the hash of a QR that the page handed over and that verified. */
    onAsyncQrVerified: (String) -> Unit,
) {
    interface Screen {
        fun showStatus(text: String)
        /** Auto-login is blocked by a stored credential failure: the user must fix the password. */
        fun showAuthError()
        /** The capture poll cached a verified QR. */
        fun onQrCaptured(hash: String)
        /** Today's identity check is needed; prefs and widgets already say so. */
        fun onNeedDailyAuth()
        /** An identity-check or outside auth page is opening. */
        fun onCertPage()
        /** The window to copy pixels from, or null to draw the WebView itself. */
        fun captureWindow(): Window?
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val captureGate = CaptureLeaseGate()
    private var active = false
    private var autoLoginAttempted = false

    /** Set once a live QR is synced this session; the poll then slows down. */
    private var hasLiveQr = false

    /**
     * Reschedules itself on the main looper and stops for good once the screen is paused or
     * credentials are blocked; [resume] starts it again. It polls every 1.1 s until a live QR is
     * captured this session, then every 5 s.
     */
    private val pollRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!active) return
            if (prefs.authFailedBlocked) return

            inspect()

            val delay = when {
                hasLiveQr -> 5000L    // 실시간 QR 확보 후에는 5초 간격으로 WebView 재검사
                else -> 1100L
            }
            mainHandler.postDelayed(this, delay)
        }
    }

    init {
        KoreanWebViewHelper.configureMobileWebView(webView)

        // JavascriptInterface methods are called off the main thread, so UI and prefs work is
        // posted to mainHandler.
        class SessionBridge {
            @JavascriptInterface
            fun onLoginSuccess(nextUrl: String) {
                mainHandler.post {
                    prefs.clearCredentialFailure()
                    CookieManager.getInstance().flush()
                    screen.showStatus("자동 로그인 완료 · 시즌권 QR 불러오는 중...")
                }
            }

            @JavascriptInterface
            fun onCredentialRejected(msg: String) {
                mainHandler.post {
                    // A blank rejection message falls back to a generic prompt to check the ID or
                    // password.
                    val safeMsg = msg.takeIf { it.isNotBlank() } ?: "아이디 또는 비밀번호를 확인해주세요."
                    prefs.recordCredentialFailure(safeMsg)
                    // Widgets are refreshed before the screen reacts so they show the recorded
                    // failure.
                    PhoenixQrWidgetProvider.updateAllWidgets(activity)
                    screen.showAuthError()
                }
            }

            @JavascriptInterface
            fun onLoginNetworkError(msg: String) {
                mainHandler.post {
                    val text = msg.takeIf { it.isNotBlank() } ?: "네트워크 연결 오류"
                    screen.showStatus(text)
                    Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
                }
            }

            @JavascriptInterface
            fun onAsyncQrCandidate(dataUrl: String) {
                WebViewQrCapturer.saveVerifiedAsyncCandidate(dataUrl, qrRepo, onAsyncQrVerified)
            }
        }

        webView.addJavascriptInterface(SessionBridge(), "__phoenixBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url?.toString().orEmpty()
                // Certificate or external auth pages are shown so the user can finish them; the
                // navigation itself is still decided by the helper.
                if (PhoenixUrls.isCertOrExternalAuthUrl(url)) screen.onCertPage()
                return KoreanWebViewHelper.handleExternalSchemeIfNeeded(activity, view, url, true)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                val host = request.url?.host.orEmpty()
                // Only a main-frame 401 or 403 from the site's host counts as a logged-out
                // session. Nothing happens once credentials are blocked or auto-login has already
                // run this session, which prevents a login redirect loop.
                if (request.isForMainFrame && host.contains("phoenixhnr.co.kr", ignoreCase = true)) {
                    val status = errorResponse.statusCode
                    if (status == 401 || status == 403) {
                        if (!prefs.authFailedBlocked && !autoLoginAttempted) {
                            // Posted so the load starts after this callback returns.
                            mainHandler.post { view.loadUrl(prefs.effectiveLoginUrl()) }
                        }
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                val current = url.orEmpty()
                CookieManager.getInstance().flush()

                if (PhoenixUrls.isLoginUrl(current)) {
                    if (prefs.authFailedBlocked) {
                        screen.showAuthError()
                        return
                    }
                    // The login script is injected at most once per session, and only with a
                    // complete account. Landing on the login page again does not resubmit the
                    // same credentials. start() clears this flag.
                    if (!autoLoginAttempted && prefs.isReadyForAutoSession()) {
                        autoLoginAttempted = true
                        screen.showStatus("자동 로그인 진행 중...")
                        view.evaluateJavascript(
                            PhoenixJsScripts.buildAutoLoginScript(
                                prefs.loginMode,
                                prefs.userId,
                                prefs.userPw,
                                prefs.effectiveTargetUrl(),
                                prefs.effectiveLoginApiPath()
                            ), null
                        )
                    }
                    return
                }

                // After auto-login the site lands on its main page, so the session is sent on to
                // the QR target page.
                if (PhoenixUrls.isMainUrl(current) && autoLoginAttempted) {
                    view.loadUrl(prefs.effectiveTargetUrl())
                }
            }
        }
    }

    /**
     * Loads the pass page afresh. Clearing both flags lets a manual refresh run auto-login again
     * and puts polling back on the 1.1 s interval.
     */
    fun start() {
        autoLoginAttempted = false
        hasLiveQr = false
        webView.loadUrl(prefs.effectiveTargetUrl())
    }

    /**
     * Records a verified QR that is already cached: READY with its time, and the widgets redrawn.
     * Returns the time written, so the screen can show the same one.
     */
    fun markQrSynced(statusMessage: String): Long {
        prefs.clearCredentialFailure()
        hasLiveQr = true
        val now = System.currentTimeMillis()
        prefs.lastQrSavedEpochMs = now
        // Widgets are refreshed only after every pref is written, so they read the new READY
        // state.
        prefs.markVerifiedTodayKst()
        prefs.widgetState = WidgetState.READY
        prefs.statusMessage = statusMessage
        PhoenixQrWidgetProvider.updateAllWidgets(activity)
        return now
    }

    fun resume() {
        active = true
        // Removing any pending run first keeps a repeated resume from starting a second polling
        // chain.
        mainHandler.removeCallbacks(pollRunnable)
        mainHandler.postDelayed(pollRunnable, 1200L)
    }

    fun pause() {
        active = false
        mainHandler.removeCallbacks(pollRunnable)
        // The gate is reset whenever the screen leaves the foreground, so the next resume starts
        // with a fresh gate.
        captureGate.forceReset()
        // Writes the login session cookies to storage before the app can be killed in the
        // background.
        CookieManager.getInstance().flush()
    }

    fun destroy() {
        mainHandler.removeCallbacks(pollRunnable)
        captureGate.forceReset()
        runCatching {
            webView.removeJavascriptInterface("__phoenixBridge")
            webView.destroy()
        }
    }

    private fun inspect() {
        WebViewQrCapturer.inspectAndCapture(
            captureGate,
            screen.captureWindow(),
            webView,
            prefs.effectiveQrSelector(),
            !hasLiveQr,
            qrRepo
        ) { outcome ->
            if (!active) return@inspectAndCapture
            when (outcome) {
                is CaptureOutcome.QrCaptured -> screen.onQrCaptured(outcome.hash)
                is CaptureOutcome.NeedDailyAuth -> {
                    prefs.widgetState = WidgetState.NEED_DAILY_AUTH
                    prefs.statusMessage = outcome.reason
                    PhoenixQrWidgetProvider.updateAllWidgets(activity)
                    screen.onNeedDailyAuth()
                }
                is CaptureOutcome.ClickedTrigger -> screen.showStatus("시즌권 QR 화면 여는 중...")
                CaptureOutcome.LoginRequired -> {
                    // A login page without a block is left to the page-load handling. Polling
                    // continues meanwhile.
                    if (prefs.authFailedBlocked) screen.showAuthError()
                }
                CaptureOutcome.Waiting -> {}
            }
        }
    }
}
