/*
 * Runs one short foreground refresh. It checks that an account is set up and that auto-login is
 * not blocked, then starts a HeadlessQrFetcher whose callbacks are handled in handleFetchEvent.
 * Each event writes widgetState, statusMessage and often liveRemainingSeconds into AppPrefs before
 * calling updateAllWidgets, so widgets redraw from the values just written. Terminal events, the
 * stop action and the platform timeout all end in stopSelfClean, which removes the notification
 * and stops the service. The fetcher field lets finishLiveSession and onDestroy stop the running
 * fetch.
 */
package kr.evrorel.qrwidget.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.QrCacheRepository
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.QrPopupActivity
import kr.evrorel.qrwidget.web.FetchEvent
import kr.evrorel.qrwidget.web.HeadlessQrFetcher
import kr.evrorel.qrwidget.web.WebSessionCoordinator

/**
 * 위젯 / 알림에서 요청된 QR 갱신을 처리하는 단발성 foreground 서비스.
 *
 * - 프로세스 킬 후 자동 재개 없음(START_NOT_STICKY).
 * - 인증 실패로 차단된 상태이면 자동 로그인을 시작하지 않고 즉시 종료한다.
 * - 종료 시 fetcher를 중지하고 남은 실시간 갱신 시간을 0으로 되돌린다.
 */
class PhoenixQrRefreshService : Service() {

    companion object {
        /**
         * onStartCommand never compares against this value: any action other than
         * ACTION_STOP_LIVE, null included, starts a refresh.
         */
        const val ACTION_START_REFRESH = "kr.evrorel.qrwidget.SERVICE_START_REFRESH"
        const val ACTION_STOP_LIVE = "kr.evrorel.qrwidget.SERVICE_STOP_LIVE"

        private const val CHANNEL_ID = "phoenix_qr_live_refresh"
        /**
         * The same id is used by startForeground and notify, so status updates replace the
         * foreground notification instead of adding new ones.
         */
        private const val NOTIF_ID = 4101
    }

    private lateinit var prefs: AppPrefs
    private lateinit var qrRepo: QrCacheRepository
    /**
     * Null when no fetch is running; it is set on each refresh start and cleared by
     * finishLiveSession and onDestroy.
     */
    private var fetcher: HeadlessQrFetcher? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = AppPrefs(this)
        qrRepo = QrCacheRepository(this)
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop action is handled before promoteToShortForeground, so pressing the
        // notification's stop button ends the session without first rebuilding the notification.
        if (intent?.action == ACTION_STOP_LIVE) {
            finishLiveSession()
            return START_NOT_STICKY
        }

        // Promotion comes before the setup and block checks, so every path holds the foreground
        // notification from the start; the early-return paths remove it again through
        // stopSelfClean.
        promoteToShortForeground("자동 로그인 및 시즌권 QR 불러오는 중...")

        if (!prefs.isReadyForAutoSession()) {
            prefs.widgetState = WidgetState.NEED_SETUP
            prefs.statusMessage = "앱에서 계정을 먼저 설정해주세요"
            PhoenixQrWidgetProvider.updateAllWidgets(this)
            stopSelfClean()
            return START_NOT_STICKY
        }

        // 인증 실패로 자동 로그인이 차단된 상태
        if (prefs.authFailedBlocked) {
            prefs.widgetState = WidgetState.AUTH_ERROR
            prefs.liveRemainingSeconds = 0
            prefs.statusMessage = "비밀번호 확인 필요 (자동로그인 중지됨)"
            PhoenixQrWidgetProvider.updateAllWidgets(this)
            stopSelfClean()
            return START_NOT_STICKY
        }

        prefs.widgetState = WidgetState.REFRESHING
        prefs.statusMessage = "휘닉스파크 연결 중..."
        PhoenixQrWidgetProvider.updateAllWidgets(this)

        // 자동 로그인 후 시즌권 QR을 불러오는 fetcher 시작
        val newFetcher = HeadlessQrFetcher(this, prefs, qrRepo) { event -> handleFetchEvent(event) }
        // The instance is stored in the field so finishLiveSession and onDestroy can stop it, and
        // the same instance is passed to the coordinator.
        fetcher = newFetcher
        WebSessionCoordinator.replaceActiveFetcher(newFetcher)
        newFetcher.start()

