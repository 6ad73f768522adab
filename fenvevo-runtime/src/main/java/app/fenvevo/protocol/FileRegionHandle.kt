/*
 * Streams one region file opened at construction, counting bytes read so torn() can flag a short
 * read or a length or mtime change since open.
 */
package app.fenvevo.protocol

import java.io.File
import java.io.RandomAccessFile

/** A `RandomAccessFile`-backed handle with size and mtime tear detection. */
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

  override val info = RegionInfo(dimension, regionX, regionZ, openedLength, openedModified)

  override fun read(buffer: ByteArray): Int {
    val n = handle.read(buffer)
    if (n > 0) read += n
    return n
  }

  /**
   * With 8192 bytes at open and 4096 read so far, this reports true even if the file is unchanged.
   */
  override fun torn(): Boolean =
    read != openedLength || file.length() != openedLength || file.lastModified() != openedModified

  override fun close() {
    handle.close()
  }
}
