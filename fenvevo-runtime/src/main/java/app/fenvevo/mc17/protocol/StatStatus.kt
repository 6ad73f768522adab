package app.fenvevo.mc17.protocol

/** Status codes for a region stat. */
object StatStatus {
    /**
     * These are three distinct codes. An entry with a digest uses 0x02 rather than combining bits.
     */
    const val PRESENT = 0x00
    const val ABSENT = 0x01
    const val PRESENT_WITH_DIGEST = 0x02
}
