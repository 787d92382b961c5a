package kr.evrorel.qrwidget

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.WebResourceRequest
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

/** Shared by the tests: a real QR PNG as a page hands it over, and waiting for background work. */
object TestSupport {

    /** A QR code PNG as a `data:` URL, the form a page's canvas passes to `onAsyncQrCandidate`. */
    fun qrPngDataUrl(text: String = "PHOENIX-SEASON-PASS-0001", size: Int = 300): String {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) for (x in 0 until size) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
    }

    /** Idles the main looper until [done] holds; the app's executors work on their own threads. */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** Calls a method of the object a WebView exposes to its page, as the page's script would. */
    fun callBridge(bridge: Any, method: String, arg: String) {
        bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, arg)
    }

    /** A main-frame GET of [url], as a WebView hands it to its client. */
    fun request(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
