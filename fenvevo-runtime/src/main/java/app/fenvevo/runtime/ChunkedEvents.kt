/*
 * Decodes HTTP chunked transfer encoding from the wrapped stream as it reads, so callers see only
 * body bytes. remaining counts the bytes left in the current chunk. When it reaches zero, the next
 * read consumes the blank line after the chunk and the next hex size line, ignoring anything after
 * ';'. A zero-size chunk sets ended, after which reads return -1.
 */
package app.fenvevo.runtime

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

/** Exposes a chunked HTTP response body as a contiguous byte stream for the event-stream parser. */
internal class ChunkedEvents(private val input: InputStream) : InputStream() {
    private var remaining = 0L
    private var first = true
    private var ended = false

    private fun chunk(): Boolean {
        if (ended) return false
        if (remaining == 0L) {
            // The first size line has no preceding chunk data, so there is no line ending to
            // check.
            if (!first && httpLine(input).isNotEmpty()) throw IOException("invalid SSE chunk ending")
            first = false
            val size = httpLine(input).substringBefore(';')
            if (size.isEmpty() || !size.all { it in "0123456789abcdefABCDEF" })
                throw IOException("invalid SSE chunk length")
            remaining = size.toLongOrNull(16) ?: throw IOException("invalid SSE chunk length")
            if (remaining == 0L) { ended = true; return false }
        }
        return true
    }

    override fun read(): Int {
        if (!chunk()) return -1
        val value = input.read()
        if (value < 0) throw EOFException("truncated SSE chunk")
        remaining--
        return value
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!chunk()) return -1
        // Caps the read at the chunk's remaining bytes so it never runs into the next size line;
        // for example, 4096 requested with 10 left reads at most 10.
        val read = input.read(bytes, offset, minOf(length.toLong(), remaining).toInt())
        if (read < 0) throw EOFException("truncated SSE chunk")
        remaining -= read
        return read
    }
}
