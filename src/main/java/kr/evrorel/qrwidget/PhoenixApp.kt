/*
 * Enables whole-document drawing for all WebViews once at app start, and ignores any failure from
 * the call.
 */
package kr.evrorel.qrwidget

import android.app.Application
import android.webkit.WebView

class PhoenixApp : Application() {
    override fun onCreate() {
        super.onCreate()

        runCatching { WebView.enableSlowWholeDocumentDraw() }
    }
}
