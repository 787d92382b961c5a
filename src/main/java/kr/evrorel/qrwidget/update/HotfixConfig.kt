/*
 * Groups a revision number with URL, API path and selector strings.
 */
package kr.evrorel.qrwidget.update

data class HotfixConfig(
    val configRevision: Int,
    val snowparkPassUrl: String,
    val familyPassUrl: String,
    val loginUrl: String,
    val loginApiPath: String,
    val customQrSelector: String,
)
