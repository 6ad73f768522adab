package app.fenvevo.mc17.protocol

import java.io.File
import java.io.RandomAccessFile

/**
 * Directory-backed region source. The map lists only whitelisted
 * dimensions — dimensions not in it are invisible (trust boundary).
 */
class DirectoryRegionSource(
    private val directories: Map<String, File>,
) : RegionSource {

    override fun open(dimension: String, regionX: Int,
                      regionZ: Int): RegionHandle? {
        // An unlisted dimension returns null just like a missing file, and its name never reaches
        // the file system.
        val dir = directories[dimension] ?: return null
        // Coordinates are Ints, so the name is always r.<int>.<int>.mca directly inside dir.
        val file = File(dir, "r.$regionX.$regionZ.mca")
        if (!file.isFile) return null
        return FileRegionHandle(file, dimension, regionX, regionZ)
    }

    override fun stat(dimension: String, regionX: Int, regionZ: Int,
                      withDigest: Boolean): RegionStat? {
        val dir = directories[dimension] ?: return null
        val file = File(dir, "r.$regionX.$regionZ.mca")
        if (!file.isFile) return null
        // Taken before hashing so that a change made during the read can be detected.
        val length = file.length()
        val time = file.lastModified()
        if (!withDigest) {
            return RegionStat(regionX, regionZ, true, length, time)
        }
        val hash = sha256()
        val buffer = ByteArray(64 * 1024)
        RandomAccessFile(file, "r").use { f ->
            while (true) {
                val n = f.read(buffer)
                if (n < 0) break
                // A read may return zero bytes; the loop ends only at end of file.
                if (n > 0) hash.update(buffer, 0, n)
            }
        }
        // A file that changed while hashing reports no digest rather
        // than a digest that matches nothing.
        if (file.length() != length || file.lastModified() != time) {
            // Reports the current length and time with no digest, which is encoded as status 0.
            return RegionStat(regionX, regionZ, true,
                file.length(), file.lastModified())
        }
        return RegionStat(regionX, regionZ, true, length, time,
            hash.digest())
    }
}
