/*
 * Decodes HTTP chunked transfer encoding from the wrapped stream and returns only the payload
 * bytes. Both read methods call chunk() first, which reads a new hex size line once the current
 * chunk is used up and stops the stream when a chunk has size zero; remaining counts the bytes
 * left in the current chunk.
 */
package app.fenvevo.mc17.runtime

import java.io.EOFException
import java.io.IOException
import java.io.InputStream

internal class ChunkedEvents(private val input: InputStream) : InputStream() {
    private var remaining = 0L
    private var first = true
    private var ended = false

    private fun chunk(): Boolean {
        if (ended) return false
        if (remaining == 0L) {
            // After each chunk's payload, the next line must be empty; before the first chunk
            // there is no such line to check.
            if (!first && httpLine(input).isNotEmpty()) throw IOException("invalid SSE chunk ending")
            first = false
            // Any chunk extension after ';' is dropped, so "1a;x" gives a size of 26.
            val size = httpLine(input).substringBefore(';')
            // This check rejects a leading sign such as "+1a", which toLongOrNull alone would
            // accept.
            if (size.isEmpty() || !size.all { it in "0123456789abcdefABCDEF" }) throw IOException("invalid SSE chunk length")
            remaining = size.toLongOrNull(16) ?: throw IOException("invalid SSE chunk length")
            if (remaining == 0L) {
                ended = true
                return false
            }
        }
        return true
    }

    override fun read(): Int {
        if (!chunk()) return -1
        val byte = input.read()
        if (byte < 0) throw EOFException("truncated SSE chunk")
        remaining -= 1
        return byte
    }

    override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (!chunk()) return -1
        // Reads are capped at remaining so that bytes from the next chunk's framing are never
        // returned as payload.
        val value = input.read(bytes, offset, minOf(length.toLong(), remaining).toInt())
        if (value < 0) throw EOFException("truncated SSE chunk")
        remaining -= value
        return value
    }
}
