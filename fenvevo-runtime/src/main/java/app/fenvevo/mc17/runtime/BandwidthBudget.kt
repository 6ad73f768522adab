/*
 * Paces byte transfers against a rate given in kilobits per second. The clock and sleep are
 * injectable, so tests can run without real time passing.
 */
package app.fenvevo.mc17.runtime

import java.util.concurrent.TimeUnit

/**
 * Shared bandwidth budget: kbps == 0 is unlimited, otherwise callers share `kbps`
 * kilobits per second by delaying each request's start by its predecessor's size
 * cost. The budget reserves its slot and waits outside the lock, so callers
 * overlap their transfers while their combined rate stays below `kbps`.
 */
class BandwidthBudget(
    private val now: () -> Long = System::nanoTime,
    private val sleep: (Long) -> Unit = { nanos -> TimeUnit.NANOSECONDS.sleep(nanos) },
) {
    private var next = 0L

    fun await(
        bytes: Int,
        kbps: Int,
    ) {
        if (kbps == 0) return
        val due =
            synchronized(this) {
                // Taking maxOf with now() means idle time is never banked as credit for a later
                // burst.
                val start = maxOf(next, now())
                // The cost in nanoseconds is bytes × 8 × 1,000,000 / kbps, so 125,000 bytes at
                // 1,000 kbps reserve one second.
                next = start + bytes.toLong() * 8_000_000 / kbps
                next
            }
        while (true) {
            val left = due - now()
            if (left <= 0) return
            // Sleeps in slices of at most 100 ms and checks the clock again, returning once its
            // reserved slot has ended.
            sleep(minOf(left, 100_000_000))
        }
    }
}
