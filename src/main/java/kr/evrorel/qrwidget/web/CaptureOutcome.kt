/*
 * Closed set of capture results; three cases carry one string, LoginRequired and Waiting carry
 * nothing.
 */
package kr.evrorel.qrwidget.web

sealed class CaptureOutcome {
    data class QrCaptured(val hash: String) : CaptureOutcome()
    object LoginRequired : CaptureOutcome()
    data class NeedDailyAuth(val reason: String) : CaptureOutcome()
    data class ClickedTrigger(val label: String) : CaptureOutcome()
    object Waiting : CaptureOutcome()
}
