package app.fenvevo.protocol

/**
 * Marker kinds: the wire discriminant of a marker in a MARKERS reply.
 */
enum class MarkerKind(val wire: Int) {
  POINT(0),
  AREA(1),
  LINE(2),
  CIRCLE(3);

  companion object {
    /**
     * Unknown codes throw rather than fall back to a kind.
     */
    fun of(wire: Int): MarkerKind = when (wire) {
      0 -> POINT
      1 -> AREA
      2 -> LINE
      3 -> CIRCLE
      else -> throw ProtocolException(
        "MARKERS carries an unknown marker kind $wire",
      )
    }
  }
}
