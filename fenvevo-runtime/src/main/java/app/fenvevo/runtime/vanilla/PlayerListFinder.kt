package app.fenvevo.runtime.vanilla

import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType

/**
 * Locates the live player list on a server by reflection: first by the type a
 * field is declared to hold, then by what collections actually hold.
 */
internal class PlayerListFinder {

    private var anchor: Anchor? = null
    private val declared = HashMap<Class<*>, Field?>()

    /** Reuses the remembered list while it can still be read, and searches again otherwise. */
    fun find(server: Any): Roster {
        // players() returns null once the owner is collected or its field can no longer be read.
        anchor?.let { remembered ->
            remembered.players()?.let { return Roster.Known(it, remembered.route) }

            // The remembered list can no longer be read; start over.
            anchor = null
        }

        byDeclaredType(server)?.let { return remember(it) }
        byContents(server)?.let { return remember(it) }
        return Roster.Unknown
    }

    /** Only what can place a player is worth coming back to; anything else is searched for again. */
    private fun remember(found: Found): Roster.Known {
        // An empty list may be the wrong one, so it is searched for again next call, as an
        // unplaceable one is.
        if (found.strength == Strength.PLACEABLE) anchor = found.anchor
        return found.roster
    }

    /** A candidate list, where it was found, and how useful its entries are. */
    private class Found(val anchor: Anchor, val roster: Roster.Known, val strength: Strength)

    /**
     * Reads the field the server says holds these players.
     *
     * The field's declared generic is read before its value is ever touched, so a
     * list of anything else is skipped without being opened at all.
     */
    private fun byDeclaredType(server: Any): Found? {
        var best: Found? = null

        /**
         * The server's own field is checked before walking. A placeable hit there skips the walk
         * entirely.
         */
        candidateIn(server)?.let { found ->
            if (found.strength == Strength.PLACEABLE) return found
            best = found
        }

        Reflect.walk(server, 3, 4096) { node ->
            val hit = candidateIn(node) ?: return@walk false
            if (hit.strength == Strength.PLACEABLE) {
                best = hit
                return@walk true
            }

            // A placeable hit has already returned, so this keeps the highest-ranked weaker
            // candidate. On equal rank the earlier one stays.
            if (best == null || hit.strength.rank > best!!.strength.rank) best = hit
            false
        }
        return best
    }

    private fun candidateIn(owner: Any): Found? {
        val field = playerCollectionField(owner.javaClass) ?: return null
        val value = runCatching { field.get(owner) }.getOrNull() ?: return null
        val container = asCollection(value) ?: return null

        val players = Reflect.snapshot(container)

        // A list declared with a Player in its generic holding something else
        // entirely is not something this plugin has been asked to place.
        players.firstOrNull()?.takeUnless { Profiles.holds(it.javaClass) }?.let { return null }

        val strength = when {
            // An empty list still counts as found, so a server with no players online yields a
            // known, empty roster.
            players.isEmpty() -> Strength.EMPTY
            Positions.of(players.first()) != null -> Strength.PLACEABLE
            else -> Strength.UNPLACEABLE
        }

        return Found(
            anchor = Anchor(owner, field, DECLARED),
            roster = Roster.Known(players, DECLARED),
            strength = strength,
        )
    }

    /** The first field holding a player collection, found once per type and kept. */
    private fun playerCollectionField(type: Class<*>): Field? {
        // containsKey rather than a null check, so a type cached as having no such field is not
        // searched again.
        if (declared.containsKey(type)) return declared[type]
        val found = searchDeclared(type)
        declared[type] = found
        return found
    }

    private fun searchDeclared(type: Class<*>): Field? {
        if (Reflect.skip(type)) return null

        // Walks up the hierarchy so inherited fields are found too.
        var owner: Class<*>? = type
        while (owner != null && owner !== Any::class.java) {
            // A type whose fields cannot be listed gives no field at all, and that null is cached.
            val fields = runCatching { owner.declaredFields }.getOrElse { return null }
            for (field in fields) {
                if (Modifier.isStatic(field.modifiers)) continue
                if (!(Collection::class.java.isAssignableFrom(field.type) ||
                        Map::class.java.isAssignableFrom(field.type))) continue

                // The declared generic is read before the value is, so a collection
                // of anything else is never opened.
                val element = elementType(field.genericType) ?: continue
                if (!Profiles.holds(element)) continue

                // If access cannot be granted, null is returned here without trying later fields.
                return runCatching { field.apply { isAccessible = true } }.getOrNull()
            }
            owner = owner.superclass
        }
        return null
    }

    /** The element type a generic collection is spelled with, with maps read by their values. */
    private fun elementType(type: Type): Class<*>? {
        val parameterized = type as? ParameterizedType ?: return null

        // The value side of a map comes last, and the element side of a collection
        // is the only one, so the last argument is read and the rest are not looked at.
        val argument = parameterized.actualTypeArguments.lastOrNull() ?: return null
        return classOf(argument)
    }

    private fun classOf(type: Type): Class<*>? = when (type) {
        is Class<*> -> type
        is ParameterizedType -> type.rawType as? Class<*>
        // A wildcard is read by its first upper bound.
        is WildcardType -> type.upperBounds.firstOrNull()?.let(::classOf)
        else -> null
    }

    /**
     * Reads what a collection holds, for when no field was declared in terms of
     * the player to find.
     *
     * A collection whose entries cannot be placed is kept only when nothing
     * better has been seen.
     */
    private fun byContents(server: Any): Found? {
        var best: Found? = null
        Reflect.walk(server, 4, 4096) { node ->
            if (node !is Collection<*> || node.isEmpty()) return@walk false

            val players = Reflect.snapshot(node)
            val first = players.firstOrNull() ?: return@walk false
            if (!Profiles.holds(first.javaClass)) return@walk false

            val strength = if (Positions.of(first) != null) Strength.PLACEABLE else Strength.UNPLACEABLE
            val hit = Found(
                anchor = Anchor(node, null, CONTENTS),
                roster = Roster.Known(players, CONTENTS),
                strength = strength,
            )

            if (strength == Strength.PLACEABLE) {
                best = hit
                return@walk true
            }
            // Only the first unplaceable collection is kept; later ones never replace it.
            if (best == null) best = hit
            false
        }
        return best
    }

    private fun asCollection(value: Any): Collection<*>? = when (value) {
        is Collection<*> -> value
        is Map<*, *> -> runCatching { value.values }.getOrNull()
        else -> null
    }

    /**
     * Held weakly, so a remembered list never keeps an old server or level alive.
     */
    private class Anchor(owner: Any, private val field: Field?, val route: String) {
        private val owner = WeakReference(owner)

        /** Never pins anything: a dead owner ends the anchor rather than keeping it alive. */
        fun players(): List<Any>? {
            val target = owner.get() ?: return null
            // With no field, the owner is the collection itself, as anchors from the contents
            // search are.
            val value = if (field == null) target else field.runCatching { get(target) }.getOrNull() ?: return null
            val container = when (value) {
                is Collection<*> -> value
                is Map<*, *> -> value.values
                else -> return null
            }
            return Reflect.snapshot(container)
        }
    }

    private companion object {
        const val DECLARED = "the type it is declared to hold"
        const val CONTENTS = "what was in it"
    }
}
