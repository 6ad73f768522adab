/*
 * Opens a Server-Sent Events stream over HTTPS by hand: a raw socket connects, TLS is layered on
 * with hostname checking, one HTTP/1.1 GET is written, and the status line and framing headers are
 * checked before the body stream goes to read. The caller gets the socket's close function through
 * onCancel, so another thread can break a blocking connect or read. check runs before connecting,
 * before the handshake and before the body is handed over. httpLine reads each header line with
 * strict CRLF endings and a length cap.
 */
package app.fenvevo.runtime

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

fun legacyEventStream(
    uri: URI,
    onCancel: (() -> Unit) -> Unit,
    check: () -> Unit,
    authorization: String = "",
    runtimeReport: String = "",
    mapUrl: (String?) -> Unit = {},
    read: (InputStream) -> Unit,
) {
    // Anything else, such as http, user info or a fragment, throws IllegalArgumentException.
    require(uri.scheme == "https" && uri.userInfo == null && uri.fragment == null)
    // URI reports -1 when no port is given.
    val port = if (uri.port < 0) 443 else uri.port
    Socket().use { socket ->
        onCancel(socket::close)
        check()
        // Connect gives up after 10 seconds.
        socket.connect(InetSocketAddress(uri.host, port), 10_000)
        // Each later read gives up after 45 seconds of silence with a SocketTimeoutException.
        socket.soTimeout = 45_000
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
            .createSocket(socket, uri.host, port, true) as SSLSocket
        tls.use {
            tls.sslParameters = tls.sslParameters.apply {
                // Makes the handshake verify the server certificate against uri.host.
                endpointIdentificationAlgorithm = "HTTPS"
            }
            check()
            tls.startHandshake()
            // A bare IPv6 literal gets brackets, so ::1 becomes [::1]; an already bracketed host
            // is kept.
            val host = uri.host.let { if (':' in it && !it.startsWith('[')) "[$it]" else it }
            // The default port is left out, so port 8443 gives "host:8443" and 443 gives just
            // "host".
            val authority = "$host${if (port == 443) "" else ":$port"}"
            val path = (uri.rawPath.ifEmpty { "/" }) +
                (uri.rawQuery?.let { "?$it" } ?: "")
            // A CR or LF would end the header line early and let the value add headers of its own.
            require('\r' !in authorization && '\n' !in authorization)
            val bearer = if (authorization.isEmpty()) "" else "Authorization: $authorization\r\n"
            // At most 160 printable ASCII characters, because the request is encoded as US-ASCII.
            require(runtimeReport.length <= 160 && runtimeReport.all { it >= ' ' && it < '\u007f' })
            val runtimeHeader = if (runtimeReport.isEmpty()) "" else "X-Fenvevo-Runtime: $runtimeReport\r\n"
            tls.outputStream.write((
                "GET $path HTTP/1.1\r\nHost: $authority\r\n$bearer$runtimeHeader" +
                    "Accept: text/event-stream\r\nX-Fenvevo-Updates: 1\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII))
            tls.outputStream.flush()
            val rawInput = tls.inputStream
            val input = rawInput as? BufferedInputStream
                ?: BufferedInputStream(rawInput, 8 * 1024)
            var headerBytes = 0
            // Counts each line plus its CRLF; headers over 65,536 bytes in total abort the stream.
            fun readLine(): String = httpLine(input).also {
                headerBytes += it.length + 2
                if (headerBytes > 65_536) throw IOException("SSE headers exceed 64 KiB")
            }
            // Only HTTP/1.0 or 1.1 with status 200 passes, with or without a reason phrase;
            // "HTTP/1.1 204 No Content" is refused.
            if (!Regex("HTTP/1\\.[01] 200(?: .*)?").matches(readLine())) {
                throw IOException("SSE refused")
            }
            val headers = HashMap<String, String>()
            // Only these names are stored; every other header is read and dropped.
            val framing = setOf(
                "content-type",
                "content-length",
                "transfer-encoding",
                "content-encoding",
                "x-fenvevo-map-url",
            )
            while (true) {
                val line = readLine()
                if (line.isEmpty()) break
                val separator = line.indexOf(':')
                // Rejects lines with no colon or with an empty name.
                if (separator <= 0) throw IOException("invalid SSE header")
                val name = line.substring(0, separator).lowercase()
                val value = line.substring(separator + 1).trim()
                // A repeated framing header throws, whatever its value.
                if (name in framing && headers.put(name, value) != null) {
                    throw IOException("duplicate SSE framing header")
                }
            }
            // A missing Content-Type is treated as empty and refused.
            if (!(headers["content-type"] ?: "").startsWith("text/event-stream")) {
                throw IOException("SSE content type refused")
            }
            headers["content-encoding"]?.let {
                // Must equal "identity" exactly, with matching case.
                if (it != "identity") throw IOException("SSE encoding refused")
            }
            val transfer = headers["transfer-encoding"]?.lowercase()
            // Transfer-Encoding is compared lowercased, and only chunked is accepted.
            if (transfer != null && transfer != "chunked") {
                throw IOException("SSE transfer encoding refused")
            }
            // Transfer-Encoding and Content-Length together leave the body length unclear, so the
            // response is refused.
            if (transfer != null && headers.containsKey("content-length")) {
                throw IOException("ambiguous SSE framing")
            }
            check()
            // Receives null when the server sent no X-Fenvevo-Map-Url header.
            mapUrl(headers["x-fenvevo-map-url"])
            // read runs while the TLS socket is open, and both sockets close once it returns or
            // throws; without chunking the body runs until the server closes the connection.
            read(if (transfer == "chunked") ChunkedEvents(input) else input)
        }
    }
}

/**
 * Reads one byte at a time and turns each byte straight into a char, returning the text before
 * CRLF; end of stream, a bare LF, a CR without LF, or more than 8 KiB of text throws.
 */
internal fun httpLine(input: InputStream): String {
    val line = StringBuilder()
    while (true) {
        val value = input.read()
        if (value < 0) throw EOFException("truncated SSE framing")
        if (value == '\r'.code) {
            if (input.read() != '\n'.code) throw IOException("invalid SSE line ending")
            return line.toString()
        }
        if (value == '\n'.code || line.length >= 8 * 1024) {
            throw IOException("invalid SSE header line")
        }
        line.append(value.toChar())
    }
}
