package app.fenvevo.protocol

/**
 * One online player. An empty [dimension] means the position was withheld, so
 * [positioned] is false and [x]/[y]/[z] are meaningless.
 */
data class PlayerInfo(
    val name: String,
    val uuid: String,
    val dimension: String,
    val x: Double,
    val y: Double,
    val z: Double,
) {
    /** True when the backend granted coordinates. */
    val positioned: Boolean get() = dimension.isNotEmpty()

    /**
     * Zero coordinates in a withheld player are placeholders. The empty dimension makes positioned
     * false.
     */
    companion object {
        /** A player whose dimension and coordinates are withheld. */
        @JvmStatic fun withheld(name: String, uuid: String): PlayerInfo =
            PlayerInfo(name, uuid, "", 0.0, 0.0, 0.0)
    }
}
