package app.fenvevo.runtime.vanilla

/**
 * Where an entity is, read from the object carrying it: the first of its fields
 * that reads as a vector, or else its loose doubles. Nothing is called on it.
 */
internal object Positions {

    /**
     * A field read as a vector wins; loose doubles are used only otherwise.
     */
    fun of(value: Any): DoubleArray? =
        Reflect.fields(value).firstNotNullOfOrNull(Reflect::vector)
            ?: Reflect.looseDoubles(value)
}
