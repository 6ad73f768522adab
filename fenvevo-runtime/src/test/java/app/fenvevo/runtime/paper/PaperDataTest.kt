/*
 * Drives PaperPlatform against fake Bukkit objects: FakeServer, FakeWorld and FakePlayer supply
 * worlds, players and a scheduler whose tasks the test runs itself. The first test sends each
 * upload operation through UploadData and compares the reply byte for byte with the protocol
 * encoders' output, which is a status byte followed by the payload. The second stands a Netty echo
 * server in for the game port. It attaches a PipelineInjector once per way named by the
 * fenvevo.injector property and checks two things: a handshake carrying the migration marker
 * reaches MigrationStatusHandler, and an ordinary one comes back from the game unchanged.
 */
package app.fenvevo.runtime.paper

import app.fenvevo.api.map.Vanished
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.DimensionInfo
import app.fenvevo.protocol.PlayerInfo
import app.fenvevo.protocol.RegionStat
import app.fenvevo.protocol.SpawnPoint
import app.fenvevo.protocol.TimeInfo
import app.fenvevo.protocol.encodeDimensions
import app.fenvevo.protocol.encodePlayers
import app.fenvevo.protocol.encodeRegionStat
import app.fenvevo.protocol.encodeTimes
import app.fenvevo.runtime.MIGRATION_MARKER
import app.fenvevo.runtime.MigrationStatusHandler
import app.fenvevo.runtime.UploadData
import app.fenvevo.runtime.UploadRequest
import app.fenvevo.runtime.VanishedPlayers
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.papermc.paper.network.ChannelInitializeListenerHolder
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.World.Environment
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.metadata.MetadataValue
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.bukkit.scheduler.BukkitTask
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class PaperDataTest {
    /**
     * A fresh folder per test stands as the server directory, holding the world folders and the
     * plugin's data folder.
     */
    @TempDir lateinit var dir: File

    @Test
    fun `dimensions, regions, stats, players and time are answered from the server's worlds and players`() {
        // Region 0,-1 of the overworld, 8192 bytes whose values climb and wrap every 256.
        val region = File(dir, "world/region/r.0.-1.mca").apply { parentFile.mkdirs(); writeBytes(ByteArray(8192) { it.toByte() }) }
        // The nether and end folders exist but hold no region files, so the end region asked for
        // later is absent.
        File(dir, "world_nether/DIM-1/region").mkdirs()
        File(dir, "world_the_end/DIM1/region").mkdirs()
        // Height is max minus min, so -64 to 320 gives 384, which is the height expected for the
        // overworld below; the nether gives 256 with a logical height of 128.
        val overworld = FakeWorld(dir, "world", Environment.NORMAL, "overworld", -64, 320, 384, 6000)
        val nether = FakeWorld(dir, "world_nether", Environment.NETHER, "the_nether", 0, 256, 128, 6000)
        // cycling = false makes doDaylightCycle read false, which shows up as the end's false in
        // the time reply.
        val end = FakeWorld(dir, "world_the_end", Environment.THE_END, "the_end", 0, 256, 256, 100, cycling = false)
        // Alex is the only player expected with a full position; Spec is a spectator, Ghost
        // carries vanished metadata, and Hidden is hidden through the map API.
        val alex = FakePlayer("Alex", Location(nether, 10.5, 70.0, -3.25))
        val players = listOf(alex, FakePlayer("Spec", Location(overworld, 1.0, 2.0, 3.0), GameMode.SPECTATOR),
            FakePlayer("Ghost", Location(overworld, 0.0, 0.0, 0.0), vanished = true), FakePlayer("Hidden", Location(end, 0.0, 0.0, 0.0)))
        // Executor(Runnable::run) makes platform work run on the test thread.
        val platform = PaperPlatform(plugin(FakeServer(listOf(overworld, nether, end), players)), {}, Executor(Runnable::run))
        // No injector is needed for data requests.
        platform.attach(null)
        Vanished.assertInvisible("test", "Hidden", true)
        // The player source filters platform.players through Vanished.vanished, which is how
        // Hidden drops out.
        val data = UploadData(platform, null, VanishedPlayers(platform.players) { Vanished.vanished(it) })
        fun upload(vararg fields: Pair<String, Any?>) =
            ByteArrayOutputStream().also { data.write(UploadRequest(mapOf("nonce" to "a".repeat(64), *fields)), DataOutputStream(it)) }.toByteArray()
        try {
            // Spawn location 0.5, 64, 0.5 is expected as the block spawn 0, 64, 0; the second flag
            // is true only for the nether.
            assertArrayEquals(byteArrayOf(0) + encodeDimensions(listOf(
                DimensionInfo("minecraft:overworld", true, false, -64, 384, 384, SpawnPoint(0, 64, 0)),
                DimensionInfo("minecraft:the_nether", true, true, 0, 256, 128, SpawnPoint(0, 64, 0)),
                DimensionInfo("minecraft:the_end", true, false, 0, 256, 256, SpawnPoint(0, 64, 0)),
            )), upload("operation" to "dimensions"))
            // A found region is: status 0, its length 8192, its last-modified time, the raw bytes,
            // then a trailing 0.
            val file = ByteArrayOutputStream().also { DataOutputStream(it).apply {
                writeByte(0); writeLong(8192); writeLong(region.lastModified()); write(region.readBytes()); writeByte(0)
            } }.toByteArray()
            assertArrayEquals(file, upload("operation" to "region", "dimension" to "minecraft:overworld", "regionX" to 0L, "regionZ" to -1L))
            // A region with no file answers with the single byte 1.
            assertArrayEquals(byteArrayOf(1), upload("operation" to "region", "dimension" to "minecraft:the_end", "regionX" to 0L, "regionZ" to 0L))
            // Stats name the world by its folder name; the existing region reports its size and
            // time, and the unknown 5,5 just reports absent.
            assertArrayEquals(byteArrayOf(0) + encodeRegionStat("world", listOf(RegionStat(0, -1, true, 8192, region.lastModified()), RegionStat(5, 5, false))),
                upload("operation" to "stats", "dimension" to "world", "coords" to listOf(listOf(0L, -1L), listOf(5L, 5L))))
            // A spectator is named without a place; a player marked vanished, or hidden through the map API, is left out.
            assertArrayEquals(byteArrayOf(0) + encodePlayers(listOf(
                PlayerInfo("Alex", alex.uniqueId.toString(), "minecraft:the_nether", 10.5, 70.0, -3.25),
                PlayerInfo.withheld("Spec", FakePlayer.id("Spec").toString()),
            )), upload("operation" to "players"))
            // isFixedTime is true for every non-normal world, so the nether and end are fixed
            // while the overworld is not.
            assertArrayEquals(byteArrayOf(0) + encodeTimes(listOf(
                TimeInfo("minecraft:overworld", 6000, true, false), TimeInfo("minecraft:the_nether", 6000, true, true),
                TimeInfo("minecraft:the_end", 100, false, true),
            )), upload("operation" to "time"))
        } finally {
            Vanished.assertInvisible("test", "Hidden", false)
            platform.close()
        }
    }

    @Test
    fun `with migration pending a marked handshake on the game port reaches the runtime, through Paper's hook or by reflection`() {
        // A single event-loop thread serves the fake game port.
        val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
        // The game port: each connection goes to Paper's listeners, then to the game, which echoes.
        val port = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
            .childHandler(object : ChannelInitializer<Channel>() {
                override fun initChannel(ch: Channel) {
                    ch.pipeline().addLast(object : ChannelInboundHandlerAdapter() {
                        // Echoes whatever arrives, so a handshake that passes through untouched
                        // comes back byte for byte.
                        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) { ctx.writeAndFlush(msg) }
                    })
                    // Paper's registered channel listeners run on each new connection, which is
                    // where the paper way hooks in.
                    ChannelInitializeListenerHolder.callListeners(ch)
                }
            }).bind(InetAddress.getLoopbackAddress(), 0).sync()
        val previous = System.getProperty("fenvevo.injector")
        try {
            // Each pass sets the way before building the platform, then repeats the same checks.
            for (way in listOf("paper", "reflect")) {
                System.setProperty("fenvevo.injector", way)
                // No worlds or players, but the bind future is handed over so the reflective way
                // can find the listening channel through getServer.
                val server = FakeServer(emptyList(), emptyList(), port)
                val accepted = LinkedBlockingQueue<UploadRequest>()
                // Each connection gets a MigrationStatusHandler built from its seed, and any
                // request it accepts lands in the queue.
                val injector = PipelineInjector { seed -> MigrationStatusHandler(seed) { accepted += it } }
                val platform = PaperPlatform(plugin(server), {}, Executor(Runnable::run))
                platform.attach(injector)
                // The reflective way looks for the listening channel on the server's next ticks.
                server.tasks.forEach(Runnable::run)
                // Added from this thread, the acceptor goes live on the channel's own loop: wait for that.
                port.channel().eventLoop().submit(Runnable {}).sync()
                // The real port chosen at bind time, used both in the handshake and for the
                // socket.
                val at = (port.channel().localAddress() as InetSocketAddress).port
                val request = """{"operation":"migration","nonce":"${"b".repeat(64)}"}"""
                // The marker follows the host in the handshake, and the JSON migration request
                // follows the handshake.
                Socket("127.0.0.1", at).use { it.getOutputStream().write(handshake("127.0.0.1$MIGRATION_MARKER", at, request)) }
                // Waits up to five seconds; the way is the failure message, so a failure names the
                // pass.
                assertEquals("migration", accepted.poll(5, TimeUnit.SECONDS)?.operation, way)
                // An ordinary handshake reaches the game as it was sent.
                val ordinary = handshake("127.0.0.1", at, "ping")
                Socket("127.0.0.1", at).use {
                    // The read timeout turns a lost echo into a failure rather than a hang.
                    it.soTimeout = 5000
                    it.getOutputStream().write(ordinary)
                    assertArrayEquals(ordinary, it.getInputStream().readNBytes(ordinary.size), way)
                }
                // Both are closed at the end of each pass, before the property changes for the
                // next way.
                platform.close()
                injector.close()
            }
        } finally {
            if (previous == null) System.clearProperty("fenvevo.injector") else System.setProperty("fenvevo.injector", previous)
            port.channel().close().sync()
            group.shutdownGracefully(0, 0, TimeUnit.SECONDS)
        }
    }

    /** A status handshake to [host], then [request] with its two-byte length. */
    private fun handshake(host: String, port: Int, request: String): ByteArray {
        val address = host.toByteArray()
        // Packet id 0 and two fixed bytes, then the host after a one-byte length, then the port as
        // two big-endian bytes and a final 1.
        val handshake = byteArrayOf(0, 0x88.toByte(), 6, address.size.toByte()) + address + byteArrayOf((port shr 8).toByte(), port.toByte(), 1)
        // The handshake size and request length are each written as one byte, so this framing only
        // suits short values like those sent here.
        return byteArrayOf(handshake.size.toByte()) + handshake + byteArrayOf(0, request.length.toByte()) + request.toByteArray()
    }

    /**
     * An anonymous JavaPlugin bound to the fake server, with its data folder at plugins/Fenvevo
     * under the test folder.
     */
    private fun plugin(server: Server) = object : JavaPlugin() {}.apply { init(server, File(dir, "plugins/Fenvevo")) }
}

