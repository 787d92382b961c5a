/*
 * Exercises handleExternalSchemeIfNeeded, which returns whether it took a URL away from the
 * WebView, using a real Robolectric activity and WebView. Started activities are read from the
 * application shadow. checkActivities(true) makes any intent with no matching activity fail to
 * start, which imitates apps that are not installed.
 */
package kr.evrorel.qrwidget.web

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KoreanWebViewHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val web = WebView(activity)

    /**
     * store is the helper's last argument; the store-page test turns it off to see that no store
     * page is opened.
     */
    private fun handle(url: String, store: Boolean = true) =
        KoreanWebViewHelper.handleExternalSchemeIfNeeded(activity, web, url, store)
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    private fun appsMissing() = shadowOf(app).checkActivities(true)

    @Test fun webUrls_stayInWebView() {
        // An upper-case scheme, about:blank and a blank string all return false and start nothing.
        listOf("https://phoenixhnr.co.kr/m", "HTTP://x.kr", "about:blank", " ").forEach { assertFalse(it, handle(it)) }
        assertNull(started())
    }

    @Test fun intentUrl_startsItsAppButNotAComponentThePageNames() {
        // The page names a component, but only the package, the data and the browsable category
        // are kept, so the page cannot choose a particular activity inside the app.
        assertTrue(handle("intent://pay?o=1#Intent;scheme=bankpay;package=com.bank;component=com.bank/.Internal;end"))
        val i = started()!!
        assertEquals("com.bank", i.`package`)
        // The data URI is rebuilt from the scheme parameter plus the host, path and query that
        // come before "#Intent".
        assertEquals("bankpay://pay?o=1", i.dataString)
        assertNull(i.component)
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test fun intentUrl_appMissing_loadsWebFallbackElseOpensStorePage() {
        appsMissing()
        val fallback = "https://m.bank.com/pay"
        // With the app missing, the decoded browser_fallback_url is loaded in the WebView instead
        // of starting anything.
        assertTrue(handle("intent://pay#Intent;scheme=bankpay;package=com.bank;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, shadowOf(web).lastLoadedUrl)
        assertNull(started())

        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.bank"))
        // Registers a store activity for the market URI only, so that one intent resolves while
        // the bank app still does not.
        shadowOf(app.packageManager).addResolveInfoForIntent(market, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Details" }
        })
        // A javascript: fallback is never loaded, so the helper falls through to the store page.
        val noWebFallback = "intent://pay#Intent;scheme=bankpay;package=com.bank;S.browser_fallback_url=javascript%3Ax();end"
        // With store off the URL is still reported as handled, but nothing is started.
        assertTrue(handle(noWebFallback, store = false))
        assertNull(started())
        assertTrue(handle(noWebFallback))
        assertEquals("market://details?id=com.bank", started()!!.dataString)
        // The WebView still holds the earlier fallback page, which shows that the javascript:
        // fallback was not loaded.
        assertEquals(fallback, shadowOf(web).lastLoadedUrl)
    }

    @Test fun otherScheme_startsItsApp_missingAppIsSwallowed() {
        assertTrue(handle("kakaotalk://auth?x=1"))
        val i = started()!!
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals("kakaotalk://auth?x=1", i.dataString)
        appsMissing()
        // When the app is missing, the failed start is not thrown, and the URL still counts as
        // handled.
        assertTrue(handle("kakaotalk://auth?x=1"))
        assertNull(started())
    }
}
