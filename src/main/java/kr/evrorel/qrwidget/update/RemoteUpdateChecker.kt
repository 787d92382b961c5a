/*
 * Checks a remote JSON manifest for a newer Android build and for hotfix link settings, and
 * downloads and hash-checks the APK it offers. checkInBackground throttles itself with a six-hour
 * interval kept in AppPrefs. On the single background thread it fetches the primary manifest, then
 * the fallback, and parses it through parseManifestJson, whose validators blank out or replace
 * rejected fields. It then stores hotfix values and the offered update in prefs and refreshes the
 * widgets. downloadAndVerifyApk runs on the same thread: it writes a .part file, checks its
 * SHA-256 against the manifest, and renames it to the APK that buildInstallIntent exposes through
 * a FileProvider URI.
 */
package kr.evrorel.qrwidget.update

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import kr.evrorel.qrwidget.BuildConfig
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors

/**
 * 피닉스패스 OTA — `version.json` 자동 업데이트 체커.
 *
 * - 백그라운드에서만 실행하며 6시간 주기 조건부 체크를 합니다.
 * - 저장된 PIN/로그인 정보는 읽거나 전송하지 않습니다.
 * - APK 다운로드 시 SHA-256 무결성 검증이 필수입니다.
 */
object RemoteUpdateChecker {

    /**
     * The JVM system property `qrwidget.updateServer` (e.g. `https://localhost:8443`, the
     * stand-in in stubs/) points both manifest addresses at one server; unset, they stay as built.
     */
    val PRIMARY_MANIFEST_URL: String
        get() = System.getProperty("qrwidget.updateServer")?.let { "$it/version.json" }
            ?: "https://updates-primary.example/version.json"
    /**
     * The system property is read on every access, so setting it at run time changes the addresses
     * used by the next check; the fallback manifest sits under a /fallback segment of the same
     * server.
     */
    val FALLBACK_MANIFEST_URL: String
        get() = System.getProperty("qrwidget.updateServer")?.let { "$it/fallback/version.json" }
            ?: "https://updates-fallback.example/version.json"

    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms.
     */
    const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L

    /**
     * A single thread, so manifest checks and APK downloads run one at a time in submit order, and
     * the shared .part and final APK files are never written by two tasks at once.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Every caller callback is posted through this handler, so UI code in callbacks runs on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Exactly 64 hex digits in either case, anchored at both ends, so longer or shorter strings
     * fail.
     */
    private val SHA256_REGEX = Regex("^[0-9a-fA-F]{64}$")

