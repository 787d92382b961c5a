package kr.evrorel.qrwidget.web

/**
 * 프로세스 전체에서 하나의 [HeadlessQrFetcher] 만 활성 상태로 유지.
 * - 새 fetcher 로 교체할 때 기존 fetcher.stop() 호출.
 */
object WebSessionCoordinator {

    private var activeFetcher: HeadlessQrFetcher? = null

    fun replaceActiveFetcher(newFetcher: HeadlessQrFetcher?) {
        // The old fetcher is stopped before it is replaced. Passing null only stops it.
        activeFetcher?.stop()
        activeFetcher = newFetcher
    }

    /**
     * The identity check keeps a finished fetcher from clearing a newer one.
     */
    fun clearIfSame(fetcher: HeadlessQrFetcher) {
        if (activeFetcher === fetcher) {
            activeFetcher = null
        }
    }
}
