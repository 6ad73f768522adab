/*
 * Streams a read-only region file, counting bytes read, and calls it torn if the count or the
 * file's current size or time differs from what was recorded at open.
 */
package app.fenvevo.mc17.protocol

import java.io.File
import java.io.RandomAccessFile

/** An open region file. */
class FileRegionHandle(
    private val file: File,
    dimension: String,
    regionX: Int,
    regionZ: Int,
) : RegionHandle {
    private val handle = RandomAccessFile(file, "r")
    private val openedLength = file.length()
    private val openedModified = file.lastModified()
    private var read = 0L

    override val info = RegionInfo(dimension, regionX, regionZ,
        openedLength, openedModified)

    override fun read(buffer: ByteArray): Int {
        val n = handle.read(buffer)
        if (n > 0) read += n
        return n
    }

    /**
     * This holds until the file is read to its end: a 4096-byte file read only to 1000 bytes
     * reports torn.
     */
    override fun torn(): Boolean =
        read != openedLength ||
            file.length() != openedLength ||
            file.lastModified() != openedModified

    override fun close() = handle.close()
}
