/*
 * Draws the home-screen QR widget from stored preferences and the cached QR image, and handles the
 * widget's own broadcast actions. updateAllWidgets finds every placed instance and hands each to
 * updateSingleWidget. That method works out one display state, then sets the status line, progress
 * bar, image, overlay and tap targets before pushing the views. Refreshing is done by launching
 * WidgetSyncActivity, but a blocked login only redraws the widget. AppPrefs and QrCacheRepository
 * are read fresh on every redraw, so a redraw shows whatever was last stored.
 */
package kr.evrorel.qrwidget.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.MainActivity
import kr.evrorel.qrwidget.ui.QrPopupActivity
import kr.evrorel.qrwidget.ui.WidgetSyncActivity

/**
 * The system calls onUpdate for the widget ids it wants redrawn, and onReceive handles the three
 * custom actions declared in the companion.
 */
class PhoenixQrWidgetProvider : AppWidgetProvider() {

    companion object {
        /**
         * These action strings are matched in onReceive, so a sender must use exactly these values
         * for anything to happen.
         */
        const val ACTION_WIDGET_REFRESH = "kr.evrorel.qrwidget.ACTION_WIDGET_REFRESH"
        const val ACTION_WIDGET_STOP_LIVE = "kr.evrorel.qrwidget.ACTION_WIDGET_STOP_LIVE"
        const val ACTION_DISABLE_LOCK_BAR = "kr.evrorel.qrwidget.ACTION_DISABLE_LOCK_BAR"

        /**
         * When authFailedBlocked is set, the widget is only redrawn, so it shows the auth error
         * and no new login is attempted. Otherwise WidgetSyncActivity is launched with the sync
         * action, and the widget is not redrawn here.
         */
        fun startBackgroundRefresh(context: Context) {
            val prefs = AppPrefs(context)
            if (prefs.authFailedBlocked) {
                updateAllWidgets(context)
                return
            }
            
            // WidgetSyncActivity를 띄워 QR 동기화를 시작합니다.
            val syncIntent = Intent(context, WidgetSyncActivity::class.java).apply {
                action = "kr.evrorel.qrwidget.ACTION_SYNC_WIDGET_QR"
                // NEW_TASK is required because this context may not be an Activity, for example a
                // receiver context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            // Any exception from startActivity is swallowed, so a failed launch leaves the widget
            // as it was, with no error shown.
            runCatching {
                context.startActivity(syncIntent)
            }
        }

        /**
         * Redraws every placed instance of this provider, one at a time, with the same logic
         * onUpdate uses.
         */
        fun updateAllWidgets(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val widgetComponent = ComponentName(context, PhoenixQrWidgetProvider::class.java)
            val widgetIds = manager.getAppWidgetIds(widgetComponent)

            if (widgetIds.isEmpty()) return

            for (appWidgetId in widgetIds) {
                updateSingleWidget(context, manager, appWidgetId)
            }
        }

        /**
         * Builds a full RemoteViews for one widget id from current preferences and the cached
         * bitmap, then replaces that widget's views.
         */
        private fun updateSingleWidget(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            val prefs = AppPrefs(context)
            val cacheRepository = QrCacheRepository(context)
            val views = RemoteViews(context.packageName, R.layout.widget_phoenix_qr)

            // The order sets priority. Missing setup wins over a blocked login, and the stored
            // widgetState is used only when both checks pass. For example, not ready plus
            // authFailedBlocked gives NEED_SETUP.
            val state = if (!prefs.isReadyForAutoSession()) {
                WidgetState.NEED_SETUP
            } else if (prefs.authFailedBlocked) {
                WidgetState.AUTH_ERROR
            } else {
                prefs.widgetState
            }

            // The bitmap may be null. This changes the READY text, the image shown and whether the
            // overlay appears.
            val bitmap = cacheRepository.loadWidgetSafeBitmap()

            // Both vals must be assigned in every branch of the when below. A new WidgetState
            // entry therefore needs a branch here before this compiles.
            val statusText: String
            val statusColor: Int

            when (state) {
                WidgetState.NEED_SETUP -> {
                    statusText = "계정 설정 필요"
                    statusColor = Color.parseColor("#FDE68A")
                }
                WidgetState.AUTH_ERROR -> {
                    statusText = "로그인 중단 · 비밀번호 확인 필요"
                    statusColor = Color.parseColor("#FCA5A5")
                }
                WidgetState.REFRESHING -> {
                    statusText = prefs.statusMessage.ifBlank { "자동 로그인 · QR 불러오는 중..." }
                    statusColor = Color.parseColor("#93C5FD")
                }
                WidgetState.LIVE_STREAMING -> {
                    // The remaining seconds are read only at redraw time, so the count changes
                    // only when something redraws the widget.
                    statusText = "● 실시간 갱신 중 (${prefs.liveRemainingSeconds}초 남음)"
                    statusColor = Color.parseColor("#6EE7B7")
                }
                WidgetState.NEED_DAILY_AUTH -> {
                    statusText = "오늘 1회 본인인증 필요"
                    statusColor = Color.parseColor("#FDE68A")
                }
                WidgetState.ERROR -> {
                    statusText = prefs.statusMessage.ifBlank { "일시 오류 · 터치하여 확인" }
                    statusColor = Color.parseColor("#FCA5A5")
                }
                WidgetState.READY -> {
                    val pendingBadge = if (prefs.hasPendingUpdate()) " · ⬆업데이트" else ""
                    val lastUpdate = prefs.lastQrSavedEpochMs
                    // A fresh or stale timestamp is shown only if a save time is positive and an
                    // image exists. Otherwise the text falls back to the load prompt.
                    if (lastUpdate > 0L && bitmap != null) {
                        val format = SimpleDateFormat("HH:mm:ss", Locale.KOREA).format(Date(lastUpdate))
                        // Integer division truncates to whole seconds. A save 75,999 ms ago gives
                        // 75 and counts as current, while one 76,000 ms ago gives 76 and shows as
                        // the previous QR.
                        val elapsedSec = (System.currentTimeMillis() - lastUpdate) / 1000L
                        
                        // 75초 이내면 최신 상태, 넘어가면 '이전 QR'로 표시
                        if (elapsedSec <= 75L) {
                            statusText = "갱신됨 · $format$pendingBadge"
                            statusColor = Color.parseColor("#6EE7B7")
                        } else {
                            statusText = "이전 QR ($format) · 터치 새로고침$pendingBadge"
                            statusColor = Color.parseColor("#93C5FD")
                        }
                    } else {
                        statusText = "터치하여 QR 불러오기$pendingBadge"
                        statusColor = Color.parseColor("#93C5FD")
                    }
                }
            }

            views.setTextViewText(R.id.tvWidgetStatus, statusText)
            views.setTextColor(R.id.tvWidgetStatus, statusColor)

            val isLoadingState = state == WidgetState.REFRESHING
            // The spinner shows only in REFRESHING and is hidden in every other state.
            views.setViewVisibility(R.id.pbWidgetLoading, if (isLoadingState) View.VISIBLE else View.GONE)

            if (bitmap != null) {
                views.setImageViewBitmap(R.id.ivWidgetQr, bitmap)
            } else {
                views.setImageViewResource(R.id.ivWidgetQr, R.drawable.ic_qr_placeholder)
            }

            // The blocking states always get the overlay. Every other state gets it only when no
            // cached image exists, so REFRESHING, ERROR, READY and LIVE_STREAMING show the overlay
            // just without a bitmap.
            val showOverlay = state == WidgetState.NEED_SETUP || 
                              state == WidgetState.AUTH_ERROR || 
                              state == WidgetState.NEED_DAILY_AUTH || 
                              bitmap == null

            if (showOverlay) {
                views.setViewVisibility(R.id.layoutWidgetOverlay, View.VISIBLE)
                when (state) {
                    WidgetState.NEED_SETUP -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "초기 설정 필요")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, "터치하여 계정 설정 및\n1일 1회 본인인증을 완료하세요")
                    }
                    WidgetState.AUTH_ERROR -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "로그인 실패 · 재시도 차단됨")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, "계정 잠금 방지를 위해 자동로그인이 중지되었습니다.\n터치하여 비밀번호를 확인하세요.")
                    }
                    WidgetState.REFRESHING -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "불러오는 중")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, prefs.statusMessage.ifBlank { "자동 로그인 및 QR 추출 중..." })
                    }
                    WidgetState.NEED_DAILY_AUTH -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "오늘 1회 본인인증 필요")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, "터치하면 앱이 열려\n본인인증 후 QR이 자동 표시됩니다")
                    }
                    WidgetState.ERROR -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "확인 필요")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, prefs.statusMessage.ifBlank { "터치하여 앱에서 상태를 확인하세요" })
                    }
                    else -> {
                        views.setTextViewText(R.id.tvWidgetOverlayBadge, "QR 준비됨")
                        views.setTextViewText(R.id.tvWidgetOverlayMsg, "터치하면 창을 열지 않고\n여기에 실시간 QR을 띄웁니다")
                    }
                }
            } else {
                views.setViewVisibility(R.id.layoutWidgetOverlay, View.GONE)
            }

            // This intent is used only when the state is AUTH_ERROR, for the refresh button, the
            // expand button and the QR area.
            val mainActivityIntent = Intent(context, MainActivity::class.java).apply {
                putExtra(MainActivity.EXTRA_SHOW_AUTH_ERROR, true)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            // Each PendingIntent gets its own request code. Several MainActivity intents differ
            // only in extras, which Intent equality ignores, so with a shared code
            // FLAG_UPDATE_CURRENT would merge them and the last extras would win.
            val mainActivityPending = PendingIntent.getActivity(
                context, 1005, mainActivityIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // The action matches the one in startBackgroundRefresh, so tapping refresh and a
            // broadcast refresh both start the same sync.
            val syncIntent = Intent(context, WidgetSyncActivity::class.java).apply {
                action = "kr.evrorel.qrwidget.ACTION_SYNC_WIDGET_QR"
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            val bridgePendingIntent = PendingIntent.getActivity(
                context, 1001, syncIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            val popupIntent = Intent(context, QrPopupActivity::class.java).apply {
                action = QrPopupActivity.ACTION_OPEN_QR_FAST
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            val popupPendingIntent = PendingIntent.getActivity(
                context, 1002, popupIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )

            // During AUTH_ERROR, the refresh button opens the app instead of syncing, so no login
            // is retried automatically.
            views.setOnClickPendingIntent(
                R.id.btnWidgetRefresh, 
                if (state == WidgetState.AUTH_ERROR) mainActivityPending else bridgePendingIntent
            )
            // During AUTH_ERROR, the expand button opens the app instead of the QR popup.
            views.setOnClickPendingIntent(
                R.id.btnWidgetExpand, 
                if (state == WidgetState.AUTH_ERROR) mainActivityPending else popupPendingIntent
            )

            // QR 영역 터치 동작을 상태별로 지정
            val rootPendingIntent = if (state == WidgetState.NEED_SETUP) {
                // In NEED_SETUP, tapping the QR area opens MainActivity with EXTRA_OPEN_SETTINGS.
                val settingsIntent = Intent(context, MainActivity::class.java).apply {
                    putExtra(MainActivity.EXTRA_OPEN_SETTINGS, true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                PendingIntent.getActivity(context, 1003, settingsIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else if (state == WidgetState.AUTH_ERROR) {
                mainActivityPending
            } else if (state == WidgetState.NEED_DAILY_AUTH) {
                // In NEED_DAILY_AUTH, tapping the QR area opens MainActivity with
                // EXTRA_FOR_DAILY_AUTH.
                val authIntent = Intent(context, MainActivity::class.java).apply {
                    putExtra(MainActivity.EXTRA_FOR_DAILY_AUTH, true)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                PendingIntent.getActivity(context, 1004, authIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            } else if (state == WidgetState.ERROR) {
                // In ERROR, a tap refreshes in place only when an image is cached and the
                // tapQrRefreshesInPlace preference is on. Otherwise it opens MainActivity with no
                // extra.
                if (bitmap != null && prefs.tapQrRefreshesInPlace) {
                    bridgePendingIntent
                } else {
                    val errorIntent = Intent(context, MainActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    }
                    PendingIntent.getActivity(context, 1006, errorIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                }
            } else {
                // READY, REFRESHING and LIVE_STREAMING either sync in place or open the popup,
                // depending on the preference.
                if (prefs.tapQrRefreshesInPlace) bridgePendingIntent else popupPendingIntent
            }
            views.setOnClickPendingIntent(R.id.widgetQrContainer, rootPendingIntent)

            // updateAppWidget replaces this widget's whole view state, so every view property this
            // widget needs must be set above.
            manager.updateAppWidget(appWidgetId, views)
        }
    }

    /**
     * Redraws only the ids the system passes in, unlike updateAllWidgets, which looks up every
     * placed instance.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateSingleWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The call to super goes first, so standard widget broadcasts still reach onUpdate before
        // the custom actions are checked.
        super.onReceive(context, intent)
        when (intent.action) {
            ACTION_WIDGET_REFRESH -> {
                val prefs = AppPrefs(context)
                // With authFailedBlocked set, the widget is only redrawn to show the auth error,
                // and no sync starts.
                if (prefs.authFailedBlocked) {
                    updateAllWidgets(context)
                } else {
                    startBackgroundRefresh(context)
                }
            }
            ACTION_WIDGET_STOP_LIVE -> {
                // Stopping live refresh is passed to PhoenixQrRefreshService as its
                // ACTION_STOP_LIVE command. The widget is not redrawn here.
                val serviceIntent = Intent(context, PhoenixQrRefreshService::class.java).apply {
                    action = PhoenixQrRefreshService.ACTION_STOP_LIVE
                }
                context.startService(serviceIntent)
            }
            ACTION_DISABLE_LOCK_BAR -> {
                val prefs = AppPrefs(context)
                // The setting is saved as off before the standby notification is hidden.
                prefs.lockScreenBarEnabled = false
                // 잠금화면 바를 끄고 대기 알림을 숨김
                LockScreenStandbyHelper.hideStandbyNotification(context)
            }
        }
    }
}
