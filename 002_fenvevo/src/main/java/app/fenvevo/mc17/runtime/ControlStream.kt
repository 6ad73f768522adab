/*
 * Calls connect over and over on a daemon thread until close. A return or an exception from
 * connect counts as a disconnect and is followed by a backoff sleep. start may be called only
 * once, because Thread.start rejects a second call. close sets the flag, interrupts the sleep and
 * runs cancel.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.core.debug
import java.io.Closeable
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps the request channel connected. A channel that stayed up long resets the
 * retry delay to its minimum; repeated failures back off with jitter so many
 * clients do not retry in a synchronized wave.
 */
class ControlStream(
    private val connect: () -> Unit,
    private val log: (String) -> Unit,
    private val cancel: () -> Unit = {},
) : Closeable {
    private val stopped = AtomicBoolean()
    private val thread =
        Thread({
            var delay = 1_000L
            // Only the first disconnect of a failure streak is logged.
            var reported = false
            while (!stopped.get()) {
                val started = System.nanoTime()
                try {
                    connect()
                } catch (e: Exception) {
                    if (!stopped.get() && !reported) {
                        debug(log, "fenvevo: request stream disconnected; reconnecting automatically")
                        reported = true
                    }
                }
                if (stopped.get()) break
                // A connection that lasted over 30 s ends the streak, so delay and logging start
                // fresh.
                if (System.nanoTime() - started > 30_000_000_000L) {
                    delay = 1_000
                    reported = false
                }
                try {
                    // Jitter adds 0 to delay/2 ms, so a 1,000 ms delay sleeps 1,000 to 1,500 ms.
                    Thread.sleep(delay + ThreadLocalRandom.current().nextLong(delay / 2 + 1))
                } catch (error: InterruptedException) {
                    // An interrupt here comes from close and ends the thread without reconnecting.
                    return@Thread
                }
                // Successive delays run 1, 2, 4, 8, 16 and then 30 s, capped.
                delay = minOf(30_000, delay * 2)
            }
        }, "fenvevo-control").apply {
            isDaemon = true
            contextClassLoader = ClassLoader.getSystemClassLoader()
        }

    fun start() = thread.start()

    override fun close() {
        stopped.set(true)
        thread.interrupt()
        cancel()
    }
}
