/*
 * Builds a single byte frame for a migration upload: a varint length, then a handshake made of
 * packet id 0, protocol version, length-prefixed host plus MIGRATION_MARKER, a two-byte port and
 * 1, then a two-byte body length and the JSON from Json.write.
 */
package app.fenvevo.runtime

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

fun UploadRequest.Companion.migrationOpening(
    host: String,
    port: Int,
    request: UploadRequest,
): ByteArray {
    require(request.operation == "migration")
    val handshake = ByteArrayOutputStream()
    varInt(handshake, 0)
    varInt(handshake, 776) // protocol version
    // Cuts host to 180 characters before the marker is added; the UTF-8 byte count can still be
    // larger.
    val address = "${host.take(180)}$MIGRATION_MARKER".toByteArray(Charsets.UTF_8)
    varInt(handshake, address.size)
    handshake.write(address)
    // Writes the port big-endian, since write keeps only the low 8 bits; 25565 gives 0x63 then
    // 0xDD.
    handshake.write(port ushr 8)
    handshake.write(port)
    varInt(handshake, 1)
    val frame = ByteArrayOutputStream()
    varInt(frame, handshake.size())
    frame.write(handshake.toByteArray())
    val body = Json.write(request.fields).toByteArray(Charsets.UTF_8)
    require(body.size <= 4096)
    // Writes the body length as two big-endian bytes; the 4096 limit keeps it in range.
    DataOutputStream(frame).writeShort(body.size)
    frame.write(body)
    return frame.toByteArray()
}

/**
 * Writes 7 bits per byte, lowest first, setting 0x80 while bits remain: 300 gives 0xAC then 0x02,
 * and ushr makes a negative value take five bytes.
 */
private fun varInt(output: ByteArrayOutputStream, value: Int) {
    var rest = value
    while (true) {
        val bits = rest and 0x7F
        rest = rest ushr 7
        output.write(bits or if (rest != 0) 0x80 else 0)
        if (rest == 0) return
    }
}
