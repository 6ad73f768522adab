package app.fenvevo.runtime.vanilla

/** The players to mark, or that there is no usable list. */
internal sealed class Roster {
    /** A known list of players, possibly empty, and the route it was read through. */
    class Known(val players: List<Any>, val route: String) : Roster()
    /** No usable list. */
    object Unknown : Roster()
}
