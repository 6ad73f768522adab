package app.fenvevo.mc17.protocol

/** A snapshot of the server's block-luminance table. */
fun interface LuminanceSource {
    /**
     * encodeLuminance keeps only the first 20000 entries of this list.
     */
    fun luminance(): List<LuminanceEntry>
}
