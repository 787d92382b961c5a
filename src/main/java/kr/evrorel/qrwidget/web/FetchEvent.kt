package kr.evrorel.qrwidget.web

/**
 * What a [HeadlessQrFetcher] reports to its listener, on the main thread.
 */
sealed class FetchEvent {
    data class Status(val text: String) : FetchEvent()
    data class QrUpdated(val hash: String, val remainingSec: Int) : FetchEvent()
    data class NeedDailyAuth(val reason: String) : FetchEvent()
    data class AuthRejected(val message: String) : FetchEvent()
    data class Error(val message: String) : FetchEvent()
    object Completed : FetchEvent()
}
