/*
 * Persists the widget's settings, session state, cached update details and remote hotfix overrides
 * across two stores. The login ID and password go to a lazily built encrypted store, and every
 * other value goes to a plain private preferences file. Most setters write asynchronously with
 * apply(). The consent flag, the lock-screen flag and both credential-failure functions use
 * commit() instead. The effective* functions merge user settings with hotfix values, and they
 * accept a hotfix only when RemoteUpdateChecker's checks pass. A credential failure sets a block
 * flag that canAttemptAutoLogin honours until clearCredentialFailure runs.
 */
package kr.evrorel.qrwidget.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.time.LocalDate
import java.time.ZoneId
import kr.evrorel.qrwidget.BuildConfig
import kr.evrorel.qrwidget.update.AndroidUpdateInfo
import kr.evrorel.qrwidget.update.RemoteUpdateChecker

@Suppress("DEPRECATION")
class AppPrefs(context: Context) {

    /**
     * The application context is kept rather than the passed context, so an instance never holds
     * an Activity alive; every store is opened through it.
     */
    private val appContext = context.applicationContext

    private val uiPrefs: SharedPreferences =
        appContext.getSharedPreferences(UI_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Built on the first read or write of userId or userPw, so key setup and any recovery run only
     * when credentials are touched; the result is then reused for the life of this instance.
     */
    private val securePrefs: SharedPreferences by lazy {
        createSecurePrefsWithRecovery()
    }

    /** Secure 저장소 생성 실패 시 삭제 후 재시도, 그래도 실패하면 일반 저장소로 대체 */
    private fun createSecurePrefsWithRecovery(): SharedPreferences {
        return try {
            buildEncryptedPrefs()
        } catch (_: Exception) {
            // 기존 암호화 파일 삭제 후 재시도 (키 분실 복구)
            runCatching {
                // Deleting the encrypted file discards any stored ID and password, so after
                // recovery both read as empty until entered again.
                appContext.deleteSharedPreferences(SECURE_PREFS_NAME)
            }
            // Second attempt on a freshly deleted file; if it also throws, credentials are read
            // from and written to the separate plain file instead of the encrypted one.
            try {
                buildEncryptedPrefs()
            } catch (_: Exception) {
                // 최종 fallback: 일반 SharedPreferences (로그인 기능이 최소한 동작)
                appContext.getSharedPreferences(SECURE_FALLBACK_NAME, Context.MODE_PRIVATE)
            }
        }
    }

    private fun buildEncryptedPrefs(): SharedPreferences {
        // The master key is created in the Android Keystore on first use and loaded on later
        // calls; keys are encrypted with AES-SIV, which is deterministic so lookups by key name
        // still work, and values with AES-GCM.
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        return EncryptedSharedPreferences.create(
            appContext,
            SECURE_PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    var loginMode: LoginMode
        get() = runCatching {
            // An unknown or corrupted stored name makes valueOf throw; runCatching maps that to
            // ID_PW, the same default used when nothing is stored, and renaming an enum constant
            // has the same effect on saved values.
            LoginMode.valueOf(uiPrefs.getString(KEY_LOGIN_MODE, LoginMode.ID_PW.name) ?: LoginMode.ID_PW.name)
        }.getOrDefault(LoginMode.ID_PW)
        set(value) = uiPrefs.edit().putString(KEY_LOGIN_MODE, value.name).apply()

    /**
     * The ID is trimmed on write so stray spaces never reach the login, while the password below
     * is stored exactly as typed, spaces included.
     */
    var userId: String
        get() = securePrefs.getString(KEY_USER_ID, "") ?: ""
        set(value) = securePrefs.edit().putString(KEY_USER_ID, value.trim()).apply()

    var userPw: String
        get() = securePrefs.getString(KEY_USER_PW, "") ?: ""
        set(value) = securePrefs.edit().putString(KEY_USER_PW, value).apply()

    /**
     * A stored blank value, for example a saved string of spaces that trims to empty, reads back
     * as the built-in history address, so this getter never returns blank.
     */
    var targetUrl: String
        get() = uiPrefs.getString(KEY_TARGET_URL, "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark")
            .takeUnless { it.isNullOrBlank() }
            ?: "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark"
        set(value) = uiPrefs.edit().putString(KEY_TARGET_URL, value.trim()).apply()

    /**
     * Blank means no user override, in which case effectiveQrSelector falls back to the hotfix
     * selector.
     */
    var customQrSelector: String
        get() = uiPrefs.getString(KEY_CUSTOM_SELECTOR, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_CUSTOM_SELECTOR, value.trim()).apply()

    var tapQrRefreshesInPlace: Boolean
        get() = uiPrefs.getBoolean(KEY_TAP_IN_PLACE, true)
        set(value) = uiPrefs.edit().putBoolean(KEY_TAP_IN_PLACE, value).apply()

    /**
     * Clamped to 10..60 on both write and read, so even a stored value written elsewhere reads in
     * range: writing 5 stores 10, writing 90 stores 60, and an unset key reads 20.
     */
    var liveRefreshSeconds: Int
        get() = uiPrefs.getInt(KEY_LIVE_SECONDS, 20).coerceIn(10, 60)
        set(value) = uiPrefs.edit().putInt(KEY_LIVE_SECONDS, value.coerceIn(10, 60)).apply()

    var widgetState: WidgetState
        get() = runCatching {
            // Same recovery as loginMode: an unreadable stored name reads as NEED_SETUP instead of
            // throwing.
            WidgetState.valueOf(uiPrefs.getString(KEY_WIDGET_STATE, WidgetState.NEED_SETUP.name) ?: WidgetState.NEED_SETUP.name)
        }.getOrDefault(WidgetState.NEED_SETUP)
        set(value) = uiPrefs.edit().putString(KEY_WIDGET_STATE, value.name).apply()

    var statusMessage: String
        get() = uiPrefs.getString(KEY_STATUS_MSG, "터치하여 계정 설정") ?: "터치하여 계정 설정"
        set(value) = uiPrefs.edit().putString(KEY_STATUS_MSG, value).apply()

    var lastQrSavedEpochMs: Long
        get() = uiPrefs.getLong(KEY_LAST_QR_MS, 0L)
        set(value) = uiPrefs.edit().putLong(KEY_LAST_QR_MS, value).apply()

    /** KST 기준 마지막 검증 성공 날짜 (yyyy-MM-dd) */
    var lastVerifiedDateKst: String
        get() = uiPrefs.getString(KEY_VERIFIED_DATE, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_VERIFIED_DATE, value).apply()

    /**
     * Negative writes through this setter become 0, but the getter does not clamp;
     * recordCredentialFailure zeroes this key directly.
     */
    var liveRemainingSeconds: Int
        get() = uiPrefs.getInt(KEY_LIVE_REMAINING, 0)
        set(value) = uiPrefs.edit().putInt(KEY_LIVE_REMAINING, value.coerceAtLeast(0)).apply()

    /** 잘못된 ID/PW 로 인증 실패가 판정된 상태 플래그 */
    var authFailedBlocked: Boolean
        get() = uiPrefs.getBoolean(KEY_AUTH_FAILED_BLOCKED, false)
        set(value) = uiPrefs.edit().putBoolean(KEY_AUTH_FAILED_BLOCKED, value).apply()

    /**
     * Filled by recordCredentialFailure, with a default text when the message is blank, and
     * emptied by clearCredentialFailure.
     */
    var authFailureMessage: String
        get() = uiPrefs.getString(KEY_AUTH_FAILURE_MSG, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AUTH_FAILURE_MSG, value).apply()

    /** 개인정보 처리방침 동의 여부. commit() 으로 동기 기록한다. */
    var privacyConsentAccepted: Boolean
        get() = uiPrefs.getBoolean(KEY_PRIVACY_CONSENT, false)
        set(value) {
            uiPrefs.edit().putBoolean(KEY_PRIVACY_CONSENT, value).commit()
        }

    /** 잠금화면 QR 표시 기능 사용자 설정 (기본 OFF) */
    var lockScreenBarEnabled: Boolean
        get() = uiPrefs.getBoolean(KEY_LOCK_BAR_ENABLED, false)
        set(value) {
            // commit() blocks the calling thread until the file is written, so this setter should
            // not be used on a path that must not wait on disk.
            uiPrefs.edit().putBoolean(KEY_LOCK_BAR_ENABLED, value).commit()
        }

    /*
     * 자동 업데이트 정보
     */

    /** 마지막 업데이트 확인 시각 */
    var lastUpdateCheckMs: Long
        get() = uiPrefs.getLong(KEY_LAST_UPDATE_CHECK_MS, 0L)
        set(value) = uiPrefs.edit().putLong(KEY_LAST_UPDATE_CHECK_MS, value).apply()

    /** 마지막 확인에서 발견한 업데이트 versionCode (0 이면 없음) */
    var availableUpdateCode: Int
        get() = uiPrefs.getInt(KEY_AVAIL_UPDATE_CODE, 0)
        set(value) = uiPrefs.edit().putInt(KEY_AVAIL_UPDATE_CODE, value).apply()

    /** 업데이트 버전 이름 (비어 있으면 "v{code}" 로 표시) */
    var availableUpdateName: String
        get() = uiPrefs.getString(KEY_AVAIL_UPDATE_NAME, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AVAIL_UPDATE_NAME, value).apply()

    /** APK 다운로드 URL */
    var availableApkUrl: String
        get() = uiPrefs.getString(KEY_AVAIL_APK_URL, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AVAIL_APK_URL, value).apply()

    /** 보조 APK 다운로드 URL */
    var availableFallbackApkUrl: String
        get() = uiPrefs.getString(KEY_AVAIL_FALLBACK_APK_URL, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AVAIL_FALLBACK_APK_URL, value).apply()

    /** APK SHA-256 (hex) */
    var availableApkSha256: String
        get() = uiPrefs.getString(KEY_AVAIL_APK_SHA256, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AVAIL_APK_SHA256, value).apply()

    /** 릴리스 노트 (UI 표시용) */
    var availableReleaseNotes: String
        get() = uiPrefs.getString(KEY_AVAIL_RELEASE_NOTES, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_AVAIL_RELEASE_NOTES, value).apply()

    /** 사용자가 넘긴 업데이트 versionCode */
    var dismissedUpdateCode: Int
        get() = uiPrefs.getInt(KEY_DISMISSED_UPDATE_CODE, 0)
        set(value) = uiPrefs.edit().putInt(KEY_DISMISSED_UPDATE_CODE, value).apply()

    /** 캐시된 업데이트 정보를 비운다 */
    fun clearAvailableUpdate() {
        // All six cached fields are reset in one editor, so hasPendingUpdate turns false and
        // readers never see a mix of old and cleared values; dismissedUpdateCode and
        // lastUpdateCheckMs are left untouched.
        uiPrefs.edit()
            .putInt(KEY_AVAIL_UPDATE_CODE, 0)
            .putString(KEY_AVAIL_UPDATE_NAME, "")
            .putString(KEY_AVAIL_APK_URL, "")
            .putString(KEY_AVAIL_FALLBACK_APK_URL, "")
            .putString(KEY_AVAIL_APK_SHA256, "")
            .putString(KEY_AVAIL_RELEASE_NOTES, "")
            .apply()
    }

    /*
     * hotfix 원격 설정 — 앱 업데이트 없이 URL/셀렉터 교체.
     * 안전 검증(RemoteUpdateChecker)을 통과한 값만 effective* 에서 사용한다.
     */

    /** 스노우파크 이력 URL */
    var hotfixSnowparkUrl: String
        get() = uiPrefs.getString(KEY_HOTFIX_SNOWPARK_URL, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_HOTFIX_SNOWPARK_URL, value.trim()).apply()

    /** 가족 이력 URL */
    var hotfixFamilyUrl: String
        get() = uiPrefs.getString(KEY_HOTFIX_FAMILY_URL, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_HOTFIX_FAMILY_URL, value.trim()).apply()

    /** ID_PW 로그인 URL */
    var hotfixLoginUrl: String
        get() = uiPrefs.getString(KEY_HOTFIX_LOGIN_URL, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_HOTFIX_LOGIN_URL, value.trim()).apply()

    /** 로그인 API path (예: "/api/member/login") */
    var hotfixLoginApiPath: String
        get() = uiPrefs.getString(KEY_HOTFIX_LOGIN_API_PATH, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_HOTFIX_LOGIN_API_PATH, value.trim()).apply()

    /** QR 셀렉터 — 사용자가 직접 설정한 값이 없을 때 사용 */
    var hotfixQrSelector: String
        get() = uiPrefs.getString(KEY_HOTFIX_QR_SELECTOR, "") ?: ""
        set(value) = uiPrefs.edit().putString(KEY_HOTFIX_QR_SELECTOR, value.trim()).apply()

    /**
     * 현재 유효한 로그인 URL. hotfix 값이 안전 검증을 통과하면 사용, 아니면 기본값.
     */
    fun effectiveLoginUrl(): String {
        // Any hotfix string that RemoteUpdateChecker.isSafePhoenixUrl rejects yields the built-in
        // login page address instead.
        val hf = hotfixLoginUrl
        return if (RemoteUpdateChecker.isSafePhoenixUrl(hf)) hf else "https://phoenixhnr.co.kr/m/page/login"
    }

    /**
     * 현재 유효한 로그인 API path.
     */
    fun effectiveLoginApiPath(): String {
        // Same pattern for the API path: a hotfix rejected by isSafeRelativeApiPath falls back to
        // the built-in path.
        val hf = hotfixLoginApiPath
        return if (RemoteUpdateChecker.isSafeRelativeApiPath(hf)) hf else "/api/member/login"
    }

    /**
     * 현재 유효한 타겟 URL.
     * targetUrl 이 기본 스노우파크/가족 URL 인 경우에만 hotfix 값 우선 적용.
     * (그 외 커스텀 URL 은 그대로 사용)
     */
    fun effectiveTargetUrl(): String {
        // Comparison is exact equality with the stored, trimmed value, so a user URL that differs
        // only by a trailing slash or a query is treated as custom and is never replaced by a
        // hotfix.
        val userUrl = targetUrl
        val isDefault = userUrl == "https://phoenixhnr.co.kr/m/page/mypage/history/snowpark"
        // Each branch falls through to userUrl when its hotfix fails the check, so a rejected
        // hotfix leaves the saved target in use.
        if (isDefault) {
            val hfSnowpark = hotfixSnowparkUrl
            if (RemoteUpdateChecker.isSafePhoenixUrl(hfSnowpark)) return hfSnowpark
        } else if (userUrl == "https://phoenixhnr.co.kr/m/page/mypage/history/family") {
            val hfFamily = hotfixFamilyUrl
            if (RemoteUpdateChecker.isSafePhoenixUrl(hfFamily)) return hfFamily
        }
        return userUrl
    }

    /**
     * 현재 유효한 QR 셀렉터.
     * 사용자 직접 입력 > hotfix 값.
     */
    fun effectiveQrSelector(): String {
        // A blank user selector yields the hotfix selector, which can itself be empty; neither
        // value is validated here.
        val userSelector = customQrSelector
        if (userSelector.isNotBlank()) return userSelector
        return hotfixQrSelector
    }

    /**
     * 저장된 업데이트 versionCode 가 현재 앱 versionCode(BuildConfig.VERSION_CODE)보다 큰가?
     */
    fun hasPendingUpdate(): Boolean {
        // Example: cached code 42 with VERSION_CODE 41 is pending; after clearAvailableUpdate the
        // cached code is 0 and nothing is pending. dismissedUpdateCode is not consulted here.
        return availableUpdateCode > BuildConfig.VERSION_CODE
    }

    /**
     * 캐시된 업데이트 정보를 [AndroidUpdateInfo] 로 꺼낸다.
     * SHA-256 이 유효하고 APK URL 이 하나 이상 있어야 한다.
     */
    fun getCachedAvailableUpdateOrNull(): AndroidUpdateInfo? {
        // Checks run in order and any failure returns null rather than a partial object: no
        // pending code, a SHA-256 that fails isValidSha256Hex, or both URLs blank.
        if (!hasPendingUpdate()) return null
        val sha = availableApkSha256
        if (!RemoteUpdateChecker.isValidSha256Hex(sha)) return null
        val primary = availableApkUrl
        val fallback = availableFallbackApkUrl
        // Only both URLs being blank is rejected here; one may be empty and neither is checked for
        // form. A blank name becomes "v" plus the code, e.g. v42.
        if (primary.isBlank() && fallback.isBlank()) return null
        return AndroidUpdateInfo(
            versionCode = availableUpdateCode,
            versionName = availableUpdateName.ifBlank { "v${availableUpdateCode}" },
            apkUrl = primary,
            fallbackApkUrl = fallback,
            sha256 = sha,
            releaseNotes = availableReleaseNotes
        )
    }

    /** 로그인 방식별로 자동 세션에 필요한 정보가 갖춰졌는가? */
    fun isReadyForAutoSession(): Boolean {
        // The when is exhaustive over LoginMode, so adding a mode forces a decision here; KAKAO
        // and NAVER need no stored credentials and always count as ready.
        return when (loginMode) {
            LoginMode.ID_PW -> userId.isNotBlank() && userPw.isNotBlank()
            LoginMode.KAKAO, LoginMode.NAVER -> true
        }
    }

    /** 자동 로그인 시도가 가능한가? (인증 실패 차단 상태가 아니어야 함) */
    fun canAttemptAutoLogin(): Boolean {
        // The block flag survives restarts until clearCredentialFailure runs, so after a rejected
        // password automatic logins stop even though an ID and password are still stored.
        return isReadyForAutoSession() && !authFailedBlocked
    }

    fun recordCredentialFailure(message: String) {
        // A blank or whitespace-only message is replaced by a default mismatch text.
        val safe = message.trim().ifBlank { "아이디 또는 비밀번호가 일치하지 않습니다." }
        // A single commit() writes the block flag, message, AUTH_ERROR state, zero remaining
        // seconds and status text together, so the widget sees a consistent error state that is
        // already on disk when this returns.
        uiPrefs.edit()
            .putBoolean(KEY_AUTH_FAILED_BLOCKED, true)
            .putString(KEY_AUTH_FAILURE_MSG, safe)
            .putString(KEY_WIDGET_STATE, WidgetState.AUTH_ERROR.name)
            .putInt(KEY_LIVE_REMAINING, 0)
            .putString(KEY_STATUS_MSG, "비밀번호 확인 필요 (자동로그인 중지됨)")
            .commit()
    }

    fun clearCredentialFailure() {
        // Only the flag and message are reset; widget state, status text and remaining seconds
        // stay as recordCredentialFailure left them until other code overwrites them.
        uiPrefs.edit()
            .putBoolean(KEY_AUTH_FAILED_BLOCKED, false)
            .putString(KEY_AUTH_FAILURE_MSG, "")
            .commit()
    }

    /** 검증 성공 도장: KST 기준 오늘 날짜 저장 */
    fun markVerifiedTodayKst() {
        // Stores the same ISO date string that isVerifiedToday compares against.
        lastVerifiedDateKst = todayKstString()
    }

    /** KST 기준 오늘 날짜 (yyyy-MM-dd) */
    fun todayKstString(): String =
        LocalDate.now(ZoneId.of("Asia/Seoul")).toString()

    /** KST 기준으로 오늘 이미 검증을 통과했는가? */
    fun isVerifiedToday(): Boolean {
        // Both sides are ISO yyyy-MM-dd strings for Seoul, so the result flips at Seoul midnight
        // whatever the device time zone is; an empty stored date never matches.
        return lastVerifiedDateKst == todayKstString()
    }

    companion object {
        /**
         * Three distinct files: the plain UI store, the encrypted credential file that recovery
         * may delete, and the plain credential fallback.
         */
        private const val UI_PREFS_NAME = "phoenix_ui_prefs"
        private const val SECURE_PREFS_NAME = "phoenix_secure_prefs"
        /** Secure 저장소 생성 실패 시 사용하는 비암호화 대체 저장소 (로그인 기능 유지용) */
        private const val SECURE_FALLBACK_NAME = "phoenix_secure_fallback"

        /**
         * These key strings are what is written to disk; renaming one makes values saved under the
         * old name unreadable, and the getters then return their defaults.
         */
        private const val KEY_LOGIN_MODE = "login_mode"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_PW = "user_pw"
        private const val KEY_TARGET_URL = "target_url"
        private const val KEY_CUSTOM_SELECTOR = "custom_qr_selector"
        private const val KEY_TAP_IN_PLACE = "tap_qr_in_place"
        private const val KEY_LIVE_SECONDS = "live_refresh_seconds"
        private const val KEY_WIDGET_STATE = "widget_state"
        private const val KEY_STATUS_MSG = "status_message"
        private const val KEY_LAST_QR_MS = "last_qr_saved_ms"
        private const val KEY_VERIFIED_DATE = "last_verified_date_kst"
        private const val KEY_LIVE_REMAINING = "live_remaining_seconds"
        private const val KEY_AUTH_FAILED_BLOCKED = "auth_failed_blocked"
        private const val KEY_AUTH_FAILURE_MSG = "auth_failure_message"
        private const val KEY_PRIVACY_CONSENT = "privacy_consent_accepted"
        private const val KEY_LOCK_BAR_ENABLED = "lock_screen_bar_enabled"

        private const val KEY_LAST_UPDATE_CHECK_MS = "last_update_check_ms"
        /**
         * Update cache keys; clearAvailableUpdate resets all of them except the dismissed code and
         * the last check time.
         */
        private const val KEY_AVAIL_UPDATE_CODE = "avail_update_code"
        private const val KEY_AVAIL_UPDATE_NAME = "avail_update_name"
        private const val KEY_AVAIL_APK_URL = "avail_apk_url"
        private const val KEY_AVAIL_FALLBACK_APK_URL = "avail_fallback_apk_url"
        private const val KEY_AVAIL_APK_SHA256 = "avail_apk_sha256"
        private const val KEY_AVAIL_RELEASE_NOTES = "avail_release_notes"
        private const val KEY_DISMISSED_UPDATE_CODE = "dismissed_update_code"

        // hotfix 원격 설정 키
        private const val KEY_HOTFIX_SNOWPARK_URL = "hotfix_snowpark_url"
        /**
         * Hotfix keys hold remote override values; effective* functions read them only after they
         * pass validation.
         */
        private const val KEY_HOTFIX_FAMILY_URL = "hotfix_family_url"
        private const val KEY_HOTFIX_LOGIN_URL = "hotfix_login_url"
        private const val KEY_HOTFIX_LOGIN_API_PATH = "hotfix_login_api_path"
        private const val KEY_HOTFIX_QR_SELECTOR = "hotfix_qr_selector"
    }
}
