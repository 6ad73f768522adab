package app.fenvevo.mc17.protocol

import java.io.FileNotFoundException
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Opens and inventories region files. */
interface RegionSource {
    /** Opens a region, or returns null if it does not exist. */
    @Throws(FileNotFoundException::class)
    fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle?

    /**
     * Inventories a region. When [withDigest] is set, hashes the file to fill the digest.
     * A region torn mid-hash degrades to a present-no-digest entry rather than advertising
     * a digest computed over a racing write.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun stat(dimension: String, regionX: Int, regionZ: Int, withDigest: Boolean): RegionStat? {
        val handle = open(dimension, regionX, regionZ) ?: return null
        val result = handle.use {
            val info = it.info
            // This return leaves stat from inside use, and use still closes the handle.
            if (!withDigest) return RegionStat(regionX, regionZ, true, info.length, info.modTimeMillis)
            val digest = sha256()
            val buf = ByteArray(65_536)
            while (true) {
                val n = it.read(buf)
                if (n < 0) break
                // A zero-length read is skipped rather than treated as the end.
                if (n > 0) digest.update(buf, 0, n)
            }
            // torn while hashing: report present without a digest
            if (it.torn()) null
            else RegionStat(regionX, regionZ, true, info.length, info.modTimeMillis, digest.digest())
        }
        // A torn read reopens the region without a digest. That call cannot loop, since withDigest
        // is false, and it yields null if the region is gone.
        return result ?: stat(dimension, regionX, regionZ, false)
    }
}
