/*
 * Drives the app's update check and APK download end to end against an HTTPS server started in
 * this process. The field initializers give each test a fresh server and its own copy of the built
 * APK. trustServer then installs a default socket factory whose only trusted certificate is that
 * server's, passes the server's base URL in a system property, empties FileProvider's root cache,
 * and sets consent and login mode in preferences; stopServer undoes all of this. Dialogs are found
 * by polling ShadowDialog's newest dialog with idleUntil, so each wait names the earlier dialog
 * that the new one must differ from.
 */
package kr.evrorel.qrwidget.update

import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.HexFormat
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kr.evrorel.qrwidget.R
import kr.evrorel.qrwidget.TestSupport.idleUntil
import kr.evrorel.qrwidget.data.AppPrefs
import kr.evrorel.qrwidget.data.LoginMode
import kr.evrorel.qrwidget.data.WidgetState
import kr.evrorel.qrwidget.ui.MainActivity
import kr.evrorel.qrwidget.widget.PhoenixQrWidgetProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The update check and the APK download end to end against the update-server stand-in (stubs/UpdateServer.java) over HTTPS. */
@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(app)
    /**
     * Kept before trustServer replaces the process-wide default, so that stopServer can put it
     * back; without this, later tests in the same JVM would keep trusting only this server.
     */
    private val oldSsl = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * Each test gets its own temp directory, because the tamper test appends a byte to the copy
     * and stopServer deletes the whole directory afterwards.
     */
    private val apk = Files.copy(Path.of("target/update-server/app-update.apk"), Files.createTempDirectory(Path.of("target/update-server"), "t").resolve("a.apk"))
    /**
     * Port 0 lets the system pick a free port, which baseUrl reads back from the bound address, so
     * no fixed port is needed.
     */
    private val server = UpdateServer.start(0, apk, Path.of("target/update-server/stub")) // no declared type: Kotlin in a named package resolves a default-package class in expressions only

    @Before
    fun trustServer() {
        // Reads the PEM certificate that the server exported next to its key store.
        val cert = Files.newInputStream(server.certificate()).use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // load(null) creates an empty key store, and the single entry makes the server's
        // self-signed certificate the only trust anchor.
        val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("stub", cert) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        // Connections that use the default factory from here on accept the localhost certificate,
        // which no public authority signed.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory)
        // The base URL includes the port that was picked at start; stopServer clears this property
        // together with the hotfix ones.
        System.setProperty("qrwidget.updateServer", server.baseUrl())
        // FileProvider keeps its roots in a static map; each Robolectric test has another cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        prefs.privacyConsentAccepted = true
        prefs.loginMode = LoginMode.KAKAO
    }

    @After
    fun stopServer() {
        server.stop()
        apk.parent.toFile().deleteRecursively()
        HttpsURLConnection.setDefaultSSLSocketFactory(oldSsl)
        // Clears every property the tests may set, so that hotfix overrides from one test do not
        // reach the JSON the next test's server builds.
        listOf("qrwidget.updateServer", "stub.hotfix.snowparkPassUrl", "stub.hotfix.familyPassUrl",
            "stub.hotfix.loginUrl", "stub.hotfix.customQrSelector").forEach { System.clearProperty(it) }
    }

    /**
     * setup() takes MainActivity through create, start and resume; settings = true puts
     * EXTRA_OPEN_SETTINGS in the intent, and settingsCheckUpdate relies on this to find the
     * settings dialog.
     */
    private fun launch(settings: Boolean = false) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_SETTINGS, settings)).setup().get()

    /**
     * Gives an empty string when the dialog has no message view, so a search for "" matches any
     * dialog.
     */
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)?.text?.toString().orEmpty()

    /** Waits for a dialog other than [prev] whose message holds [text]. */
    private fun awaitDialog(prev: Dialog?, text: String = ""): AlertDialog {
        // Polls until the newest dialog is an AlertDialog other than prev whose message contains
        // text; with the default empty text, any new alert dialog qualifies, such as the progress
        // one.
        assertTrue("dialog '$text'", idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)
            ?.let { it !== prev && it.message().contains(text) } == true })
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Opens settings, taps the check button and returns the offer that names 1.6.0, the version
     * name the server reads from the APK's badging.
     */
    private fun settingsCheckUpdate(): AlertDialog {
        prefs.lastUpdateCheckMs = System.currentTimeMillis() // no check at start: the button's forced one runs
        launch(settings = true)
        // Right after launch the settings dialog is the newest, and it is passed as prev so that
        // the offer must be a different dialog.
        val settings = ShadowDialog.getLatestDialog() as AlertDialog
        settings.findViewById<View>(R.id.btnCheckUpdate)!!.performClick()
        return awaitDialog(settings, "1.6.0")
    }

    @Test
    fun checkButtonOffersUpdateThenDownloadsVerifiesAndInstalls() {
        // A widget is placed before the check, so the assertion below can see it redrawn with the
        // update marker.
        prefs.widgetState = WidgetState.READY
        val widget = shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(PhoenixQrWidgetProvider::class.java, R.layout.widget_phoenix_qr)
        val offer = settingsCheckUpdate()
        // The hash of the APK bytes as lowercase hex, the form expected in availableApkSha256.
        val sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)))
        // Code 8 and name 1.6.0 come from the APK's badging, and the login URL from the server's
        // default hotfix values.
        assertEquals(listOf(8, "1.6.0", sha, "https://phoenixhnr.co.kr/m/page/login"),
            listOf(prefs.availableUpdateCode, prefs.availableUpdateName, prefs.availableApkSha256, prefs.hotfixLoginUrl))
        val status = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget).findViewById<TextView>(R.id.tvWidgetStatus)
        assertTrue(status.text.toString(), status.text.contains("업데이트"))

        // Accepting the offer starts the download, and the first new dialog after the offer is
        // taken as the progress dialog.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val progress = awaitDialog(offer)
        assertTrue(idleUntil { shadowOf(app).peekNextStartedActivity() != null })
        val install = shadowOf(app).nextStartedActivity
        // By the time the install intent has started, the progress dialog is already dismissed.
        assertFalse(progress.isShowing)
        // The APK is handed over as a content URI of the app's FileProvider with read permission
        // granted, because a file URI cannot be passed to another app on current Android.
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content", "kr.evrorel.qrwidget.fileprovider"),
            listOf(install.action, install.type, install.data?.scheme, install.data?.authority))
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Reading the file back through the provider shows that the download matches the served
        // APK byte for byte.
        assertArrayEquals(Files.readAllBytes(apk), app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun startCheckOffersAndLaterIsRememberedOnNextStart() {
        launch()
        // Choosing the negative button stores code 8 as dismissed, and this happens
        // asynchronously, so the test waits for it.
        awaitDialog(null, "1.6.0").getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertTrue(idleUntil { prefs.dismissedUpdateCode == 8 })
        // Forgets the recorded dialogs, so the second launch is judged on its own.
        ShadowDialog.reset()
        launch() // within 6 hours: the cached offer, already dismissed
        // The second launch comes within the check interval, so no dialog may appear; idleUntil is
        // expected to time out and return false.
        assertFalse(idleUntil(1000) { ShadowDialog.getLatestDialog() != null })
    }

    @Test
    fun tamperedDownloadAndUnreachableServerEndInFailureDialogs() {
        val offer = settingsCheckUpdate()
        Files.write(apk, byteArrayOf(0), StandardOpenOption.APPEND) // no longer the offered hash
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download fails hash verification, and the failure dialog names SHA-256.
        val failure = awaitDialog(offer, "SHA-256")
        // No install intent is started for a file that fails the check.
        assertNull(shadowOf(app).nextStartedActivity)
        // The bad file is deleted and leaves the updates directory empty; a non-null list also
        // shows that the directory was created.
        assertEquals(emptyList<String>(), File(app.cacheDir, "updates").list()!!.toList())

        server.stop() // primary and fallback both unreachable
        // The settings dialog is looked up among all shown dialogs, because the newest one is now
        // the failure dialog.
        val settings = ShadowDialog.getShownDialogs().first { it.findViewById<View>(R.id.btnCheckUpdate) != null }
        settings.findViewById<View>(R.id.btnCheckUpdate).performClick()
        val error = awaitDialog(failure)
        // The title reads "update check failed", and its message must not be blank.
        assertEquals("업데이트 확인 실패", error.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text)
        assertTrue(error.message().isNotBlank())
    }

    @Test
    fun hotfixValuesFromCheckDriveTheSessionAndUnsafeOnesAreRefused() {
        // The overrides are set before launch because the server builds its JSON on every request;
        // the family URL's host only begins with the site's domain, which is the unsafe value.
        System.setProperty("stub.hotfix.snowparkPassUrl", "https://m.phoenixhnr.co.kr/m/page/mypage/history/snowpark")
        System.setProperty("stub.hotfix.loginUrl", "https://m.phoenixhnr.co.kr/m/page/login")
        System.setProperty("stub.hotfix.customQrSelector", "#passQr canvas")
        System.setProperty("stub.hotfix.familyPassUrl", "https://phoenixhnr.co.kr.evil.example/m/page/mypage/history/family")
        val main = launch()
        awaitDialog(null, "1.6.0") // the start-up check has stored everything
        // The overridden login URL and selector, and the snowpark page as target, become the
        // effective values.
        assertEquals(listOf("https://m.phoenixhnr.co.kr/m/page/login", "#passQr canvas",
            "https://m.phoenixhnr.co.kr/m/page/mypage/history/snowpark"),
            listOf(prefs.effectiveLoginUrl(), prefs.effectiveQrSelector(), prefs.effectiveTargetUrl()))
        // Refresh loads the effective target, not the stored default, in the main WebView.
        main.findViewById<View>(R.id.btnTopRefresh).performClick()
        assertEquals("https://m.phoenixhnr.co.kr/m/page/mypage/history/snowpark",
            shadowOf(main.findViewById<WebView>(R.id.mainWebView)).lastLoadedUrl)
        // With the family page chosen, the effective target is the stored URL itself, so the
        // refused host from the hotfix is never used.
        prefs.targetUrl = "https://phoenixhnr.co.kr/m/page/mypage/history/family"
        assertEquals(prefs.targetUrl, prefs.effectiveTargetUrl())
    }
}
