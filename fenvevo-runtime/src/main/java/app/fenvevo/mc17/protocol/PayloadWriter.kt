/*
 * Appends values to an in-memory buffer in call order, high byte first; writers return this for
 * chaining and build returns the bytes so far.
 */
package app.fenvevo.mc17.protocol

import java.io.ByteArrayOutputStream

/** Sequential big-endian writer for a payload. */
class PayloadWriter {
    private val out = ByteArrayOutputStream()

    fun u8(v: Int) = apply { out.write(v and 0xFF) }
    fun u16(v: Int) = apply { out.write((v ushr 8) and 0xFF); out.write(v and 0xFF) }
    fun i32(v: Int) = apply { for (s in intArrayOf(24, 16, 8, 0)) out.write((v ushr s) and 0xFF) }
    fun i64(v: Long) = apply { for (s in intArrayOf(56, 48, 40, 32, 24, 16, 8, 0)) out.write(((v ushr s) and 0xFF).toInt()) }
    fun f64(v: Double) = i64(java.lang.Double.doubleToLongBits(v))
    /**
     * Prefix counts UTF-8 bytes, not chars: "é" writes 00 02 C3 A9.
     */
    fun str(s: String) = apply { val b = s.toByteArray(Charsets.UTF_8); u16(b.size); out.write(b, 0, b.size) }
    fun bytes(b: ByteArray) = apply { out.write(b, 0, b.size) }

    fun build(): ByteArray = out.toByteArray()
}
