package app.fenvevo.core

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Failures seen on busy paths, told to [log] without flooding it.
 *
 * The first failure of each kind is logged with its detail; repeats are only
 * counted, and the count is logged again when it reaches 10, 100, 1000 and so
 * on. Safe to call from any thread.
 */
class Summary(private val log: (String) -> Unit) {
    /** How often each kind has been seen. */
    private val counts = ConcurrentHashMap<String, AtomicLong>()

    /** Records one failure of kind [what], with [detail] naming this occurrence. */
    fun add(what: String, detail: String) {
        val seen = counts.computeIfAbsent(what) { AtomicLong() }.incrementAndGet()
        when {
            seen == 1L -> log("fenvevo: $what ($detail)")
            // 10, 100, 1000, ...: a power of ten is a 1 followed by zeros.
            seen.toString().trimEnd('0') == "1" -> log("fenvevo: $what ($detail); $seen times so far")
        }
    }
}