        // START_NOT_STICKY: 프로세스 킬 후 자동 재개 금지.
        return START_NOT_STICKY
    }

    private fun handleFetchEvent(event: FetchEvent) {
        when (event) {
            is FetchEvent.Status -> {
                prefs.widgetState = WidgetState.REFRESHING
                prefs.statusMessage = event.text
                PhoenixQrWidgetProvider.updateAllWidgets(this)
                updateNotification(event.text)
            }
            is FetchEvent.QrUpdated -> {
                // A remaining time of 0 means no live window, so the widget falls back to READY and
                // the texts say the QR was updated. For example, 45 gives LIVE_STREAMING and "45초"
                // in the status text.
                val live = event.remainingSec > 0
                prefs.widgetState = if (live) WidgetState.LIVE_STREAMING else WidgetState.READY
                prefs.liveRemainingSeconds = event.remainingSec
                prefs.statusMessage = if (live) "실시간 QR 갱신 중 (${event.remainingSec}초)" else "QR 갱신 완료"
                PhoenixQrWidgetProvider.updateAllWidgets(this)
                updateNotification(
                    if (live) "위젯 QR 실시간 갱신 중 (${event.remainingSec}초 남음)" else "위젯 QR 갱신 완료",
                )
            }
            is FetchEvent.NeedDailyAuth -> {
                prefs.widgetState = WidgetState.NEED_DAILY_AUTH
                prefs.liveRemainingSeconds = 0
                prefs.statusMessage = event.reason
                PhoenixQrWidgetProvider.updateAllWidgets(this)
                stopSelfClean()
            }
            is FetchEvent.AuthRejected -> {
                // Unlike the other terminal branches, this one sets no widgetState here; the
                // widgets are redrawn after recordCredentialFailure has updated prefs.
                prefs.recordCredentialFailure(event.message)
                PhoenixQrWidgetProvider.updateAllWidgets(this)
                stopSelfClean()
            }
            is FetchEvent.Error -> {
                prefs.widgetState = WidgetState.ERROR
                prefs.liveRemainingSeconds = 0
                prefs.statusMessage = event.message
                PhoenixQrWidgetProvider.updateAllWidgets(this)
                stopSelfClean()
            }
            // Completed ends the session like the stop button, so the final state comes from the
            // mapping in finishLiveSession.
            FetchEvent.Completed -> finishLiveSession()
        }
    }

    private fun finishLiveSession() {
        fetcher?.stop()
        fetcher = null
        prefs.liveRemainingSeconds = 0
        // Only in-progress states are replaced. For example, LIVE_STREAMING with authFailedBlocked
        // false becomes READY, while ERROR or NEED_DAILY_AUTH is left as is so the widget keeps
        // showing it.
        if (prefs.widgetState == WidgetState.LIVE_STREAMING ||
            prefs.widgetState == WidgetState.REFRESHING
        ) {
            prefs.widgetState =
                if (prefs.authFailedBlocked) WidgetState.AUTH_ERROR else WidgetState.READY
        }
        PhoenixQrWidgetProvider.updateAllWidgets(this)
        stopSelfClean()
    }

    private fun stopSelfClean() {
        // runCatching makes sure that a failure to leave the foreground still reaches stopSelf.
        runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
        stopSelf()
    }

    /**
     * Called when the short-service time limit runs out; it is treated like a normal end of the
     * live session.
     */
    override fun onTimeout(startId: Int) {
        finishLiveSession()
    }

    override fun onDestroy() {
        // Only the fetcher is stopped here; prefs keep whatever state the last handler wrote.
        fetcher?.stop()
        fetcher = null
        super.onDestroy()
    }

    private fun ensureNotificationChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is missing; an existing channel is left untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = getString(R.string.notification_channel_desc)
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(text: String): Notification {
        val fastIntent = Intent(this, QrPopupActivity::class.java).apply {
            action = QrPopupActivity.ACTION_OPEN_QR_FAST
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request codes 2001 and 2002 differ, so the open and stop PendingIntents never replace
        // each other; FLAG_UPDATE_CURRENT refreshes a matching one on each rebuild.
        val contentPi = PendingIntent.getActivity(
            this, 2001, fastIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The stop button sends ACTION_STOP_LIVE back to this service, and it is handled at the
        // top of onStartCommand.
        val stopPi = PendingIntent.getService(
            this,
            2002,
            Intent(this, PhoenixQrRefreshService::class.java).apply {
                action = ACTION_STOP_LIVE
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qr_shortcut)
            .setContentTitle("LEON QR 위젯")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(contentPi)
            .addAction(0, "갱신 중지", stopPi)
            .build()
    }

    private fun promoteToShortForeground(text: String) {
        val notif = buildNotification(text)
        runCatching {
            // On API 34 and above the short-service type is passed; older versions use untyped
            // startForeground. If promotion throws, the error is swallowed and the refresh
            // continues without a foreground notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ServiceCompat.startForeground(
                    this,
                    NOTIF_ID,
                    notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                )
            } else {
                startForeground(NOTIF_ID, notif)
            }
        }
    }

    private fun updateNotification(text: String) {
        runCatching {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Posting under NOTIF_ID replaces the current text; any failure is ignored so a fetch
            // event never crashes the service.
            nm.notify(NOTIF_ID, buildNotification(text))
        }
    }
}
