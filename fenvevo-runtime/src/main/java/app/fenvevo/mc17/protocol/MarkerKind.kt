/*
 * Maps each marker kind to the wire byte that writeMarker sends, and back again through of, which
 * readMarker calls.
 */
package app.fenvevo.mc17.protocol

/** What a [MarkerInfo] is. */
enum class MarkerKind(val wire: Int) {
    POINT(0),
    AREA(1),
    LINE(2),
    CIRCLE(3),
    ;

    companion object {
        /**
         * Any value outside 0 to 3, such as 4, throws and fails the whole MARKERS decode.
         */
        fun of(wire: Int): MarkerKind = when (wire) {
            0 -> POINT
            1 -> AREA
            2 -> LINE
            3 -> CIRCLE
            else -> throw ProtocolException("MARKERS carries an unknown marker kind $wire")
        }
    }
}
