/*
 * Opens regions by dimension and coordinates and builds a RegionStat from each, optionally with a
 * digest of the whole content. Implementers supply open, and stat is built only on top of it.
 */
package app.fenvevo.protocol

import java.io.FileNotFoundException
import java.io.IOException
import java.security.NoSuchAlgorithmException

interface RegionSource {
    @Throws(FileNotFoundException::class)
    fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle?

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun stat(
        dimension: String,
        regionX: Int,
        regionZ: Int,
        withDigest: Boolean
    ): RegionStat? {
        // A missing region yields null, not a RegionStat with present false.
        val region = open(dimension, regionX, regionZ) ?: return null
        // use closes the handle on both branches, even if a read throws.
        val opened: RegionStat? = region.use { handle ->
            val info = handle.info
            if (!withDigest) {
                RegionStat(regionX, regionZ, true, info.length, info.modTimeMillis)
            } else {
                val d = sha256()
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = handle.read(buf)
                    // A negative count ends the stream; zero-byte reads add nothing, and the loop
                    // reads again.
                    if (n < 0) break
                    if (n > 0) {
                        d.update(buf, 0, n)
                    }
                }
                // Length and time come from info, which was taken before reading, so they are not
                // derived from the hashed bytes.
                if (handle.torn()) null
                else RegionStat(regionX, regionZ, true, info.length, info.modTimeMillis, d.digest())
            }
        }
        // A torn read yields no digest; stat again without one.
        return opened ?: stat(dimension, regionX, regionZ, false)
    }
}
