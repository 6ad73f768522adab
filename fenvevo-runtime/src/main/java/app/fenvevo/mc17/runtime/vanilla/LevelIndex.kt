package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import java.io.File
import java.nio.file.Path
import java.util.IdentityHashMap
import java.util.LinkedHashSet

/**
 * Maps each live level the server keeps to the dimension it belongs to.
 *
 * Without this index every player would be shown in the server's *primary* dimension, which is
 * [VanillaWorlds]'s answer to a level it cannot place.
 */
class LevelIndex(
    private val worlds: VanillaWorlds,
    private val logger: (String) -> Unit = {},
) {

    // Keyed by identity, so a level matches only the very object the server holds, whatever its
    // equals says. The whole map is swapped at once, so readers never see a half-built one.
    @Volatile private var levels: Map<Any, String> = IdentityHashMap()

    /** The dimension ids last reported, so an unchanged rebuild is not logged again. */
    private var reported: Set<String>? = null

    /** How many live levels currently resolve to a dimension. */
    fun size(): Int = levels.size

    /** The resolved levels. */
    fun snapshot(): Map<Any, String> = levels

    /**
     * The dimension of the level one of [player]'s fields holds, or null when none is known.
     *
     * Matched by *value*, never by class name.
     */
    fun of(player: Any): String? {
        // Read the field once, so a rebuild that lands mid-call cannot swap the map between the
        // empty check and the lookups.
        val known = levels
        if (known.isEmpty()) return null
        return Reflect.fields(player).firstNotNullOfOrNull { known[it] }
    }

    fun rebuild(server: Any) {
        val found = IdentityHashMap<Any, String>()
        collectKeyed(server, found)
        // Decided before the fallback runs, because afterwards a non-empty result could come from
        // either route.
        val route = if (found.isNotEmpty()) "dimension table" else "region directories"
        if (found.isEmpty()) collectByDirectory(server, found)

        // Only the set of ids is compared, so a rebuild that finds the same dimensions in another
        // order, or on new level objects, is not logged again.
        val named = LinkedHashSet(found.values)
        if (named != reported) {
            reported = named
            if (found.isEmpty()) {
                logger(
                    "fenvevo: could not match any of this server's levels to a dimension; " +
                        "players will all be shown in ${worlds.primary()}",
                )
            } else {
                logger.debug(
                    "fenvevo: matched ${found.size} live level(s) to dimensions by $route: " +
                        named.sorted().joinToString(", "),
                )
            }
        }

        // Published only after both collectors return, so a throw in either leaves the previous
        // map in place.
        levels = found
    }

    /**
     * The dimension table: entries whose key stringifies as
     * `ResourceKey[minecraft:dimension / ...]` map a level to its dimension id, without asserting
     * any field name.
     */
    private fun collectKeyed(server: Any, into: IdentityHashMap<Any, String>) {
        ResourceKeys.eachKeyedEntry(server, ResourceKeys.DIMENSION) { id, level ->
            into[level] = id
            true
        }
    }

    /**
     * The directory-derived fallback, for a server that does not expose its dimension table.
     */
    private fun collectByDirectory(server: Any, into: IdentityHashMap<Any, String>) {
        val claims = IdentityHashMap<Any, Claim>()
        for (value in Reflect.fields(server)) {
            val containers = when (value) {
                is Collection<*> -> Reflect.snapshot(value)
                is Map<*, *> -> Reflect.snapshot(value.values)
                else -> if (value.javaClass.isArray &&
                    !value.javaClass.componentType.isPrimitive
                ) {
                    @Suppress("UNCHECKED_CAST") (value as Array<Any?>).filterNotNull()
                } else {
                    continue
                }
            }
            for (element in containers) {
                // A level held by several containers is walked only once.
                if (Reflect.skip(element.javaClass) || element in claims) continue
                element.claimOf()?.let { claims[element] = it }
            }
        }
        place(claims.values, into)
    }

    /** The most specific directory this level can account for, graded by how much that claim is worth. */
    private fun Any.claimOf(): Claim? {
        var best: Claim? = null
        Reflect.walk(this, maxDepth = REGION_DEPTH, maxVisited = 2048) walk@{ value ->
            val file = value.asDirectory() ?: return@walk false
            if (!file.isDirectory) return@walk false
            val claim = file.claimFor(this) ?: return@walk false
            val held = best
            // A lower ordinal is stronger evidence, and on a tie the first claim found is kept.
            if (held == null || claim.evidence < held.evidence) best = claim
            // A region directory is conclusive; anything less keeps looking.
            claim.evidence == Evidence.REGION
        }
        return best
    }

    /** What this directory proves about the level that holds it, and nothing more. */
    private fun File.claimFor(level: Any): Claim? {
        // Checked first so that a region directory outranks the dimension folder that contains it.
        worlds.dimensionAt(this)?.let { return Claim(level, it, Evidence.REGION) }
        val dimension = worlds.dimensionOf(this) ?: return null
        val evidence = if (worlds.isLevelRoot(this)) Evidence.ROOT else Evidence.DIMENSION
        return Claim(level, dimension, evidence)
    }

    private fun Any.asDirectory(): File? = when (this) {
        is File -> this
        is Path -> runCatching { toFile() }.getOrNull()
        else -> null
    }

    /**
     * Assigns each claim to a dimension, most specific evidence first, and never to a dimension
     * already taken.
     *
     * Root-only claims are dropped entirely when more than one level has one, since a shared root
     * cannot tell those levels apart.
     */
    private fun place(claims: Collection<Claim>, into: IdentityHashMap<Any, String>) {
        val taken = HashSet<String>()
        for (evidence in Evidence.values()) {
            val tier = claims.filter { it.evidence == evidence }
            // For example, with three levels all claiming only the root, none of them is placed by
            // it.
            if (evidence == Evidence.ROOT && tier.size > 1) continue
            for (claim in tier) {
                // The first claim placed for a dimension keeps it, and later claims for the same
                // id are dropped.
                if (taken.add(claim.id)) into.put(claim.level, claim.id)
            }
        }
    }

    private class Claim(val level: Any, val id: String, val evidence: Evidence)

    /**
     * How specific a directory's claim on a level is; earlier entries win. A bare root is shared by
     * every dimension in it and proves the least.
     */
    private enum class Evidence { REGION, DIMENSION, ROOT }

    private companion object {
        const val REGION_DEPTH = 6
    }
}
