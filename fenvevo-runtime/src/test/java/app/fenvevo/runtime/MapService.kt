/*
 * Runs an HTTP server on a free loopback port that answers the runtime's calls under /api/runtime/
 * and records what it receives, so tests can check it afterwards. Every route except register
 * needs a bearer built from ID and key; without it the reply is 401. A test pushes server-sent
 * events through send, and an open stream connection writes them out in turn. The test then reads
 * back logins, uploads and the stream counters. close stops both the server and its handler
 * threads.
 */
package app.fenvevo.runtime

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The map service as the runtime meets it, on 127.0.0.1: register, login, migration, stream, upload. */
class MapService : AutoCloseable {
    /**
     * Fixed secret handed out by register and then required in the Authorization header of every
     * other call.
     */
    val key = "5a".repeat(32)
    /**
     * Frames queued by send; poll removes each one, so one queued frame reaches just one stream
     * connection.
     */
    val events = LinkedBlockingQueue<String>()
    /**
     * Upload bodies keyed by the part of the path after upload/; a second upload under the same
     * name replaces the first.
     */
    val uploads = ConcurrentHashMap<String, ByteArray>()
    val logins = CopyOnWriteArrayList<String>()
    /**
     * streams counts every stream connection ever accepted, while open counts only those still
     * being written to.
     */
    val streams = AtomicInteger()
    val open = AtomicInteger()
    /**
     * Daemon threads do not hold the test JVM open, and a cached pool gives each long-lived stream
     * its own thread so other calls are still served.
     */
    private val threads: ExecutorService = Executors.newCachedThreadPool { Thread(it, "test-map-service").apply { isDaemon = true } }
    /**
     * Port 0 lets the system choose a free port, which base reads back once the server has
     * started.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = threads
        // The exchange is closed after every route, including when handle throws or a stream ends.
        createContext("/api/runtime/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}/api/runtime/"

    fun send(event: String, data: String) { events += "event: $event\ndata: $data" }

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/api/runtime/")
        // The body is read in full before the auth check, so a refused call is still drained.
        val body = exchange.requestBody.readBytes()
        // With ID srv-1 the expected header is "Bearer srv-1:" followed by key.
        if (route != "register" && exchange.requestHeaders.getFirst("Authorization") != "Bearer $ID:$key") {
            exchange.sendResponseHeaders(401, -1)
            return
        }
        when {
            route == "register" -> json(exchange, mapOf("serverId" to ID, "key" to key, "mapUrl" to MAP))
            route == "login" -> {
                // Keeps the mode field of each login body in arrival order.
                logins += (Json.parse(String(body)) as Map<*, *>)["mode"] as String
                json(exchange, mapOf("url" to LINK))
            }
            // Migration always reports as not complete.
            route == "migration" -> json(exchange, mapOf("complete" to false))
            route.startsWith("upload/") -> {
                uploads[route.removePrefix("upload/")] = body
                exchange.sendResponseHeaders(200, -1)
            }
            // Only the stream path for ID is served; a stream for any other id falls through to
            // 404.
            route == "stream/$ID" -> stream(exchange)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun json(exchange: HttpExchange, value: Any) {
        val bytes = Json.write(value).toByteArray()
        exchange.responseHeaders["Content-Type"] = "application/json"
        // The content length is known here, unlike the chunked stream reply.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Keep-alive comments every 100 ms, and each queued event in turn, until the runtime hangs up. */
    private fun stream(exchange: HttpExchange) {
        exchange.responseHeaders["Content-Type"] = "text/event-stream"
        exchange.responseHeaders["X-Fenvevo-Map-Url"] = MAP
        // A length of 0 makes the reply chunked, so frames can keep being written with no set end.
        exchange.sendResponseHeaders(200, 0)
        streams.incrementAndGet()
        open.incrementAndGet()
        try {
            while (true) {
                // If nothing is queued within 100 ms a comment line goes out instead, so a client
                // that has hung up surfaces as an IOException on the next write.
                val event = events.poll(100, TimeUnit.MILLISECONDS) ?: ": keep-alive"
                // The blank line ends each event in the event-stream format.
                exchange.responseBody.write("$event\n\n".toByteArray())
                exchange.responseBody.flush()
            }
        } catch (_: IOException) {
        } finally {
            // Runs however the loop ends, so open falls back once the connection is gone.
            open.decrementAndGet()
        }
    }

    override fun close() {
        server.stop(0)
        // shutdownNow interrupts handler threads that are still running, such as a stream waiting
        // in poll.
        threads.shutdownNow()
    }

    companion object {
        const val ID = "srv-1"
        const val MAP = "https://map-0123456789abcdef.lodeway.app/"
        const val LINK = "https://lodeway.app/auth/abcdefgh1234?setup=1"
    }
}
