package kr.evrorel.qrwidget.ui

/** Receives the hash of a verified QR candidate and passes it on while the activity is resumed. */
internal class QrSyncCallback internal constructor(
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(verifiedHash: String) {
        // Results arriving while not resumed are dropped, not queued.
        if (!activity.isResumed) return
        activity.handleQrSyncedInMain(verifiedHash, false)
    }
}
