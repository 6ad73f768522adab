package app.fenvevo.runtime.paper

import app.fenvevo.core.debug
import app.fenvevo.protocol.DimensionInfo
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.DirectoryRegionSource
import app.fenvevo.protocol.RegionHandle
import app.fenvevo.protocol.RegionSource
import app.fenvevo.protocol.RegionStat
import app.fenvevo.protocol.SpawnPoint
import app.fenvevo.runtime.Ceilings
import org.bukkit.Server
import org.bukkit.World
import java.io.File

/**
 * The [RegionSource] for a Paper server, built from the server's world list.
 *
 * A world serves its regions under every id [aliases] gives it (vanilla id, then
 * namespaced key, then world name) that no earlier world has taken; the region
 * directory is found by probing the known layouts in [regionDirectory]. Worlds
 * with no regions on disk yet are recorded as skipped rather than served.
 *
 * Facts come from [read] and are handed to [publish]; everything else reads the
 * last published index.
 *
 * @property logger receives debug lines each time the served set changes.
 */
class Worlds(private val logger: (String) -> Unit = {}) : RegionSource, DimensionSource {

    // Each map is built fresh by publish and swapped in whole. It is never mutated afterwards, so
    // readers always see a complete map.
    @Volatile private var regions: Map<String, File> = emptyMap()
    @Volatile private var dimensions: Map<String, String> = emptyMap()
    @Volatile private var facts: List<DimensionInfo> = emptyList()

    /** Opens the requested region of the named dimension from the last published index. */
    override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? =
        DirectoryRegionSource(regions).open(dimension, regionX, regionZ)

    /** Reports the requested region of the named dimension from the last published index. */
    override fun stat(dimension: String, regionX: Int, regionZ: Int, withDigest: Boolean): RegionStat? =
        DirectoryRegionSource(regions).stat(dimension, regionX, regionZ, withDigest)

    /** The dimension a world's regions and blocks are served under, by name. */
    fun dimensionOf(worldName: String): String = dimensions[worldName] ?: worldName

    /** The dimension ids with regions on disk at the last publish. */
    fun known(): Set<String> = regions.keys

    // Includes worlds with nothing on disk, marked as not served, in world-list order.
    override fun dimensions(): List<DimensionInfo> = facts

    /**
     * Replaces the served set with [worlds].
     *
     * @param worlds the world facts read from the server
     */
    fun publish(worlds: List<WorldFacts>) {
        val regions = LinkedHashMap<String, File>()
        val dimensions = LinkedHashMap<String, String>()
        val skipped = mutableListOf<String>()
        val found = LinkedHashMap<String, DimensionInfo>()
        for (world in worlds) {
            val path = regionDirectory(world)
            if (path == null) {
                skipped += "${world.name} (${world.environment}, ${world.folder})"
                // aliases always ends with the world name unless that name is already in the list,
                // so first() never fails. putIfAbsent stops a skipped world from replacing an
                // earlier entry. A later served world with the same id still overwrites it.
                aliases(world).first().let { id ->
                    // Its time and players name it by the same id the dimension list does.
                    dimensions[world.name] = id
                    found.putIfAbsent(id, describe(world, id, served = false))
                }
                continue
            }
            // Every alias not yet taken points at this world; the first one is canonical.
            var canonical: String? = null
            for (alias in aliases(world)) {
                if (alias !in regions) {
                    regions[alias] = path
                    if (canonical == null) canonical = alias
                }
            }
            // If earlier worlds took every alias, this world serves no regions. It keeps its own
            // name, so dimensionOf returns that name. For example, a second NORMAL world "other"
            // with no key loses minecraft:overworld but keeps "other".
            dimensions[world.name] = canonical ?: world.name
            // With no canonical alias, the fact is keyed by the first alias and replaces the
            // earlier world's fact under that id.
            val id = canonical ?: aliases(world).first()
            found[id] = describe(world, id, served = true)
        }
        facts = found.values.toList()
        // Only a change in the served ids is logged, so the skipped list is not repeated on every
        // publish.
        if (regions.keys != this.regions.keys) {
            debug(logger, "fenvevo: serving ${regions.size} dimensions: ${regions.keys.joinToString(", ")}")
            if (skipped.isNotEmpty()) {
                debug(logger, "fenvevo: nothing saved yet for ${skipped.joinToString(", ")}")
            }
        }
        this.regions = regions
        this.dimensions = dimensions
    }

    /** The ids a world goes by: vanilla id, namespaced key, then world name, without repeats. */
    private fun aliases(world: WorldFacts): List<String> {
        val out = ArrayList<String>(3)
        vanillaId(world.environment)?.let(out::add)
        // Skipped when the key repeats the vanilla id, e.g. minecraft:overworld for a NORMAL
        // world.
        world.key?.let { if (it !in out) out += it }
        if (world.name !in out) out += world.name
        return out
    }

