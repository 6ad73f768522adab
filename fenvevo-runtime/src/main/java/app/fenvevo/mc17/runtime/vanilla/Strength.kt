package app.fenvevo.mc17.runtime.vanilla

/**
 * How strong the claim a name holds is, ordered weakest first so `>` and `max`
 * compare by strength; [rank] gives the same order as a number.
 */
internal enum class Strength(val rank: Int) {
    /**
     * Declared weakest first, so rank must keep rising with declaration order.
     */
    UNPLACEABLE(0),

    EMPTY(1),

    PLACEABLE(2),
}
