package app.fenvevo.protocol

/** What [AssetSource] exposes without serving bytes. */
class AssetInventory(
    val digest: ByteArray,
    val namespaces: List<AssetNamespace>
)
