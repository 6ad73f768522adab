/*
 * Holds the result of a region stat. Equality and hashing are overridden so the digest array is
 * compared by content rather than by reference.
 */
package app.fenvevo.protocol

data class RegionStat(
    val regionX: Int,
    val regionZ: Int,
    val present: Boolean,
    val length: Long = 0L,
    val modTimeMillis: Long = 0L,
    val digest: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val that = other as? RegionStat ?: return false
        // Two null digests match; a null digest never matches a non-null one.
        return regionX == that.regionX && regionZ == that.regionZ && present == that.present &&
            length == that.length && modTimeMillis == that.modTimeMillis &&
            (digest?.let { that.digest != null && it.contentEquals(that.digest) } ?: (that.digest == null))
    }

    override fun hashCode(): Int {
        var result = regionX
        result = 31 * result + regionZ
        result = 31 * result + present.hashCode()
        result = 31 * result + length.hashCode()
        result = 31 * result + modTimeMillis.hashCode()
        // A null digest adds 0, which matches equals treating two null digests as equal.
        result = 31 * result + (digest?.contentHashCode() ?: 0)
        return result
    }
}
