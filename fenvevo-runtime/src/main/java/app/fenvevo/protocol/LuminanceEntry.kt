package app.fenvevo.protocol

/**
 * One luminance-atlas roster entry on the wire: a block-state key and its
 * emission level.
 */
data class LuminanceEntry(val key: String, val level: Int)
