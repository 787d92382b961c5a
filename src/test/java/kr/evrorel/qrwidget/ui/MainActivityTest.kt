/*
 * Drives MainActivity under Robolectric, using the real AppPrefs, a shadow AppWidgetManager and
 * shadow WebViews. It covers the start page and status line, the account settings dialog, page QR
 * capture into cache and widget, the site's popup windows, outside app links, credential failures,
 * the daily identity check, the lock-screen bar, pinning, and auto-login. Tests play the page's
 * part by calling the WebView's client and chrome client callbacks directly and by invoking the
 * __phoenixBridge object through reflection. They then read back lastLoadedUrl,
 * lastEvaluatedJavascript, views and preferences.
 */
package kr.evrorel.qrwidget.ui

import android.app.Dialog
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kr.evrorel.qrwidget.TestSupport
import kr.evrorel.qrwidget.PhoenixApp
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.TestSupport.callBridge
import kr.evrorel.qrwidget.TestSupport.idleUntil
import kr.evrorel.qrwidget.TestSupport.qrPngDataUrl
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.LoginMode
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.MainActivity.Companion.FAMILY_PASS_URL
import kr.evrorel.qrwidget.ui.MainActivity.Companion.PERSONAL_PASS_URL
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    /**
     * The shadow places widget instances of the provider and exposes the views pushed to them, so
     * tests can read the widget status text.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * These URLs satisfy PhoenixUrls' login test (contains "/page/login") and main-page test (path
     * ends in "/page/main"), so onPageFinished with them takes the login and main branches.
     */
    private val login = "https://phoenixhnr.co.kr/m/page/login"
    private val main = "https://phoenixhnr.co.kr/m/page/main"

    // The update server can't be reached: a check made just now is not repeated at start.
    @Before fun noUpdateCheck() { prefs.lastUpdateCheckMs = System.currentTimeMillis() }

    /**
     * Consent plus a complete ID/PW account. autoLogin_needsCompleteAccount shows that an ID alone
     * is not enough for a login script.
     */
    private fun ready() {
        prefs.privacyConsentAccepted = true
        prefs.userId = "skier"
        prefs.userPw = "pw1"
    }

    private fun intent() = Intent(app, MainActivity::class.java)
    private fun launch(i: Intent = intent()) = Robolectric.buildActivity(MainActivity::class.java, i).setup()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun MainActivity.web() = findViewById<WebView>(R.id.mainWebView)
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun WebView.client() = shadowOf(this).webViewClient
    /**
     * Stays null until any script is evaluated, which is how tests assert that no login was
     * injected.
     */
    private fun WebView.js() = shadowOf(this).lastEvaluatedJavascript
    /**
     * Idling after the click runs anything the handler posted, so the next assertion sees its
     * effect.
     */
    private fun click(v: View) { v.performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun settings(a: MainActivity): AlertDialog { click(a.findViewById(R.id.btnTopSettings)); return dialog() }
    private fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()
    private fun <T : View> Dialog.v(id: Int) = findViewById<T>(id)
    /**
     * Setting isChecked runs the listeners the activity attached, just as a tap would, so field
     * states update at once.
     */
    private fun Dialog.check(id: Int) { v<CompoundButton>(id).isChecked = true }
    private fun Dialog.type(id: Int, s: String) = v<TextView>(id).setText(s)
    private fun AlertDialog.save() = click(getButton(AlertDialog.BUTTON_POSITIVE))
    /**
     * Returns the new widget id, which widgetStatus uses to read that instance's status text.
     */
    private fun placeWidget() = widgets.createWidget(PhoenixQrWidgetProvider::class.java, R.layout.widget_phoenix_qr)
    private fun widgetStatus(id: Int) = widgets.getViewFor(id).findViewById<TextView>(R.id.tvWidgetStatus).text.toString()
    /**
     * The object the activity exposes to page script. TestSupport.callBridge invokes its String
     * methods as the page would.
     */
    private fun bridge(a: MainActivity) = shadowOf(a.web()).getJavascriptInterface("__phoenixBridge")
    private fun req(url: String) = TestSupport.request(url)

    /**
     * With no account saved, the first load is still the personal pass page, and the status line
     * asks for account setup. The test also confirms the manifest's Application is PhoenixApp.
     */
    @Test fun appStart_opensPassPageWithStatus() {
        assertTrue(app is PhoenixApp)
        val a = launch().get()
        assertEquals(PERSONAL_PASS_URL, shadowOf(a.web()).lastLoadedUrl)
        assertEquals("계정 설정 필요 · 설정을 눌러주세요", a.text(R.id.tvTopStatus))
        // window.open must reach onCreateWindow
        assertTrue(a.web().settings.javaScriptEnabled && a.web().settings.supportMultipleWindows())
    }

    @Test fun accountSetup_fromExtra_savesAccountClearsBlockRedrawsWidget() {
        val wid = placeWidget()
        // Records a credential block beforehand, which a successful save must clear.
        prefs.recordCredentialFailure("locked")
        // This extra opens the settings dialog at launch, so dialog() finds it without a tap.
        launch(intent().putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true))
        val d = dialog()
        d.check(R.id.cbConsentAgree)
        d.type(R.id.etUserId, "skier")
        d.type(R.id.etUserPw, "pw1")
        d.check(R.id.rbTargetFamily)
        // Saving with consent, both fields and the family preset stores all three values, closes
        // the dialog and redraws the placed widget in its READY text.
        d.save()
        assertFalse(d.isShowing)
        assertEquals(listOf("skier", "pw1", FAMILY_PASS_URL), listOf(prefs.userId, prefs.userPw, prefs.targetUrl))
        assertTrue(prefs.privacyConsentAccepted && !prefs.authFailedBlocked)
        assertEquals(WidgetState.READY, prefs.widgetState)
        assertEquals("터치하여 QR 불러오기", widgetStatus(wid))
    }

    /**
     * Before consent, the save button and every input are disabled and the lock hint shows. After
     * consent, the URL field and pin button stay off until the custom target is chosen.
     */
    @Test fun settingsForm_lockedUntilConsent_fieldsFollowModeAndPreset() {
        val a = launch().get()
        val page = "https://phoenixhnr.co.kr/m/page/mypage/other"
        // The pin button later copies this current WebView URL into the URL field.
        a.web().loadUrl(page)
        val d = settings(a)
        val save = d.getButton(AlertDialog.BUTTON_POSITIVE)
        val hint = d.v<View>(R.id.tvConsentLockHint)
        val url = d.v<TextView>(R.id.etTargetUrl)
        val pin = d.v<View>(R.id.btnPinCurrentUrl)
        assertFalse(save.isEnabled || d.v<View>(R.id.etUserId).isEnabled || d.v<View>(R.id.rbModeKakao).isEnabled)
        assertEquals(View.VISIBLE, hint.visibility)

        d.check(R.id.cbConsentAgree)
        assertTrue(save.isEnabled && d.v<View>(R.id.etUserId).isEnabled)
        assertEquals(View.GONE, hint.visibility)
        assertFalse(url.isEnabled || pin.isEnabled)

        // Kakao mode hides the ID/PW fields, and ID/PW mode shows them again.
        d.check(R.id.rbModeKakao)
        assertEquals(View.GONE, d.v<View>(R.id.layoutIdPwFields).visibility)
        d.check(R.id.rbModeIdPw)
        assertEquals(View.VISIBLE, d.v<View>(R.id.layoutIdPwFields).visibility)

        d.check(R.id.rbTargetCustom)
        assertTrue(url.isEnabled && pin.isEnabled)
        click(pin)
        assertEquals(page, url.text.toString())
        // Picking a preset writes the preset URL over the custom one and locks the field again.
        d.check(R.id.rbTargetFamily)
        assertEquals(FAMILY_PASS_URL, url.text.toString())
        assertFalse(url.isEnabled)
    }

    /**
     * In ID/PW mode, a blank password keeps the dialog open with a toast and saves nothing. Kakao
     * mode saves without any ID or password.
     */
    @Test fun settingsSave_refusesBlankIdOrPwOnlyInIdPwMode() {
        prefs.privacyConsentAccepted = true
        val d = settings(launch().get())
        d.type(R.id.etUserId, "skier")
        d.save()
        assertEquals("아이디와 비밀번호를 입력해주세요.", ShadowToast.getTextOfLatestToast())
        assertTrue(d.isShowing)
        assertEquals("", prefs.userId)

        d.check(R.id.rbModeKakao)
        d.save()
        assertFalse(d.isShowing)
        assertEquals(LoginMode.KAKAO, prefs.loginMode)
        assertEquals("", prefs.userId)
    }

    /**
     * The bridge decodes the QR off the main thread, so idleUntil polls for the banner. Once it is
     * shown, the cache, READY state, save time, "(페이지 QR)" banner suffix and widget text must all
     * be updated.
     */
    @Test fun pageQr_isCachedMarkedReadyAndShown() {
        ready()
        val wid = placeWidget()
        val a = launch().get()
        callBridge(bridge(a), "onAsyncQrCandidate", qrPngDataUrl())
        val banner = a.findViewById<View>(R.id.tvSyncBanner)
        assertTrue(idleUntil { banner.visibility == View.VISIBLE })
        assertTrue(QrCacheRepository(app).hasCachedQr())
        assertEquals(WidgetState.READY, prefs.widgetState)
        assertTrue(prefs.lastQrSavedEpochMs > 0)
        assertTrue(a.text(R.id.tvSyncBanner).endsWith("(페이지 QR)"))
        assertTrue(widgetStatus(wid).startsWith("갱신됨"))
    }

    /**
     * While paused, the QR is still cached, but the banner and save time must stay untouched. The
     * sleep and idle let any late main-thread post run before the check.
     */
    @Test fun pageQr_whilePaused_isCachedButNotReported() {
        ready()
        val c = launch()
        c.pause()
        callBridge(bridge(c.get()), "onAsyncQrCandidate", qrPngDataUrl())
        assertTrue(idleUntil { QrCacheRepository(app).hasCachedQr() })
        Thread.sleep(200)
        idle()
        assertEquals(View.GONE, c.get().findViewById<View>(R.id.tvSyncBanner).visibility)
        assertEquals(0L, prefs.lastQrSavedEpochMs)
    }

    /**
     * A second onCreateWindow replaces the first child, so the holder keeps one child, the newest.
     * Closing it by the button or by the page's window.close empties the holder and hides the
     * container.
     */
    @Test fun sitePopup_opensOneChildAndClosesByButtonOrPage() {
        val a = launch().get()
        val container = a.findViewById<View>(R.id.popupContainer)
        val holder = a.findViewById<ViewGroup>(R.id.popupWebViewHolder)
        fun open(): WebView {
            val transport = a.web().WebViewTransport()
            // The transport travels as the Message's obj; onCreateWindow puts the child WebView in
            // it, and open() reads the child back from there.
            val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(shadowOf(a.web()).webChromeClient.onCreateWindow(a.web(), false, true, msg))
            idle()
            return transport.webView
        }
        open()
        val child = open()
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(1, holder.childCount)
        assertSame(child, holder.getChildAt(0))
        assertTrue(child.client() is PopupWebViewClient)
        click(a.findViewById(R.id.btnClosePopup))
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, holder.childCount)

        val again = open()
        shadowOf(again).webChromeClient.onCloseWindow(again)
        assertEquals(View.GONE, container.visibility)
        assertEquals(0, holder.childCount)
    }

    @Test fun webViewClients_handAppLinksOutAndFlagCertPages() {
        val a = launch().get()
        val w = a.web()
        // The intent: URL is parsed and started by its package, and returns true so the WebView
        // does not load it.
        assertTrue(w.client().shouldOverrideUrlLoading(w, req("intent://pay#Intent;scheme=bankpay;package=com.bank;end")))
        assertEquals("com.bank", shadowOf(app).nextStartedActivity.`package`)
        // An https checkplus URL stays in the WebView (false). It matches an identity-check
        // keyword, which switches the status to the daily-check prompt.
        assertFalse(w.client().shouldOverrideUrlLoading(w, req("https://nice.checkplus.co.kr/cert")))
        assertEquals("오늘 1회 본인인증을 완료해주세요", a.text(R.id.tvTopStatus))
    }

    /**
     * A recorded failure plus EXTRA_SHOW_AUTH_ERROR opens a dialog that starts with the stored
     * message, and its positive button leads to the settings form. While the block holds, the
     * login page gets no script and the status says auto-login stopped.
     */
    @Test fun authErrorExtra_showsFailureAndLeadsToSettings_loginNotInjected() {
        ready()
        prefs.recordCredentialFailure("비밀번호 5회 오류")
        val a = launch(intent().putExtra(MainActivity.EXTRA_SHOW_AUTH_ERROR, true)).get()
        val d = dialog()
        assertTrue(d.message().startsWith("비밀번호 5회 오류"))
        click(d.getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue(dialog().v<View>(R.id.cbConsentAgree) != null)

        a.web().client().onPageFinished(a.web(), login)
        assertNull(a.web().js())
        assertEquals("비밀번호 확인 필요 (자동로그인 중지됨)", a.text(R.id.tvTopStatus))
    }

    /**
     * Even with no failure recorded at launch, a rejection with an empty message stores the
     * default ID/password message. It sets the block, rewrites the widget text and shows the
     * dialog. A later login success clears the block.
     */
    @Test fun credentialRejected_recordsBlockAndShowsIt_successClearsIt() {
        ready()
        val wid = placeWidget()
        val a = launch(intent().putExtra(MainActivity.EXTRA_SHOW_AUTH_ERROR, true)).get()
        assertNull(ShadowDialog.getLatestDialog()) // nothing recorded: nothing to show
        callBridge(bridge(a), "onCredentialRejected", "")
        idle()
        assertTrue(prefs.authFailedBlocked)
        assertEquals("아이디 또는 비밀번호를 확인해주세요.", prefs.authFailureMessage)
        assertEquals("로그인 중단 · 비밀번호 확인 필요", widgetStatus(wid))
        assertTrue(dialog().message().startsWith("아이디 또는 비밀번호를 확인해주세요."))

        callBridge(bridge(a), "onLoginSuccess", PERSONAL_PASS_URL)
        idle()
        assertFalse(prefs.authFailedBlocked)
    }

    /**
     * Arriving through onNewIntent with the daily-auth extra reloads the pass page even when the
     * WebView sits elsewhere, and updates the status text.
     */
    @Test fun dailyAuth_viaNewIntent_reloadsPassPageAndSaysSo() {
        ready()
        val c = launch()
        c.get().web().loadUrl(main)
        c.newIntent(intent().putExtra(MainActivity.EXTRA_FOR_DAILY_AUTH, true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        assertEquals(PERSONAL_PASS_URL, shadowOf(c.get().web()).lastLoadedUrl)
        assertTrue(c.get().text(R.id.tvTopStatus).startsWith("오늘 1회 본인인증을 완료해주세요"))
    }

    /**
     * An enabled bar preference repoststs the standby notification at launch. The settings toggle
     * flips the preference and hides or reposts the notification, and the reposted tap intent
     * targets QrPopupActivity with the fast-open action.
     */
    @Test fun lockBar_togglesStandbyNotificationThatOpensPopup() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        prefs.lockScreenBarEnabled = true
        val a = launch().get()
        assertEquals(1, nm.allNotifications.size) // restored at start
        val toggle = settings(a).v<View>(R.id.btnToggleLockBar)
        click(toggle)
        assertFalse(prefs.lockScreenBarEnabled)
        assertEquals(0, nm.allNotifications.size)
        click(toggle)
        assertTrue(prefs.lockScreenBarEnabled)
        val open = shadowOf(nm.allNotifications.single().contentIntent).savedIntent
        assertEquals(QrPopupActivity::class.java.name, open.component?.className)
        assertEquals(QrPopupActivity.ACTION_OPEN_QR_FAST, open.action)
    }

    /**
     * Without launcher support, each button only shows a toast. With support, the provider gains
     * one widget instance and one pinned shortcut appears, and that shortcut opens the popup with
     * the fast-open action.
     */
    @Test fun pinWidgetAndShortcut_askLauncherOrSayUnsupported() {
        val d = settings(launch().get())
        val shortcuts = shadowOf(app.getSystemService(ShortcutManager::class.java))
        shortcuts.setIsRequestPinShortcutSupported(false)
        click(d.v(R.id.btnAddWidget))
        assertEquals("홈 화면에서 위젯을 직접 추가해주세요.", ShadowToast.getTextOfLatestToast())
        click(d.v(R.id.btnAddShortcut))
        assertEquals("이 런처는 바로가기 추가를 지원하지 않습니다.", ShadowToast.getTextOfLatestToast())

        widgets.setRequestPinAppWidgetSupported(true)
        shortcuts.setIsRequestPinShortcutSupported(true)
        click(d.v(R.id.btnAddWidget))
        click(d.v(R.id.btnAddShortcut))
        val provider = ComponentName(app, PhoenixQrWidgetProvider::class.java)
        assertEquals(1, AppWidgetManager.getInstance(app).getAppWidgetIds(provider).size)
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals(QrPopupActivity.ACTION_OPEN_QR_FAST, pinned.intent?.action)
        assertEquals(QrPopupActivity::class.java.name, pinned.intent?.component?.className)
    }

    /**
     * The notice must name what is stored, the encryption, what is sent, the site host and the
     * version file it fetches.
     */
    @Test fun notice_namesWhatIsStoredAndSentAndWhere() {
        click(settings(launch().get()).v(R.id.btnShowNotice))
        val m = dialog().message()
        listOf("저장하는 정보", "암호화", "보내는 정보", "phoenixhnr.co.kr", "version.json").forEach { assertTrue(it, m.contains(it)) }
    }

    /**
     * The hotfixSnowparkUrl and hotfixLoginApiPath preferences replace the defaults, both as the
     * start page and inside the login script. The main page stays put unless a login happened in
     * this session. After a login, main moves on to the target.
     */
    @Test fun autoLogin_oncePerSessionWithEffectiveValues_thenOnToTarget() {
        ready()
        val pass = "https://phoenixhnr.co.kr/m/page/mypage/v2"
        prefs.hotfixSnowparkUrl = pass
        prefs.hotfixLoginApiPath = "/api/v2/login"
        val a = launch().get()
        val w = a.web()
        assertEquals(pass, shadowOf(w).lastLoadedUrl)
        w.loadUrl(main)
        w.client().onPageFinished(w, main) // not after a login: stays
        assertEquals(main, shadowOf(w).lastLoadedUrl)

        w.client().onPageFinished(w, login)
        // Each value must appear exactly as JSONObject.quote renders it, surrounding quotes
        // included.
        listOf("skier", "pw1", pass, "/api/v2/login").map(JSONObject::quote).forEach { assertTrue(it, w.js().contains(it)) }
        // The marker becomes the last evaluated script. A second injection on the next login page
        // would replace it, so its survival proves the login ran once.
        w.evaluateJavascript("marker", null)
        w.client().onPageFinished(w, login)
        assertEquals("marker", w.js())
        w.client().onPageFinished(w, main)
        assertEquals(pass, shadowOf(w).lastLoadedUrl)

        // Refreshing starts a new session, so the next login page gets the script again.
        click(a.findViewById(R.id.btnTopRefresh)) // a new session may log in again
        w.client().onPageFinished(w, login)
        assertTrue(w.js().contains("\"skier\""))
    }

    @Test fun autoLogin_needsCompleteAccount() {
        prefs.privacyConsentAccepted = true
        prefs.userId = "skier"
        val w = launch().get().web()
        w.client().onPageFinished(w, login)
        assertNull(w.js())
    }

    /**
     * A 401 for another host is ignored. A 401 for the pass page sends the WebView to the
     * configured login URL. Once that login page has finished, another 401 on the pass page no
     * longer redirects.
     */
    @Test fun loggedOutResponse_sendsToLoginOnceOnly() {
        ready()
        val loginV2 = "https://phoenixhnr.co.kr/m/page/login2"
        prefs.hotfixLoginUrl = loginV2
        val w = launch().get().web()
        val denied = WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", emptyMap(), null)
        w.client().onReceivedHttpError(w, req("https://other.example/x"), denied)
        idle()
        assertEquals(PERSONAL_PASS_URL, shadowOf(w).lastLoadedUrl)
        w.client().onReceivedHttpError(w, req(PERSONAL_PASS_URL), denied)
        idle()
        assertEquals(loginV2, shadowOf(w).lastLoadedUrl)

        w.client().onPageFinished(w, loginV2)
        w.loadUrl(PERSONAL_PASS_URL)
        w.client().onReceivedHttpError(w, req(PERSONAL_PASS_URL), denied)
        idle()
        assertEquals(PERSONAL_PASS_URL, shadowOf(w).lastLoadedUrl)
    }
}
