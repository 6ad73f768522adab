package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.DimensionInfo
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.DirectoryRegionSource
import app.fenvevo.mc17.protocol.RegionHandle
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.protocol.RegionStat
import app.fenvevo.mc17.runtime.Ceilings
import app.fenvevo.runtime.vanilla.DimensionTypes
import java.io.File

/**
 * Where a vanilla server's world lives on disk: finds its dimension directories under the level root
 * and serves the region files found in them.
 *
 * A directory counts as a dimension under the vanilla names, Forge's `DIM<n>`, and the namespaced
 * `dimensions/<namespace>/<path>` layout. Scanning can be repeated, so dimensions written after
 * startup are still picked up; an empty result is only reported once the settle window has passed.
 */
class VanillaWorlds(private val logger: (String) -> Unit = {}, settleMillis: Long = SETTLE_MILLIS) : RegionSource, DimensionSource {
    /** dimension id to its `region` directory, re-derived on every rescan. */
    @Volatile private var regions: Map<String, File> = emptyMap()

    /** canonical `region` directory to its dimension. */
    @Volatile private var byPath: Map<String, String> = emptyMap()

    /** canonical dimension directory to its id: needed because a world directory is not a `region` one. */
    @Volatile private var byDimension: Map<String, String> = emptyMap()

    /** Dimensions that have a directory but no `region` data yet. Empty until the first scan. */
    @Volatile private var emptyDimensions: Set<String> = emptySet()

    /** Canonical level root, so anything beneath it can be recognised as the world being served. */
    @Volatile private var levelRoot: String = ""

    /**
     * Whether the current findings have been reported. Stays false while scans come back empty within
     * the settle window, so each of them is reported again.
     */
    private var scanned: Boolean = false

    /** Past this time, an empty scan is no longer read as "still starting" and is reported as a problem. */
    private val settledBy: Long = System.currentTimeMillis() + settleMillis

    /** Dimension types read from the running server. Empty until read, or when reading fails. */
    @Volatile private var types: Map<String, String> = emptyMap()

    // Built from the current snapshot on each call, so a rescan takes effect on the next open
    // without any further wiring.
    override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? =
        DirectoryRegionSource(regions).open(dimension, regionX, regionZ)

    override fun stat(dimension: String, regionX: Int, regionZ: Int, withDigest: Boolean): RegionStat? =
        DirectoryRegionSource(regions).stat(dimension, regionX, regionZ, withDigest)

    /** Dimension ids that have region data. */
    fun known(): Set<String> = regions.keys

    /** Dimensions with a directory but no region data yet. */
    fun empty(): Set<String> = emptyDimensions

    /** The dimension a file inside this `region` directory belongs to, or null when it is not one. */
    fun dimensionAt(directory: File): String? = byPath[canonical(directory)]

    /** The dimension this directory *is*, or null when it is not a dimension directory. */
    fun dimensionOf(directory: File): String? = byDimension[canonical(directory)]

    /** Whether this directory is the world root itself. */
    fun isLevelRoot(directory: File): Boolean = levelRoot.isNotEmpty() && canonical(directory) == levelRoot

    /** The first dimension found with region data, else the overworld. */
    fun primary(): String = regions.keys.firstOrNull() ?: "minecraft:overworld"

    /** Reads the server's dimension types. Failing leaves none. */
    fun readTypes(server: Any) {
        // Any failure, including errors, leaves no types, and Ceilings.of then receives null for
        // every dimension.
        types = try { DimensionTypes.read(server) } catch (error: Throwable) { emptyMap() }
    }

    /** Every dimension found, with or without region data, and its height ceiling. */
    override fun dimensions(): List<DimensionInfo> {
        val servable = regions.keys
        // Region-backed dimensions come first, in discovery order. The set drops ids that appear
        // in both.
        val all = LinkedHashSet<String>(servable)
        all.addAll(emptyDimensions)
        val known = types
        return all.map { dimension ->
            DimensionInfo(dimension, dimension in servable, Ceilings.of(dimension, known[dimension]))
        }
    }

