package app.fenvevo.mc17.protocol

/**
 * Cursor-based reader over a frame payload. `u16` and `i64` are big-endian, strings
 * length-prefixed UTF-8, floats the IEEE-754 bit pattern of an `i64`. Every read is
 * bounds-checked and past-the-end throws [ProtocolException].
 */
class PayloadReader(private val b: ByteArray) {
    private var at = 0

    private fun need(n: Int) {
        if (at + n > b.size) {
            throw ProtocolException("payload truncated: wanted $n bytes, have ${b.size - at}")
        }
    }

    fun u8(): Int {
        need(1)
        // Masking undoes sign extension: byte 0xFF reads as 255, not -1.
        return b[at++].toInt() and 0xFF
    }

    fun u16(): Int {
        need(2)
        // The first byte is high: bytes 0x01 0x02 read as 258.
        val v = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)
        at += 2
        return v
    }

    fun i32(): Int {
        need(4)
        val v = readInt(b, at)
        at += 4
        return v
    }

    fun i64(): Long {
        need(8)
        var v = 0L
        for (i in 0 until 8) v = (v shl 8) or (b[at + i].toLong() and 0xFF)
        at += 8
        return v
    }

    fun f64(): Double = Double.fromBits(i64())

    fun str(): String {
        val n = u16()
        need(n)
        // This String constructor replaces malformed UTF-8 rather than rejecting it.
        val s = String(b, at, n, Charsets.UTF_8)
        at += n
        return s
    }

    /** Takes [n] raw bytes. A bounds-checked [copyOfRange], never past the payload end. */
    fun bytes(n: Int): ByteArray {
        need(n)
        val out = b.copyOfRange(at, at + n)
        at += n
        return out
    }

    /** Bytes left in the payload, so a decoder can cap collections by what the payload can hold. */
    fun remaining(): Int = b.size - at

    /**
     * A string whose byte length the decoder checks against [cap] before the bounded read: a
     * cap violation is a decode error naming [what], never a silently truncated field.
     */
    fun strMax(cap: Int, what: String): String {
        val n = u16()
        // The cap counts bytes, not characters. It is checked before need, so an over-long field
        // fails naming [what] rather than as a truncated payload.
        if (n > cap) {
            throw ProtocolException("$what is $n bytes, over the $cap limit")
        }
        need(n)
        val s = String(b, at, n, Charsets.UTF_8)
        at += n
        return s
    }

    /** Asserts the payload was fully consumed: trailing bytes fail loud. */
    fun end() {
        // Called after the last field, so extra bytes are a decode error.
        if (at != b.size) throw ProtocolException("payload has ${b.size - at} trailing bytes")
    }
}
