/*
 * Inventory entry whose equals and hashCode compare the digest by content, not array identity.
 */
package app.fenvevo.mc17.protocol

/** The inventory entry for one region. */
data class RegionStat(
    val regionX: Int,
    val regionZ: Int,
    val present: Boolean,
    val length: Long = 0,
    val modTimeMillis: Long = 0,
    /** Content hash, present only when requested. */
    val digest: ByteArray? = null,
) {
    /**
     * Two null digests are equal; a null digest never equals a present one.
     */
    override fun equals(other: Any?): Boolean = other is RegionStat &&
        regionX == other.regionX && regionZ == other.regionZ &&
        present == other.present && length == other.length && modTimeMillis == other.modTimeMillis &&
        (digest?.contentEquals(other.digest) ?: (other.digest == null))

    /**
     * Folds each field by 31 in equals' order, so equal entries hash alike.
     */
    override fun hashCode(): Int =
        31 * (31 * (31 * (31 * (31 * regionX + regionZ) + present.hashCode()) + length.hashCode()) +
            modTimeMillis.hashCode()) + (digest?.contentHashCode() ?: 0)
}
