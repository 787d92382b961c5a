package kr.evrorel.qrwidget.web

import android.net.Uri
import java.util.Locale

/**
 * Classifies the pages a session WebView lands on.
 */
object PhoenixUrls {

    private const val SITE_HOST = "phoenixhnr.co.kr"

    /** Identity-check (본인인증) services the site hands over to, matched in the lowercased URL. */
    private val CERT_KEYWORDS = listOf("checkplus", "niceid", "kmcert", "kmcis", "okname", "/ipin", "/cert")

    private fun parts(url: String): Pair<String, String>? {
        if (url.isBlank()) return null
        val uri = runCatching { Uri.parse(url.trim()) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.US) ?: return null
        return host to (uri.path ?: "").lowercase(Locale.US).trimEnd('/')
    }

    private fun isSiteHost(host: String): Boolean = host == SITE_HOST || host.endsWith(".$SITE_HOST")

    /** The login page, `/page/login` or `/m/page/login`, the same test as the inspect script's. */
    fun isLoginUrl(url: String): Boolean = url.lowercase(Locale.US).contains("/page/login")

    /** The site's start page, where it lands after a login. */
    fun isMainUrl(url: String): Boolean {
        val (host, path) = parts(url) ?: return false
        return isSiteHost(host) && (path.isEmpty() || path == "/m" || path.endsWith("/page/main"))
    }

    /** The pass pages under `/m/page/mypage/`. */
    fun isMypageUrl(url: String): Boolean {
        val (host, path) = parts(url) ?: return false
        return isSiteHost(host) && path.startsWith("/m/page/mypage")
    }

    /** An identity-check page, on the site or at an outside verification service. */
    fun isCertOrExternalAuthUrl(url: String): Boolean {
        val lower = url.trim().lowercase(Locale.US)
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return false
        return CERT_KEYWORDS.any { lower.contains(it) }
    }
}
