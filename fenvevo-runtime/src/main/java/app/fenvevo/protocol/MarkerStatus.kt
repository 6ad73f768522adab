package app.fenvevo.protocol

/**
 * Marker reply status codes.
 */
object MarkerStatus {
  /**
   * Fixed numeric codes; each must stay distinct.
   */
  const val CURRENT: Int = 0
  const val UNCHANGED: Int = 1
}
