/*
 * Hands each navigation in the popup WebView to KoreanWebViewHelper, using an empty string when
 * the URL is missing. The Boolean the helper returns decides whether the WebView loads the page.
 */
package kr.evrorel.qrwidget.ui

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kr.evrorel.qrwidget.web.KoreanWebViewHelper

class PopupWebViewClient internal constructor(
    private val activity: MainActivity
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest): Boolean {
        return KoreanWebViewHelper.handleExternalSchemeIfNeeded(activity, v, req.url?.toString().orEmpty(), true)
    }
}
