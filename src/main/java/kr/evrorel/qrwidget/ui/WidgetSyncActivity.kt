package kr.evrorel.qrwidget.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import kr.evrorel.qrwidget.widget.PhoenixQrRefreshService

/**
 * Invisible trampoline for the widget's refresh tap: an activity start lets the app start its
 * foreground refresh service from the background, then it closes at once.
 */
class WidgetSyncActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val serviceIntent = Intent(this, PhoenixQrRefreshService::class.java).apply {
            action = PhoenixQrRefreshService.ACTION_START_REFRESH
        }
        runCatching { ContextCompat.startForegroundService(this, serviceIntent) }
        finish()
        overridePendingTransition(0, 0)
    }
}
