package app.fenvevo.mc17.runtime

/**
 * Whether a dimension has a ceiling. Matched on the dimension-type id first, falling back to the
 * dimension id.
 */
object Ceilings {
    /**
     * A known typeId wins; an unknown or null typeId falls back to dimensionId, so a dimension
     * typed minecraft:the_nether gives true.
     */
    private val BY_NAME =
        mapOf(
            "minecraft:overworld" to false,
            "minecraft:overworld_caves" to true,
            "minecraft:the_nether" to true,
            "minecraft:the_end" to false,
        )

    /** True/false when the dimension is known, null when it is unrecognised. */
    fun of(
        dimensionId: String,
        typeId: String? = null,
    ): Boolean? = typeId?.let(BY_NAME::get) ?: BY_NAME[dimensionId]
}
