@file:JvmName("ControlStreamKt")

package app.fenvevo.mc17.runtime

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

fun readEvents(
    input: InputStream,
    touch: () -> Unit = {},
    updateAvailable: (Long) -> Unit = {},
    mapUrl: (String) -> Unit = {},
    accept: (UploadRequest) -> Unit,
) {
    // Reuses an existing buffer, because reading is byte by byte.
    val source = input as? BufferedInputStream ?: input.buffered()
    val line = ByteArrayOutputStream()
    val data = ByteArrayOutputStream()
    var event = ""
    while (true) {
        val byte = source.read()
        if (byte < 0) break
        // Every byte counts as activity, including comment and heartbeat lines.
        touch()
        if (byte == '\n'.code) {
            // Dropping a trailing CR accepts both LF and CRLF line endings.
            val value = line.toByteArray().also { line.reset() }.toString(Charsets.UTF_8).removeSuffix("\r")
            if (value.isEmpty()) {
                if (data.size() > 0) {
                    // Unknown event names are ignored, but their data is still cleared below.
                    when (event) {
                        "", "message", "request" -> UploadRequest.parse(data.toByteArray()).also {
                            require(it.operation != "console" && it.operation != "migration")
                            accept(it)
                        }
                        "update-available" -> {
                            val release = data.toByteArray().toString(Charsets.UTF_8).toLongOrNull()
                            require(release != null && release > 0) { "invalid runtime release" }
                            updateAvailable(release)
                        }
                        "map-url" -> {
                            val url = data.toByteArray().toString(Charsets.UTF_8)
                            require(validMapURL(url)) { "invalid map URL" }
                            mapUrl(url)
                        }
                    }
                    data.reset()
                }
                // A blank line resets the event name even when no data came.
                event = ""
            } else if (value.startsWith("event:")) {
                event = value.substring(6).removePrefix(" ")
            } else if (value.startsWith("data:")) {
                // Several data lines join with newlines. The 4096-byte limit applies to the joined
                // bytes.
                if (data.size() > 0) data.write('\n'.code)
                data.write(value.substring(5).removePrefix(" ").toByteArray(Charsets.UTF_8))
                if (data.size() > 4096) throw IOException("SSE event exceeds 4 KiB")
            }
        } else if (line.size() >= 8192) {
            throw IOException("SSE line exceeds 8 KiB")
        } else line.write(byte)
    }
}
