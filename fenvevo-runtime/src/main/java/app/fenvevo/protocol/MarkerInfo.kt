package app.fenvevo.protocol

/**
 * One marker decoded from a MARKERS reply: the four geometry shapes as one
 * class — `point` reads [x]/[y]/[z], `area` reads [minY]/[maxY] and
 * [xs]/[zs] as a vertical prism, `line` reads [xs]/[ys]/[zs], `circle`
 * reads [x]/[z]/[radiusX]/[radiusZ]. The ring arrays default to empty.
 */
class MarkerInfo(
  val kind: MarkerKind,
  val id: String,
  /** World id the marker belongs to. */
  val world: String,
  val label: String,
  val detail: String,
  val hasHeight: Boolean = false,
  val icon: String = "",
  val color: String = "",
  val stroke: String = "",
  val strokeWidth: Int = 0,
  val fill: String = "",
  val x: Double = 0.0,
  val y: Double = 0.0,
  val z: Double = 0.0,
  val minY: Double = 0.0,
  val maxY: Double = 0.0,
  val radiusX: Double = 0.0,
  val radiusZ: Double = 0.0,
  val xs: DoubleArray = EMPTY,
  val ys: DoubleArray = EMPTY,
  val zs: DoubleArray = EMPTY,
) {
  companion object {
    /**
     * One shared instance backs every defaulted ring array, so writing into it would alter all
     * such markers.
     */
    internal val EMPTY = DoubleArray(0)
  }
}
