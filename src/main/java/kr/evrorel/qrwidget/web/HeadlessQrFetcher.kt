/*
 * Loads the configured page in an off-screen WebView, signs in automatically when the site asks
 * for it, and reports each captured QR hash to the listener as FetchEvent values. Everything runs
 * on the main looper: start() builds the WebView and its clients, then schedules a 22 s timeout
 * and an inspection loop that polls the page through WebViewQrCapturer. A JavaScript bridge and
 * the page and dialog callbacks feed login results, credential failures and QR candidates back
 * into the same state. The first captured QR cancels the timeout and opens a live window of
 * liveRefreshSeconds, after which Completed is emitted. Any terminal event is followed by stop(),
 * which sets the stopped flag that every callback checks before acting.
 */
package kr.evrorel.qrwidget.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository

/**
 * 화면에 붙지 않은 배경 WebView를 통해 QR을 수집합니다.
 * 로딩이나 로그인이 오래 걸릴 경우 사용자 대기 없이 실패로 취급합니다.
 */
class HeadlessQrFetcher(
    context: Context,
    private val prefs: AppPrefs,
    private val qrRepo: QrCacheRepository,
    private val listener: (FetchEvent) -> Unit,
) {
    private val appContext = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Shared by every inspection call so captures don't overlap; stop() force-resets it so that a
     * pending lease does not outlive this fetcher.
     */
    private val captureGate = CaptureLeaseGate()
    private var webView: WebView? = null
    /**
     * Popup windows opened through onCreateWindow are kept here so stop() can destroy them along
     * with the main view.
     */
    private val childWebViews = mutableListOf<WebView>()

    /**
     * Counts auto-login script injections; compared against MAX_LOGIN_ATTEMPTS and also used to
     * tell whether a login has already been tried.
     */
    private var autoLoginAttempts = 0
    /**
     * Set once by stop() and never cleared, so a fetcher instance cannot be restarted.
     */
    private var stopped = false
    private var hasAcquiredFirstQr = false
    /**
     * Epoch milliseconds at which live refreshing ends; meaningful only after hasAcquiredFirstQr
     * becomes true.
     */
    private var liveDeadlineMs = 0L

    companion object {
        /**
         * With a value of 1, a second visit to the login page in the same run does not inject the
         * script again.
         */
        private const val MAX_LOGIN_ATTEMPTS = 1
        private const val INITIAL_TIMEOUT_MS = 22_000L
        private const val INITIAL_POLL_MS = 1_000L
        private const val LIVE_POLL_MS = 5_000L

        /**
         * Fixed virtual viewport used for measure and layout, since a detached view would
         * otherwise have no size.
         */
        private const val VIEW_WIDTH = 1080
        private const val VIEW_HEIGHT = 1920
    }

    /**
     * 화면에 붙지 않은 WebView를 깨우고(onResume, resumeTimers) 고정 크기로 measure/layout 합니다.
     */
    private fun ensureMeasuredAndAwake(wv: WebView) {
        // Failures while waking or laying out the view are swallowed, so this call never throws
        // into a page callback.
        runCatching {
            wv.onResume()
            wv.resumeTimers()
            wv.measure(
                View.MeasureSpec.makeMeasureSpec(VIEW_WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, View.MeasureSpec.EXACTLY),
            )
            wv.layout(0, 0, VIEW_WIDTH, VIEW_HEIGHT)
        }
    }

    fun start() {
        // All setup happens in a post to the main looper, so start() returns immediately and a
        // stop() that runs before the post executes makes it a no-op.
        mainHandler.post {
            if (stopped) return@post
            // Each precondition failure emits its event before calling stop(), because the emit
            // helpers stay silent once stopped is set.
            if (!prefs.isReadyForAutoSession()) {
                emitError("먼저 앱에서 계정 정보를 설정해주세요")
                stop()
                return@post
            }
            if (prefs.authFailedBlocked) {
                emitAuthRejected(prefs.authFailureMessage.ifBlank { "비밀번호 확인이 필요합니다." })
                stop()
                return@post
            }

            listener(FetchEvent.Status("휘닉스파크 연결 중..."))

            // The view is stored in the field before the clients are attached, so the inspection
            // loop and stop() can reach it.
            val wv = WebView(appContext).also { webView = it }
            KoreanWebViewHelper.configureMobileWebView(wv)
            ensureMeasuredAndAwake(wv)

            // Page scripts call these methods by the bridge name, and the same name is removed
            // again in stop(); most of them post back to the main handler before touching prefs or
            // the listener.
            wv.addJavascriptInterface(object {
                @JavascriptInterface
                fun onLoginSuccess(nextUrl: String) {
                    mainHandler.post {
                        if (stopped) return@post
                        prefs.clearCredentialFailure()
                        CookieManager.getInstance().flush()
                        listener(FetchEvent.Status("로그인 성공 · 시즌권 불러오는 중..."))
                    }
                }

                @JavascriptInterface
                fun onCredentialRejected(msg: String) {
                    mainHandler.post {
                        if (stopped) return@post
                        val text = msg.ifBlank { "아이디 또는 비밀번호를 확인해주세요." }
                        prefs.recordCredentialFailure(text)
                        emitAuthRejected(text)
                        stop()
                    }
                }

                @JavascriptInterface
                fun onLoginNetworkError(msg: String) {
                    mainHandler.post {
                        if (stopped) return@post
                        emitError(msg.ifBlank { "네트워크 오류 · 🔄 눌러 재시도" })
                        stop()
                    }
                }

                @JavascriptInterface
                fun onAsyncQrCandidate(dataUrl: String) {
                    // The verified-save callback checks stopped again because saving finishes
                    // asynchronously and the fetcher may have stopped meanwhile.
                    if (stopped) return
                    WebViewQrCapturer.saveVerifiedAsyncCandidate(dataUrl, qrRepo) { savedHash ->
                        if (stopped) return@saveVerifiedAsyncCandidate
                        onQrCaptured(savedHash)
                    }
                }
            }, "__phoenixBridge")

            wv.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val url = request.url?.toString().orEmpty()
                    // Certificate or external-auth URLs need the user in person, so navigation is
                    // cancelled by returning true and the run ends.
                    if (PhoenixUrls.isCertOrExternalAuthUrl(url)) {
                        emitNeedDailyAuth("오늘의 1회 본인인증이 필요합니다")
                        stop()
                        return true
                    }
                    // Returning false lets the WebView load ordinary http(s) links itself; any
                    // other scheme, such as an app-switch link, is treated as needing user action.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        return false
                    }
                    emitNeedDailyAuth("앱 전환 인증이 필요합니다 (터치하여 열기)")
                    stop()
                    return true
                }

                override fun onReceivedHttpError(
                    view: WebView,
                    request: WebResourceRequest,
                    errorResponse: WebResourceResponse,
                ) {
                    if (stopped) return
                    val host = request.url?.host.orEmpty()
                    // Only a 401 or 403 on a main-frame request to the site's own host is taken as
                    // an expired session; subresource errors and other hosts are ignored.
                    if (request.isForMainFrame && host.contains("phoenixhnr.co.kr", ignoreCase = true) &&
                        (errorResponse.statusCode == 401 || errorResponse.statusCode == 403)
                    ) {
                        if (prefs.authFailedBlocked) {
                            emitAuthRejected(prefs.authFailureMessage.ifBlank { "비밀번호 확인이 필요합니다." })
                            stop()
                            return
                        }
                        // The login page is loaded only if no auto-login has run yet, so a login
                        // that keeps failing cannot loop between the error and the login page.
                        if (autoLoginAttempts == 0) {
                            mainHandler.post {
                                if (stopped) return@post
                                listener(FetchEvent.Status("세션 만료 · 로그인 이동 중..."))
                                view.loadUrl("https://phoenixhnr.co.kr/m/page/login")
                            }
                        }
                    }
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    if (stopped) return
                    // Pages can reset layout state on load, so the view is woken and measured
                    // again after every page.
                    ensureMeasuredAndAwake(view)
                    val current = url.orEmpty()
                    // Flushing after each page keeps session cookies written to storage for the
                    // next run.
                    CookieManager.getInstance().flush()

                    if (PhoenixUrls.isCertOrExternalAuthUrl(current)) {
                        emitNeedDailyAuth("오늘의 1회 본인인증이 필요합니다")
                        stop()
                        return
                    }

                    if (PhoenixUrls.isLoginUrl(current)) {
                        triggerAutoLogin(view)
                        return
                    }

                    // The main page after a login attempt means login succeeded but landed on the
                    // home page, so the run goes back to the target URL.
                    if (PhoenixUrls.isMainUrl(current) && autoLoginAttempts > 0) {
                        view.loadUrl(prefs.targetUrl)
                        return
                    }

                    // The 450 ms delay gives the page time to render before the first inspection;
                    // the flags are checked again when it fires, because the loop may have
                    // captured the QR meanwhile.
                    if (PhoenixUrls.isMypageUrl(current) && !hasAcquiredFirstQr) {
                        listener(FetchEvent.Status("시즌권 QR 확인 중..."))
                        mainHandler.postDelayed({
                            if (!stopped && !hasAcquiredFirstQr) {
                                runQrInspection(view)
                            }
                        }, 450L)
                    }
                }
            }

            wv.webChromeClient = object : WebChromeClient() {
                // Alerts are confirmed so page scripts can continue, and their text is still
                // checked for auth or credential failures.
                override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.confirm()
                    handleHeadlessDialogText(message)
                    return true
                }

                // Confirms are answered with cancel, so the page never takes a confirm-gated
                // action without a user.
                override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                    result?.cancel()
                    handleHeadlessDialogText(message)
                    return true
                }

                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    // Returning false declines the popup, so nothing is created after stop.
                    if (stopped || resultMsg == null) return false
                    val childWebView = WebView(appContext)
                    KoreanWebViewHelper.configureMobileWebView(childWebView)
                    ensureMeasuredAndAwake(childWebView)
                    // The child is tracked before the transport check, so even a child that isn't
                    // handed over is still destroyed by stop().
                    childWebViews.add(childWebView)
                    childWebView.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                            val u = req.url?.toString().orEmpty()
                            if (PhoenixUrls.isCertOrExternalAuthUrl(u) ||
                                (!u.startsWith("http://") && !u.startsWith("https://"))
                            ) {
                                emitNeedDailyAuth("본인인증/간편로그인 확인 필요")
                                stop()
                                return true
                            }
                            return false
                        }

                        override fun onPageFinished(v: WebView, u: String?) {
                            val urlText = u.orEmpty()
                            if (PhoenixUrls.isCertOrExternalAuthUrl(urlText)) {
                                emitNeedDailyAuth("오늘의 1회 본인인증이 필요합니다")
                                stop()
                            }
                        }
                    }
                    childWebView.webChromeClient = object : WebChromeClient() {
                        override fun onCloseWindow(window: WebView?) {
                            window?.let(::closeChild)
                        }
                    }
                    // The new view reaches the page only through the WebViewTransport in the
                    // message; sending it completes the window creation.
                    val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                    transport.webView = childWebView
                    resultMsg.sendToTarget()
                    return true
                }
            }

            // The timeout is scheduled before the first load, so even a load that never finishes
            // ends the run after 22 s.
            mainHandler.postDelayed(initialTimeoutRunnable, INITIAL_TIMEOUT_MS)
            wv.loadUrl(prefs.targetUrl)
            // The first poll runs at 1100 ms, just after the first one-second interval.
            mainHandler.postDelayed(inspectLoopRunnable, INITIAL_POLL_MS + 100L)
        }
    }

    /**
     * Fires only while no QR has been captured; onQrCaptured removes it on first success.
     */
    private val initialTimeoutRunnable = Runnable {
        if (stopped || hasAcquiredFirstQr) return@Runnable
        emitError("연결 지연 · 🔄 눌러 다시 시도하세요")
        stop()
    }

    /**
     * Reschedules itself until stopped: about every second before the first QR, then every 5 s
     * until the live deadline passes.
     */
    private val inspectLoopRunnable = object : Runnable {
        override fun run() {
            if (stopped) return
            val wv = webView ?: return

            // 첫 QR 이후 라이브 갱신 시간이 끝나면 완료 처리
            if (hasAcquiredFirstQr && (liveDeadlineMs - System.currentTimeMillis()) <= 0L) {
                emitCompleted()
                stop()
                return
            }

            runQrInspection(wv)
            // For example, a QR captured at 8 s means the next inspections run at roughly 13 s, 18
            // s and so on.
            val nextInterval = if (hasAcquiredFirstQr) LIVE_POLL_MS else INITIAL_POLL_MS
            mainHandler.postDelayed(this, nextInterval)
        }
    }

    private fun handleHeadlessDialogText(message: String?) {
        if (stopped) return
        val text = message.orEmpty()
        when {
            // Auth keywords are matched first, so a message containing both "인증" and "비밀번호" counts
            // as daily auth. Text matching neither branch, such as a temporary server error, is
            // ignored and does not block auto-login.
            text.contains("인증") || text.contains("본인") -> {
                emitNeedDailyAuth("오늘의 1회 본인인증이 필요합니다")
                stop()
            }

            text.contains("비밀번호") ||
                text.contains("아이디") ||
                text.contains("일치하지") ||
                text.contains("휴면") ||
                text.contains("잠김") -> {
                prefs.recordCredentialFailure(text)
                emitAuthRejected(text)
                stop()
            }
        }
    }

    /**
     * The blocked-credentials check comes first so a password already known to be wrong is never
     * sent again.
     */
    private fun triggerAutoLogin(wv: WebView) {
        if (prefs.authFailedBlocked) {
            emitAuthRejected(prefs.authFailureMessage.ifBlank { "비밀번호 확인이 필요합니다." })
            stop()
            return
        }
        // Once the limit is reached the call does nothing: no event and no stop, so the run waits
        // for the timeout or another signal.
        if (autoLoginAttempts >= MAX_LOGIN_ATTEMPTS) return
        autoLoginAttempts++
        listener(FetchEvent.Status("세션 만료 · 자동 로그인 중..."))
        wv.evaluateJavascript(
            PhoenixJsScripts.buildAutoLoginScript(prefs.loginMode, prefs.userId, prefs.userPw, prefs.targetUrl),
            null,
        )
    }

    private fun runQrInspection(wv: WebView) {
        if (stopped) return
        // The last flag asks the capturer for first-capture behaviour only until a QR has been
        // saved; the null argument means no visible host.
        WebViewQrCapturer.inspectAndCapture(
            captureGate,
            null, // 백그라운드 실행
            wv,
            prefs.customQrSelector,
            !hasAcquiredFirstQr,
            qrRepo,
        ) { outcome ->
            if (stopped) return@inspectAndCapture
            when (outcome) {
                is CaptureOutcome.QrCaptured -> onQrCaptured(outcome.hash)
                is CaptureOutcome.ClickedTrigger -> listener(FetchEvent.Status("시즌권 QR 화면 여는 중..."))
                is CaptureOutcome.LoginRequired -> {
                    if (prefs.authFailedBlocked) {
                        emitAuthRejected(prefs.authFailureMessage.ifBlank { "비밀번호 확인이 필요합니다." })
                        stop()
                        return@inspectAndCapture
                    }
                    // A LoginRequired outcome injects the script if the view is already on the
                    // login page, otherwise it navigates there and onPageFinished calls
                    // triggerAutoLogin; after one attempt it is ignored.
                    if (autoLoginAttempts == 0) {
                        if (PhoenixUrls.isLoginUrl(wv.url.orEmpty())) {
                            triggerAutoLogin(wv)
                        } else {
                            wv.loadUrl("https://phoenixhnr.co.kr/m/page/login")
                        }
                    }
                }
                is CaptureOutcome.NeedDailyAuth -> {
                    emitNeedDailyAuth(outcome.reason)
                    stop()
                }
                CaptureOutcome.Waiting -> Unit
            }
        }
    }

    private fun onQrCaptured(hash: String) {
        val now = System.currentTimeMillis()
        // Only the first capture sets the deadline, so later captures in the live window don't
        // extend it.
        if (!hasAcquiredFirstQr) {
            hasAcquiredFirstQr = true
            mainHandler.removeCallbacks(initialTimeoutRunnable)
            // For example, liveRefreshSeconds = 60 and a first capture at time T give a deadline
            // of T + 60000 ms.
            liveDeadlineMs = now + (prefs.liveRefreshSeconds * 1000L)
        }

        // Each capture counts as proof that the credentials and the day's verification are valid,
        // and records when the last QR was saved.
        prefs.clearCredentialFailure()
        prefs.lastQrSavedEpochMs = now
        prefs.markVerifiedTodayKst()
        CookieManager.getInstance().flush()

        // Integer division truncates: 47700 ms remaining reports 47 s, and a capture after the
        // deadline reports 0 rather than a negative number.
        val remainSeconds = ((liveDeadlineMs - now) / 1000L).toInt().coerceAtLeast(0)
        listener(FetchEvent.QrUpdated(hash, remainSeconds))
    }

    /**
     * All emit helpers do nothing once stopped is set, so each event is delivered at most until
     * the first stop() call.
     */
    private fun emitNeedDailyAuth(reason: String) {
        if (!stopped) listener(FetchEvent.NeedDailyAuth(reason))
    }

    private fun emitAuthRejected(msg: String) {
        if (!stopped) listener(FetchEvent.AuthRejected(msg))
    }

    private fun emitError(msg: String) {
        if (!stopped) listener(FetchEvent.Error(msg))
    }

    private fun emitCompleted() {
        if (!stopped) listener(FetchEvent.Completed)
    }

    /**
     * Removal comes first so the list stays consistent even if teardown throws; the throw itself
     * is swallowed.
     */
    private fun closeChild(child: WebView) {
        childWebViews.remove(child)
        runCatching {
            child.stopLoading()
            child.loadUrl("about:blank")
            child.destroy()
        }
    }

    /**
     * The flag is set at once, so every callback still queued sees stopped and returns, while the
     * view teardown is posted to run on the main looper.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        // The lease is released right away, before the posted cleanup runs.
        captureGate.forceReset()

        mainHandler.post {
            mainHandler.removeCallbacks(initialTimeoutRunnable)
            mainHandler.removeCallbacks(inspectLoopRunnable)

            // A copy is iterated because closeChild removes entries from the list.
            childWebViews.toList().forEach(::closeChild)

            webView?.let { wv ->
                runCatching {
                    wv.stopLoading()
                    wv.removeJavascriptInterface("__phoenixBridge")
                    wv.loadUrl("about:blank")
                    wv.clearHistory()
                    wv.removeAllViews()
                    wv.destroy()
                }
            }
            webView = null
            // The coordinator clears its reference only if it still points at this fetcher, so a
            // newer session is left untouched.
            WebSessionCoordinator.clearIfSame(this)
        }
    }
}
