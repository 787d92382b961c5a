/*
 * Bundles an ARGB pixel array with its size, decoded text and hash.
 */
package kr.evrorel.qrwidget.web

data class ExtractedQrArgb(
    val pixels: IntArray,
    val size: Int,
    val decodedText: String,
    val hash: String,
)
