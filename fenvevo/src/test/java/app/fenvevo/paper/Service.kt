/*
 * Runs a loopback HTTP server on a free port that plays the map service for tests. The register
 * route hands out a fixed server id, key and map address, and login records its body and answers
 * with a link. The migration route reports incomplete, each upload/ route stores its body under
 * the rest of the path, and stream/ holds an event-stream response open. request() puts an event
 * carrying a fresh nonce on that stream, then polls until an upload under that nonce arrives, so a
 * runtime must be connected to the stream for it to finish. The events queue and the uploads map
 * are shared between the caller's thread and the server's pool threads.
 */
package app.fenvevo.paper

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The map service as the runtime meets it, on 127.0.0.1: a fresh map still to set up, logins, requests, uploads. */
class Service : AutoCloseable {
    val logins = CopyOnWriteArrayList<String>()
    private val uploads = ConcurrentHashMap<String, ByteArray>()
    private val events = LinkedBlockingQueue<String>()
    /**
     * Daemon threads, so a handler still blocked in stream() cannot keep the test JVM alive.
     */
    private val threads = Executors.newCachedThreadPool { Thread(it, "test-map-service").apply { isDaemon = true } }
    /**
     * Port 0 lets the system pick a free port; base reads back the one chosen.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = threads
        createContext("/api/runtime/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/api/runtime/"
    private var serial = 0

    /** Asks for [operation] on the stream; its upload as text (Latin-1, so every byte is a character). */
    fun request(operation: String): String {
        // Zero-padded to 64 hex digits, so serial 1 gives sixty-three zeros followed by 1, and
        // each call gets a new nonce.
        val nonce = "%064x".format(++serial)
        events += "event: request\ndata: {\"operation\":\"$operation\",\"nonce\":\"$nonce\"}"
        // Throws after ten seconds if the runtime never uploads under this nonce.
        until("the $operation upload") { uploads.containsKey(nonce) }
        return String(uploads.getValue(nonce), Charsets.ISO_8859_1)
    }

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/api/runtime/")
        val body = exchange.requestBody.readBytes()
        when {
            route == "register" -> json(exchange, """{"serverId":"srv-1","key":"${"5a".repeat(32)}","mapUrl":"$MAP"}""")
            route == "login" -> {
                logins += String(body)
                json(exchange, """{"url":"$LINK"}""")
            }
            route == "migration" -> json(exchange, """{"complete":false}""")
            route.startsWith("upload/") -> {
                uploads[route.removePrefix("upload/")] = body
                // A length of -1 sends the 200 with no body.
                exchange.sendResponseHeaders(200, -1)
            }
            route.startsWith("stream/") -> stream(exchange)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun json(exchange: HttpExchange, text: String) {
        exchange.responseHeaders["Content-Type"] = "application/json"
        exchange.sendResponseHeaders(200, text.length.toLong())
        exchange.responseBody.write(text.toByteArray())
    }

    /** The map address (a header), then each queued event, keep-alives between, until the runtime hangs up. */
    private fun stream(exchange: HttpExchange) {
        exchange.responseHeaders["Content-Type"] = "text/event-stream"
        exchange.responseHeaders["X-Fenvevo-Map-Url"] = MAP
        // Length 0 sends the body chunked, open-ended, so events can follow one by one.
        exchange.sendResponseHeaders(200, 0)
        try {
            while (true) {
                // After 100 ms with no event, an event-stream comment line is written instead. The
                // write that follows then fails once the runtime has hung up, and that IOException
                // ends the loop.
                val event = events.poll(100, TimeUnit.MILLISECONDS) ?: ": keep-alive"
                exchange.responseBody.write("$event\n\n".toByteArray())
                exchange.responseBody.flush()
            }
        } catch (_: IOException) {
        }
    }

    override fun close() {
        // stop(0) does not wait for open exchanges, so the pool is shut down next to interrupt any
        // stream() still polling.
        server.stop(0)
        threads.shutdownNow()
    }

    companion object {
        /** A map address the service gave out and nobody has set up yet. */
        const val MAP = "https://map-0123456789abcdef.lodeway.app/"
        const val LINK = "https://lodeway.app/auth/abcdefgh1234?setup=1"
    }
}

/** Waits up to ten seconds for [condition]. */
fun until(what: String, condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000L
    while (!condition()) {
        // The deadline is checked before each 20 ms sleep, so a condition that never holds throws
        // IllegalStateException after about ten seconds.
        check(System.nanoTime() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
