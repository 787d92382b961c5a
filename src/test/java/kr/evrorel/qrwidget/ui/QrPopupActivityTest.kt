/*
 * Exercises QrPopupActivity under Robolectric with the real preferences and QR cache. The card
 * first shows the cached QR. The live WebView loads the pass page and logs in, and a new QR from
 * that page replaces the card and sets the widgets to READY. The buttons toggle web mode, reload,
 * open MainActivity and close. With no account or a blocked login, the popup finishes at once and
 * hands off to MainActivity with the matching extra.
 */
package kr.evrorel.qrwidget.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.TestSupport.callBridge
import kr.evrorel.qrwidget.TestSupport.idleUntil
import kr.evrorel.qrwidget.TestSupport.qrPngDataUrl
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
class QrPopupActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    /**
     * This is the same fast-open action the lock-screen bar and the pinned shortcut send.
     */
    private val open = Intent(QrPopupActivity.ACTION_OPEN_QR_FAST).setClass(app, QrPopupActivity::class.java)

    /**
     * The popup proceeds with only these two set; consent is left as it is.
     */
    private fun setUpAccount() {
        prefs.userId = "skier"
        prefs.userPw = "pw"
    }

    private fun QrPopupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun popupShowsCachedQrThenLiveQrAndUpdatesWidgets() {
        setUpAccount()
        // The live WebView must load this preference rather than the default pass page.
        prefs.hotfixSnowparkUrl = "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark2"
        assertNotNull(QrCacheRepository(app).saveVerifiedQrDataUrl(qrPngDataUrl()))
        prefs.lastQrSavedEpochMs = System.currentTimeMillis()
        // A fresh save time gives the "최근 QR (" caption. The ERROR state lets the test see the
        // live QR switch it to READY.
        prefs.widgetState = WidgetState.ERROR
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(PhoenixQrWidgetProvider::class.java, R.layout.widget_phoenix_qr)

        val popup = Robolectric.buildActivity(QrPopupActivity::class.java, open).setup().get()
        assertTrue(popup.text(R.id.tvCardTimestamp).startsWith("최근 QR ("))
        val wv = popup.findViewById<WebView>(R.id.popupLiveWebView)
        assertEquals(prefs.hotfixSnowparkUrl, shadowOf(wv).lastLoadedUrl)
        // Landing on the login page makes the popup evaluate a login script that carries the
        // quoted ID.
        shadowOf(wv).webViewClient.onPageFinished(wv, "https://phoenixhnr.co.kr/m/page/login")
        assertTrue(shadowOf(wv).lastEvaluatedJavascript.contains("\"skier\""))

        // Different text yields a different image from the cached one, so the card change comes
        // from the live page.
        callBridge(shadowOf(wv).getJavascriptInterface("__phoenixBridge"), "onAsyncQrCandidate",
            qrPngDataUrl("PHOENIX-SEASON-PASS-0002"))
        // Decoding runs off the main thread, so the test polls until the caption turns live.
        assertTrue(idleUntil { popup.text(R.id.tvCardTimestamp).startsWith("● 실시간 QR 갱신됨") })
        assertEquals(WidgetState.READY, prefs.widgetState)
        val status = widgets.getViewFor(widget).findViewById<TextView>(R.id.tvWidgetStatus).text
        assertTrue(status.toString(), status.startsWith("갱신됨"))
    }

    @Test
    fun popupButtonsToggleRefreshCloseAndOpenMain() {
        setUpAccount()
        val popup = Robolectric.buildActivity(QrPopupActivity::class.java, open).setup().get()
        val card = popup.findViewById<View>(R.id.layoutQrCardView)
        // The first toggle hides the card and relabels the button. The second toggle shows the
        // card again.
        popup.findViewById<View>(R.id.btnToggleWebMode).performClick()
        assertEquals(View.GONE, card.visibility)
        assertEquals("QR 카드 보기", popup.text(R.id.btnToggleWebMode))
        popup.findViewById<View>(R.id.btnToggleWebMode).performClick()
        assertEquals(View.VISIBLE, card.visibility)

        val wv = popup.findViewById<WebView>(R.id.popupLiveWebView)
        // Moving the WebView away first shows that refresh loads effectiveTargetUrl again.
        wv.loadUrl("about:blank")
        popup.findViewById<View>(R.id.btnPopupRefresh).performClick()
        assertEquals(prefs.effectiveTargetUrl(), shadowOf(wv).lastLoadedUrl)

        popup.findViewById<View>(R.id.btnOpenMainFromPopup).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // A fresh popup checks that the close button finishes the activity.
        val other = Robolectric.buildActivity(QrPopupActivity::class.java, open).setup().get()
        other.findViewById<View>(R.id.btnPopupClose).performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun popupSendsMissingSetupToSettingsAndBlockedLoginToAuthError() {
        // Only create() runs: with no account, the popup finishes during onCreate and starts an
        // activity with the open-settings extra.
        val unset = Robolectric.buildActivity(QrPopupActivity::class.java, open).create().get()
        assertTrue(unset.isFinishing)
        assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("extra_open_settings", false))

        setUpAccount()
        // With an account but a blocked login, it goes to MainActivity with the show-auth-error
        // extra instead.
        prefs.authFailedBlocked = true
        val blocked = Robolectric.buildActivity(QrPopupActivity::class.java, open).create().get()
        assertTrue(blocked.isFinishing)
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("extra_show_auth_error", false))
    }
}
