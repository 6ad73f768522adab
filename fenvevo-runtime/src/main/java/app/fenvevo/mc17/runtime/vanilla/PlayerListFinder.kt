package app.fenvevo.mc17.runtime.vanilla

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Finds the collection a server keeps its connected players in, and remembers where it was found.
 *
 * Fields declared to hold a profile-shaped element type are searched first; failing that, any
 * reachable collection whose contents look like profiles. When nothing fits, no roster is invented.
 */
internal class PlayerListFinder {

    /** Where the last usable roster was found. */
    private var anchor: Anchor? = null

    /** Per class, so the declared fields of each type are read once. */
    private val declared = HashMap<Class<*>, Field?>()

    fun find(server: Any): Roster {
        // A remembered roster is reused only while its owner is alive and the field still reads as
        // a collection. Otherwise the anchor is dropped and the full search runs again.
        anchor?.let { held ->
            held.players()?.let { return Roster.Known(it, held.route) }
            anchor = null
        }

        byDeclaredType(server)?.let { return remember(it) }
        byContents(server)?.let { return remember(it) }
        return Roster.Unknown
    }

    private fun remember(found: Found): Roster.Known {
        // An unplaceable or empty roster is still returned but not remembered, so the next call
        // searches again for a placeable one.
        if (found.strength == Strength.PLACEABLE) anchor = found.anchor
        return found.roster
    }

    /** A roster, where it was found, and how usable it is. */
    private class Found(val anchor: Anchor, val roster: Roster.Known, val strength: Strength)

    /**
     * Looks for a field declared to hold profile-shaped elements, on the server and then on what is
     * reachable from it. A placeable roster ends the search; otherwise the strongest one is kept.
     */
    private fun byDeclaredType(server: Any): Found? {
        /**
         * The server's own fields are tried before walking, and a placeable roster there skips the
         * walk.
         */
        var best = server.candidateIn()?.also {
            if (it.strength == Strength.PLACEABLE) return it
        }

        Reflect.walk(server, maxDepth = 3, maxVisited = 4096) walk@{ node ->
            val found = node.candidateIn() ?: return@walk false
            if (found.strength == Strength.PLACEABLE) {
                best = found
                return@walk true
            }
            val held = best
            // Only a strictly higher rank replaces the held roster, so on a tie the first one
            // found stays.
            if (held == null || found.strength.rank > held.strength.rank) best = found
            false
        }
        return best
    }

    private fun Any.candidateIn(): Found? {
        val field = playerCollectionField(javaClass) ?: return null
        val container = runCatching { field[this] }.getOrElse { return null } ?: return null
        val collection = container.asCollection() ?: return null
        val players = Reflect.snapshot(collection)
        val first = players.firstOrNull()
        // A collection declared as a player list that holds something else is not one.
        if (first != null && !Profiles.holds(first.javaClass)) return null

        val strength = when {
            // An empty one is still remembered, and read again on the next call.
            first == null -> Strength.EMPTY
            Positions.of(first) != null -> Strength.PLACEABLE
            else -> Strength.UNPLACEABLE
        }
        return Found(
            anchor = Anchor(this, field, DECLARED),
            roster = Roster.Known(players, DECLARED),
            strength = strength,
        )
    }

    /** The first field declared to hold a collection of the profile-shaped type, cached per class. */
    private fun playerCollectionField(type: Class<*>): Field? {
        // containsKey is needed because a class with no matching field caches null, which get
        // alone cannot tell apart from "not searched yet".
        if (declared.containsKey(type)) return declared[type]
        val found = searchDeclared(type)
        declared[type] = found
        return found
    }

    private fun searchDeclared(type: Class<*>): Field? {
        if (Reflect.skip(type)) return null
        var owner: Class<*>? = type
        while (owner != null && owner != Any::class.java) {
            val current: Class<*> = owner
            // A class whose fields cannot be read ends the search.
            val fields = runCatching { current.declaredFields }.getOrElse { return null }
            for (field in fields) {
                if (Modifier.isStatic(field.modifiers)) continue
                if (!Collection::class.java.isAssignableFrom(field.type) &&
                    !Map::class.java.isAssignableFrom(field.type)
                ) {
                    continue
                }
                val element = field.genericType.elementType() ?: continue
                if (Profiles.holds(element)) {
                    // If the field cannot be made accessible, null is returned and cached, and
                    // superclasses are not searched.
                    return runCatching { field.apply { isAccessible = true } }.getOrNull()
                }
            }
            owner = owner.superclass
        }
        return null
    }

    /** The last type argument: a collection's element type, or a map's value type. */
    private fun Type.elementType(): Class<*>? {
        if (this !is ParameterizedType) return null
        val types = actualTypeArguments
        // For example, List<Player> and Map<UUID, Player> both give Player.
        return types.getOrNull(types.size - 1)?.classOf()
    }

    private fun Type.classOf(): Class<*>? = when (val t = this) {
        is Class<*> -> t
        is ParameterizedType -> t.rawType as? Class<*>
        is WildcardType -> t.upperBounds.firstOrNull()?.classOf()
        else -> null
    }

    /**
     * The fallback: a non-empty collection reachable from the server whose first element is
     * profile-shaped. A placeable one ends the search; otherwise the first one seen is kept.
     */
    private fun byContents(server: Any): Found? {
        var best: Found? = null
        // Only Collection values count here, so a roster kept as a Map's values is found only by
        // declared type.
        Reflect.walk(server, maxDepth = 4, maxVisited = 4096) { value ->
            if (value !is Collection<*> || value.isEmpty()) return@walk false
            val elements = Reflect.snapshot(value)
            val first = elements.firstOrNull() ?: return@walk false
            if (!Profiles.holds(first.javaClass)) return@walk false
            val strength = if (Positions.of(first) != null) Strength.PLACEABLE else
                Strength.UNPLACEABLE
            val found = Found(
                anchor = Anchor(value, field = null, route = CONTENTS),
                roster = Roster.Known(elements, CONTENTS),
                strength = strength,
            )
            if (strength == Strength.PLACEABLE) {
                best = found
                true
            } else {
                // Unplaceable matches never replace one another, so the first one reached is the
                // fallback.
                if (best == null) best = found
                false
            }
        }
        return best
    }

    private fun Any.asCollection(): Collection<*>? = when (this) {
        is Collection<*> -> this
        // A map's values are read as the collection.
        is Map<*, *> -> runCatching { values }.getOrNull()
        else -> null
    }

    /** Where a roster was found: its owner, held weakly, and the field on it, if any. */
    private class Anchor(owner: Any, private val field: Field?, val route: String) {
        /**
         * Held weakly so that the cache does not keep a stopped server's objects alive.
         */
        private val owner = WeakReference(owner)

        fun players(): List<Any>? {
            val target = owner.get() ?: return null
            val holder = if (field == null) target else {
                field.runCatching { get(target) }.getOrNull() ?: return null
            }
            val collection = when (holder) {
                is Collection<*> -> holder
                is Map<*, *> -> holder.values
                else -> return null
            }
            return Reflect.snapshot(collection)
        }
    }

    private companion object {
        /** Named here so the log distinguishes a declared-type match from a content match. */
        const val DECLARED: String = "the type it is declared to hold"
        const val CONTENTS: String = "what was in it"
    }
}