    /** 피닉스패스 공식 도메인만 허용. */
    fun isSafePhoenixUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            // A malformed string makes URI throw URISyntaxException, which the catch below turns
            // into false.
            val uri = URI(url.trim())
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            // Rejects URLs that carry credentials before the host, so a host name cannot be hidden
            // behind a user-info part.
            if (!uri.rawUserInfo.isNullOrEmpty()) return false
            // Opaque or host-less URIs give a null host and are rejected; Locale.US keeps
            // lowercasing independent of the device locale.
            val host = uri.host?.lowercase(Locale.US) ?: return false
            // Either an exact host match or a subdomain; the leading dot stops a host that merely
            // ends with the same letters from matching.
            host == "phoenixhnr.co.kr" || host.endsWith(".phoenixhnr.co.kr")
        } catch (_: Exception) {
            false
        }
    }

    /**
     * APK 다운로드 URL — 호스트가 있는 HTTPS만 허용.
     */
    fun isSafeHttpsDownloadUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            // Same scheme and user-info checks as isSafePhoenixUrl, but any non-blank host passes.
            val uri = URI(url.trim())
            if (!uri.scheme.equals("https", ignoreCase = true)) return false
            if (!uri.rawUserInfo.isNullOrEmpty()) return false
            val host = uri.host ?: return false
            host.isNotBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 동적 로그인 API 경로 — 같은 피닉스패스 오리진 기준 절대 경로만 허용.
     * (외부 호스트/스킴 주입 방지)
     */
    fun isSafeRelativeApiPath(path: String?): Boolean {
        if (path.isNullOrBlank()) return false
        val p = path.trim()
        // A leading "//" would be read as a protocol-relative reference to another host, so it is
        // refused.
        if (!p.startsWith("/") || p.startsWith("//")) return false
        // An embedded scheme anywhere in the path is refused as well.
        if (p.contains("://")) return false
        // Trimming only removed outer whitespace; any interior space, tab or newline still fails
        // here.
        return p.none { it.isWhitespace() }
    }

    /**
     * Surrounding whitespace is tolerated because the value is trimmed before matching.
     */
    fun isValidSha256Hex(hex: String?): Boolean {
        if (hex.isNullOrBlank()) return false
        return SHA256_REGEX.matches(hex.trim())
    }

    /** `version.json` 본문 파싱 (도메인·해시 검증 게이트 포함). */
    fun parseManifestJson(jsonText: String): RemoteManifest {
        // Non-object text makes JSONObject throw; checkInBackground catches it and moves on to the
        // next manifest URL.
        val root = JSONObject(jsonText)
        val androidObj = root.optJSONObject("android")
            ?: throw IllegalArgumentException("Missing android block in version.json")

        // A missing versionCode becomes 0.
        val versionCode = androidObj.optInt("versionCode", 0)
        val versionName = androidObj.optString("versionName", "").trim()

        val apkUrl = androidObj.optString("apkUrl", "").trim()
        val fallbackApkUrl = androidObj.optString("fallbackApkUrl", "").trim()
        // Lowercased so the stored hash has one form; verifySha256 compares case-insensitively
        // anyway.
        val sha256 = androidObj.optString("sha256", "").trim().lowercase(Locale.US)
        val releaseNotes = androidObj.optString("releaseNotes", "").trim()

        // A rejected URL becomes an empty string instead of failing the whole parse; both URLs
        // empty means no update is offered.
        val safeApkUrl = when {
            isSafeHttpsDownloadUrl(apkUrl) -> apkUrl
            else -> ""
        }
        val safeFallbackUrl = when {
            isSafeHttpsDownloadUrl(fallbackApkUrl) -> fallbackApkUrl
            else -> ""
        }
        // An invalid hash becomes empty, which later fails isValidSha256Hex and blocks both the
        // offer and the download.
        val safeSha256 = if (isValidSha256Hex(sha256)) sha256 else ""

        val android = AndroidUpdateInfo(
            versionCode = versionCode,
            versionName = versionName,
            apkUrl = safeApkUrl,
            fallbackApkUrl = safeFallbackUrl,
            sha256 = safeSha256,
            releaseNotes = releaseNotes
        )

        // Stays null when the manifest has no hotfix block; checkInBackground then leaves the
        // saved hotfix prefs unchanged.
        var hotfix: HotfixConfig? = null
        val hotfixObj = root.optJSONObject("hotfix")
        if (hotfixObj != null) {
            val snowUrl = hotfixObj.optString("snowparkPassUrl", "").trim()
            val famUrl = hotfixObj.optString("familyPassUrl", "").trim()
            val loginUrl = hotfixObj.optString("loginUrl", "").trim()
            val loginApi = hotfixObj.optString("loginApiPath", "").trim()
            val qrSel = hotfixObj.optString("customQrSelector", "").trim()
            // The QR selector is not validated, only cut to 120 characters.
            hotfix = HotfixConfig(
                configRevision = hotfixObj.optInt("configRevision", 0),
                snowparkPassUrl = when {
                    // An empty or rejected value falls back to the built-in default, not to the
                    // previously saved one, so a hotfix block missing a key resets that setting.
                    isSafePhoenixUrl(snowUrl) -> snowUrl
                    else -> "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark"
                },
                familyPassUrl = when {
                    isSafePhoenixUrl(famUrl) -> famUrl
                    else -> "https://phoenixhnr.co.kr/m/page/mypage/history/family"
                },
                loginUrl = when {
                    isSafePhoenixUrl(loginUrl) -> loginUrl
                    else -> "https://phoenixhnr.co.kr/m/page/login"
                },
                loginApiPath = when {
                    // Only a same-origin absolute path is kept; otherwise the default login path
                    // is used.
                    isSafeRelativeApiPath(loginApi) -> loginApi
                    else -> "/api/member/login"
                },
                customQrSelector = qrSel.take(120)
            )
        }
        return RemoteManifest(android, hotfix)
    }

    /** 파일의 SHA-256 해시를 소문자 16진 문자열로 계산합니다. */
    fun computeSha256Hex(file: File): String {
        // Reads the file in 16 KiB chunks, so a large APK is never held in memory whole.
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream; the n <= 0 test stops the loop there.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte gives two lowercase hex digits, e.g. 0x0A → "0a", giving 64 characters for the
        // 32-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun verifySha256(actualHex: String, expectedHex: String): Boolean {
        // Both values must be well-formed first, so two empty or malformed strings never compare
        // as equal.
        if (!isValidSha256Hex(actualHex) || !isValidSha256Hex(expectedHex)) return false
        return actualHex.trim().equals(expectedHex.trim(), ignoreCase = true)
    }

    /** 정적 자원 `version.json` 원격 파싱 + 패스 URL 동적 갱신 + 위젯 UI 트리거 */
    fun checkInBackground(
        context: Context,
        force: Boolean = false,
        onCompleteMain: ((AndroidUpdateInfo?, String?) -> Unit)? = null
    ) {
        val app = context.applicationContext
        val prefs = AppPrefs(app)
        val now = System.currentTimeMillis()

        // Example: last check 2 h ago gives 7,200,000 < 21,600,000, so the network is skipped and
        // the callback gets the cached update with no error; force bypasses this.
        if (!force && now - prefs.lastUpdateCheckMs < CHECK_INTERVAL_MS) {
            onCompleteMain?.let { cb ->
                val cached = prefs.getCachedAvailableUpdateOrNull()
                mainHandler.post { cb(cached, null) }
            }
            return
        }

        ioExecutor.execute {
            // 기본 매니페스트 + 폴백 (분 단위 캐시 무효화)
            val cacheBust = now / 60000L
            // cacheBust counts minutes since the epoch, so the query string changes once a minute
            // (now = 120,000 ms gives t=2), which defeats intermediate caches.
            val urls = listOf(
                "$PRIMARY_MANIFEST_URL?t=$cacheBust",
                "$FALLBACK_MANIFEST_URL?t=$cacheBust"
            )

            var manifest: RemoteManifest? = null
            var lastError: String? = null
            for (u in urls) {
                try {
                    // The first URL that both downloads and parses wins; a parse failure counts
                    // the same as a network failure, and only the last error message is kept.
                    manifest = parseManifestJson(fetchTextReadOnly(u))
                    break
                } catch (e: Exception) {
                    lastError = e.message ?: e.javaClass.simpleName
                }
            }

            val resolved = manifest
            // lastUpdateCheckMs is not touched on failure, so the next non-forced call retries
            // instead of waiting six hours.
            if (resolved == null) {
                onCompleteMain?.let { cb ->
                    mainHandler.post { cb(null, lastError ?: "버전 서버 연결 실패") }
                }
                return@execute
            }

            // The timestamp is taken after the fetch, not from the earlier now.
            prefs.lastUpdateCheckMs = System.currentTimeMillis()

            // 패스 링크 / Fallback 로그인 URL / API 경로 동적 갱신
            resolved.hotfix?.let { cfg ->
                prefs.hotfixSnowparkUrl = cfg.snowparkPassUrl
                prefs.hotfixFamilyUrl = cfg.familyPassUrl
                prefs.hotfixLoginUrl = cfg.loginUrl
                prefs.hotfixLoginApiPath = cfg.loginApiPath
                prefs.hotfixQrSelector = cfg.customQrSelector
            }

            val android = resolved.android
            // Offered only when versionCode exceeds the app's own, at least one download URL passed
            // validation, and the hash is 64 hex digits.
            val updateAvailable = android.versionCode > BuildConfig.VERSION_CODE &&
                (android.apkUrl.isNotBlank() || android.fallbackApkUrl.isNotBlank()) &&
                isValidSha256Hex(android.sha256)

            if (updateAvailable) {
                prefs.availableUpdateCode = android.versionCode
                prefs.availableUpdateName = android.versionName
                prefs.availableApkUrl = android.apkUrl
                prefs.availableFallbackApkUrl = android.fallbackApkUrl
                prefs.availableApkSha256 = android.sha256
                prefs.availableReleaseNotes = android.releaseNotes
                // Widgets are refreshed only when the stored update state changes.
                PhoenixQrWidgetProvider.updateAllWidgets(app)
            } else if (android.versionCode in 1..BuildConfig.VERSION_CODE) {
                prefs.clearAvailableUpdate()
                PhoenixQrWidgetProvider.updateAllWidgets(app)
            }

            onCompleteMain?.let { cb ->
                mainHandler.post {
                    // The callback gets the info only when an update is offered; the error stays
                    // null even when nothing is offered.
                    cb(if (updateAvailable) android else null, null)
                }
            }
        }
    }

    /**
     * APK 다운로드 → 무결성(SHA-256) 검증.
     * [onCompleteMain]은 메인 스레드에서 호출됩니다.
     */
    fun downloadAndVerifyApk(
        context: Context,
        info: AndroidUpdateInfo,
        onProgressMain: (Int) -> Unit,
        onCompleteMain: (Result<File>) -> Unit
    ) {
        val app = context.applicationContext
        ioExecutor.execute {
            // The URLs are re-validated here because info is passed in by the caller. Empty
            // strings are filtered out, and distinct stops the same URL being downloaded twice.
            val candidates = listOf(info.apkUrl, info.fallbackApkUrl)
                .filter { isSafeHttpsDownloadUrl(it) }
                .distinct()

            if (candidates.isEmpty() || !isValidSha256Hex(info.sha256)) {
                mainHandler.post {
                    onCompleteMain(
                        Result.failure(
                            IllegalArgumentException("유효한 업데이트 주소 또는 해시 정보가 없습니다.")
                        )
                    )
                }
                return@execute
            }

            // The result of mkdirs is ignored; if the folder is missing, opening the output stream
            // throws, and that is caught per candidate.
            val updatesDir = File(app.cacheDir, "updates").apply { mkdirs() }
            val part = File(updatesDir, "LEON_QR_update.apk.part")
            val finalApk = File(updatesDir, "LEON_QR_update.apk")

            var lastError: Exception? = null

            for (url in candidates) {
                try {
                    // Removes a leftover partial file so each attempt starts from zero bytes.
                    if (part.exists()) part.delete()
                    downloadWithProgress(url, part) { pct ->
                        mainHandler.post { onProgressMain(pct) }
                    }
                    val actual = computeSha256Hex(part)
                    // A hash mismatch throws inside the try, so the loop moves on to the next
                    // candidate URL.
                    if (!verifySha256(actual, info.sha256)) {
                        part.delete()
                        throw SecurityException("APK 무결성(SHA-256) 검증에 실패했습니다.")
                    }
                    if (finalApk.exists()) finalApk.delete()
                    // renameTo can return false; copying and then deleting the part file gives the
                    // same end state.
                    if (!part.renameTo(finalApk)) {
                        part.copyTo(finalApk, overwrite = true)
                        part.delete()
                    }
                    mainHandler.post { onCompleteMain(Result.success(finalApk)) }
                    return@execute
                } catch (e: Exception) {
                    lastError = e
                    // Whatever step failed, the partial file is removed before the next candidate.
                    if (part.exists()) part.delete()
                }
            }

            // Reached only when every candidate failed; the error reported is the one from the
            // last URL tried.
            mainHandler.post {
                onCompleteMain(
                    Result.failure(lastError ?: RuntimeException("APK 다운로드에 실패했습니다."))
                )
            }
        }
    }

    fun buildInstallIntent(context: Context, apkFile: File): Intent {
        // getUriForFile throws IllegalArgumentException if the file is not under a path configured
        // for this authority.
        val apkUri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        return Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK allows starting it
            // from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun fetchTextReadOnly(urlStr: String): String {
        val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            useCaches = false
            instanceFollowRedirects = true
            connectTimeout = 6000
            readTimeout = 8000
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("User-Agent", "LeonQR-Updater/${BuildConfig.VERSION_NAME}")
        }
        try {
            val code = connection.responseCode
            // Any non-2xx status throws with a message such as "HTTP 404", which becomes lastError
            // in checkInBackground.
            if (code !in 200..299) {
                throw IllegalStateException("HTTP $code")
            }
            // Kotlin's bufferedReader decodes as UTF-8 by default.
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    private fun downloadWithProgress(
        urlStr: String,
        destFile: File,
        onProgress: (Int) -> Unit
    ) {
        val connection = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            useCaches = false
            instanceFollowRedirects = true
            connectTimeout = 10000
            readTimeout = 25000
            setRequestProperty("User-Agent", "LeonQR-Updater/${BuildConfig.VERSION_NAME}")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("다운로드 응답 오류 (HTTP $code)")
            }
            // contentLengthLong is -1 when the server sends no length; then no intermediate
            // progress is reported, only the final 100.
            val total = connection.contentLengthLong
            var read = 0L
            var lastPct = -1
            connection.inputStream.use { input ->
                destFile.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        output.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            // Example: 3,276,800 of 10,000,000 bytes gives 32; lastPct suppresses
                            // repeats, so the callback fires at most once per percentage.
                            val pct = ((read * 100L) / total).toInt().coerceIn(0, 100)
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                    output.flush()
                }
            }
            // Runs before the hash check, so a truncated or error-page body under 100,000 bytes
            // fails here, and progress never reaches 100 for it.
            if (read < 100_000L) {
                throw IllegalStateException("비정상적으로 작은 APK 파일입니다 ($read bytes)")
            }
            onProgress(100)
        } finally {
            connection.disconnect()
        }
    }
}
