/*
 * Table test of the PhoenixUrls predicates: check asserts that each URL in yes gives true and each
 * in no gives false, and uses the URL as the failure message. The cases fix paths as matched
 * without regard to case, hosts as matched only exactly or with www and never as a prefix or
 * suffix of a longer name, and intent URLs as not identity pages.
 */
package kr.evrorel.qrwidget.web

import kr.evrorel.qrwidget.web.PhoenixUrls.isCertOrExternalAuthUrl
import kr.evrorel.qrwidget.web.PhoenixUrls.isLoginUrl
import kr.evrorel.qrwidget.web.PhoenixUrls.isMainUrl
import kr.evrorel.qrwidget.web.PhoenixUrls.isMypageUrl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoenixUrlsTest {
    private val site = "https://phoenixhnr.co.kr"

    private fun check(rule: (String) -> Boolean, yes: List<String>, no: List<String>) {
        yes.forEach { assertEquals(it, true, rule(it)) }
        no.forEach { assertEquals(it, false, rule(it)) }
    }

    @Test fun classifiesSitePages() {
        // Login matches with or without the /m prefix, in any case and with a query string.
        check(::isLoginUrl, listOf("$site/page/login", "$site/M/Page/Login?ret=x"), listOf("$site/m/page/main", ""))
        check(::isMainUrl, listOf(site, "$site/m/", "https://www.phoenixhnr.co.kr/m/page/main"),
            listOf("https://xphoenixhnr.co.kr/m/page/main", "https://phoenixhnr.co.kr.evil.kr/", "$site/m/page/login", "main"))
        // Mypage needs both the site host and the /m/page prefix.
        check(::isMypageUrl, listOf("$site/m/page/mypage/history/snowpark"),
            listOf("https://evil.kr/m/page/mypage/x", "$site/m/page/main", "$site/page/mypage/x"))
    }

    @Test fun spotsIdentityCheckPages() {
        check(::isCertOrExternalAuthUrl, listOf("https://nice.checkplus.co.kr/CheckPlusSafeModel", "$site/m/cert/start"),
            listOf("intent://checkplus#Intent;end", "$site/m/page/mypage/history/snowpark"))
    }
}
