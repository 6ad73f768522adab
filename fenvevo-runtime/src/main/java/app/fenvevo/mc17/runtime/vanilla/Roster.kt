package app.fenvevo.mc17.runtime.vanilla

/**
 * Who to send player icons to — a discovered list of the live player objects together with
 * the route that found them, or nothing.
 */
internal sealed class Roster {
    /** The players found, and the route they were found by. */
    class Known(val players: List<Any>, val route: String) : Roster()

    /** No route produced a player list. */
    object Unknown : Roster()
}
