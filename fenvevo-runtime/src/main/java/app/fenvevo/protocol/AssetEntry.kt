package app.fenvevo.protocol

/**
 * encodeAssetsBegin clamps bytes to 0..0xFFFFFFFF before writing it as four bytes.
 */
class AssetEntry(
    val name: String,
    /** Block state count for this namespace. */
    val blockstates: Int,
    /** Size under the namespace, in bytes. */
    val bytes: Long
)
