package app.fenvevo.protocol

/**
 * One dimension the server offers. [hasCeiling] stays null when it is not
 * known.
 */
data class DimensionInfo(
    val id: String,
    val hasRegions: Boolean,
    val hasCeiling: Boolean? = null,
    /** Minimum Y; null = the world's own bounds aren't known here. */
    val minY: Int? = null,
    val height: Int? = null,
    val logicalHeight: Int? = null,
    /** Spawn point; null = not known here. */
    val spawn: SpawnPoint? = null
)
