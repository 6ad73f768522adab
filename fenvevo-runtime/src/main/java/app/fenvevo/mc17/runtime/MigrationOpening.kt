/*
 * Builds the bytes that open a migration upload: a length-prefixed handshake packet whose address
 * field is the host followed by MIGRATION_MARKER, then a two-byte big-endian length and the
 * request fields as JSON. MigrationStatusHandler parses this same layout on the receiving side.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.runtime.Json
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.text.Charsets
import kotlin.text.take

@Throws(IOException::class)
internal fun UploadRequest.Companion.migrationOpening(host: String, port: Int, request: UploadRequest): ByteArray {
    require(request.operation == "migration")
    val handshake = ByteArrayOutputStream().apply {
        varInt(this, 0)
        varInt(this, 776)
        // The host is cut to 180 characters before the marker is appended, so the marker is always
        // the tail the handler checks with endsWith.
        val address = (host.take(180) + MIGRATION_MARKER).toByteArray(Charsets.UTF_8)
        varInt(this, address.size)
        write(address)
        // The port goes out as two bytes, high then low; ByteArrayOutputStream.write keeps only
        // the low 8 bits of each value.
        write(port ushr 8); write(port)
        varInt(this, 1)
    }.toByteArray()
    val frame = ByteArrayOutputStream().apply {
        varInt(this, handshake.size)
        write(handshake)
        val payload = Json.write(request.fields).toByteArray(Charsets.UTF_8)
        // The JSON may be at most 4096 bytes, the same limit the handler enforces, and writeShort
        // stores its length big-endian.
        require(payload.size <= 4_096)
        DataOutputStream(this).writeShort(payload.size)
        write(payload)
    }
    return frame.toByteArray()
}

/**
 * Writes 7 bits per byte, low group first, with the high bit set while more bytes follow; e.g. 300
 * is 0x12C, giving 0xAC then 0x02.
 */
private fun varInt(out: ByteArrayOutputStream, value: Int) {
    var remaining = value
    do {
        var byte = remaining and 0x7f
        remaining = remaining ushr 7
        if (remaining != 0) byte = byte or 0x80
        out.write(byte)
    } while (remaining != 0)
}
