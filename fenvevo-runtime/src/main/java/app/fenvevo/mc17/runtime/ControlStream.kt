/*
 * Calls connect over and over on a daemon thread until close. A return or an exception from
 * connect counts as a disconnect and is followed by a backoff sleep. start may be called only
 * once, because Thread.start rejects a second call. close sets the flag, interrupts the sleep and
 * runs cancel.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.core.debug
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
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

fun readEvents(
    input: InputStream,
    touch: () -> Unit = {},
    updateAvailable: (Long) -> Unit = {},
    mapUrl: (String) -> Unit = {},
    accept: (UploadRequest) -> Unit,
) {
    // Reuses an existing buffer, because reading is byte by byte.
    val source = input as? BufferedInputStream ?: input.buffered()
    val line = ByteArrayOutputStream()
    val data = ByteArrayOutputStream()
    var event = ""
    while (true) {
        val byte = source.read()
        if (byte < 0) break
        // Every byte counts as activity, including comment and heartbeat lines.
        touch()
        if (byte == '\n'.code) {
            // Dropping a trailing CR accepts both LF and CRLF line endings.
            val value = line.toByteArray().also { line.reset() }.toString(Charsets.UTF_8).removeSuffix("\r")
            if (value.isEmpty()) {
                if (data.size() > 0) {
                    // Unknown event names are ignored, but their data is still cleared below.
                    when (event) {
                        "", "message", "request" -> UploadRequest.parse(data.toByteArray()).also {
                            require(it.operation != "console" && it.operation != "migration")
                            accept(it)
                        }
                        "update-available" -> {
                            val release = data.toByteArray().toString(Charsets.UTF_8).toLongOrNull()
                            require(release != null && release > 0) { "invalid runtime release" }
                            updateAvailable(release)
                        }
                        "map-url" -> {
                            val url = data.toByteArray().toString(Charsets.UTF_8)
                            require(validMapURL(url)) { "invalid map URL" }
                            mapUrl(url)
                        }
                    }
                    data.reset()
                }
                // A blank line resets the event name even when no data came.
                event = ""
            } else if (value.startsWith("event:")) {
                event = value.substring(6).removePrefix(" ")
            } else if (value.startsWith("data:")) {
                // Several data lines join with newlines. The 4096-byte limit applies to the joined
                // bytes.
                if (data.size() > 0) data.write('\n'.code)
                data.write(value.substring(5).removePrefix(" ").toByteArray(Charsets.UTF_8))
                if (data.size() > 4096) throw IOException("SSE event exceeds 4 KiB")
            }
        } else if (line.size() >= 8192) {
            throw IOException("SSE line exceeds 8 KiB")
        } else line.write(byte)
    }
}
