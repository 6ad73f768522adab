package app.fenvevo.mc17.protocol

import app.fenvevo.protocol.SpawnPoint

/** One dimension record as the server knows it. */
data class DimensionInfo(
    val id: String,
    val hasRegions: Boolean,
    val hasCeiling: Boolean? = null,
    val minY: Int? = null,
    val height: Int? = null,
    val logicalHeight: Int? = null,
    val spawn: SpawnPoint? = null,
)
