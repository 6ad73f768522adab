/*
 * Tests the vanilla readers against plain classes nested here, laid out with the field names and
 * key text that the reflection looks for. It covers players and their dimensions, dimension types
 * and the ceiling they give, block luminance read from a live VanillaPlatform, the scan cadence,
 * and mod assets gathered from jars and the jars nested in them. The readers are fed in order:
 * LevelIndex is rebuilt from the server before VanillaPlayers refreshes, and VanillaWorlds scans
 * the folders before it reads types.
 */
package app.fenvevo.runtime.vanilla

import app.fenvevo.protocol.LuminanceEntry
import app.fenvevo.protocol.PlayerInfo
import app.fenvevo.protocol.encodeLuminance
import app.fenvevo.runtime.UploadData
import app.fenvevo.runtime.UploadRequest
import com.mojang.authlib.GameProfile
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

/** Vanilla data read off a server shaped as the reflection expects it. */
class VanillaDataTest {
    /** Prints as the game's registry keys do. */
    class Key(private val registry: String, private val location: String) {
        /**
         * The fields are private, so what a Key shows is this text, for example
         * ResourceKey[minecraft:dimension / deep:caves].
         */
        override fun toString() = "ResourceKey[minecraft:$registry / $location]"
    }
    /**
     * A level's dimension type is a Holder that wraps a dimension_type key.
     */
    class Holder(val key: Key)
    class Level(val dimensionType: Holder)
    class Player(val gameProfile: GameProfile, val x: Double, val y: Double, val z: Double, val level: Level)
    class PlayerList(val players: MutableList<Player>)
    /**
     * levels is keyed by dimension keys, and playerList.players keeps the online players in order.
     */
    class Server(val levels: Map<Key, Level>, val playerList: PlayerList)

    /**
     * Builds a level of the given dimension type, for example minecraft:the_nether.
     */
    private fun level(type: String) = Level(Holder(Key("dimension_type", type)))

    private fun server(levels: Map<String, Level>, vararg players: Player) =
        Server(levels.mapKeys { Key("dimension", it.key) }, PlayerList(players.toMutableList()))

    @Test
    fun `players are found with their position and the dimension of their level`() {
        val overworld = level("minecraft:overworld")
        val nether = level("minecraft:the_nether")
        val alex = Player(GameProfile(UUID(0, 1), "Alex"), 1.5, 64.0, -3.0, nether)
        val steve = Player(GameProfile(UUID(0, 2), "Steve"), 0.0, 70.0, 8.0, overworld)
        val server = server(mapOf("minecraft:overworld" to overworld, "minecraft:the_nether" to nether), alex, steve)

        val worlds = VanillaWorlds()
        // The index is rebuilt from the server first, so each player's level can be matched to its
        // dimension when players refresh.
        val levels = LevelIndex(worlds).apply { rebuild(server) }
        val players = VanillaPlayers(worlds, levels, "vanilla")
        var watched: List<Any>? = null
        players.setWatcher { watched = it }
        players.refresh(server)

        // Each player's dimension comes from its level, so Alex in the nether level reads as
        // minecraft:the_nether.
        assertEquals(
            listOf(
                PlayerInfo("Alex", UUID(0, 1).toString(), "minecraft:the_nether", 1.5, 64.0, -3.0),
                PlayerInfo("Steve", UUID(0, 2).toString(), "minecraft:overworld", 0.0, 70.0, 8.0),
            ),
            players.players(),
        )
        assertEquals(listOf(alex, steve), watched)
    }

    @Test
    fun `dimension types are read from the levels and decide the ceiling`(@TempDir game: File) {
        // Region folders for the overworld, the nether under DIM-1, and a custom dimension
        // deep:caves under dimensions/deep/caves.
        for (dir in listOf("world/region", "world/DIM-1/region", "world/dimensions/deep/caves/region")) {
            File(game, dir).mkdirs()
        }
        val server = server(
            mapOf(
                "minecraft:overworld" to level("minecraft:overworld"),
                "minecraft:the_nether" to level("minecraft:the_nether"),
                "deep:caves" to level("minecraft:the_nether"),
            ),
        )

        // The reader maps each dimension id to its type id, read off the levels.
        assertEquals(
            mapOf(
                "minecraft:overworld" to "minecraft:overworld",
                "minecraft:the_nether" to "minecraft:the_nether",
                "deep:caves" to "minecraft:the_nether",
            ),
            DimensionTypes.read(server),
        )
        val worlds = VanillaWorlds().apply {
            // Finds the dimensions from the folders under the level name, then takes their types
            // from the server.
            scan(game, VanillaWorlds.levelName(game))
            readTypes(server)
        }
        // No ceiling is known for deep:caves by its name; its type gives one.
        assertEquals(
            mapOf("deep:caves" to true, "minecraft:overworld" to false, "minecraft:the_nether" to true),
            worlds.dimensions().associate { it.id to it.hasCeiling },
        )
    }

