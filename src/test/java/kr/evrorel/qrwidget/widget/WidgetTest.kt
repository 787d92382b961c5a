/*
 * Places a widget through the AppWidgetManager shadow and checks the texts, overlay and tap
 * targets that PhoenixQrWidgetProvider draws from AppPrefs state. After preferences change,
 * updateAllWidgets redraws the widget, and views are read from the view the shadow renders for the
 * placed id. Tap targets come from the PendingIntent that RemoteViews stores on each clickable
 * view.
 */
package kr.evrorel.qrwidget.widget

import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.TestSupport.qrPngDataUrl
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.MainActivity
import kr.evrorel.qrwidget.ui.WidgetSyncActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Id of the last placed widget; place must run before view, text or tapTarget.
     */
    private var id = 0

    private fun place() {
        id = widgets.createWidget(PhoenixQrWidgetProvider::class.java, R.layout.widget_phoenix_qr)
    }

    private fun redraw() = PhoenixQrWidgetProvider.updateAllWidgets(app)
    private fun view(viewId: Int): View = widgets.getViewFor(id).findViewById(viewId)
    private fun text(viewId: Int) = (view(viewId) as TextView).text.toString()
    private fun overlayShown() = view(R.id.layoutWidgetOverlay).visibility == View.VISIBLE

    /** The intent the view's click PendingIntent starts. */
    private fun tapTarget(viewId: Int): Intent {
        // RemoteViews keeps a view's click PendingIntent as a tag under an internal framework id,
        // which is found by reflection here.
        val tag = Class.forName("com.android.internal.R\$id").getField("pending_intent_tag").getInt(null)
        return shadowOf(view(viewId).getTag(tag) as PendingIntent).savedIntent
    }

    private fun setUpAccount() {
        prefs.userId = "skier"
        prefs.userPw = "pw"
    }

    @Test
    fun widgetShowsSetupThenCachedQrWithTapToRefresh() {
        // The block is set, but without an account the setup texts take precedence over the
        // auth-failure ones.
        prefs.authFailedBlocked = true
        place()
        assertEquals("계정 설정 필요", text(R.id.tvWidgetStatus))
        assertTrue(overlayShown())
        assertEquals("초기 설정 필요", text(R.id.tvWidgetOverlayBadge))
        // With no account, tapping the QR opens MainActivity straight into settings.
        val settings = tapTarget(R.id.widgetQrContainer)
        assertEquals(MainActivity::class.java.name, settings.component?.className)
        assertTrue(settings.getBooleanExtra("extra_open_settings", false))

        setUpAccount()
        prefs.authFailedBlocked = false
        prefs.widgetState = WidgetState.READY
        // A verified cached QR together with a recent save time gives the refreshed status, with
        // the update marker for code 8 at its end.
        assertNotNull(QrCacheRepository(app).saveVerifiedQrDataUrl(qrPngDataUrl()))
        prefs.lastQrSavedEpochMs = System.currentTimeMillis()
        prefs.availableUpdateCode = 8
        redraw()
        val status = text(R.id.tvWidgetStatus)
        assertTrue(status, status.startsWith("갱신됨 · ") && status.endsWith("⬆업데이트"))
        assertFalse(overlayShown())
        // Once a QR is cached, the tap goes to WidgetSyncActivity with the sync action.
        val sync = tapTarget(R.id.widgetQrContainer)
        assertEquals(WidgetSyncActivity::class.java.name, sync.component?.className)
        assertEquals("kr.evrorel.qrwidget.ACTION_SYNC_WIDGET_QR", sync.action)
    }

    @Test
    fun blockedLiveAndEmptyStatesDrawTheirOwnTexts() {
        setUpAccount()
        // With an account set up the block takes precedence, and both status and badge say that
        // retries are stopped.
        prefs.authFailedBlocked = true
        prefs.widgetState = WidgetState.READY
        place()
        assertEquals("로그인 중단 · 비밀번호 확인 필요", text(R.id.tvWidgetStatus))
        assertEquals("로그인 실패 · 재시도 차단됨", text(R.id.tvWidgetOverlayBadge))
        // The refresh button then opens MainActivity to show the auth error.
        val authError = tapTarget(R.id.btnWidgetRefresh)
        assertEquals(MainActivity::class.java.name, authError.component?.className)
        assertTrue(authError.getBooleanExtra("extra_show_auth_error", false))

        prefs.authFailedBlocked = false
        // Code 7 adds no update marker, and the exact match below proves it; with no cached QR the
        // status asks for a tap to load one.
        prefs.availableUpdateCode = 7
        redraw()
        assertEquals("터치하여 QR 불러오기", text(R.id.tvWidgetStatus))
        assertTrue(overlayShown())
        assertEquals("QR 준비됨", text(R.id.tvWidgetOverlayBadge))

        prefs.widgetState = WidgetState.LIVE_STREAMING
        prefs.liveRemainingSeconds = 37
        redraw()
        // In the live state the status shows the remaining seconds, 37 here.
        assertEquals("● 실시간 갱신 중 (37초 남음)", text(R.id.tvWidgetStatus))
    }

    @Test
    fun lockBarOffBroadcastHidesStandbyNotification() {
        // The bar is enabled first, so exactly one standby notification is posted.
        prefs.lockScreenBarEnabled = true
        LockScreenStandbyHelper.showStandbyNotification(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(1, nm.size())
        // The disable broadcast turns the preference off and cancels the notification once the
        // main looper has run it.
        app.sendBroadcast(Intent(app, PhoenixQrWidgetProvider::class.java)
            .setAction(PhoenixQrWidgetProvider.ACTION_DISABLE_LOCK_BAR))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.lockScreenBarEnabled)
        assertEquals(0, nm.size())
    }
}
