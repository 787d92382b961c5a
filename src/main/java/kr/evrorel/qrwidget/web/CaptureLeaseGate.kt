package kr.evrorel.qrwidget.web

import java.util.concurrent.atomic.AtomicLong

class CaptureLeaseGate(
    private val leaseDurationMs: Long = 3500L,
) {
    private val busyUntilMs = AtomicLong(0L)
    private val activeToken = AtomicLong(0L)

    // Returns a new lease token, or null while an earlier lease has not yet expired.
    @Synchronized
    fun tryAcquire(nowMs: Long = System.currentTimeMillis()): Long? {
        while (true) {
            val current = busyUntilMs.get()
            if (nowMs < current) return null
            val next = nowMs + leaseDurationMs
            // On a lost race the loop rereads the deadline and retries.
            if (busyUntilMs.compareAndSet(current, next)) {
                return activeToken.incrementAndGet()
            }
        }
    }

    // Synchronized with tryAcquire, so a late release cannot clear the deadline of a lease that
    // is being handed out.
    @Synchronized
    fun release(token: Long): Boolean {
        if (activeToken.get() != token) return false
        busyUntilMs.set(0L)
        return true
    }

    fun forceReset() {
        // Invalidates the outstanding token, so a late release from the old holder returns false.
        activeToken.incrementAndGet()
        busyUntilMs.set(0L)
    }
}
