/*
 * Copies a region handle into a temporary file and holds it until close. capture validates the
 * length, copies exactly that many bytes in 64 KiB chunks and discards the copy if the source
 * reports torn(). On success, ownership of the file passes to the returned snapshot, whose close
 * deletes it.
 */
package app.fenvevo.runtime

import app.fenvevo.protocol.RegionHandle
import app.fenvevo.protocol.RegionInfo
import java.io.Closeable
import java.io.FileInputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * One stable byte image of a region, copied once into a temporary file.
 */
internal class RegionSnapshot private constructor(val info: RegionInfo, private val path: Path) : Closeable {
    fun open(): FileInputStream = path.toFile().inputStream()

    /**
     * let {} discards the Boolean so close returns Unit.
     */
    override fun close() = Files.deleteIfExists(path).let {}

    companion object {
        fun capture(source: RegionHandle, directory: Path? = null, check: () -> Unit = {}): RegionSnapshot? {
            check()
            val info = source.info
            // 64L * 1024 * 1024 is 67,108,864 bytes, the largest region accepted.
            require(info.length in 0..64L * 1024 * 1024)
            val path = directory?.let { Files.createTempFile(it, "fenvevo-region-", ".snapshot") }
                ?: Files.createTempFile("fenvevo-region-", ".snapshot")
            var retained = false
            try {
                val copied = path.toFile().outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (total < info.length) {
                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException()
                        // check runs before every read so a caller can abort a long copy by
                        // throwing.
                        check()
                        val read = source.read(buffer)
                        // Ends the copy on end of stream or overrun: with length 100, reads of 64
                        // then 56 would reach 120, so the copy returns false.
                        if (read <= 0 || total + read > info.length) return@use false
                        output.write(buffer, 0, read)
                        total += read
                    }
                    true
                }
                if (!copied) { Files.deleteIfExists(path); return null }
                check()
                if (source.torn()) { Files.deleteIfExists(path); return null }
                retained = true
                return RegionSnapshot(info, path)
            } catch (e: Throwable) {
                // retained is set only after success, so every failure path deletes the file
                // before rethrowing.
                if (!retained) Files.deleteIfExists(path)
                throw e
            }
        }
    }
}
