/*
 * Distinct bit values, OR-ed together into each dimension's flag byte.
 */
package app.fenvevo.protocol

object DimensionFlags {
    const val HAS_REGIONS = 1
    const val CEILING_KNOWN = 2
    const val HAS_CEILING = 4
    const val BOUNDS_KNOWN = 8
    const val SPAWN_KNOWN = 16
}
