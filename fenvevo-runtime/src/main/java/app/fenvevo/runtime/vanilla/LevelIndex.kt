package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import java.io.File
import java.nio.file.Path
import java.util.IdentityHashMap

/**
 * Which live level belongs to which dimension.
 *
 * Without an answer every player is reported inside the primary level.
 */
class LevelIndex(
    private val worlds: VanillaWorlds,
    private val logger: (String) -> Unit = {},
) {

    /** Map by identity. A live level is found here for real, a fake equal to it never is. */
    @Volatile
    private var levels: Map<Any, String> = IdentityHashMap()

    /** What was last reported, so a broken match is raised once rather than each tick. */
    private var reported: Set<String>? = null

    // Counts the levels matched on the last rebuild.
    fun size(): Int = levels.size

    fun snapshot(): Map<Any, String> = levels

    /**
     * The dimension a player is standing in, or `null` if we do not know.
     *
     * The player's own fields are matched against the live levels by identity.
     */
    fun of(player: Any): String? = levels.takeIf { it.isNotEmpty() }?.let {
        // Only a field holding the very level object matches, since the map is keyed by identity;
        // the first such field wins.
        Reflect.fields(player).firstNotNullOfOrNull { value -> it[value] }
    }

    fun rebuild(server: Any) {
        val found = collectKeyed(server)
        // The keyed table is preferred; the directory scan is the fallback when
        // it yields nothing.
        val route = if (found.isNotEmpty()) "dimension table" else "region directories"
        // Here found is still empty, so the directory scan fills the same identity map.
        if (found.isEmpty()) collectByDirectory(server, found)

        val named = found.values.toSortedSet()
        // The sorted names are compared, not the level objects, so swapping a level for another in
        // the same dimension logs nothing. The first call always logs because reported starts
        // null.
        if (named != reported) {
            reported = named
            when {
                found.isEmpty() -> logger(
                    "fenvevo: could not match any of this server's levels to a dimension; " +
                        "players will all be shown in ${worlds.primary()}",
                )

                else -> debug(
                    logger,
                    "fenvevo: matched ${found.size} live level(s) to dimensions by $route: ${named.joinToString(", ")}",
                )
            }
        }
        // Published only once fully built, so readers of the volatile field see the old map or the
        // new one, never a half-filled one.
        levels = found
    }

    /**
     * The server's table from every dimension key to its level, found by the
     * keys' printed form rather than by a field name.
     */
    private fun collectKeyed(server: Any): MutableMap<Any, String> {
        val found = IdentityHashMap<Any, String>()
        ResourceKeys.eachKeyedEntry(server, ResourceKeys.DIMENSION) { id, level ->
            found[level] = id
            true
        }
        return found
    }

    /**
     * Matches each live level to a dimension by the directories it holds.
     * The best claim of every level is collected first, then settled by [place].
     */
    private fun collectByDirectory(server: Any, found: MutableMap<Any, String>) {
        val claims = IdentityHashMap<Any, Claim>()
        for (field in Reflect.fields(server)) {
            val candidates = when (field) {
                is Collection<*> -> Reflect.snapshot(field)
                is Map<*, *> -> Reflect.snapshot(field.values)
                else -> when {
                    // An `Array<*>` is the declared `Object[]`; what is held in it is
                    // copied out, exactly as a collection's are.
                    field?.javaClass?.isArray == true && !field.javaClass.componentType.isPrimitive ->
                        (field as Array<*>).filterNotNull()

                    else -> continue
                }
            }
            for (candidate in candidates) {
                // The identity check means a level reachable through several fields is walked only
                // once, keeping its first claim.
                if (!Reflect.skip(candidate.javaClass) && !claims.containsKey(candidate)) {
                    dimensionFor(candidate)?.let { claims[candidate] = it }
                }
            }
        }
        place(claims.values, found)
    }

    /**
     * The strongest claim among the directories a level holds. The walk stops
     * at the first region directory, since nothing beats it.
     */
    private fun dimensionFor(level: Any): Claim? {
        var best: Claim? = null
        Reflect.walk(level, REGION_DEPTH, 2048) { node ->
            val file = when (node) {
                is File -> node
                is Path -> runCatching { node.toFile() }.getOrNull()
                else -> null
            } ?: return@walk false
            if (!file.isDirectory) return@walk false

            val claim = claimFor(level, file) ?: return@walk false
            val held = best
            // Comparison is by declaration order, so a lower ordinal is stronger evidence.
            if (held == null || claim.evidence < held.evidence) best = claim
            // Returning true ends the walk, because a region claim cannot be beaten.
            claim.evidence == Evidence.REGION
        }
        return best
    }

    private fun claimFor(level: Any, directory: File): Claim? {
        worlds.dimensionAt(directory)?.let { return Claim(level, it, Evidence.REGION) }

        val id = worlds.dimensionOf(directory) ?: return null
        // A level root is weaker evidence than the dimension directory itself.
        val evidence = if (worlds.isLevelRoot(directory)) Evidence.ROOT else Evidence.DIMENSION
        return Claim(level, id, evidence)
    }

    /**
     * Gives each dimension to the first level that claims it, strongest evidence
     * first. Level-root claims are only used when a single level makes one.
     */
    private fun place(claims: Collection<Claim>, found: MutableMap<Any, String>) {
        val taken = HashSet<String>()
        // Entries come in declaration order, so every stronger tier takes its dimensions before a
        // weaker one is looked at.
        for (evidence in Evidence.entries) {
            val tier = claims.filter { it.evidence == evidence }

            // Several levels sharing a root cannot be told apart, so none is named.
            if (evidence == Evidence.ROOT && tier.size > 1) continue

            for (claim in tier) {
                // A dimension already taken is not given again; a later level claiming it stays
                // unmatched.
                if (taken.add(claim.id)) {
                    found[claim.level] = claim.id
                }
            }
        }
    }

    /** How directly a level's directory names its dimension. Best is first. */
    private enum class Evidence { REGION, DIMENSION, ROOT }

    private class Claim(val level: Any, val id: String, val evidence: Evidence)

    private companion object {
        const val REGION_DEPTH = 6
    }
}
