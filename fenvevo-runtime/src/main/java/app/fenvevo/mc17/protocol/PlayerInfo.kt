package app.fenvevo.mc17.protocol

/** One player: name, UUID and, when known, position. */
data class PlayerInfo(
    val name: String,
    val uuid: String,
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
) {
    /** Whether a position is known; a withheld player has an empty dimension. */
    val positioned: Boolean get() = dimension.isNotEmpty()

    companion object {
        // This lets Java callers write PlayerInfo.withheld(...) without going through Companion.
        @JvmStatic
        fun withheld(name: String, uuid: String) = PlayerInfo(name, uuid, "", 0.0, 0.0, 0.0)
    }
}
