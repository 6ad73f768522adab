package app.fenvevo.protocol

/** Supplies the world's dimension list on request. */
interface DimensionSource {
    /** One entry per dimension. */
    fun dimensions(): List<DimensionInfo>
}
