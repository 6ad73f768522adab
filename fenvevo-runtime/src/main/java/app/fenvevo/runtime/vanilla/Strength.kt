/*
 * Enumerates three strength levels, each carrying an integer rank ascending with declaration
 * order.
 */
package app.fenvevo.runtime.vanilla

internal enum class Strength(
    val rank: Int,
) {
    UNPLACEABLE(0),

    EMPTY(1),

    PLACEABLE(2),
}
