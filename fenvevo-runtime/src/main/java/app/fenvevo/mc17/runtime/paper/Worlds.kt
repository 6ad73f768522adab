package app.fenvevo.mc17.runtime.paper

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.DimensionInfo
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.DirectoryRegionSource
import app.fenvevo.mc17.protocol.RegionHandle
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.protocol.RegionStat
import app.fenvevo.protocol.SpawnPoint
import app.fenvevo.runtime.paper.WorldFacts
import app.fenvevo.mc17.runtime.Ceilings
import org.bukkit.Server
import org.bukkit.World
import java.io.File

/**
 * Live world list → directory regions, published as a whole.
 *
 * A dimension's regions are looked for under dimensions/<namespace>/<path>/region,
 * then in the world's own region folder, then in the classic DIM-1 / DIM1
 * folders, and finally in any saved dimension under the world folder.
 *
 * Each loadable dimension gets several aliases: its vanilla id, its key and
 * its world name, so any of these spellings resolves.
 */
class Worlds(private val logger: (String) -> Unit = {}) : RegionSource, DimensionSource {

    @Volatile private var regions: Map<String, File> = emptyMap()

    /** world name → canonical dimension id we report for it. */
    @Volatile private var dimensions: Map<String, String> = emptyMap()

    @Volatile private var facts: List<DimensionInfo> = emptyList()

    // regions is read once per call, so one lookup never mixes maps from two publishes.
    override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? =
        DirectoryRegionSource(regions).open(dimension, regionX, regionZ)

    override fun stat(dimension: String, regionX: Int, regionZ: Int, withDigest: Boolean): RegionStat? =
        DirectoryRegionSource(regions).stat(dimension, regionX, regionZ, withDigest)

    // A world name that is not served resolves to itself.
    fun dimensionOf(worldName: String): String = dimensions[worldName] ?: worldName

    // This holds every alias of every dimension that has a region folder, not one entry per world.
    fun known(): Set<String> = regions.keys

    override fun dimensions(): List<DimensionInfo> = facts

    fun publish(worlds: List<WorldFacts>) {
        val next = mutableMapOf<String, File>()
        val translate = mutableMapOf<String, String>()
        val pending = mutableListOf<String>()
        val described = mutableMapOf<String, DimensionInfo>()
        for (world in worlds) {
            val folder = regionDirectory(world)
            if (folder == null) {
                // Nothing on disk yet; the dimension is still reported, without regions.
                pending += "${world.name} (${world.environment}, ${world.folder})"
                // This never fails, because aliases() always ends up containing the world name.
                val id = aliases(world).first()
                // Its time and players name it by the same id the dimension list does.
                translate[world.name] = id
                if (id !in described) described[id] = describe(world, id, false)
                continue
            }
            var canonical: String? = null
            for (alias in aliases(world)) {
                // putIfAbsent lets the earlier world in the list keep a shared alias. canonical is
                // the first alias this world newly claimed, and stays null if earlier worlds
                // already hold every one of its aliases.
                if (next.putIfAbsent(alias, folder) == null && canonical == null) canonical = alias
            }
            // The world name resolves to the first alias this world claimed.
            translate[world.name] = canonical ?: world.name
            val id = canonical ?: aliases(world).first()
            // This overwrites unconditionally, so a world with regions replaces a regionless
            // description that has the same id.
            described[id] = describe(world, id, true)
        }
        facts = described.values.toList()
        // The log fires only when the set of served aliases changes, so republishing the same
        // worlds stays quiet.
        if (next.keys != regions.keys) {
            debug(logger, "fenvevo: serving ${next.size} dimensions: ${next.keys.joinToString(", ")}")
            if (pending.isNotEmpty())
                debug(logger, "fenvevo: nothing saved yet for ${pending.joinToString(", ")}")
        }
        // Each map is swapped whole, but the three fields are not swapped together. A reader may
        // briefly see the new facts alongside the old regions.
        regions = next
        dimensions = translate
    }

    /** Every name a dimension answers to, most standard first. */
    private fun aliases(world: WorldFacts): List<String> = buildList {
        vanillaId(world.environment)?.let { add(it) }
        world.key?.let { if (it !in this) add(it) }
        if (world.name !in this) add(world.name)
    }

