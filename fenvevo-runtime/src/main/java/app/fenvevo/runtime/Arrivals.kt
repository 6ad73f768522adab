package app.fenvevo.runtime

import java.util.LinkedHashSet
import java.util.UUID

/** Players whose arrival has not yet been observed. */
class Arrivals {
    private var present: Set<UUID> = emptySet()
    /** Returns players first seen since the previous roster snapshot, preserving roster order. */
    fun since(ids: Collection<UUID>): List<UUID> {
        val now = LinkedHashSet(ids)
        // The first call reports every id. Duplicates within ids are reported once, at their first
        // position.
        val fresh = now.filterNot { it in present }
        present = now
        return fresh
    }
}
