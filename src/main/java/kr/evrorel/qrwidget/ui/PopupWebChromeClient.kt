/*
 * Closes the activity's popup WebView when the page inside it asks to close its window.
 */
package kr.evrorel.qrwidget.ui

import android.webkit.WebChromeClient
import android.webkit.WebView

class PopupWebChromeClient internal constructor(
    private val activity: MainActivity
) : WebChromeClient() {
    override fun onCloseWindow(window: WebView) {
        activity.closePopupWebView()
    }
}
