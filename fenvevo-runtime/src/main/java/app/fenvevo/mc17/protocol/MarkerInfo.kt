package app.fenvevo.mc17.protocol

/**
 * One map overlay from MARKERS. A marker is a point, area, line, or circle: a small set of named
 * point fields plus a polygon of [xs]/[zs] (and [ys] for a line with [hasHeight]). Which fields
 * are used depends on [kind].
 */
class MarkerInfo(
    val kind: MarkerKind,
    val id: String,
    val world: String,
    val label: String,
    val detail: String,
    val hasHeight: Boolean = false,

    // Point style (kind == POINT).
    val icon: String = "",
    val color: String = "",

    // Shape style (kind == AREA / LINE / CIRCLE).
    val stroke: String = "",
    val strokeWidth: Int = 0,
    val fill: String = "",

    // Point position or circle centre (kind == POINT / CIRCLE).
    val x: Double = 0.0,
    val y: Double = 0.0,
    val z: Double = 0.0,

    // Area height band (kind == AREA).
    val minY: Double = 0.0,
    val maxY: Double = 0.0,

    // Circle axes (kind == CIRCLE).
    val radiusX: Double = 0.0,
    val radiusZ: Double = 0.0,

    // Polygon corners: AREA / LINE.
    val xs: DoubleArray = EMPTY,
    val ys: DoubleArray = EMPTY,
    val zs: DoubleArray = EMPTY,
) {
    /**
     * The defaults and readVertices share this one zero-length array, so a marker without vertex
     * heights holds this same instance in ys.
     */
    companion object {
        /**
         * A line flagged hasHeight but given an empty ys encodes zero corners, because
         * writeVertices takes the shortest array.
         */
        internal val EMPTY = DoubleArray(0)
    }
}
