/*
 * Copies a region's bytes into a temporary file so they can be streamed later. capture runs the
 * caller's check before, during and after the copy. It returns a snapshot only when the full
 * declared length was copied and the source reports it is not torn. open gives a new stream on
 * each call, and close deletes the file, so reading must finish before closing.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.mc17.protocol.RegionHandle
import app.fenvevo.mc17.protocol.RegionInfo
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * One region capture backed by a temporary file.
 *
 * The snapshot is streamed later without retaining the full file in the heap.
 */
class RegionSnapshot private constructor(
    val info: RegionInfo,
    private val path: Path,
) : Closeable {
    fun open(): FileInputStream = FileInputStream(path.toFile())

    override fun close() {
        Files.deleteIfExists(path)
    }

    companion object {
        /**
         * Copy the source into temporary storage, then seal with
         * [RegionHandle.torn]. A failed or torn capture deletes the temporary
         * file and returns `null`.
         */
        fun capture(
            source: RegionHandle,
            directory: Path? = null,
            check: () -> Unit = {},
        ): RegionSnapshot? {
            check()
            val info = source.info
            // At most 64 MiB.
            require(info.length in 0L..(64L * 1024 * 1024))
            val path = if (directory == null) Files.createTempFile("fenvevo-region-", ".snapshot")
            else Files.createTempFile(directory, "fenvevo-region-", ".snapshot")
            // ready flips only on success, so the finally block deletes the file on null returns
            // and on exceptions.
            var ready = false
            try {
                val copied = FileOutputStream(path.toFile()).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (copied < info.length) {
                        // Interruption surfaces as InterruptedIOException, and the finally block
                        // still removes the file.
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        check()
                        val read = source.read(buffer)
                        // A non-positive read, or one past the declared length, aborts the copy;
                        // with length 100, reads of 64 then 64 stop because 128 is over 100.
                        if (read <= 0 || copied + read > info.length) return@use false
                        output.write(buffer, 0, read)
                        copied += read
                    }
                    true
                }
                if (!copied) return null
                check()
                if (source.torn()) return null
                ready = true
                return RegionSnapshot(info, path)
            } finally { if (!ready) Files.deleteIfExists(path) }
        }
    }
}
