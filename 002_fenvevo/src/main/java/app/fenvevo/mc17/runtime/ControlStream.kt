package app.fenvevo.mc17.runtime

import java.io.Closeable
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean

class ControlStream(
    private val connect: () -> Unit,
    private val log: (String) -> Unit,
    private val cancel: () -> Unit = {},
) : Closeable {
    private val stopped = AtomicBoolean()
    private val thread =
        Thread(
                {
                    var delay = 1_000L
                    var reported = false
                    while (!stopped.get()) {
                        val started = System.nanoTime()
                        try {
                            connect()
                        } catch (e: Exception) {
                            // Only the first failure of an outage is logged. The flag clears again
                            // after a long-lived connection.
                            if (!stopped.get() && !reported) {
                                log("tilehub: request stream disconnected; reconnecting automatically")
                                reported = true
                            }
                        }
                        if (stopped.get()) break
                        // A connection that lasted over 30 s counts as healthy, so the backoff
                        // restarts at 1 s.
                        if (System.nanoTime() - started > 30_000_000_000L) {
                            delay = 1_000L
                            reported = false
                        }
                        try {
                            // Adds random jitter of up to half the delay. For example, a 1000 ms
                            // delay sleeps 1000 to 1500 ms.
                            Thread.sleep(
                                delay + ThreadLocalRandom.current().nextLong(delay / 2 + 1)
                            )
                        } catch (e: InterruptedException) {
                            break
                        }
                        // The delay doubles each time with a 30 s cap: 1, 2, 4, 8, 16, then 30 s.
                        delay = minOf(30_000L, delay * 2)
                    }
                },
                "tilehub-control",
            )
            .apply {
                isDaemon = true
                contextClassLoader = ClassLoader.getSystemClassLoader()
            }

    fun start() = thread.start()

    override fun close() {
        // stopped is set before the interrupt so the loop exits whether it is sleeping or inside
        // connect.
        stopped.set(true)
        thread.interrupt()
        cancel()
    }
}
