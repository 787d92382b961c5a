/*
 * Checks that QrCacheRepository stores only a complete QR image. A plain white PNG and a truncated
 * QR data URL are both refused and leave the cache empty. A whole QR is saved and comes back for
 * the widget as a square bitmap no wider than 400 pixels.
 */
package kr.evrorel.qrwidget.data

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import java.io.ByteArrayOutputStream
import kr.evrorel.qrwidget.TestSupport.qrPngDataUrl
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrCacheRepositoryTest {
    @Test
    fun onlyACompleteQrImageIsCached() {
        val repo = QrCacheRepository(RuntimeEnvironment.getApplication())
        val plain = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val png = ByteArrayOutputStream().also { plain.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNull(repo.saveVerifiedQrDataUrl(
            "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)))
        val qr = qrPngDataUrl()
        // Dropping the last 400 characters cuts the base64 PNG short, so saving must return null
        // instead of caching part of an image.
        assertNull(repo.saveVerifiedQrDataUrl(qr.dropLast(400)))
        assertFalse(repo.hasCachedQr())

        assertNotNull(repo.saveVerifiedQrDataUrl(qr))
        val widgetBitmap = repo.loadWidgetSafeBitmap()!!
        assertTrue(widgetBitmap.width <= 400 && widgetBitmap.width == widgetBitmap.height)
    }
}
