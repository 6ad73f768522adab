package app.fenvevo.protocol

import java.io.ByteArrayOutputStream

/** Builds a frame payload; multi-byte integers are written big-endian, strings as uint16-length UTF-8. */
class PayloadWriter {
    private val out = ByteArrayOutputStream()

    fun u8(v: Int) = apply { out.write(v and 0xff) }
    fun u16(v: Int) = apply {
        // Only the low 16 bits survive. 70000 is written as 4464.
        out.write((v ushr 8) and 0xff)
        out.write(v and 0xff)
    }
    fun i32(v: Int) = apply { for (shift in intArrayOf(24, 16, 8, 0)) out.write((v ushr shift) and 0xff) }
    fun i64(v: Long) = apply { for (shift in intArrayOf(56, 48, 40, 32, 24, 16, 8, 0)) out.write(((v ushr shift) and 0xffL).toInt()) }
    /** An IEEE-754 double written as its 8 big-endian bytes. */
    fun f64(v: Double) = i64(java.lang.Double.doubleToLongBits(v))
    fun str(s: String) = apply {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // The prefix is the UTF-8 byte count, not the character count. "é" takes 2 bytes.
        u16(bytes.size)
        out.write(bytes, 0, bytes.size)
    }
    /** [b] written raw, with no length prefix. */
    fun bytes(b: ByteArray) = apply { out.write(b, 0, b.size) }
    fun build(): ByteArray = out.toByteArray()
}
