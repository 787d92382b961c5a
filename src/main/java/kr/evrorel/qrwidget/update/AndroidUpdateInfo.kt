/*
 * Holds one Android release: version, two APK URLs, checksum and notes.
 */
package kr.evrorel.qrwidget.update

data class AndroidUpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val fallbackApkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
