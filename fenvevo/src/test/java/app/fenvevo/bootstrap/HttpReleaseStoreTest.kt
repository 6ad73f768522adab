/*
 * Serves a release folder from an in-process HTTP server on a free loopback port and checks
 * HttpReleaseStore against it. A manifest fetch returns the body, its .sig file and the ETag; a
 * repeat with that ETag gets 304, which the store turns into null; and fetch refuses a body over
 * its bound, whether the length is declared or not.
 */
package app.fenvevo.bootstrap

import com.sun.net.httpserver.HttpServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress

class HttpReleaseStoreTest {
    @Test
    fun `an unchanged manifest is answered 304 and a body over its bound is refused`() {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/releases/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/releases/")
            // Only .json requests answer 304, and only when the client sends back the same quoted
            // ETag.
            if (path.endsWith(".json") && exchange.requestHeaders.getFirst("If-None-Match") == "\"m1\"") {
                exchange.sendResponseHeaders(304, -1)
            } else {
                // .sig paths answer 64 bytes and other non-json paths 2,000 zero bytes.
                val body = if (path.endsWith(".json")) "{}".toByteArray() else ByteArray(if (path.endsWith(".sig")) 64 else 2_000)
                exchange.responseHeaders.add("ETag", "\"m1\"")
                // "chunked" is sent with no length, so only the bounded read can stop it.
                exchange.sendResponseHeaders(200, if (path == "chunked") 0 else body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        server.start()
        try {
            val store = HttpReleaseStore("http://localhost:${server.address.port}/releases")
            val fetched = store.manifest(null)!!
            assertEquals("{}", String(fetched.body))
            assertEquals(64, fetched.signature.size)
            assertEquals("\"m1\"", fetched.etag)
            assertNull(store.manifest(fetched.etag))
            // 2,000 bytes against a bound of 1,000 fails both with a declared length and when
            // chunked; a bound of 2,000 lets the chunked body through.
            assertThrows<IOException> { store.fetch("sized", 1_000) }
            assertThrows<IOException> { store.fetch("chunked", 1_000) }
            assertEquals(2_000, store.fetch("chunked", 2_000).size)
        } finally {
            server.stop(0)
        }
    }
}
