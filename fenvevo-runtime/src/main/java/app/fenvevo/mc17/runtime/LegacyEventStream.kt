/*
 * Opens an HTTPS connection by hand: a plain socket is connected, wrapped in TLS, and sent one
 * HTTP/1.1 GET asking for a server-sent event stream. The status line and the framing headers are
 * then checked, and the body stream is handed to the read callback. The raw socket is registered
 * with onCancel before connecting, so an outside cancel closes it, and check() runs before
 * connect, before the handshake and before the body is handed over. httpLine caps each header
 * line, while the local header() helper caps the total header size.
 */
package app.fenvevo.mc17.runtime

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.Locale
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets

@Throws(IOException::class)
internal fun legacyEventStream(
    uri: URI,
    onCancel: ((() -> Unit) -> Unit),
    check: (() -> Unit),
    authorization: String = "",
    runtimeReport: String = "",
    mapUrl: ((String?) -> Unit) = {},
    read: (InputStream) -> Unit
) {
    // Only https URIs without user info or a fragment pass; anything else throws
    // IllegalArgumentException before a socket is created.
    require(uri.scheme == "https" && uri.userInfo == null && uri.fragment == null)
    // URI.port is -1 when no port is given, so 443 is used; an explicit port is kept and also
    // appears in the Host header.
    val port = if (uri.port < 0) 443 else uri.port
    Socket().use { raw ->
        onCancel { raw.close() }
        check()
        // Connect waits up to 10 seconds; the 45-second read timeout is set on the raw socket that
        // the TLS layer reads from.
        raw.connect(InetSocketAddress(uri.host, port), 10_000)
        raw.soTimeout = 45_000
        // The TLS socket is layered over the connected raw socket with autoClose true, so closing
        // either one ends the connection.
        val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, uri.host, port, true) as SSLSocket
        tls.use { socket ->
            socket.sslParameters = socket.sslParameters.also { it.endpointIdentificationAlgorithm = "HTTPS" }
            check()
            socket.startHandshake()
            // IPv6 literals contain colons and need brackets in Host; the port is left out only
            // when it is 443, e.g. host ::1 on port 8443 gives [::1]:8443.
            val authority = (if (':' in uri.host && !uri.host.startsWith('[')) "[${uri.host}]" else uri.host) +
                if (port == 443) "" else ":$port"
            val target = (uri.rawPath.ifEmpty { "/" }) + (uri.rawQuery?.let { "?$it" } ?: "")
            // A CR or LF in the token would end the header line early and start another header, so
            // either one is refused.
            require('\r' !in authorization && '\n' !in authorization)
            val authorizationHeader = authorization.takeIf { it.isNotEmpty() }?.let { "Authorization: $it\r\n" }.orEmpty()
            // The runtime report is limited to 160 printable ASCII characters, which also keeps
            // line breaks out of the header.
            require(runtimeReport.length <= 160 && runtimeReport.all { it.code in 32..126 })
            val runtimeHeader = runtimeReport.takeIf { it.isNotEmpty() }?.let { "X-Fenvevo-Runtime: $it\r\n" }.orEmpty()
            socket.outputStream.write(
                ("GET $target HTTP/1.1\r\nHost: $authority\r\n" + authorizationHeader +
                    runtimeHeader +
                    "Accept: text/event-stream\r\nX-Fenvevo-Updates: 1\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n")
                    .toByteArray(Charsets.US_ASCII)
            )
            socket.outputStream.flush()
            // Reuses the socket stream if it is already buffered, so the byte-at-a-time reads in
            // httpLine do not each go to the TLS layer.
            val input = socket.inputStream as? BufferedInputStream ?: BufferedInputStream(socket.inputStream)
            // Counts every header line plus its CRLF, the status line included, so the whole
            // header block stays within 64 KiB.
            var headerBytes = 0
            fun header(): String = httpLine(input).also {
                headerBytes += it.length + 2
                if (headerBytes > 65_536) throw IOException("SSE headers exceed 64 KiB")
            }
            // Only status 200 on HTTP/1.0 or 1.1 is accepted, with or without a reason phrase;
            // redirects and errors become IOException.
            if (!Regex("HTTP/1\\.[01] 200(?: .*)?").matches(header())) throw IOException("SSE refused")
            val headers = HashMap<String, String>()
            while (true) {
                val line = header()
                if (line.isEmpty()) break
                val separator = line.indexOf(':')
                if (separator <= 0) throw IOException("invalid SSE header")
                val name = line.substring(0, separator).lowercase(Locale.ROOT)
                val value = line.substring(separator + 1).trim()
                // Only these five headers are stored, and a second copy of any of them is an error
                // rather than a silent overwrite; other headers may repeat.
                if (name in setOf("content-type", "content-length", "transfer-encoding", "content-encoding", "x-fenvevo-map-url") &&
                    headers.put(name, value) != null
                ) throw IOException("duplicate SSE framing header")
            }
            // A missing content type becomes empty and is refused; parameters after the media type
            // still pass the prefix check.
            if (!headers["content-type"].orEmpty().startsWith("text/event-stream")) {
                throw IOException("SSE content type refused")
            }
            // An absent content-encoding passes; any value other than identity is refused.
            if (headers["content-encoding"]?.let { it != "identity" } ?: false) {
                throw IOException("SSE encoding refused")
            }
            val transfer = headers["transfer-encoding"]?.lowercase(Locale.ROOT)
            if (transfer != null && transfer != "chunked") {
                throw IOException("SSE transfer encoding refused")
            }
            // A chunked body that also carries a content length is refused as ambiguous.
            if (transfer != null && "content-length" in headers) {
                throw IOException("ambiguous SSE framing")
            }
            check()
            // mapUrl receives null when the server sent no map URL header.
            mapUrl(headers["x-fenvevo-map-url"])
            read(if (transfer == "chunked") ChunkedEvents(input) else input)
        }
    }
}

/**
 * Reads one line byte by byte up to CRLF and returns it without the terminator, mapping each byte
 * to one char. End of stream, a bare LF, a CR not followed by LF, or a line longer than 8192
 * characters all throw.
 */
@Throws(IOException::class)
internal fun httpLine(input: InputStream): String {
    val line = StringBuilder()
    while (true) {
        val value = input.read()
        if (value < 0) throw EOFException("truncated SSE framing")
        if (value == '\r'.code) {
            if (input.read() != '\n'.code) throw IOException("invalid SSE line ending")
            return line.toString()
        }
        if (value == '\n'.code || line.length >= 8_192) throw IOException("invalid SSE header line")
        line.append(value.toChar())
    }
}
