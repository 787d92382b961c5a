package kr.evrorel.qrwidget.web

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject
import java.util.EnumMap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * zxing 으로 QR 을 디코딩·검증하고 600px 정사각 정제 QR 픽셀/비트맵을 만드는 유틸리티.
 *
 * - decode + ResultPoints 로 QR 영역(bbox)을 추정해 크롭하고 quiet padding 을 두어 재배치.
 * - 크롭 결과가 원본과 같은 텍스트로 다시 디코딩되지 않으면 QRCodeWriter 로 깨끗이 재인코딩.
 */
object QrBitmapProcessor {

    private const val OUTPUT_SIZE = 600          // 출력 정사각 한 변 (px)
    private const val QUIET_PAD_PX = 36          // 기본 quiet padding (px)

    private fun buildDecodeHints(): Map<DecodeHintType, Any> {
        val hints = EnumMap<DecodeHintType, Any>(DecodeHintType::class.java)
        hints[DecodeHintType.TRY_HARDER] = true
        hints[DecodeHintType.POSSIBLE_FORMATS] = listOf(BarcodeFormat.QR_CODE)
        return hints
    }

    /** ARGB 픽셀 배열에서 zxing 으로 QR 1장을 디코딩 (HybridBinarizer 1차 + GlobalHistogram 2차 fallback) */
    fun decodeQrArgb(pixels: IntArray, width: Int, height: Int): Result? {
        // RGBLuminanceSource reads width*height entries, so a short array is rejected here. Images
        // under 40 px on a side are not attempted.
        if (width < 40 || height < 40 || pixels.size < width * height) return null
        val source = RGBLuminanceSource(width, height, pixels)
        val hints = buildDecodeHints()
        val reader = QRCodeReader()
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (_: Throwable) {
            val reader2 = QRCodeReader()
            try {
                reader2.decode(BinaryBitmap(GlobalHistogramBinarizer(source)), hints)
            } catch (_: Throwable) {
                null
            }
        }
    }

    /**
     * ZXing 결과의 ResultPoints 로 QR 영역을 추정해 [left,top,width,height] bbox 를 계산.
     * 세 점으로 네 번째 코너를 복원한 뒤, 중심 기준 정사각형에 여유를 더해 이미지 범위로 클램프한다.
     * 결과점 < 3 이거나 영역이 너무 작으면 null.
     */
    fun locateQrBoundsFromResultPoints(
        result: Result,
        imgWidth: Int,
        imgHeight: Int,
    ): IntArray? {
        val pts = result.resultPoints ?: return null
        if (pts.size < 3) return null

        val a = pts[0]
        val b = pts[1]
        val c = pts[2]

        // 세 변 중 가장 긴 변을 빗변으로 보고, 빗변 양 끝점의 합에서 나머지 꼭짓점을 빼 4번째 점 복원
        val dAB = Math.hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())
        val dBC = Math.hypot((b.x - c.x).toDouble(), (b.y - c.y).toDouble())
        val dCA = Math.hypot((a.x - c.x).toDouble(), (a.y - c.y).toDouble())

        // The longest of the three sides is the hypotenuse, and the point left over is the
        // right-angle corner.
        val (cornerA, cornerB, cornerRight) = when {
            dCA >= dAB && dCA >= dBC -> Triple(a, c, b)            // 빗변 = CA
            dAB >= dBC && dAB >= dCA -> Triple(a, b, c)            // 빗변 = AB
            else                     -> Triple(b, c, a)            // 빗변 = BC
        }
        // This completes a parallelogram. With hypotenuse ends (10,50) and (50,10) and right
        // corner (10,10), the fourth point is (50,50).
        val fourthX = cornerA.x + cornerB.x - cornerRight.x
        val fourthY = cornerA.y + cornerB.y - cornerRight.y

        // 네 코너와 나머지 ResultPoint 를 모두 포함하는 bbox
        val xs = mutableListOf(a.x, b.x, c.x, fourthX)
        val ys = mutableListOf(a.y, b.y, c.y, fourthY)
        // Extra points such as an alignment pattern only widen the box.
        for (i in 3 until pts.size) {
            xs += pts[i].x; ys += pts[i].y
        }
        val minX = xs.minOrNull() ?: return null
        val maxX = xs.maxOrNull() ?: return null
        val minY = ys.minOrNull() ?: return null
        val maxY = ys.maxOrNull() ?: return null
        val span = maxOf(maxX - minX, maxY - minY)
        // Spans under 24 px are rejected.
        if (span < 24f) return null // 식별 불가능한 미세 영역 거부

