package app.fenvevo.protocol

/** Reads big-endian values from a payload, throwing [ProtocolException] if it runs short. */
class PayloadReader(private val b: ByteArray) {
    private var at = 0

    private fun need(n: Int) {
        // Every read calls this before touching the array, so a short payload fails as
        // ProtocolException rather than an index error.
        if (at + n > b.size) throw ProtocolException("payload truncated: wanted $n bytes, have ${b.size - at}")
    }

    fun u8(): Int {
        need(1)
        // The mask turns the signed byte into 0..255.
        return b[at++].toInt() and 0xff
    }

    fun u16(): Int {
        need(2)
        val v = ((b[at].toInt() and 0xff) shl 8) or (b[at + 1].toInt() and 0xff)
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
        // High byte first. The mask stops each byte's sign from smearing into the upper bits.
        for (i in 0 until 8) v = (v shl 8) or (b[at + i].toLong() and 0xffL)
        at += 8
        return v
    }

    /** An IEEE-754 double carried as its 8 big-endian bytes. */
    fun f64(): Double = Double.fromBits(i64())

    fun str(): String {
        val n = u16()
        need(n)
        // Malformed UTF-8 becomes replacement characters here instead of failing.
        val s = String(b, at, n, Charsets.UTF_8)
        at += n
        return s
    }

    /** [n] raw bytes, copied out of the payload. */
    fun bytes(n: Int): ByteArray {
        need(n)
        val out = b.copyOfRange(at, at + n)
        at += n
        return out
    }

    fun remaining(): Int = b.size - at

    /** A string length-prefixed by a uint16, refused over [cap] bytes before it is read. */
    fun strMax(cap: Int, what: String): String {
        val n = u16()
        // The cap is checked before need(), so an oversize length is reported by field name even
        // when the bytes are absent.
        if (n > cap) throw ProtocolException("$what is $n bytes, over the $cap limit")
        need(n)
        val s = String(b, at, n, Charsets.UTF_8)
        at += n
        return s
    }

    /** Fails if any bytes remain unread. */
    fun end() {
        if (at != b.size) throw ProtocolException("payload has ${b.size - at} trailing bytes")
    }
}
