/*
 * Runs the site in a WebView and turns its login session into widget state. onCreate finds the
 * views and builds a LiveQrSession whose Screen callbacks write the status line here; a capture
 * from its poll reaches handleQrSyncedInMain, which records READY and shows the sync time. The
 * session's poll runs only between onResume and onPause, and onDestroy closes any child window
 * before the session destroys the main WebView. A settings dialog edits the login mode, account,
 * target page and widget options, and saving clears the credential block and restarts the session.
 * Launch extras pick the auth error dialog, the settings dialog or a daily-auth prompt, and an
 * update check can offer a download.
 */
package kr.evrorel.qrwidget.ui

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.View
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.LoginMode
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.update.AndroidUpdateInfo
import kr.evrorel.qrwidget.update.RemoteUpdateChecker
import kr.evrorel.qrwidget.web.KoreanWebViewHelper
import kr.evrorel.qrwidget.widget.LockScreenStandbyHelper
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider

/**
 * The launcher screen: the resort's site in a WebView with auto-login and QR sync, the settings
 * dialog, and the update offer.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Boolean intent extras read by handleLaunchExtras and onNewIntent; an absent extra reads as
     * false.
     */
    companion object {
        const val EXTRA_OPEN_SETTINGS = "extra_open_settings"
        const val EXTRA_SHOW_AUTH_ERROR = "extra_show_auth_error"
        const val EXTRA_FOR_DAILY_AUTH = "extra_for_daily_auth"

        /**
         * The two preset pass pages. showSettingsDialog compares the stored target with these
         * exactly, so any other string, even one that differs only by a trailing slash, opens the
         * form on the custom option.
         */
        const val PERSONAL_PASS_URL = "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark"
        const val FAMILY_PASS_URL = "https://phoenixhnr.co.kr/m/page/mypage/history/family"

        /**
         * Brings the settings form to the state its checks imply: ID/PW fields only in ID/PW
         * mode, the URL editable only for a custom page, and everything locked, with the hint
         * shown and saving off, until the privacy consent is checked.
         */
        fun onDialogCheckedChanged(
            activity: MainActivity,
            rbIdPw: RadioButton,
            rbKakao: RadioButton,
            rbNaver: RadioButton,
            etUserId: TextInputEditText,
            etUserPw: TextInputEditText,
            rbPersonal: RadioButton,
            rbFamily: RadioButton,
            rbCustom: RadioButton,
            etTargetUrl: TextInputEditText,
            swTapInPlace: SwitchMaterial,
            layoutIdPwFields: LinearLayout,
            tvConsentLockHint: TextView,
            dialog: AlertDialog,
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Only the checked event fills the field, because unchecking the old option fires this
            // too with isChecked false. Choosing custom leaves the current text in place for
            // editing.
            if (isChecked && buttonView === rbPersonal) etTargetUrl.setText(PERSONAL_PASS_URL)
            if (isChecked && buttonView === rbFamily) etTargetUrl.setText(FAMILY_PASS_URL)

            // Consent is read from the dialog rather than from buttonView, so the rules hold
            // whichever control fired; a missing checkbox counts as no consent.
            val consent = dialog.findViewById<CheckBox>(R.id.cbConsentAgree)?.isChecked == true
            layoutIdPwFields.visibility = if (rbIdPw.isChecked) View.VISIBLE else View.GONE
            // The consent checkbox is not in this list, so it stays enabled and the user can
            // always unlock the form.
            listOf(rbIdPw, rbKakao, rbNaver, etUserId, etUserPw, rbPersonal, rbFamily, rbCustom, swTapInPlace)
                .forEach { it.isEnabled = consent }
            // The URL field and the pin button need both consent and the custom option; with a
            // preset, the URL is taken from the constants at save time.
            etTargetUrl.isEnabled = consent && rbCustom.isChecked
            dialog.findViewById<View>(R.id.btnPinCurrentUrl)?.isEnabled = consent && rbCustom.isChecked
            tvConsentLockHint.visibility = if (consent) View.GONE else View.VISIBLE
            // The positive button is looked up with a safe call because it may not exist before
            // the dialog is shown; showSettingsDialog runs the listener once after show() so the
            // lock reaches it.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = consent
        }
    }

    /**
     * Set in onCreate before anything reads them; every other method assumes onCreate has run.
     */
    private lateinit var prefs: AppPrefs
    private lateinit var qrRepo: QrCacheRepository

    private lateinit var mainWebView: WebView
    private lateinit var pbMainWeb: ProgressBar
    private lateinit var tvTopStatus: TextView
    private lateinit var tvSyncBanner: TextView
    private lateinit var popupContainer: LinearLayout
    private lateinit var popupWebViewHolder: FrameLayout
    /**
     * Non-null only while a window opened by the page is shown; closePopupWebView sets it back to
     * null.
     */
    private var popupWebView: WebView? = null

    /** Bridge, auto-login and capture poll, shared with the QR popup. */
    private lateinit var session: LiveQrSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = AppPrefs(this)
        qrRepo = QrCacheRepository(this)

        mainWebView = findViewById(R.id.mainWebView)
        pbMainWeb = findViewById(R.id.pbMainWeb)
        tvTopStatus = findViewById(R.id.tvTopStatus)
        tvSyncBanner = findViewById(R.id.tvSyncBanner)
        popupContainer = findViewById(R.id.popupContainer)
        popupWebViewHolder = findViewById(R.id.popupWebViewHolder)

        // Refresh goes through startMainSession, so session.start() clears the auto-login flag and
        // a manual refresh may log in again.
        findViewById<View>(R.id.btnTopRefresh).setOnClickListener { startMainSession() }
        findViewById<View>(R.id.btnTopSettings).setOnClickListener { showSettingsDialog() }
        findViewById<View>(R.id.btnTopFullscreenQr).setOnClickListener {
            startActivity(Intent(this, QrPopupActivity::class.java).setAction(QrPopupActivity.ACTION_OPEN_QR_FAST))
        }
        findViewById<View>(R.id.btnClosePopup).setOnClickListener { closePopupWebView() }

        // Must come before startMainSession and before onResume, because both use the lateinit
        // session that this call creates.
        setupMainWebView()
        // The standby notification is posted again on every create while the option is on.
        if (prefs.lockScreenBarEnabled) LockScreenStandbyHelper.showStandbyNotification(this)
        startMainSession()
        // Runs after startMainSession so that a daily-auth prompt replaces the connecting text it
        // just wrote.
        handleLaunchExtras(intent)

        // The automatic check stays quiet on errors and skips a version whose code matches the one
        // dismissed with the later button; any other code is offered again. isFinishing keeps a
        // dialog from opening on a closing activity.
        RemoteUpdateChecker.checkInBackground(this) { info, _ ->
            if (info != null && info.versionCode != prefs.dismissedUpdateCode && !isFinishing) {
                showUpdateOfferDialog(info)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of the activity intent see this launch and not the first one.
        setIntent(intent)
        // A daily-auth launch reloads the pass page first, and handleLaunchExtras then writes the
        // prompt over the connecting text.
        if (intent.getBooleanExtra(EXTRA_FOR_DAILY_AUTH, false)) startMainSession()
        handleLaunchExtras(intent)
    }

    private fun handleLaunchExtras(intent: Intent?) {
        intent ?: return
        // Only the first matching branch runs. The auth error extra counts only while a block is
        // still stored, so with both it and EXTRA_OPEN_SETTINGS set and no block, the settings
        // dialog opens instead.
        when {
            intent.getBooleanExtra(EXTRA_SHOW_AUTH_ERROR, false) && prefs.authFailedBlocked -> showAuthErrorDialog()
            intent.getBooleanExtra(EXTRA_OPEN_SETTINGS, false) -> showSettingsDialog()
            intent.getBooleanExtra(EXTRA_FOR_DAILY_AUTH, false) ->
                tvTopStatus.text = "오늘 1회 본인인증을 완료해주세요 · 완료되면 QR이 자동 동기화됩니다"
        }
    }

    override fun onResume() {
        super.onResume()
        session.resume()
    }

    override fun onPause() {
        // Stops the poll and flushes cookies before the superclass pause.
        session.pause()
        super.onPause()
    }

    override fun onDestroy() {
        // The child window is torn down first, then the session removes the bridge and destroys
        // the main WebView.
        closePopupWebView()
        session.destroy()
        super.onDestroy()
    }

    /** Loads the pass page; the login page it may redirect to is handled in onPageFinished. */
    private fun startMainSession() {
        // Branches are tried in order, so a missing account outranks a stored block.
        // session.start() runs in every case, so the page loads even when auto-login cannot.
        tvTopStatus.text = when {
            !prefs.isReadyForAutoSession() -> "계정 설정 필요 · 설정을 눌러주세요"
            prefs.authFailedBlocked -> "비밀번호 확인 필요 (자동로그인 중지됨)"
            else -> "휘닉스파크 연결 중..."
        }
        session.start()
    }

    private fun setupMainWebView() {
        // showAuthError both updates the status line and opens the dialog, so every blocked-login
        // path in the session ends in the same prompt.
        session = LiveQrSession(this, mainWebView, prefs, qrRepo, object : LiveQrSession.Screen {
            override fun showStatus(text: String) {
                tvTopStatus.text = text
            }

            override fun showAuthError() {
                tvTopStatus.text = "비밀번호 확인 필요 (자동로그인 중지됨)"
                showAuthErrorDialog()
            }

            // true marks a capture from the poll, so the banner gets no page suffix.
            override fun onQrCaptured(hash: String) = handleQrSyncedInMain(hash, true)

            override fun onNeedDailyAuth() {
                tvTopStatus.text = "오늘 1회 본인인증 필요 · 화면에서 인증하세요"
            }

            override fun onCertPage() {
                tvTopStatus.text = "오늘 1회 본인인증을 완료해주세요"
            }

            // The window is handed on only while the page itself is on screen.
            override fun captureWindow(): Window? = if (popupContainer.visibility != View.VISIBLE) window else null
        }, QrSyncCallback(this))

        mainWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                pbMainWeb.progress = newProgress
                // The bar hides once a load reaches 100 and shows again on the next progress below
                // it.
                pbMainWeb.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }

            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // Without a transport the request is refused by returning false, so the page opens
                // no window.
                val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
                // One child window at a time, like the QR popup.
                closePopupWebView()
                val child = WebView(this@MainActivity)
                KoreanWebViewHelper.configureMobileWebView(child)
                child.webViewClient = PopupWebViewClient(this@MainActivity)
                child.webChromeClient = PopupWebChromeClient(this@MainActivity)
                popupWebView = child
                // -1 is MATCH_PARENT, so the child fills the holder in both directions.
                popupWebViewHolder.addView(child, FrameLayout.LayoutParams(-1, -1))
                popupContainer.visibility = View.VISIBLE
                // Giving the child to the transport and sending the message lets WebView load the
                // new window's content into it; returning true tells the page the window was
                // created.
                transport.webView = child
                resultMsg.sendToTarget()
                return true
            }
        }
    }

    fun closePopupWebView() {
        // Hiding the container first makes captureWindow return the activity window again for the
        // next poll.
        popupContainer.visibility = View.GONE
        popupWebViewHolder.removeAllViews()
        // about:blank is loaded before destroy, and runCatching keeps a failure there from
        // skipping the reset that follows.
        popupWebView?.run { runCatching { stopLoading(); loadUrl("about:blank"); destroy() } }
        popupWebView = null
        // Persists cookies set while the child window was open, such as those from an identity
        // check.
        CookieManager.getInstance().flush()
    }

    /**
     * A verified QR is already in the cache: marks it READY for the widgets and says so.
     * [fromCaptureLoop] tells the page poll from the page's own async hand-over.
     */
    fun handleQrSyncedInMain(hash: String, fromCaptureLoop: Boolean) {
        // markQrSynced returns the epoch time it stored, so the banner shows the same moment the
        // widgets record.
        val now = session.markQrSynced("앱에서 QR 동기화 완료")
        // Formatted in the device time zone; a stored time that falls at 14:03:07 there shows as
        // 14:03:07.
        val time = SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date(now))
        // The if expression is the right operand of +, so only a page hand-over (fromCaptureLoop
        // false) adds the suffix.
        tvSyncBanner.text = "✓ 위젯 QR 동기화 완료 · $time" + if (fromCaptureLoop) "" else " (페이지 QR)"
        tvSyncBanner.visibility = View.VISIBLE
        tvTopStatus.text = "시즌권 QR 준비됨 · 위젯에 반영됨"
    }

    private fun showAuthErrorDialog() {
        // No dialog on a finishing activity, since a launch extra or the session can ask for one
        // late.
        if (isFinishing) return
        // A blank stored reason falls back to a generic message.
        val reason = prefs.authFailureMessage.ifBlank { "비밀번호 확인이 필요합니다." }
        AlertDialog.Builder(this)
            .setTitle("로그인 실패 · 자동로그인 중지됨")
            .setMessage("$reason\n\n계정 잠금을 막기 위해 자동 로그인을 멈췄습니다. 비밀번호를 고쳐 저장하면 다시 시도합니다.")
            .setPositiveButton("비밀번호 수정") { _, _ -> showSettingsDialog() }
            .setNegativeButton("닫기", null)
            .show()
    }

    private fun showSettingsDialog() {
        // Inflated on every call, so each opening reads the prefs afresh and keeps no state from
        // the last one.
        val view = layoutInflater.inflate(R.layout.dialog_settings, null)
        val rbIdPw = view.findViewById<RadioButton>(R.id.rbModeIdPw)
        val rbKakao = view.findViewById<RadioButton>(R.id.rbModeKakao)
        val rbNaver = view.findViewById<RadioButton>(R.id.rbModeNaver)
        val etUserId = view.findViewById<TextInputEditText>(R.id.etUserId)
        val etUserPw = view.findViewById<TextInputEditText>(R.id.etUserPw)
        val rbPersonal = view.findViewById<RadioButton>(R.id.rbTargetPersonal)
        val rbFamily = view.findViewById<RadioButton>(R.id.rbTargetFamily)
        val rbCustom = view.findViewById<RadioButton>(R.id.rbTargetCustom)
        val etTargetUrl = view.findViewById<TextInputEditText>(R.id.etTargetUrl)
        val swTapInPlace = view.findViewById<SwitchMaterial>(R.id.swTapQrInPlace)
        val cbConsent = view.findViewById<CheckBox>(R.id.cbConsentAgree)
        val btnLockBar = view.findViewById<MaterialButton>(R.id.btnToggleLockBar)

        // Prefill from prefs; these checks fire the listener before it is attached, so the lock is
        // applied later.
        when (prefs.loginMode) {
            LoginMode.ID_PW -> rbIdPw.isChecked = true
            LoginMode.KAKAO -> rbKakao.isChecked = true
            LoginMode.NAVER -> rbNaver.isChecked = true
        }
        etUserId.setText(prefs.userId)
        etUserPw.setText(prefs.userPw)
        val target = prefs.targetUrl
        when (target) {
            PERSONAL_PASS_URL -> rbPersonal.isChecked = true
            FAMILY_PASS_URL -> rbFamily.isChecked = true
            else -> rbCustom.isChecked = true
        }
        etTargetUrl.setText(target)
        swTapInPlace.isChecked = prefs.tapQrRefreshesInPlace
        cbConsent.isChecked = prefs.privacyConsentAccepted
        btnLockBar.text = lockBarButtonText()

        // The positive button gets no listener here; its real one is set after show(), so a
        // refused save leaves the dialog open instead of closing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle("계정 및 위젯 설정")
            .setView(view)
            .setPositiveButton("저장", null)
            .setNegativeButton("닫기", null)
            .create()
        // One listener serves all eight controls, so every change reapplies the whole rule set.
        val listener = MainActivityCheckedListener(
            this, rbIdPw, rbKakao, rbNaver, etUserId, etUserPw, rbPersonal, rbFamily, rbCustom,
            etTargetUrl, swTapInPlace, view.findViewById(R.id.layoutIdPwFields),
            view.findViewById(R.id.tvConsentLockHint), dialog
        )
        // cbConsent is included so that ticking or clearing consent relocks or unlocks the form at
        // once.
        listOf<CompoundButton>(rbIdPw, rbKakao, rbNaver, rbPersonal, rbFamily, rbCustom, swTapInPlace, cbConsent)
            .forEach { it.setOnCheckedChangeListener(listener) }

        view.findViewById<View>(R.id.btnPinCurrentUrl).setOnClickListener {
            // Only http and https addresses are pinned; anything else, including an empty url, is
            // ignored without a message.
            val current = mainWebView.url.orEmpty()
            if (current.startsWith("https://") || current.startsWith("http://")) {
                // Checking custom fires the listener, which enables the URL field for the text set
                // next.
                rbCustom.isChecked = true
                etTargetUrl.setText(current)
            }
        }
        view.findViewById<View>(R.id.btnSyncWidgetNow).setOnClickListener {
            PhoenixQrWidgetProvider.startBackgroundRefresh(this)
        }
        view.findViewById<View>(R.id.btnAddWidget).setOnClickListener { requestPinWidget() }
        view.findViewById<View>(R.id.btnAddShortcut).setOnClickListener { requestPinShortcut() }
        btnLockBar.setOnClickListener {
            toggleLockScreenBar()
            btnLockBar.text = lockBarButtonText()
        }
        view.findViewById<View>(R.id.btnCheckUpdate).setOnClickListener { checkForUpdateNow() }
        view.findViewById<View>(R.id.btnShowNotice).setOnClickListener { showNotice() }

        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // With neither social option checked, ID/PW is saved.
            val mode = when {
                rbKakao.isChecked -> LoginMode.KAKAO
                rbNaver.isChecked -> LoginMode.NAVER
                else -> LoginMode.ID_PW
            }
            // A preset wins over the text field, so stale text under a preset is never saved.
            val url = when {
                rbPersonal.isChecked -> PERSONAL_PASS_URL
                rbFamily.isChecked -> FAMILY_PASS_URL
                else -> etTargetUrl.text?.toString().orEmpty()
            }
            // The dialog closes only when saveSettings accepts the form.
            if (saveSettings(cbConsent.isChecked, mode, etUserId.text?.toString().orEmpty(),
                    etUserPw.text?.toString().orEmpty(), url, swTapInPlace.isChecked)
            ) {
                dialog.dismiss()
            }
        }
        // Applies the consent lock and mode rules to the form as it opens.
        listener.onCheckedChanged(cbConsent, cbConsent.isChecked)
    }

    /** Returns false, with a message, when the form is refused. */
    private fun saveSettings(
        consent: Boolean,
        mode: LoginMode,
        userId: String,
        userPw: String,
        targetUrl: String,
        tapInPlace: Boolean
    ): Boolean {
        // Consent is checked first; ID and password are required only in ID/PW mode.
        val refusal = when {
            !consent -> "개인정보 처리에 동의해야 저장할 수 있습니다."
            mode == LoginMode.ID_PW && (userId.isBlank() || userPw.isBlank()) -> "아이디와 비밀번호를 입력해주세요."
            else -> null
        }
        if (refusal != null) {
            Toast.makeText(this, refusal, Toast.LENGTH_LONG).show()
            return false
        }
        prefs.privacyConsentAccepted = true
        prefs.loginMode = mode
        // Saving in another mode leaves the stored ID and password as they were.
        if (mode == LoginMode.ID_PW) {
            prefs.userId = userId
            prefs.userPw = userPw
        }
        prefs.targetUrl = targetUrl
        prefs.tapQrRefreshesInPlace = tapInPlace
        // Clearing the failure lifts the block, so the startMainSession below may try auto-login
        // again.
        prefs.clearCredentialFailure()
        // Only NEED_SETUP and AUTH_ERROR turn into READY; any other state, such as
        // NEED_DAILY_AUTH, is kept as it is.
        if (prefs.widgetState == WidgetState.NEED_SETUP || prefs.widgetState == WidgetState.AUTH_ERROR) {
            prefs.widgetState = WidgetState.READY
            prefs.statusMessage = "설정 저장됨 · 터치하여 QR 불러오기"
        }
        PhoenixQrWidgetProvider.updateAllWidgets(this)
        Toast.makeText(this, "설정을 저장했습니다.", Toast.LENGTH_SHORT).show()
        startMainSession()
        return true
    }

    private fun lockBarButtonText(): String =
        if (prefs.lockScreenBarEnabled) "잠금화면 QR 바 끄기" else "잠금화면 QR 바 켜기"

    private fun toggleLockScreenBar() {
        // The flipped value is stored before the notification is shown or hidden, so the button
        // label read afterwards matches.
        val enable = !prefs.lockScreenBarEnabled
        prefs.lockScreenBarEnabled = enable
        if (enable) {
            // On Android 13 and later the notification permission is requested when missing; the
            // notification is posted right away without waiting for the answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            LockScreenStandbyHelper.showStandbyNotification(this)
        } else {
            LockScreenStandbyHelper.hideStandbyNotification(this)
        }
    }

    private fun requestPinWidget() {
        val manager = AppWidgetManager.getInstance(this)
        // && short-circuits, so the pin request is sent only when supported; false from either
        // step shows the manual hint.
        val asked = manager.isRequestPinAppWidgetSupported &&
            manager.requestPinAppWidget(ComponentName(this, PhoenixQrWidgetProvider::class.java), null, null)
        if (!asked) Toast.makeText(this, "홈 화면에서 위젯을 직접 추가해주세요.", Toast.LENGTH_LONG).show()
    }

    private fun requestPinShortcut() {
        // A fixed shortcut id, so pinning again refers to the same shortcut.
        val shortcut = ShortcutInfoCompat.Builder(this, "open_qr_fast_pinned")
            .setShortLabel(getString(R.string.shortcut_open_qr_short))
            .setLongLabel(getString(R.string.shortcut_open_qr_long))
            .setIcon(IconCompat.createWithResource(this, R.drawable.ic_qr_shortcut))
            .setIntent(Intent(this, QrPopupActivity::class.java).setAction(QrPopupActivity.ACTION_OPEN_QR_FAST))
            .build()
        // Same short-circuit as requestPinWidget: no request is made when the launcher lacks
        // support.
        val asked = ShortcutManagerCompat.isRequestPinShortcutSupported(this) &&
            ShortcutManagerCompat.requestPinShortcut(this, shortcut, null)
        if (!asked) Toast.makeText(this, "이 런처는 바로가기 추가를 지원하지 않습니다.", Toast.LENGTH_LONG).show()
    }

    private fun showNotice() {
        AlertDialog.Builder(this)
            .setTitle("안내 및 개인정보 처리")
            .setMessage(
                "저장하는 정보\n" +
                    "· 아이디와 비밀번호: 이 기기의 암호화 저장소에만 저장합니다.\n" +
                    "· 시즌권 QR 이미지와 설정: 이 기기 안에만 저장합니다.\n\n" +
                    "보내는 정보\n" +
                    "· 아이디와 비밀번호는 자동 로그인 때 휘닉스파크(phoenixhnr.co.kr)에만 보냅니다.\n" +
                    "· 업데이트 확인은 업데이트 서버의 version.json과 설치 파일을 받기만 하며, 개인정보는 보내지 않습니다."
            )
            .setPositiveButton("확인", null)
            .show()
    }

    private fun checkForUpdateNow() {
        Toast.makeText(this, "업데이트 확인 중...", Toast.LENGTH_SHORT).show()
        // force = true requests a check even when the automatic one would skip. An error wins; no
        // error and no info means the app is current.
        RemoteUpdateChecker.checkInBackground(this, force = true) { info, error ->
            when {
                error != null -> AlertDialog.Builder(this)
                    .setTitle("업데이트 확인 실패")
                    .setMessage(error)
                    .setPositiveButton("확인", null)
                    .show()
                info != null -> showUpdateOfferDialog(info)
                else -> Toast.makeText(this, "최신 버전입니다.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showUpdateOfferDialog(info: AndroidUpdateInfo) {
        AlertDialog.Builder(this)
            .setTitle("새 버전 ${info.versionName.ifBlank { "v${info.versionCode}" }}")
            .setMessage(info.releaseNotes.ifBlank { "새 버전을 설치할 수 있습니다." })
            .setPositiveButton("업데이트") { _, _ -> downloadAndInstall(info) }
            .setNegativeButton("나중에") { _, _ -> prefs.dismissedUpdateCode = info.versionCode }
            .show()
    }

    private fun downloadAndInstall(info: AndroidUpdateInfo) {
        // Horizontal bar from 0 to 100 for the percentage passed to onProgressMain.
        val bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        // Not cancelable, so it closes only in onCompleteMain.
        val progressDialog = AlertDialog.Builder(this)
            .setTitle("업데이트 다운로드 중")
            .setView(bar)
            .setCancelable(false)
            .show()
        // On success the install intent built for the returned file is started; on failure the
        // exception message is shown, or a default when it has none.
        RemoteUpdateChecker.downloadAndVerifyApk(
            this,
            info,
            onProgressMain = { pct -> bar.progress = pct },
            onCompleteMain = { result ->
                progressDialog.dismiss()
                result.onSuccess { apk ->
                    startActivity(RemoteUpdateChecker.buildInstallIntent(this, apk))
                }.onFailure { e ->
                    AlertDialog.Builder(this)
                        .setTitle("업데이트 실패")
                        .setMessage(e.message ?: "APK 다운로드에 실패했습니다.")
                        .setPositiveButton("확인", null)
                        .show()
                }
            }
        )
    }
}
