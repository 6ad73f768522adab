package app.fenvevo.protocol

/** Per-namespace model coverage. */
class AssetNamespace(
    val name: String,
    val blockstates: Int,
    val bytes: Long
)
