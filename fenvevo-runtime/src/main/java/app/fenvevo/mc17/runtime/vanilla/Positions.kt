package app.fenvevo.mc17.runtime.vanilla

/** Where a value in the loaded server stands, read by shape rather than by type name. */
internal object Positions {

    fun of(value: Any): DoubleArray? {
        // The first field that reads as a vector; failing that, the loose doubles the value holds.
        for (field in Reflect.fields(value)) {
            // A value's own vector field wins over loose doubles found elsewhere in it.
            Reflect.vector(field)?.let { return it }
        }
        return Reflect.looseDoubles(value)
    }
}
