package app.fenvevo.runtime

/** Whether known dimensions have a ceiling, looked up by type or dimension id. */
object Ceilings {
    /**
     * A typeId missing from this map falls back to the dimensionId lookup. If both are absent, the
     * result is null.
     */
    private val BY_NAME = mapOf(
        "minecraft:overworld" to false,
        "minecraft:overworld_caves" to true,
        "minecraft:the_nether" to true,
        "minecraft:the_end" to false,
    )

    /** A type-definition id wins over a dimension-key name; unknown dimensions have no fallback. */
    fun of(dimensionId: String, typeId: String? = null): Boolean? =
        typeId?.let(BY_NAME::get) ?: BY_NAME[dimensionId]
}