    @Test
    fun `luminance is read off the server's block registry, a block whose light varies by its glowing states`() {
        // A real platform with a no-op log, whose luminance comes from the block registry on the
        // test classpath.
        val platform = VanillaPlatform("vanilla") {}
        try {
            val out = ByteArrayOutputStream()
            // UploadData is built here with null and the platform's own players, and only the
            // luminance operation is asked for.
            UploadData(platform, null, platform.players)
                .write(UploadRequest(mapOf("nonce" to "a".repeat(64), "operation" to "luminance")), DataOutputStream(out))
            // Stone gives no light in any state and is left out; the lamp only glows lit.
            assertArrayEquals(byteArrayOf(0) + encodeLuminance(listOf(
                LuminanceEntry("minecraft:glowstone", 15),
                LuminanceEntry("minecraft:redstone_lamp[lit=true]", 15),
                LuminanceEntry("minecraft:torch", 14),
            )), out.toByteArray())
        } finally {
            platform.close()
        }
    }

    @Test
    fun `worlds are scanned eagerly only while the server is coming up with nothing known`() {
        // A time one minute ahead; ScanCadence(0) below uses a time long past.
        val later = System.currentTimeMillis() + 60_000
        val steady = ScanCadence(later).secondsUntilNextScan(3, 3)
        // Before that time, a call with a 0 argument is expected to give a shorter wait than the
        // steady 3, 3 case.
        assertTrue(ScanCadence(later).secondsUntilNextScan(0, 0) < steady)
        assertTrue(ScanCadence(later).secondsUntilNextScan(3, 0) < steady)
        // Once the time has passed, even the 0, 0 case waits the steady amount.
        assertEquals(steady, ScanCadence(0).secondsUntilNextScan(0, 0))
    }

    @Test
    fun `mod assets come from jars and nested jars, each file up to the cap`(@TempDir game: File) {
        // readUpTo returns the bytes when they fit the cap, 3 of 3 here, and null when the stream
        // has more, 4 against 3.
        assertArrayEquals(byteArrayOf(1, 2, 3), readUpTo(ByteArrayInputStream(byteArrayOf(1, 2, 3)), 3))
        assertNull(readUpTo(ByteArrayInputStream(ByteArray(4)), 3))

        val inner = jar(
            "assets/belts/blockstates/belt.json" to "{}".toByteArray(),
            "assets/belts/textures/block/huge.png" to ByteArray(ModJars.MAX_FILE_BYTES.toInt() + 1),
        )
        File(game, "mods").mkdirs()
        // The outer jar has its own namespace and nests the inner jar under META-INF/jars, so
        // belts is reachable only through the nesting.
        File(game, "mods/gears.jar").writeBytes(
            jar("assets/gears/blockstates/cog.json" to "{}".toByteArray(), "META-INF/jars/belts.jar" to inner),
        )
        // ModJars is given a supplier of the game folder, and mods is read under it.
        val assets = ModJars({ game })

        // Both the nested namespace and the outer one are listed.
        assertEquals(listOf("belts", "gears"), assets.inventory().namespaces.map { it.name })
        // A bundle asked for belts alone.
        val bundle = assets.bundle(listOf("belts"))!!
        val read = ByteArrayOutputStream()
        // Reads until read returns -1 so that every byte the bundle gives is counted.
        bundle.use {
            val buffer = ByteArray(4096)
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                read.write(buffer, 0, n)
            }
        }
        // Only the blockstate: the texture is over the per-file cap.
        assertEquals(1, bundle.fileCount)
        // The length the bundle reported must match the bytes it actually gave.
        assertEquals(bundle.length, read.size().toLong())
        // ISO_8859_1 maps each byte to one character, so the path can be searched for in binary
        // content.
        assertTrue(String(read.toByteArray(), Charsets.ISO_8859_1).contains("blockstates/belt.json"))
    }

    /**
     * Builds a jar in memory with the entries in the given order.
     */
    private fun jar(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        JarOutputStream(out).use { jar ->
            for ((name, body) in entries) {
                jar.putNextEntry(JarEntry(name))
                jar.write(body)
                jar.closeEntry()
            }
        }
        return out.toByteArray()
    }
}
