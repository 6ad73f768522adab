package app.fenvevo.mc17.protocol

/** One luminance entry in a snapshot. */
data class LuminanceEntry(val key: String, val level: Int)
