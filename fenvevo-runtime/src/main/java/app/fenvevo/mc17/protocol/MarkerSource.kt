package app.fenvevo.mc17.protocol

/**
 * The live marker set: [markers] returns the current set for a client that holds [have].
 */
fun interface MarkerSource {
    /**
     * [have] is the i64 decoded from a MARKERS request. A set flagged unchanged makes
     * encodeMarkers skip every layer.
     */
    fun markers(have: Long): MarkerSetInfo
}
