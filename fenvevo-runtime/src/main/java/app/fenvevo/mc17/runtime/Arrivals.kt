package app.fenvevo.mc17.runtime

import java.util.UUID

/**
 * Detects first sightings between ticks by set difference: feed the current present-ids each tick
 * and [since] returns those not seen on the previous tick, then records the new present-set.
 */
internal class Arrivals {
    private var present: Set<UUID> = emptySet()

    /** The ids present now that were absent on the previous call; updates the baseline. */
    fun since(ids: Collection<UUID>): List<UUID> {
        val now = ids.toSet()
        // The set collapses duplicate ids, so each arrival is reported once; an id that leaves and
        // returns is reported again.
        val fresh = now.filterNot(present::contains)
        present = now
        return fresh
    }
}
