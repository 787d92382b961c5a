/*
 * Shows a QR pass over the lock screen. The last cached QR bitmap is drawn first, and then a
 * WebView is handed to LiveQrSession, which logs in and captures fresh codes. Each capture reloads
 * the bitmap from QrCacheRepository and restamps the card. Lifecycle calls are forwarded to the
 * session and guarded, because onCreate can finish before the session exists. A toggle swaps the
 * QR card for the raw page, whose alerts, confirms and new windows are hosted in native dialogs
 * and a single child WebView. Actions that leave the popup or reveal the page wait for the
 * keyguard to be dismissed.
 */
package kr.evrorel.qrwidget.ui

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.web.KoreanWebViewHelper

class QrPopupActivity : AppCompatActivity() {
    companion object {
        const val ACTION_OPEN_QR_FAST = "kr.evrorel.qrwidget.ACTION_OPEN_QR_FAST"
    }

    private lateinit var prefs: AppPrefs
    private lateinit var qrRepo: QrCacheRepository

    private lateinit var liveWebView: WebView
    private lateinit var layoutQrCardView: LinearLayout
    private lateinit var ivPopupQr: ImageView
    private lateinit var tvPopupStatus: TextView
    private lateinit var tvCardTimestamp: TextView
    private lateinit var btnToggleWebMode: MaterialButton
    private lateinit var childContainer: LinearLayout
    private lateinit var childHolder: FrameLayout
    /**
     * Child WebView created for a page's new-window request; it is null when none is open, and
     * closeChildPopup destroys it and clears this field.
     */
    private var childPopupWebView: WebView? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True only between onResume and onPause; the session's trailing capture callback checks it,
     * so captures that arrive while paused do not update the card.
     */
    private var isActive = false
    /**
     * Whether the web page is shown instead of the QR card; the toggle button and captureWindow
     * both read it.
     */
    private var showingWebOriginal = false

