package app.fenvevo.runtime.vanilla

/**
 * Which dimension type each of the server's dimensions has, read through [ResourceKeys]: every live
 * level the server keys by a dimension key is searched, a little way down, for the dimension-type
 * key it carries.
 */
internal object DimensionTypes {

    /** Dimension id -> dimension type id, for the levels whose type could be found. */
    fun read(server: Any): Map<String, String> {
        val types = LinkedHashMap<String, String>()
        ResourceKeys.eachKeyedEntry(server, ResourceKeys.DIMENSION) { id, level ->
            // Kept once a type is found, which ends the search after this map.
            val type = typeOf(level) ?: return@eachKeyedEntry false
            types[id] = type
            true
        }
        return types
    }

    /** The first dimension-type key near [level], nearest first. */
    private fun typeOf(level: Any): String? {
        var type: String? = null
        Reflect.walk(level, TYPE_DEPTH, 4096) { node ->
            type = ResourceKeys.ofShaped(node, ResourceKeys.DIMENSION_TYPE)
            type != null
        }
        return type
    }

    private const val TYPE_DEPTH = 2
}