    /**
     * Looks for dimensions under the level root and replaces the current findings. Safe to call
     * repeatedly: the log states a finding when it is new, or on every scan while nothing is found
     * within the settle window.
     */
    fun scan(gameDirectory: File, levelName: String) {
        val root = File(gameDirectory, levelName)

        val found = LinkedHashMap<String, File>()
        val paths = LinkedHashMap<String, String>()
        val dimensions = LinkedHashMap<String, String>()
        val all = LinkedHashSet<String>()
        fun offer(dimension: String, dir: File) {
            if (!dir.isDirectory) return

            all.add(dimension)
            // putIfAbsent keeps the first id offered for a directory, so namespaced ids take
            // precedence when two names resolve to the same place.
            dimensions.putIfAbsent(canonical(dir), dimension)

            val region = File(dir, "region")
            if (!region.isDirectory) return

            // First discovery wins: namespaced directories are offered ahead of the vanilla names.
            if (dimension in found) return
            found[dimension] = region
            paths.putIfAbsent(canonical(region), dimension)
        }

        // The namespaced layout: dimensions/<namespace>/<path>, named by whatever the server called them.
        val namespaces = File(root, "dimensions").listFiles()?.sortedBy { it.name }.orEmpty()
        for (namespace in namespaces) {
            // listFiles returns null for a plain file, so stray files under `dimensions` are
            // skipped.
            val children = namespace.listFiles()?.sortedBy { it.name } ?: continue
            for (path in children) offer("${namespace.name}:${path.name}", path)
        }

        // Vanilla-shaped worlds, kept under their vanilla names.
        offer("minecraft:overworld", root)
        offer("minecraft:the_nether", File(root, "DIM-1"))
        offer("minecraft:the_end", File(root, "DIM1"))

        // Forge keeps every further dimension beside the world as DIM<n>.
        val classic = root.listFiles()?.sortedBy { it.name }.orEmpty()
        for (entry in classic) {
            if (!entry.name.startsWith("DIM")) continue
            // "DIM-1" yields -1 here, and a bare "DIM" or a non-numeric suffix yields null and is
            // skipped.
            val index = entry.name.substring(3).toIntOrNull() ?: continue
            // These two were already offered under their vanilla names above.
            if (index == -1 || index == 1) continue
            offer("dim$index", entry)
        }

        // Dimensions with a directory but no region data yet.
        val bare = LinkedHashSet(all).apply { removeAll(found.keys) }
        // Reports only when the findings changed, or while the last report was an empty scan
        // inside the settle window. Once settled, an empty result is warned about once and not
        // again until something changes.
        if (found.keys != regions.keys || bare != emptyDimensions || !scanned) {
            scanned = true
            if (found.isEmpty()) {
                if (System.currentTimeMillis() >= settledBy) logger("fenvevo: found no region directories under $root; if this server's world is somewhere else, the map will stay empty")
                else {
                    debug(logger, "fenvevo: no region directories under $root yet")
                    // Still within the settle window: report the next scan again.
                    scanned = false
                }
            } else debug(logger, "fenvevo: serving ${found.size} dimensions: ${found.keys.joinToString(", ")}")
            if (bare.isNotEmpty()) debug(logger, "fenvevo: nothing saved yet for ${bare.joinToString(", ")}")
        }
        // Each map is built fresh and swapped in whole, never mutated afterwards, so a reader
        // holding an earlier one keeps a consistent view.
        regions = found
        byPath = paths
        byDimension = dimensions
        emptyDimensions = bare
        // Empty until the first scan, so isLevelRoot answers false before then.
        levelRoot = canonical(root)
    }

    /** `canonicalPath` can throw on an unusual filesystem; an absolute path is then still usable. */
    private fun canonical(directory: File): String = try {
        // Resolves symlinks and `..`, so different spellings of one directory map to the same key.
        directory.canonicalPath
    } catch (error: Throwable) {
        directory.absolutePath
    }

    companion object {
        /**
         * How long a server may sit without writing any dimension data before an empty scan stops
         * being read as "still starting" and starts being told to the operator.
         */
        const val SETTLE_MILLIS = 120_000L

        /** The `level-name` a server falls back to without `server.properties`. */
        const val DEFAULT_LEVEL = "world"

        /** Reads `level-name` from `server.properties`, or the vanilla default when it is absent. */
        fun levelName(gameDirectory: File): String {
            val properties = File(gameDirectory, "server.properties")
            if (!properties.isFile) return DEFAULT_LEVEL
            return try {
                // The first matching line wins. A blank value falls back to the default, and
                // indented or commented lines never match.
                properties.readLines()
                    .firstOrNull { it.startsWith("level-name=") }
                    ?.substring("level-name=".length)?.trim()?.ifEmpty { null }
                    ?: DEFAULT_LEVEL
            } catch (error: Throwable) {
                DEFAULT_LEVEL
            }
        }
    }
}