    private fun regionDirectory(world: WorldFacts): File? {
        for (path in dimensionPaths(world)) {
            val dir = File(world.folder, "dimensions/$path/region")
            if (dir.isDirectory) return dir
        }
        File(world.folder, "region").takeIf { it.isDirectory }?.let { return it }
        val legacy = when (world.environment) {
            "NETHER" -> File(world.folder, "DIM-1/region")
            "THE_END" -> File(world.folder, "DIM1/region")
            else -> null
        }
        if (legacy != null && legacy.isDirectory) return legacy
        // Fall back to the first saved dimension found under the world folder.
        return scanDimensions(File(world.folder, "dimensions"))
    }

    /** Where to look: the key's path first, then the environment's vanilla path. */
    private fun dimensionPaths(world: WorldFacts): List<String> = buildList {
        // A key of "minecraft:overworld" gives "minecraft/overworld". With limit 2, "a:b:c" gives
        // "a/b:c", and a key without a colon adds nothing.
        world.key?.split(":", limit = 2)?.let { if (it.size == 2) add("${it[0]}/${it[1]}") }
        when (world.environment) {
            "NORMAL" -> add("minecraft/overworld")
            "NETHER" -> add("minecraft/the_nether")
            "THE_END" -> add("minecraft/the_end")
        }
    }.distinct()

    private fun scanDimensions(root: File): File? {
        // listFiles returns null when the folder is missing or unreadable.
        val namespaces = root.listFiles() ?: return null
        // Sorting makes the fallback choice stable, since listFiles order is unspecified.
        for (namespace in namespaces.sortedBy { it.name }) {
            // Plain files return null here and are skipped.
            val paths = namespace.listFiles() ?: continue
            for (path in paths.sortedBy { it.name }) {
                val region = File(path, "region")
                if (region.isDirectory) return region
            }
        }
        return null
    }

    private fun vanillaId(environment: String): String? = when (environment) {
        "NORMAL" -> "minecraft:overworld"
        "NETHER" -> "minecraft:the_nether"
        "THE_END" -> "minecraft:the_end"
        else -> null
    }

    private fun describe(world: WorldFacts, id: String, region: Boolean): DimensionInfo {
        // The nether always has a ceiling; other dimensions ask Ceilings.
        val ceiling = if (world.environment == "NETHER") true else Ceilings.of(id, world.key)
        // Bounds travel as a set: all three, or none of them.
        val vertical = world.minY != null && world.height != null && world.logicalHeight != null
        return DimensionInfo(
            id = id,
            hasRegions = region,
            hasCeiling = ceiling,
            minY = if (vertical) world.minY else null,
            height = if (vertical) world.height else null,
            logicalHeight = if (vertical) world.logicalHeight else null,
            spawn = world.spawn,
        )
    }

    companion object {
        /** Reads the live worlds; reflection for methods not every server has. */
        fun read(server: Server): List<WorldFacts> =
            server.worlds.map { world ->
                val min = intOf(world, "getMinHeight")
                // With min -64 and max 320, the height is 384. It is left null if either value is
                // missing.
                val max = intOf(world, "getMaxHeight")
                WorldFacts(
                    name = world.name,
                    folder = world.worldFolder,
                    environment = environmentOf(world),
                    key = keyOf(world),
                    minY = min,
                    height = if (min != null && max != null) max - min else null,
                    logicalHeight = intOf(world, "getLogicalHeight"),
                    spawn = spawnOf(world),
                )
            }

        /**
         * A missing method, a thrown call or a non-Int result all give null.
         */
        private fun intOf(world: World, method: String): Int? =
            runCatching { world.javaClass.getMethod(method).invoke(world) as? Int }.getOrNull()

        /**
         * "CUSTOM" has no vanilla id and no legacy folder.
         */
        private fun environmentOf(world: World): String =
            runCatching { world.environment.name }.getOrDefault("CUSTOM")

        private fun spawnOf(world: World): SpawnPoint? = runCatching {
            val at = world.spawnLocation
            SpawnPoint(at.blockX, at.blockY, at.blockZ)
        }.getOrNull()

        private fun keyOf(world: World): String? = runCatching {
            world.javaClass.getMethod("getKey").invoke(world)?.toString()
        }.getOrNull()
    }
}
