/*
 * Region dimension and coordinates plus the length and mtime seen at open.
 */
package app.fenvevo.mc17.protocol

data class RegionInfo(
    val dimension: String,
    val regionX: Int,
    val regionZ: Int,
    val length: Long,
    val modTimeMillis: Long,
)