        val cx = (minX + maxX) / 2f
        val cy = (minY + maxY) / 2f
        // 한 변의 절반에 span 의 34% 여유를 더한 정사각 영역
        val half = (span / 2f) + (span * 0.34f)
        val left = (cx - half).roundToInt().coerceIn(0, imgWidth - 1)
        val top = (cy - half).roundToInt().coerceIn(0, imgHeight - 1)
        // The lower bound left+1 keeps the width at least 1 even when clamping collapses the box.
        val right = (cx + half).roundToInt().coerceIn(left + 1, imgWidth)
        val bottom = (cy + half).roundToInt().coerceIn(top + 1, imgHeight)
        return intArrayOf(left, top, right - left, bottom - top)
    }

    /**
     * 지정한 크롭 영역을 흰 배경의 outSize×outSize 정사각형 안쪽(사방 padPx 여백)에
     * 최근접 샘플링으로 채워 넣는다.
     */
    fun cropAndPadArgb(
        srcPixels: IntArray,
        srcW: Int,
        srcH: Int,
        cropLeft: Int,
        cropTop: Int,
        cropW: Int,
        cropH: Int,
        outSize: Int = OUTPUT_SIZE,
        padPx: Int = QUIET_PAD_PX,
    ): IntArray {
        val out = IntArray(outSize * outSize)
        // Opaque white, so the padding border reads as quiet zone.
        for (i in out.indices) out[i] = 0xFFFFFFFF.toInt()
        // With the defaults, inner = 600 - 2*36 = 528 px. It never drops below 64 even if padPx is
        // large.
        val inner = (outSize - padPx * 2).coerceAtLeast(64)

        val sx = cropLeft.coerceIn(0, srcW - 1)
        val sy = cropTop.coerceIn(0, srcH - 1)
        // Clamping keeps every sampled index inside the source, because x*sw/inner < sw and
        // y*sh/inner < sh.
        val sw = cropW.coerceIn(1, srcW - sx)
        val sh = cropH.coerceIn(1, srcH - sy)

        for (y in 0 until inner) {
            val srcRowStart = (sy + (y * sh / inner)) * srcW
            val outRowStart = (y + padPx) * outSize + padPx
            for (x in 0 until inner) {
                val srcIdx = srcRowStart + (sx + (x * sw / inner))
                // Alpha is forced opaque so transparent source pixels don't disturb luminance on
                // re-decode.
                out[outRowStart + x] = srcPixels[srcIdx] or 0xFF000000.toInt()
            }
        }
        return out
    }

    /** 텍스트로 깨끗한 흑백 QR 을 zxing QRCodeWriter 로 직접 생성 */
    fun encodeCleanQrArgb(text: String, outSize: Int = OUTPUT_SIZE): IntArray {
        val hints = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        // QRCodeWriter scales the modules to fill outSize, keeping 2 modules of white around them.
        hints[EncodeHintType.MARGIN] = 2  // quiet zone 2 모듈
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, outSize, outSize, hints)
        val pixels = IntArray(outSize * outSize)
        for (y in 0 until outSize) {
            val rowStart = y * outSize
            for (x in 0 until outSize) {
                // A set bit is a dark module.
                pixels[rowStart + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        return pixels
    }

    /** 32비트 FNV-1a 해시의 16진 문자열 */
    fun shortHash(text: String): String {
        // FNV-1a 32-bit offset basis and prime. Each step is masked to 32 bits, and Long keeps the
        // value unsigned. Input is UTF-16 char codes, not bytes, and the hex output has no leading
        // zeros.
        var hash: Long = 2166136261L
        for (ch in text) {
            hash = (hash xor ch.code.toLong()) * 0x01000193L
            hash = hash and 0xFFFFFFFFL
        }
        return hash.toString(16)
    }

    /*
     * fullPixels(ARGB IntArray) 전체 이미지에서 hintCrop(left, top, width, height)이 지정되면
     * 그 영역을 먼저 디코드한다. 실패하면 전체 이미지로 다시 디코드한다.
     * 성공 시 정제된 600px QR 픽셀과 텍스트, 해시를 반환한다.
     */
    fun extractCleanQrArgbFromFullImage(
        fullPixels: IntArray,
        imgW: Int,
        imgH: Int,
        hintCrop: IntArray? = null,
    ): ExtractedQrArgb? {
        // 1차: hint crop으로 디코드
        if (hintCrop != null && hintCrop.size == 4) {
            // max(0, ...) keeps the range valid for a zero-sized image. Width and height are
            // clamped so the crop stays inside the image.
            val hx = hintCrop[0].coerceIn(0, max(0, imgW - 1))
            val hy = hintCrop[1].coerceIn(0, max(0, imgH - 1))
            val hw = hintCrop[2].coerceIn(0, imgW - hx)
            val hh = hintCrop[3].coerceIn(0, imgH - hy)
            // Hints smaller than 60 px on either side skip straight to the full-image pass.
            if (hw >= 60 && hh >= 60) {
                val cropPixels = IntArray(hw * hh)
                for (y in 0 until hh) {
                    // Rows are copied one by one because the crop's row stride (hw) differs from
                    // the image's (imgW).
                    System.arraycopy(fullPixels, (hy + y) * imgW + hx, cropPixels, y * hw, hw)
                }
                val r = decodeQrArgb(cropPixels, hw, hh)
                if (r != null && r.text.isNotBlank()) {
                    val bounds = locateQrBoundsFromResultPoints(r, hw, hh)
                    val padded = if (bounds != null) {
                        cropAndPadArgb(cropPixels, hw, hh, bounds[0], bounds[1], bounds[2], bounds[3])
                    } else {
                        cropAndPadArgb(cropPixels, hw, hh, 0, 0, hw, hh)
                    }
                    // 추출 결과를 다시 디코드해 같은 텍스트인지 검증
                    if (decodeQrArgb(padded, OUTPUT_SIZE, OUTPUT_SIZE)?.text == r.text) {
                        return ExtractedQrArgb(padded, OUTPUT_SIZE, r.text, shortHash(r.text))
                    }
                    // 검증 실패 시 깨끗이 재인코딩한 QR 로 대체
                    val clean = encodeCleanQrArgb(r.text, OUTPUT_SIZE)
                    return ExtractedQrArgb(clean, OUTPUT_SIZE, r.text, shortHash(r.text))
                }
            }
        }
        // 2차: 전체 이미지에서 디코드
        val r = decodeQrArgb(fullPixels, imgW, imgH) ?: return null
        if (r.text.isBlank()) return null
        val bounds = locateQrBoundsFromResultPoints(r, imgW, imgH)
        val pixels = if (bounds != null) {
            val padded = cropAndPadArgb(fullPixels, imgW, imgH, bounds[0], bounds[1], bounds[2], bounds[3])
            if (decodeQrArgb(padded, OUTPUT_SIZE, OUTPUT_SIZE)?.text == r.text) {
                padded
            } else {
                encodeCleanQrArgb(r.text, OUTPUT_SIZE)
            }
        } else {
            encodeCleanQrArgb(r.text, OUTPUT_SIZE)
        }
        return ExtractedQrArgb(pixels, OUTPUT_SIZE, r.text, shortHash(r.text))
    }

    /** 비트맵이 실제로 zxing 으로 QR 디코딩되는지 검증 */
    fun isValidQrBitmap(bitmap: Bitmap?): Boolean {
        if (bitmap == null || bitmap.width < 40 || bitmap.height < 40) return false
        return decodeQrArgb(bitmap.toArgbPixels(), bitmap.width, bitmap.height) != null
    }

    /** 후보 QR 비트맵을 디코드로 검증한 뒤 600px 정사각 비트맵으로 정제하고 텍스트 해시와 함께 반환.
     *  크롭 결과가 같은 텍스트로 디코딩되지 않으면 깨끗이 재인코딩한 QR 로 대체한다.
     */
    fun normalizeAndVerifyCandidateBitmap(candidate: Bitmap): Pair<Bitmap, String>? {
        if (candidate.width < 40 || candidate.height < 40) return null
        val cp = candidate.toArgbPixels()
        val r = decodeQrArgb(cp, candidate.width, candidate.height) ?: return null
        if (r.text.isBlank()) return null
        val bounds = locateQrBoundsFromResultPoints(r, candidate.width, candidate.height)
        val normalized = if (bounds != null) {
            val padded = cropAndPadArgb(cp, candidate.width, candidate.height, bounds[0], bounds[1], bounds[2], bounds[3])
            if (decodeQrArgb(padded, OUTPUT_SIZE, OUTPUT_SIZE)?.text == r.text) {
                Bitmap.createBitmap(padded, OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(
                    encodeCleanQrArgb(r.text, OUTPUT_SIZE),
                    OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888,
                )
            }
        } else {
            // bbox 추정 불가능 시: 후보 전체를 quiet padding 안쪽에 맞춰 스케일
            val out = Bitmap.createBitmap(OUTPUT_SIZE, OUTPUT_SIZE, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            canvas.drawColor(0xFFFFFFFF.toInt())
            val paint = Paint().apply { isFilterBitmap = false; isAntiAlias = false }
            canvas.drawBitmap(
                candidate, null,
                Rect(
                    QUIET_PAD_PX, QUIET_PAD_PX,
                    OUTPUT_SIZE - QUIET_PAD_PX, OUTPUT_SIZE - QUIET_PAD_PX,
                ),
                paint,
            )
            out
        }
        return normalized to shortHash(r.text)
    }

    /** 전체 WebView 비트맵에서 QR 을 추출. cssRect 가 있으면 CSS px → 비트맵 px 로 스케일한 hint 영역을 먼저 사용.
     *  추출 실패 시 null.
     */
    fun extractQrFromFullWebViewBitmap(
        fullBitmap: Bitmap,
        cssRect: JSONObject?,
    ): Pair<Bitmap, String>? {
        // Bitmaps under 80 px on a side are rejected.
        if (fullBitmap.width < 80 || fullBitmap.height < 80) return null
        val fp = fullBitmap.toArgbPixels()
        val hintCrop = if (cssRect != null) {
            computeDprScaledHintCrop(cssRect, fullBitmap.width, fullBitmap.height)
        } else null
        val ex = extractCleanQrArgbFromFullImage(fp, fullBitmap.width, fullBitmap.height, hintCrop)
            ?: return null
        return Bitmap.createBitmap(ex.pixels, ex.size, ex.size, Bitmap.Config.ARGB_8888) to ex.hash
    }

    private fun computeDprScaledHintCrop(cssRectObj: JSONObject, bmpW: Int, bmpH: Int): IntArray? {
        val cssLeft = cssRectObj.optDouble("left", -1.0)
        val cssTop = cssRectObj.optDouble("top", -1.0)
        // Missing left/top default to -1 and are clamped to 0 below. A missing width/height gives
        // 0, which returns null.
        val cssW = cssRectObj.optDouble("width", 0.0)
        val cssH = cssRectObj.optDouble("height", 0.0)
        val cssVw = cssRectObj.optDouble("vw", 0.0)
        val rawDpr = cssRectObj.optDouble("dpr", 0.0)
        if (cssW < 40.0 || cssH < 40.0) return null
        // vw 가 있으면 비트맵 너비로 dpr 를 역산, 없으면 전달된 dpr (0.5 이하면 1.0)
        val dpr = if (cssVw > 100.0) (bmpW.toDouble() / cssVw) else if (rawDpr > 0.5) rawDpr else 1.0
        // The hint grows by 14% of the size on each side. With left 100, width 200 and dpr 3, x0 =
        // 300 - 84 = 216 and x1 = 900 + 84 = 984.
        val pad = 0.14
        val x0 = ((cssLeft * dpr) - (cssW * dpr * pad)).roundToInt().coerceIn(0, bmpW - 1)
        val y0 = ((cssTop * dpr) - (cssH * dpr * pad)).roundToInt().coerceIn(0, bmpH - 1)
        val x1 = (((cssLeft + cssW) * dpr) + (cssW * dpr * pad)).roundToInt().coerceIn(x0 + 1, bmpW)
        val y1 = (((cssTop + cssH) * dpr) + (cssH * dpr * pad)).roundToInt().coerceIn(y0 + 1, bmpH)
        return intArrayOf(x0, y0, x1 - x0, y1 - y0)
    }

    private fun Bitmap.toArgbPixels(): IntArray {
        // Other configs are converted first. Only the temporary copy is recycled, never the
        // caller's bitmap.
        val copy = if (this.config == Bitmap.Config.ARGB_8888) this else this.copy(Bitmap.Config.ARGB_8888, false)
        val arr = IntArray(copy.width * copy.height)
        copy.getPixels(arr, 0, copy.width, 0, 0, copy.width, copy.height)
        if (copy !== this) copy.recycle()
        return arr
    }
}
