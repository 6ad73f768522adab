package app.fenvevo.runtime.paper

import app.fenvevo.protocol.SpawnPoint
import java.io.File

/**
 * A plain class, not a data class: two instances with the same values are not equal.
 */
class WorldFacts(
    val name: String,
    val folder: File,
    /** The world's environment name. */
    val environment: String,
    val key: String?,
    /** The bounds and spawn may be unknown, and default to null. */
    val minY: Int? = null,
    val height: Int? = null,
    val logicalHeight: Int? = null,
    val spawn: SpawnPoint? = null,
)
