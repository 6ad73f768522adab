package app.fenvevo.protocol

/**
 * The luminance-atlas roster: block states paired with their light level.
 */
interface LuminanceSource {
  /** The full roster. */
  fun luminance(): List<LuminanceEntry>
}
