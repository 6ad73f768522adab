package app.fenvevo.mc17.protocol

/** The first byte of a MARKERS payload. */
object MarkerStatus {
    /**
     * decodeMarkers rejects any status other than these two.
     */
    const val CURRENT = 0
    /**
     * An UNCHANGED reply ends right after the revision.
     */
    const val UNCHANGED = 1
}
