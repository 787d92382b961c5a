/*
 * Runs PhoenixQrRefreshService under Robolectric and drives the headless WebView it creates,
 * through the page-finished callback, the JavaScript bridge named __phoenixBridge, URL overrides
 * and JS alerts. The service's private fetcher field and that object's webView field are read by
 * reflection, so renaming either one breaks these tests. Each outcome is read back from AppPrefs
 * (the widget state, the auth-failure block and the status message) together with whether the
 * service stopped itself.
 */
package kr.evrorel.qrwidget.widget

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import java.time.Duration
import kr.evrorel.qrwidget.TestSupport
import kr.evrorel.qrwidget.TestSupport.callBridge
import kr.evrorel.qrwidget.TestSupport.idleUntil
import kr.evrorel.qrwidget.TestSupport.qrPngDataUrl
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.WidgetSyncActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RefreshServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val login = "https://phoenixhnr.co.kr/m/page/login"

    private fun setUpAccount() {
        prefs.userId = "skier"
        prefs.userPw = "pw"
    }

    /**
     * Creates the service and sends one start command with startId 1, then drains the main looper
     * so that work the service posted has run before the caller looks.
     */
    private fun startService(intent: Intent = Intent(app, PhoenixQrRefreshService::class.java)
        .setAction(PhoenixQrRefreshService.ACTION_START_REFRESH)): PhoenixQrRefreshService {
        val service = Robolectric.buildService(PhoenixQrRefreshService::class.java, intent)
            .create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    /**
     * Reads a private field by name through reflection; it gives null where the field holds null,
     * as after the service has stopped.
     */
    private fun field(owner: Any, name: String): Any? =
        owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    private fun headlessWebView(service: PhoenixQrRefreshService) =
        field(field(service, "fetcher")!!, "webView") as WebView

    /**
     * The object the page script calls; callBridge invokes its methods by name.
     */
    private fun bridge(wv: WebView) = shadowOf(wv).getJavascriptInterface("__phoenixBridge")

    /**
     * Feeds the URL to the client's shouldOverrideUrlLoading as if the page had navigated there;
     * true means the WebView was kept from loading it.
     */
    private fun navigate(wv: WebView, url: String) =
        shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, TestSupport.request(url))

    @Test
    fun widgetTapRefreshesHeadlesslyIntoLiveStreaming() {
        setUpAccount()
        // The widget's sync action goes to WidgetSyncActivity, which finishes at once after
        // starting the refresh service.
        val sync = Robolectric.buildActivity(WidgetSyncActivity::class.java,
            Intent("kr.evrorel.qrwidget.ACTION_SYNC_WIDGET_QR").setClass(app, WidgetSyncActivity::class.java)).create().get()
        assertTrue(sync.isFinishing)
        val started = shadowOf(app).nextStartedService
        assertEquals(PhoenixQrRefreshService::class.java.name, started.component?.className)
        assertEquals(PhoenixQrRefreshService.ACTION_START_REFRESH, started.action)

        val service = startService(started)
        // The service goes to the foreground with notification id 4101 and marks the widget as
        // refreshing.
        assertEquals(4101, shadowOf(service).lastForegroundNotificationId)
        assertEquals(WidgetState.REFRESHING, prefs.widgetState)
        val wv = headlessWebView(service)
        // The headless load starts at the stored target URL.
        assertEquals(prefs.targetUrl, shadowOf(wv).lastLoadedUrl)
        // Reporting the login page as finished makes the service run script that holds the user id
        // as a quoted JavaScript string.
        shadowOf(wv).webViewClient.onPageFinished(wv, login)
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("\"skier\""))

        // A QR image candidate from the page moves the widget to LIVE_STREAMING, with the
        // countdown starting at the full live period.
        callBridge(bridge(wv), "onAsyncQrCandidate", qrPngDataUrl())
        assertTrue(idleUntil { prefs.widgetState == WidgetState.LIVE_STREAMING })
        assertEquals(prefs.liveRefreshSeconds, prefs.liveRemainingSeconds)
    }

    @Test
    fun missingSetupOrBlockedLoginStopsWithoutFetcher() {
        // Without credentials the state becomes NEED_SETUP, no fetcher is created and the service
        // stops itself.
        val unset = startService()
        assertEquals(WidgetState.NEED_SETUP, prefs.widgetState)
        assertNull(field(unset, "fetcher"))
        assertTrue(shadowOf(unset).isStoppedBySelf)

        setUpAccount()
        // A blocked login is refused even when credentials are present.
        prefs.authFailedBlocked = true
        val blocked = startService()
        assertEquals(WidgetState.AUTH_ERROR, prefs.widgetState)
        assertNull(field(blocked, "fetcher"))
        assertTrue(shadowOf(blocked).isStoppedBySelf)
    }

    @Test
    fun pageSignalsEndTheRefreshWithTheirState() {
        setUpAccount()
        // Navigating to the identity-check host is intercepted and ends in NEED_DAILY_AUTH.
        assertTrue(navigate(headlessWebView(startService()), "https://nice.checkplus.co.kr/cert"))
        assertEquals(WidgetState.NEED_DAILY_AUTH, prefs.widgetState)

        prefs.widgetState = WidgetState.READY
        assertTrue(navigate(headlessWebView(startService()), "intent://auth#Intent;scheme=pass;end"))
        assertEquals(WidgetState.NEED_DAILY_AUTH, prefs.widgetState)

        val alerted = headlessWebView(startService())
        // A generic error alert leaves logins unblocked, while the password-mismatch alert sets
        // authFailedBlocked.
        shadowOf(alerted).webChromeClient.onJsAlert(alerted, login, "일시적인 오류가 발생했습니다.", null)
        assertFalse(prefs.authFailedBlocked)
        shadowOf(alerted).webChromeClient.onJsAlert(alerted, login, "비밀번호가 일치하지 않습니다.", null)
        assertTrue(prefs.authFailedBlocked)
        // Unblocks, so that the next start is not refused as blocked.
        prefs.clearCredentialFailure()

        val wv = headlessWebView(startService())
        // The rejection is handled on the main looper, so the looper is idled before asserting;
        // the reason passed in becomes authFailureMessage.
        callBridge(bridge(wv), "onCredentialRejected", "비밀번호 불일치")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(WidgetState.AUTH_ERROR, prefs.widgetState)
        assertTrue(prefs.authFailedBlocked)
        assertEquals("비밀번호 불일치", prefs.authFailureMessage)
    }

    @Test
    fun noQrWithinTheInitialTimeoutIsAnError() {
        setUpAccount()
        val service = startService()
        // At 21 s the refresh is still pending and by 23 s the initial timeout has fired, so its
        // length lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(WidgetState.REFRESHING, prefs.widgetState)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(WidgetState.ERROR, prefs.widgetState)
        // The error status begins with "connection delay".
        assertTrue(prefs.statusMessage.startsWith("연결 지연"))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun widgetStopLiveEndsTheSession() {
        setUpAccount()
        val service = startService()
        val wv = headlessWebView(service)
        callBridge(bridge(wv), "onAsyncQrCandidate", qrPngDataUrl())
        assertTrue(idleUntil { prefs.widgetState == WidgetState.LIVE_STREAMING })

        // The stop broadcast goes to the widget provider, which queues a new service start;
        // Robolectric does not deliver it by itself, so the test passes it to onStartCommand with
        // startId 2.
        app.sendBroadcast(Intent(app, PhoenixQrWidgetProvider::class.java)
            .setAction(PhoenixQrWidgetProvider.ACTION_WIDGET_STOP_LIVE))
        shadowOf(Looper.getMainLooper()).idle()
        service.onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        shadowOf(Looper.getMainLooper()).idle()
        // Stopping live resets the state to READY with zero seconds left, drops the fetcher and
        // destroys its WebView.
        assertEquals(WidgetState.READY, prefs.widgetState)
        assertEquals(0, prefs.liveRemainingSeconds)
        assertNull(field(service, "fetcher"))
        assertTrue(shadowOf(wv).wasDestroyCalled())
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
