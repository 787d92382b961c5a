package kr.evrorel.qrwidget.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView

/**
 * WebView set-up for the resort's mobile site and hand-off of app links (payment, identity and
 * social-login apps) that a WebView cannot open itself.
 */
object KoreanWebViewHelper {

    fun configureMobileWebView(webView: WebView) {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // The site opens its identity check and social logins with window.open.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }

    /**
     * Returns false for http(s) and blank URLs, which stay in the WebView. Any other scheme is
     * handled here and true is returned: `intent:` URLs start their app, else load their
     * `browser_fallback_url`, else (with [openStoreIfMissing]) open the app's store page; other
     * schemes start whatever app claims them.
     */
    fun handleExternalSchemeIfNeeded(
        activity: Activity,
        webView: WebView,
        url: String,
        openStoreIfMissing: Boolean
    ): Boolean {
        val lower = url.trim().lowercase()
        if (lower.isEmpty() || lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("about:") || lower.startsWith("javascript:")
        ) {
            return false
        }

        if (lower.startsWith("intent:")) {
            val intent = runCatching { Intent.parseUri(url, Intent.URI_INTENT_SCHEME) }.getOrNull() ?: return true
            // A page may not pick a component inside another app.
            intent.component = null
            intent.selector = null
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            if (tryStart(activity, intent)) return true
            val fallback = intent.getStringExtra("browser_fallback_url").orEmpty()
            if (fallback.startsWith("http://") || fallback.startsWith("https://")) {
                webView.loadUrl(fallback)
                return true
            }
            val pkg = intent.`package`
            if (openStoreIfMissing && !pkg.isNullOrBlank()) {
                tryStart(activity, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
            }
            return true
        }

        tryStart(activity, Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
        return true
    }

    private fun tryStart(activity: Activity, intent: Intent): Boolean =
        try {
            activity.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
}