/** A Paper server with these worlds and players, whose scheduler keeps its tasks for the test to run. */
class FakeServer(private val worlds: List<World>, private val online: List<Player>, listening: ChannelFuture? = null) : Server {
    /**
     * Holds every task passed to the scheduler; nothing runs them unless the test does.
     */
    val tasks = CopyOnWriteArrayList<Runnable>()
    /** The server's core, holding its listening channel. */
    class Core(val listening: List<ChannelFuture>)
    private val core = Core(listOfNotNull(listening))

    /**
     * Not part of Server: it hands out the Core, whose listening list holds the game port's bind
     * future, or is empty when none was given.
     */
    fun getServer(): Core = core
    override fun getWorlds() = worlds
    override fun getOnlinePlayers() = online
    /**
     * Any call to the plugin manager fails the test.
     */
    override fun getPluginManager(): PluginManager = throw UnsupportedOperationException()
    override fun getPluginCommand(name: String): PluginCommand? = null
    override fun getScheduler() = object : BukkitScheduler {
        // A delayed task is stored the same way as a timer with period 0.
        override fun runTaskLater(plugin: Plugin, task: Runnable, delay: Long) = runTaskTimer(plugin, task, delay, 0)
        override fun runTaskTimer(plugin: Plugin, task: Runnable, delay: Long, period: Long): BukkitTask {
            tasks += task
            // Cancelling the returned task just removes it from tasks.
            return BukkitTask { tasks -= task }
        }
    }
}

