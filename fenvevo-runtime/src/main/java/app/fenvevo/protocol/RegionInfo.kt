/*
 * Identifies a region by dimension and coordinates, and records its length and modification time.
 */
package app.fenvevo.protocol

data class RegionInfo(
    val dimension: String,
    val regionX: Int,
    val regionZ: Int,
    val length: Long,
    val modTimeMillis: Long
)
