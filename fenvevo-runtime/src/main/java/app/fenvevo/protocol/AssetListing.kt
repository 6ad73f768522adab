/*
 * Header of an asset reply, with status, mode, digest, sizes and per-namespace breakdown.
 */
package app.fenvevo.protocol

class AssetListing(
    val status: Int,
    val mode: Int,
    val digest: ByteArray,
    val totalLength: Long,
    val fileCount: Int,
    val namespaces: List<AssetEntry>
)
