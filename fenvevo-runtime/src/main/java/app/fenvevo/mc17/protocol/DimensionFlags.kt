package app.fenvevo.mc17.protocol

/** Dimension capability flags on the wire. */
object DimensionFlags {
    /**
     * These bits are ORed into the single u8 flags byte, so all of them must stay below 0x100.
     */
    const val HAS_REGIONS = 0x01
    const val CEILING_KNOWN = 0x02
    const val HAS_CEILING = 0x04
    const val BOUNDS_KNOWN = 0x08
    const val SPAWN_KNOWN = 0x10
}
