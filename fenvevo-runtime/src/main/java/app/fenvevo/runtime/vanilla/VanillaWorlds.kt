package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.protocol.DimensionInfo
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.DirectoryRegionSource
import app.fenvevo.protocol.RegionHandle
import app.fenvevo.protocol.RegionSource
import app.fenvevo.protocol.RegionStat
import app.fenvevo.runtime.Ceilings
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Finds the saved region directories of a vanilla world:
 *
 * ```
 * <world>/region/                # overworld
 * <world>/DIM-1/region/          # nether
 * <world>/DIM1/region/           # end
 * <world>/DIMn/region/           # other numbered dimensions
 *
 * <world>/dimensions/<namespace>/<path>/region/
 * ```
 *
 * Dimensions whose directory exists but holds no `region/` yet are reported as empty.
 *
 * @param logger Receives log lines. Defaults to discarding them.
 * @param settleMillis How long after construction a world without region directories is only
 *   reported at debug level.
 */
class VanillaWorlds(private val logger: (String) -> Unit = {}, settleMillis: Long = SETTLE_MILLIS) : RegionSource,
    DimensionSource {

    /** Dimension ID -> region directory. Replaced as a whole on each scan. */
    @Volatile
    private var regions: Map<String, File> = emptyMap()

    /** Canonical path of a `region` directory -> dimension ID. */
    @Volatile
    private var byPath: Map<String, String> = emptyMap()

    /** Canonical path of a dimension root -> dimension ID. */
    @Volatile
    private var byDimension: Map<String, String> = emptyMap()

    /** Dimension IDs whose directory exists but has no saved regions yet. */
    @Volatile
    private var emptyDimensions: Set<String> = emptySet()

    /** Canonical path of the world directory, empty until the first scan. */
    @Volatile
    private var levelRoot: String = ""

    /** Whether the current state has already been logged. */
    private var scanned: Boolean = false

    /** Until this time an empty world is only logged at debug level. */
    private val settledBy: Long = System.currentTimeMillis() + settleMillis

    /** Dimension ID -> dimension type as read from the server; empty if it could not be read. */
    @Volatile
    private var types: Map<String, String> = emptyMap()

    // Reads the `regions` snapshot once per call, so a concurrent scan cannot swap the map during
    // the lookup.
    @Throws(FileNotFoundException::class)
    override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? =
        DirectoryRegionSource(regions).open(dimension, regionX, regionZ)

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun stat(dimension: String, regionX: Int, regionZ: Int, withDigest: Boolean): RegionStat? =
        DirectoryRegionSource(regions).stat(dimension, regionX, regionZ, withDigest)

    /** Dimension IDs that have a region directory. */
    fun known(): Set<String> = regions.keys

    /** Dimension IDs whose directory exists but has no region directory yet. */
    fun empty(): Set<String> = emptyDimensions

    /** The dimension ID whose `region/` directory is [directory], if any. */
    fun dimensionAt(directory: File): String? = byPath[canonical(directory)]

    /** The dimension ID whose root directory is [directory], if any. */
    fun dimensionOf(directory: File): String? = byDimension[canonical(directory)]

    /** Whether [directory] is the scanned world directory; always false before the first scan. */
    fun isLevelRoot(directory: File): Boolean = levelRoot.isNotEmpty() && canonical(directory) == levelRoot

    /** The first served dimension, or the overworld when none is served. */
    fun primary(): String = regions.keys.firstOrNull() ?: "minecraft:overworld"

    /** Reads the dimension types from [server]; any failure leaves no types known. */
    fun readTypes(server: Any) {
        // Catches Throwable, so errors as well as exceptions leave `types` empty instead of
        // propagating.
        types = try {
            DimensionTypes.read(server)
        } catch (error: Throwable) {
            emptyMap()
        }
    }

    override fun dimensions(): List<DimensionInfo> {
        val servable = regions.keys
        // Served dimensions first, then the empty ones.
        val all = LinkedHashSet<String>(servable)
        all.addAll(emptyDimensions)

        // Reads the volatile field once so every entry uses the same types map. A dimension with
        // no known type passes null to `Ceilings.of`.
        val known = types
        return all.map { id ->
            DimensionInfo(
                id,
                hasRegions = id in servable,
                hasCeiling = Ceilings.of(id, known[id]),
            )
        }
    }

    /**
     * Scans `<gameDirectory>/<levelName>` for dimension and region directories and replaces the
     * current snapshot with the result.
     */
    fun scan(gameDirectory: File, levelName: String) {
        val root = File(gameDirectory, levelName)
        val found = LinkedHashMap<String, File>()
        val paths = LinkedHashMap<String, String>()
        val dimensions = LinkedHashMap<String, String>()
        // Every dimension directory seen, with or without a region directory.
        val all = LinkedHashSet<String>()

        // Namespaced dimensions under `dimensions/<namespace>/<path>`.
        File(root, "dimensions").listFiles()?.sortedBy { it.name }?.forEach { namespace ->
            namespace.listFiles()?.sortedBy { it.name }?.forEach { path ->
                scanOffer(all, dimensions, found, paths, "${namespace.name}:${path.name}", path)
            }
        }
        // Namespaced dimensions are offered first, so `dimensions/minecraft/overworld/region` wins
        // over `<world>/region` for the same ID.
        scanOffer(all, dimensions, found, paths, "minecraft:overworld", root)
        scanOffer(all, dimensions, found, paths, "minecraft:the_nether", File(root, "DIM-1"))
        scanOffer(all, dimensions, found, paths, "minecraft:the_end", File(root, "DIM1"))
        // Other numbered `DIMn` directories; DIM-1 and DIM1 are handled above.
        root.listFiles()?.sortedBy { it.name }?.forEach { child ->
            val n = child.name
            if (n.startsWith("DIM")) {
                val id = n.substring(3).toIntOrNull()
                // "DIM-1" and "DIM1" are skipped here because they were offered above. Examples:
                // "DIM7" gives "dim7" and "DIM-5" gives "dim-5". A name whose suffix is not an
                // integer, such as "DIMx", is ignored.
                if (id != null && id != -1 && id != 1) {
                    scanOffer(all, dimensions, found, paths, "dim$id", child)
                }
            }
        }

        val bare = LinkedHashSet<String>(all)
        bare.removeAll(found.keys)
        // Logs only when the served or empty dimension sets differ from the previous snapshot, or
        // when the current state has not been logged yet. This comparison must run before the
        // fields are replaced below.
        if (found.keys != regions.keys || bare != emptyDimensions || !scanned) {
            scanned = true
            if (found.isEmpty()) {
                if (System.currentTimeMillis() >= settledBy) {
                    logger("fenvevo: found no region directories under $root; if this server's world is somewhere else, the map will stay empty")
                } else {
                    debug(logger, "fenvevo: no region directories under $root yet")
                    // Report again on the next scan.
                    scanned = false
                }
            } else {
                debug(logger, "fenvevo: serving ${found.size} dimensions: ${found.keys.joinToString(", ")}")
            }
            if (bare.isNotEmpty()) {
                debug(logger, "fenvevo: nothing saved yet for ${bare.joinToString(", ")}")
            }
        }
        // Each field receives a freshly built map and is never mutated after this point.
        regions = found
        byPath = paths
        byDimension = dimensions
        emptyDimensions = bare
        // Set even when the world directory does not exist, so `isLevelRoot` can match it later.
        levelRoot = canonical(root)
    }

    // `canonicalPath` can throw IOException. In that case the absolute path is used, which may not
    // match a canonical path of the same directory reached through links.
    private fun canonical(directory: File): String = try {
        directory.canonicalPath
    } catch (error: Throwable) {
        directory.absolutePath
    }

    private fun scanOffer(
        all: LinkedHashSet<String>,
        dimensions: LinkedHashMap<String, String>,
        found: LinkedHashMap<String, File>,
        paths: LinkedHashMap<String, String>,
        id: String,
        dimension: File,
    ) {
        if (!dimension.isDirectory) return
        all.add(id)
        // If one directory is reached under two IDs, the first ID offered keeps it.
        dimensions.putIfAbsent(canonical(dimension), id)
        val region = File(dimension, "region")
        // A dimension directory without `region/` still counts in `all` and ends up in
        // `emptyDimensions`.
        if (!region.isDirectory) return
        // The first directory found for an ID wins.
        if (id in found) return
        found[id] = region
        paths.putIfAbsent(canonical(region), id)
    }

    companion object {
        /** Default time before an empty world is reported. See [settledBy]. */
        const val SETTLE_MILLIS = 120_000L

        const val DEFAULT_LEVEL = "world"

        /**
         * The `level-name` from `server.properties` in [gameDirectory], or [DEFAULT_LEVEL] when the
         * file or key is missing, the value is blank, or reading fails.
         */
        fun levelName(gameDirectory: File): String {
            val properties = File(gameDirectory, "server.properties")
            if (!properties.isFile) return DEFAULT_LEVEL
            return try {
                // The first line starting exactly with "level-name=" wins, and the value is
                // trimmed. Example: "level-name= survival " gives "survival". A line with a space
                // before "=" does not match.
                properties.readLines()
                    .firstOrNull { it.startsWith("level-name=") }
                    ?.substring("level-name=".length)
                    ?.trim()
                    ?.ifEmpty { DEFAULT_LEVEL }
                    ?: DEFAULT_LEVEL
            } catch (error: Throwable) {
                DEFAULT_LEVEL
            }
        }
    }
}