/**
 * The world folder is the server folder joined with the world name, matching the folders the first
 * test creates.
 */
class FakeWorld(
    private val server: File, private val named: String, private val kind: Environment, private val key: String,
    private val min: Int, private val max: Int, private val logical: Int, private val time: Long, private val cycling: Boolean = true,
) : World {
    override fun getName() = named
    override fun getWorldFolder() = File(server, named)
    override fun getEnvironment() = kind
    /**
     * Every fake world spawns at 0.5, 64, 0.5.
     */
    override fun getSpawnLocation() = Location(this, 0.5, 64.0, 0.5)
    override fun getFullTime() = time
    /**
     * Only doDaylightCycle has a value; every other rule reads as null.
     */
    override fun getGameRuleValue(rule: String) = if (rule == "doDaylightCycle") cycling.toString() else null
    override fun getMinHeight() = min
    override fun getMaxHeight() = max
    override fun getLogicalHeight() = logical
    override fun getKey() = NamespacedKey("minecraft", key)
    override fun isFixedTime() = kind != Environment.NORMAL
}

/**
 * Stands in for a player, with a position and game mode and, when asked, vanished metadata.
 */
class FakePlayer(
    private val named: String, private val at: Location, private val mode: GameMode = GameMode.SURVIVAL, private val vanished: Boolean = false,
) : Player {
    override fun getName() = named
    override fun sendMessage(message: String) {}
    override fun hasPermission(permission: String) = false
    /**
     * Derived from the name alone, so a test can rebuild the expected id with FakePlayer.id.
     */
    override fun getUniqueId() = id(named)
    override fun getLocation() = at
    override fun getWorld(): World = at.world
    override fun getGameMode() = mode
    /**
     * A vanished player answers the "vanished" key with one value that reads true; every other key
     * and player gives an empty list.
     */
    override fun getMetadata(key: String): List<MetadataValue> = if (key == "vanished" && vanished) listOf(MetadataValue { true }) else emptyList()
    override fun canSee(other: Player) = true

    companion object {
        /**
         * nameUUIDFromBytes gives the same UUID for the same name on every call.
         */
        fun id(name: String): UUID = UUID.nameUUIDFromBytes(name.toByteArray())
    }
}
