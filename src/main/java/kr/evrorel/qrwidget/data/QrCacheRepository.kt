/*
 * Keeps one verified QR image as a PNG in the app's private files directory and reads it back for
 * a widget or for full-size display. Both save paths check the image with QrBitmapProcessor, then
 * write a temp file and rename it over the cache. Both load paths check the decoded file again and
 * delete the cache if the check fails. Returned bitmaps belong to the caller.
 */
package kr.evrorel.qrwidget.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import kr.evrorel.qrwidget.web.QrBitmapProcessor

class QrCacheRepository(context: Context) {

    private val qrFile = File(context.applicationContext.filesDir, "latest_qr.png")
    private val tmpFile = File(context.applicationContext.filesDir, "latest_qr.tmp")

    /**
     * A file of 100 bytes or fewer counts as no cache, so an empty or cut-off write reads as
     * absent.
     */
    fun hasCachedQr(): Boolean = qrFile.exists() && qrFile.length() > 100L

    fun clearCache() {
        runCatching {
            if (qrFile.exists()) qrFile.delete()
        }
    }

    /**
     * Decodes the base64 text after the first comma. Returns the verification identity only if the
     * normalized bitmap was written, and null on any decode, verification or write failure.
     */
    fun saveVerifiedQrDataUrl(dataUrl: String): String? {
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return null
        val b64 = dataUrl.substring(comma + 1)
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        return try {
            // The decoded and normalized bitmaps are each recycled in a finally block, whether the
            // write succeeds or throws.
            val (normalized, identity) = QrBitmapProcessor.normalizeAndVerifyCandidateBitmap(bmp) ?: return null
            try {
                if (writePngAtomic(normalized)) identity else null
            } finally {
                normalized.recycle()
            }
        } finally {
            bmp.recycle()
        }
    }

    fun saveQrBitmap(bitmap: Bitmap, alreadyVerified: Boolean = false): Boolean {
        // Images under 80 px on either side are rejected before any verification.
        if (bitmap.width < 80 || bitmap.height < 80) return false
        if (!alreadyVerified && !QrBitmapProcessor.isValidQrBitmap(bitmap)) return false
        return writePngAtomic(bitmap)
    }

    // Writes into the temp file first, then replaces the cached QR with it.
    private fun writePngAtomic(bitmap: Bitmap): Boolean {
        return runCatching {
            FileOutputStream(tmpFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            // The old file is removed first. If the rename then fails, this returns false and no
            // cache remains.
            if (qrFile.exists()) qrFile.delete()
            tmpFile.renameTo(qrFile)
        }.getOrDefault(false)
    }

    fun loadWidgetSafeBitmap(): Bitmap? {
        if (!hasCachedQr()) return null
        val source = BitmapFactory.decodeFile(qrFile.absolutePath) ?: return null
        if (!QrBitmapProcessor.isValidQrBitmap(source)) {
            source.recycle()
            clearCache()
            return null
        }
        // A 600x500 source gives 400 and a 300x200 source gives 300; non-square sources are
        // stretched to a square.
        val target = minOf(WIDGET_MAX_PX, maxOf(source.width, source.height))
        val out = Bitmap.createBitmap(target, target, Bitmap.Config.RGB_565)
        val canvas = Canvas(out)
        // RGB_565 has no alpha, so the white fill forms the background, and turning off filtering
        // keeps the module edges hard.
        canvas.drawColor(android.graphics.Color.WHITE)
        val paint = Paint().apply {
            isFilterBitmap = false
            isAntiAlias = false
        }
        canvas.drawBitmap(source, null, Rect(0, 0, target, target), paint)
        source.recycle()
        return out
    }

    /**
     * Returns the checked image at its stored size.
     */
    fun loadFullResBitmap(): Bitmap? {
        if (!hasCachedQr()) return null
        val source = BitmapFactory.decodeFile(qrFile.absolutePath) ?: return null
        if (!QrBitmapProcessor.isValidQrBitmap(source)) {
            source.recycle()
            clearCache()
            return null
        }
        return source
    }

    companion object {
        private const val WIDGET_MAX_PX = 400
    }
}
