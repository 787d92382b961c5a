/*
 * Posts and removes one ongoing, silent notification that is visible on the lock screen, on its
 * own low-importance channel. showStandbyNotification creates the channel if it is missing, then
 * attaches two pending intents: a tap that starts QrPopupActivity with the fast-open action, and a
 * "끄기" action that broadcasts the disable action to PhoenixQrWidgetProvider.
 * hideStandbyNotification cancels by the same fixed id. Because of that id, showing the bar again
 * replaces the earlier notification instead of adding a second one.
 */
package kr.evrorel.qrwidget.widget

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.ui.QrPopupActivity

/**
 * The lock-screen QR bar: a quiet standby notification, shown on the lock screen, whose tap opens
 * the QR popup over the lock screen and whose action turns the bar off.
 */
object LockScreenStandbyHelper {

    private const val CHANNEL_ID = "phoenix_qr_lock_standby"
    /**
     * Both notify and cancel use this id, so a repeated show updates the single bar and a hide
     * removes it.
     */
    private const val NOTIF_ID = 4102

    fun showStandbyNotification(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when it is missing, so the settings below apply on first
        // creation only. An existing channel keeps whatever it already has.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "잠금화면 QR 바", NotificationManager.IMPORTANCE_LOW).apply {
                    lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                    setShowBadge(false)
                    setSound(null, null)
                }
            )
        }
        val popupIntent = Intent(context, QrPopupActivity::class.java).apply {
            action = QrPopupActivity.ACTION_OPEN_QR_FAST
            // The activity is started from outside any activity, so it needs a new task. CLEAR_TOP
            // removes whatever sits above an existing popup in that task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val offIntent = Intent(context, PhoenixQrWidgetProvider::class.java).apply {
            action = PhoenixQrWidgetProvider.ACTION_DISABLE_LOCK_BAR
        }
        // Request codes 3001 and 3002 differ, so the tap intent and the off intent stay two
        // separate PendingIntents. With UPDATE_CURRENT, each show refreshes the one it already
        // has.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qr_shortcut)
            .setContentTitle("시즌권 QR")
            .setContentText("터치하면 잠금화면 위에 QR을 띄웁니다")
            .setOngoing(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, 3001, popupIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .addAction(
                0, "끄기",
                PendingIntent.getBroadcast(
                    context, 3002, offIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            .build()
        // Without the notification permission the post is refused; the setting stays as chosen.
        runCatching { nm.notify(NOTIF_ID, notification) }
    }

    /**
     * Cancelling when nothing is posted does nothing, and a missing NotificationManager is skipped
     * through ?.
     */
    fun hideStandbyNotification(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
    }
}