    /**
     * Where this world keeps its region files, or null if none is found.
     *
     * @param world the world's current facts
     */
    private fun regionDirectory(world: WorldFacts): File? {
        for (dimension in dimensionPaths(world)) {
            val dir = File(world.folder, "dimensions/$dimension/region")
            if (dir.isDirectory) return dir
        }
        // Probe order: the key's dimensions folder, then the world's own region folder, then the
        // DIM-1/DIM1 layout, then any dimensions folder.
        File(world.folder, "region").takeIf { it.isDirectory }?.let { return it }
        val classic = when (world.environment) {
            "NETHER" -> File(world.folder, "DIM-1/region")
            "THE_END" -> File(world.folder, "DIM1/region")
            else -> null
        }
        classic?.takeIf { it.isDirectory }?.let { return it }
        return scanDimensions(File(world.folder, "dimensions"))
    }

    /**
     * The paths a world's dimension folder might carry, best guess first.
     *
     * @param world the world's current facts
     */
    private fun dimensionPaths(world: WorldFacts): List<String> {
        val out = ArrayList<String>(2)
        world.key?.let { key ->
            val parts = key.split(":", limit = 2)
            if (parts.size == 2) out += "${parts[0]}/${parts[1]}"
        }
        when (world.environment) {
            "NETHER" -> out += "minecraft/the_nether"
            "NORMAL" -> out += "minecraft/overworld"
            "THE_END" -> out += "minecraft/the_end"
        }
        // The key's path often equals the environment default, so repeats are dropped.
        return out.distinct()
    }

    /** Last resort: the first dimension folder, by name, that has a region directory. */
    private fun scanDimensions(root: File): File? =
        root.listFiles()?.sortedBy { it.name }
            ?.firstNotNullOfOrNull { ns -> ns.listFiles()?.sortedBy { it.name }?.firstNotNullOfOrNull { path -> File(path, "region").takeIf(File::isDirectory) } }

    /** The vanilla dimension id for a base environment. */
    private fun vanillaId(environment: String): String? = when (environment) {
        "NORMAL" -> "minecraft:overworld"
        "NETHER" -> "minecraft:the_nether"
        "THE_END" -> "minecraft:the_end"
        else -> null
    }

    /**
     * Reduces a world to the facts published about it.
     *
     * @param world the world's current facts
     * @param id the dimension id it is served under
     * @param served whether any regions were found for it on disk
     */
    private fun describe(world: WorldFacts, id: String, served: Boolean): DimensionInfo {
        // Heights are only reported when all three are known.
        val bounded = world.minY != null && world.height != null && world.logicalHeight != null
        // A NETHER environment always reports true here. Other worlds defer to Ceilings.
        return DimensionInfo(
            id,
            served,
            if (world.environment == "NETHER") true else Ceilings.of(id, world.key),
            if (bounded) world.minY else null,
            if (bounded) world.height else null,
            if (bounded) world.logicalHeight else null,
            world.spawn,
        )
    }

    companion object {
        /** Reads the live world list. */
        fun read(server: Server): List<WorldFacts> = server.worlds.map { world ->
            val minY = world.intOf("getMinHeight")
            val maxY = world.intOf("getMaxHeight")
            WorldFacts(
                name = world.name,
                folder = world.worldFolder,
                environment = world.environmentOf(),
                key = world.keyOf(),
                minY = minY,
                height = if (minY != null && maxY != null) maxY - minY else null,
                logicalHeight = world.intOf("getLogicalHeight"),
                spawn = world.spawnOf(),
            )
        }

        /** Calls a no-argument getter by reflection; null if it is missing, fails or is not an Int. */
        private fun World.intOf(method: String): Int? =
            try {
                // Looked up by name, so a server without the getter yields null instead of failing
                // to load. A boxed int return passes the cast.
                javaClass.getMethod(method).invoke(this) as? Int
            } catch (_: Throwable) {
                null
            }

        private fun World.environmentOf(): String =
            try {
                // Any failure falls back to CUSTOM, which has no vanilla id.
                environment.name
            } catch (_: Throwable) {
                "CUSTOM"
            }

        private fun World.spawnOf(): SpawnPoint? =
            try {
                // Block coordinates, so the spawn position is truncated to whole blocks.
                spawnLocation.let { SpawnPoint(it.blockX, it.blockY, it.blockZ) }
            } catch (_: Throwable) {
                null
            }

        private fun World.keyOf(): String? =
            try {
                // Read by reflection for the same reason as intOf. The string form is later split
                // on its first colon.
                javaClass.getMethod("getKey").invoke(this)?.toString()
            } catch (_: Throwable) {
                null
            }
    }
}