    /** Bridge, auto-login and capture poll, shared with the main screen. */
    private lateinit var session: LiveQrSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 잠금 화면 위에 표시하고 화면을 켠 뒤 최대 밝기로 유지
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // A screenBrightness of 1.0f is full brightness and applies only to this window while it
        // is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.attributes = window.attributes.apply {
            screenBrightness = 1.0f
        }

        prefs = AppPrefs(this)
        qrRepo = QrCacheRepository(this)

        // Returning here skips setContentView, so the lateinit views and session stay unassigned;
        // this is why the later lifecycle methods guard with isInitialized.
        if (!prefs.isReadyForAutoSession()) {
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)
            startActivity(intent)
            finish()
            return
        }

        if (prefs.authFailedBlocked) {
            redirectToAuthErrorDialog()
            return
        }

        setContentView(R.layout.activity_qr_popup)

        liveWebView = findViewById(R.id.popupLiveWebView)
        layoutQrCardView = findViewById(R.id.layoutQrCardView)
        ivPopupQr = findViewById(R.id.ivPopupQr)
        tvPopupStatus = findViewById(R.id.tvPopupStatus)
        tvCardTimestamp = findViewById(R.id.tvCardTimestamp)
        btnToggleWebMode = findViewById(R.id.btnToggleWebMode)
        childContainer = findViewById(R.id.popupChildContainer)
        childHolder = findViewById(R.id.popupChildWebViewHolder)

        // Order matters: the cached image appears before any network work, and startLiveSession
        // calls session.start, which needs the session assigned in setupLiveWebView.
        renderCachedQrIfPresent()
        setupControls()
        setupLiveWebView()
        startLiveSession()
    }

    private fun redirectToAuthErrorDialog() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(MainActivity.EXTRA_SHOW_AUTH_ERROR, true)
        // CLEAR_TOP brings an existing MainActivity forward instead of stacking a new one, and
        // finishing the popup keeps Back from returning to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        if (prefs.authFailedBlocked) {
            redirectToAuthErrorDialog()
            return
        }
        // The blocked flag is checked again on every resume, so the popup redirects instead of
        // resuming a session after authentication has been blocked.
        if (::session.isInitialized) session.resume()
    }

    override fun onPause() {
        isActive = false
        // onCreate can finish before the session exists (not ready, or auth blocked).
        if (::session.isInitialized) session.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // closeChildPopup returns at once when the views were never assigned, so it can run before
        // the session guard.
        closeChildPopup()
        // onCreate can finish before setContentView (not ready, or auth blocked), leaving the
        // WebView and its session unassigned.
        if (::session.isInitialized) session.destroy()
        super.onDestroy()
    }

    private fun renderCachedQrIfPresent() {
        // A null bitmap shows the placeholder. Otherwise a savedAt of zero or less drops the time;
        // for example a save at 14:03:07 in the device time zone becomes "최근 QR (14:03:07) · 실시간
        // 갱신 중...".
        val bitmap = qrRepo.loadFullResBitmap()
        if (bitmap != null) {
            ivPopupQr.setImageBitmap(bitmap)
            val savedAt = prefs.lastQrSavedEpochMs
            val timeStr = if (savedAt > 0L) {
                SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date(savedAt))
            } else ""
            tvCardTimestamp.text = if (timeStr.isNotBlank()) "최근 QR ($timeStr) · 실시간 갱신 중..." else "실시간 QR 갱신 중..."
        } else {
            ivPopupQr.setImageResource(R.drawable.ic_qr_placeholder)
            tvCardTimestamp.text = "실시간 QR 불러오는 중..."
        }
    }

    /**
     * With the keyguard up, the action runs only in onDismissSucceeded and is posted to the main
     * thread; if the user cancels the unlock, the action is dropped. A null KeyguardManager runs
     * the action at once.
     */
    private fun runAfterUnlockIfLocked(action: () -> Unit) {
        val km = getSystemService(KeyguardManager::class.java)
        if (km?.isKeyguardLocked == true) {
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() {
                    mainHandler.post { action() }
                }
            })
        } else {
            action()
        }
    }

    private fun setupControls() {
        btnToggleWebMode.setOnClickListener {
            // Showing the web page requires unlocking first, but returning to the QR card does
            // not.
            if (!showingWebOriginal) {
                runAfterUnlockIfLocked { setWebOriginalMode(true) }
            } else {
                setWebOriginalMode(false)
            }
        }
        findViewById<ImageButton>(R.id.btnPopupRefresh).setOnClickListener {
            // While blocked, refresh unlocks and redirects to the error screen instead of
            // restarting the session.
            if (prefs.authFailedBlocked) {
                runAfterUnlockIfLocked {
                    redirectToAuthErrorDialog()
                }
                return@setOnClickListener
            }
            startLiveSession()
        }
        findViewById<ImageButton>(R.id.btnPopupClose).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnCloseChildPopup).setOnClickListener { closeChildPopup() }
        findViewById<MaterialButton>(R.id.btnOpenMainFromPopup).setOnClickListener {
            runAfterUnlockIfLocked {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    private fun setWebOriginalMode(showWeb: Boolean) {
        showingWebOriginal = showWeb
        layoutQrCardView.visibility = if (showWeb) View.GONE else View.VISIBLE
        btnToggleWebMode.text = if (showWeb) "QR 카드 보기" else "웹 원본 보기"
    }

    private fun setupLiveWebView() {
        // The Screen's onQrCaptured applies a capture without checking isActive, while the
        // trailing lambda passed to LiveQrSession applies it only while the activity is resumed.
        session = LiveQrSession(this, liveWebView, prefs, qrRepo, object : LiveQrSession.Screen {
            override fun showStatus(text: String) {
                tvPopupStatus.text = text
            }

            override fun showAuthError() = redirectToAuthErrorDialog()

            override fun onQrCaptured(hash: String) = applyCapturedQrToPopup()

            // Switching to web mode exposes the page so the daily identity check can be completed
            // there.
            override fun onNeedDailyAuth() {
                tvPopupStatus.text = "오늘 1회 본인인증 필요 · 아래에서 인증하세요"
                setWebOriginalMode(true)
            }

            override fun onCertPage() {
                setWebOriginalMode(true)
                tvPopupStatus.text = "오늘 1회 본인인증을 완료해주세요"
            }

            // 웹 원본 모드이고 자식 팝업이 보이지 않을 때만 창을 넘김
            override fun captureWindow(): Window? =
                if (showingWebOriginal && childContainer.visibility != View.VISIBLE) window else null
        }) { _ ->
            if (isActive) applyCapturedQrToPopup()
        }

        liveWebView.webChromeClient = object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // An alert mentioning "인증" switches to web mode. Both OK and cancel confirm the
                // JsResult, so the page's script is never left waiting, and returning true tells
                // WebView the app shows the dialog itself.
                if (message?.contains("인증") == true) {
                    setWebOriginalMode(true)
                    tvPopupStatus.text = "오늘 1회 본인인증 필요"
                }
                AlertDialog.Builder(this@QrPopupActivity)
                    .setMessage(message)
                    .setPositiveButton("확인") { _, _ -> result?.confirm() }
                    .setOnCancelListener { result?.confirm() }
                    .show()
                return true
            }

            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Dismissing the dialog with Back counts as cancel, the same as pressing 취소.
                if (message?.contains("인증") == true) setWebOriginalMode(true)
                AlertDialog.Builder(this@QrPopupActivity)
                    .setMessage(message)
                    .setPositiveButton("확인") { _, _ -> result?.confirm() }
                    .setNegativeButton("취소") { _, _ -> result?.cancel() }
                    .setOnCancelListener { result?.cancel() }
                    .show()
                return true
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Without a result message the window cannot be delivered, so false declines the
                // request.
                if (resultMsg == null) return false
                // Only one child window exists at a time; any previous one is destroyed before the
                // new one is built.
                closeChildPopup()
                val child = WebView(this@QrPopupActivity)
                KoreanWebViewHelper.configureMobileWebView(child)
                child.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
                        // handleExternalSchemeIfNeeded decides the outcome; its result is returned
                        // unchanged, so true stops the child from loading that URL itself.
                        return KoreanWebViewHelper.handleExternalSchemeIfNeeded(this@QrPopupActivity, v, req.url?.toString().orEmpty(), true)
                    }
                }
                child.webChromeClient = object : WebChromeClient() {
                    // window.close() from the child page tears down the container through the same
                    // path as the close button.
                    override fun onCloseWindow(window: WebView?) { closeChildPopup() }
                }

                childPopupWebView = child
                childHolder.removeAllViews()
                childHolder.addView(child, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                // A visible child container also makes captureWindow return null.
                childContainer.visibility = View.VISIBLE
                setWebOriginalMode(true)

                // The transport hands the child to the opener's WebView, and sendToTarget
                // completes the window creation so the new page loads in the child.
                val transport = resultMsg.obj as? WebView.WebViewTransport ?: return false
                transport.webView = child
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    private fun startLiveSession() {
        if (prefs.authFailedBlocked) {
            redirectToAuthErrorDialog()
            return
        }
        tvPopupStatus.text = "자동 로그인 및 실시간 QR 확인 중..."
        session.start()
    }

    private fun applyCapturedQrToPopup() {
        // markQrSynced's return value is used as epoch milliseconds, so the card shows the same
        // time the session recorded; for example 14:05:00 becomes "● 실시간 QR 갱신됨 · 14:05:00".
        val now = session.markQrSynced("실시간 QR 갱신 완료")

        val bitmap = qrRepo.loadFullResBitmap()
        // If no bitmap loads, the previous image stays while the timestamp and status still
        // update.
        if (bitmap != null) {
            ivPopupQr.setImageBitmap(bitmap)
        }
        val timeStr = SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date(now))
        tvCardTimestamp.text = "● 실시간 QR 갱신됨 · $timeStr"
        tvPopupStatus.text = "실시간 동기화 활성 · 위젯 동시 반영됨"
    }

    private fun closeChildPopup() {
        // The view fields are unassigned when onCreate finished early.
        if (!::childContainer.isInitialized) return
        childContainer.visibility = View.GONE
        childHolder.removeAllViews()
        childPopupWebView?.run {
            // Loading about:blank and destroying happen inside runCatching, so an exception from
            // the WebView does not escape closeChildPopup.
            runCatching { stopLoading(); loadUrl("about:blank"); destroy() }
        }
        childPopupWebView = null
        // Flushing writes any cookies set in the child page to persistent storage before it is
        // gone.
        CookieManager.getInstance().flush()
    }
}
