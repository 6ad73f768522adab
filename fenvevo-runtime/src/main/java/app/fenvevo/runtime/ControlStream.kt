/*
 * Keeps a server-sent event control stream alive and parses it. ControlStream runs the caller's
 * blocking connect function on a daemon thread and retries after each return or failure until
 * close() sets the stop flag, interrupts any sleep and runs the cancel hook to unblock connect.
 * readEvents reads the stream byte by byte, gathers event and data fields, and on each blank line
 * hands the payload to the map-URL, update or upload-request callback.
 */
package app.fenvevo.runtime

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean

class ControlStream(
  private val connect: () -> Unit,
  private val log: (String) -> Unit,
  private val cancel: () -> Unit = {}
) : Closeable {
  // Checked after every connect, so a failure caused by close() is neither logged nor retried.
  private val stopped = AtomicBoolean()

  // Reconnects with jittered exponential backoff; a connection lasting over 30 s resets the backoff.
  private val thread = Thread({
    var delay = 1_000L
    // Limits the disconnect message to once per run of short-lived connections.
    var reported = false
    while (!stopped.get()) {
      val started = System.nanoTime()
      try { connect() } catch (_: Exception) {
        if (!stopped.get() && !reported) {
          log("fenvevo: request stream disconnected; reconnecting automatically")
          reported = true
        }
      }
      if (stopped.get()) break
      // 30 s in nanoseconds; a long connection restores the 1 s delay and allows one more
      // disconnect message.
      if (System.nanoTime() - started > 30_000_000_000L) { delay = 1_000L; reported = false }
      // Adds up to half the delay as jitter: at 4000 ms the sleep lasts 4000–6000 ms.
      try { Thread.sleep(delay + ThreadLocalRandom.current().nextLong(delay / 2 + 1)) }
      catch (_: InterruptedException) { break }
      // Doubles after each attempt (1, 2, 4, 8, 16 s) and is then capped at 30 s.
      delay = minOf(30_000L, delay * 2)
    }
  }, "fenvevo-control").apply { isDaemon = true; contextClassLoader = ClassLoader.getSystemClassLoader() }

  fun start() { thread.start() }
  override fun close() { stopped.set(true); thread.interrupt(); cancel() }
}

// Parses a server-sent event stream, dispatching each completed event by its type.
internal fun readEvents(
  input: InputStream,
  touch: () -> Unit = {},
  updateAvailable: (Long) -> Unit = {},
  mapUrl: (String) -> Unit = {},
  accept: (UploadRequest) -> Unit
) {
  val source = if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)
  val line = ByteArrayOutputStream()
  val data = ByteArrayOutputStream()
  var event = ""

  // Runs once per newline; a trailing carriage return is dropped so CRLF streams parse too.
  fun finishLine() {
    val bytes = line.toByteArray()
    line.reset()
    val value = String(bytes, Charsets.UTF_8).removeSuffix("\r")
    when {
      value.isEmpty() -> {
        if (data.size() > 0) {
          when (event) {
            "map-url" -> {
              val url = String(data.toByteArray(), Charsets.UTF_8)
              require(validMapURL(url)) { "invalid map URL" }
              mapUrl(url)
            }
            "update-available" -> {
              val version = String(data.toByteArray(), Charsets.UTF_8).toLongOrNull()
              require(version != null && version > 0) { "invalid runtime release" }
              updateAvailable(version)
            }
            "", "message", "request" -> {
              val request = UploadRequest.parse(data.toByteArray())
              // A failed require throws out of readEvents and ends this connection.
              require(request.operation != "console" && request.operation != "migration")
              accept(request)
            }
          }
          data.reset()
        }
        // Unknown event types are discarded along with their data, and the type is still cleared.
        event = ""
      }
      value.startsWith("event:") -> {
        event = value.substring(6).removePrefix(" ")
      }
      value.startsWith("data:") -> {
        // Repeated data lines are joined with newlines, so the 4 KiB limit counts the whole event.
        if (data.size() > 0) data.write('\n'.code)
        data.write(value.substring(5).removePrefix(" ").toByteArray(Charsets.UTF_8))
        if (data.size() > 4_096) throw IOException("SSE event exceeds 4 KiB")
      }
    }
  }

  while (true) {
    val b = source.read()
    // End of input returns normally, and the reconnect loop then retries without logging a
    // disconnect.
    if (b < 0) return
    touch()
    if (b == '\n'.code) {
      finishLine()
      continue
    }
    if (line.size() >= 8_192) throw IOException("SSE line exceeds 8 KiB")
    line.write(b)
  }
}
