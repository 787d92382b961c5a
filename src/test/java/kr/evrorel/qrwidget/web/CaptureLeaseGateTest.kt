/*
 * Checks CaptureLeaseGate with 1000 ms leases: an acquire during a live lease gives null; a lease
 * taken at 1000 has lapsed by 2000, so another one succeeds and the old one can no longer be
 * released; and forceReset voids the current lease.
 */
package kr.evrorel.qrwidget.web

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureLeaseGateTest {
    @Test
    fun leaseIsExclusiveUntilReleasedExpiredOrReset() {
        val gate = CaptureLeaseGate(leaseDurationMs = 1000L)
        val first = gate.tryAcquire(0L)!!
        assertNull(gate.tryAcquire(999L))
        assertTrue(gate.release(first))

        val second = gate.tryAcquire(1000L)!!
        val third = gate.tryAcquire(2000L)!!
        assertFalse(gate.release(second))

        gate.forceReset()
        assertFalse(gate.release(third))
        assertNotNull(gate.tryAcquire(2001L))
    }
}
