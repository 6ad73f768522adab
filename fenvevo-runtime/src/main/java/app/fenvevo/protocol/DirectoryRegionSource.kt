package app.fenvevo.protocol

import java.io.File
import java.io.RandomAccessFile

/**
 * Serves `r.X.Z.mca` files from one directory per dimension.
 */
class DirectoryRegionSource(private val directories: Map<String, File>) : RegionSource {

  override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? {
    val directory = directories[dimension] ?: return null
    val file = File(directory, "r.$regionX.$regionZ.mca")
    // A missing or non-regular file is treated like an unknown dimension: null.
    if (!file.isFile) return null
    return FileRegionHandle(file, dimension, regionX, regionZ)
  }

  /**
   * Length, mtime and an optional streamed SHA-256 digest of the file
   * as it stands, or just the length/mtime identity when no digest is
   * wanted. If the file changed while it was being hashed, the stat of the
   * new length/mtime comes back without a digest.
   */
  override fun stat(
    dimension: String,
    regionX: Int,
    regionZ: Int,
    withDigest: Boolean,
  ): RegionStat? {
    val directory = directories[dimension] ?: return null
    val file = File(directory, "r.$regionX.$regionZ.mca")
    if (!file.isFile) return null
    // Captured before any read so a write during hashing shows up in the check below.
    val length = file.length()
    val modified = file.lastModified()
    if (!withDigest) {
      return RegionStat(regionX, regionZ, true, length, modified)
    }
    val digest = sha256()
    val buffer = ByteArray(64 * 1024)
    RandomAccessFile(file, "r").use { handle ->
      while (true) {
        val n = handle.read(buffer)
        if (n < 0) break
        if (n > 0) digest.update(buffer, 0, n)
      }
    }
    // Re-stat after hashing: if length or mtime moved, the digest may mix old and new bytes, so
    // only the fresh identity is returned, without a digest.
    if (file.length() != length || file.lastModified() != modified) {
      return RegionStat(regionX, regionZ, true, file.length(), file.lastModified())
    }
    return RegionStat(regionX, regionZ, true, length, modified, digest.digest())
  }
}
