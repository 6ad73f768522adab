package app.fenvevo.mc17.protocol

/** A snapshot of the server's dimensions. */
fun interface DimensionSource {
    /**
     * encodeDimensions writes the size as u16, so each snapshot must stay below 65536 entries.
     */
    fun dimensions(): List<DimensionInfo>
}
