/*
 * Runs the runtime the way the bootstrap loads it and checks it through six ordered tests that
 * share one started runtime, one map service and one proxy. The runtime's own classes come from a
 * child-first loader, while the api, `io.netty` and other libraries come from the test's loader.
 * The proxy is a plain netty server on loopback that echoes what it reads, wrapped with one
 * backend in a `BungeeShaped`. Each test builds on state the earlier ones leave behind: the
 * service's stream count, its list of logins, the log lines and the guarded connections. The last
 * test stops the runtime and sets `stopped`, which `end` reads.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.api.map.Fenvevo
import app.fenvevo.bungee.FenvevoBungeeCommand
import app.fenvevo.protocol.BackendInfo
import app.fenvevo.protocol.decodeMarkers
import app.fenvevo.protocol.encodeBackends
import app.fenvevo.protocol.encodePlayers
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Consumer

/** A BungeeCord-shaped proxy: its listening channels, and its backends by name. */
class BungeeShaped(val listeners: Collection<Channel>, val servers: Map<String, Backend>)
/**
 * A backend as the proxy lists it; the second test expects only its name in the backends upload,
 * with the address left empty.
 */
class Backend(val name: String, val address: InetSocketAddress)

/**
 * The runtime as the bootstrap runs it: loaded child-first from its own classes, started on a
 * proxy with migration pending, against [MapService] named by `fenvevo.uploads`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class EngineTest {
    /**
     * The service the runtime registers with, streams from and uploads to; `start` puts its base
     * address in the uploads property before loading the runtime.
     */
    private val service = MapService()
    private val data: File = Files.createTempDirectory("fenvevo-engine").toFile()
    private val lines = CopyOnWriteArrayList<String>()
    /**
     * Versions the runtime reports through `runtimeUpdateAvailable`; the fifth test expects
     * exactly [7].
     */
    private val updates = CopyOnWriteArrayList<Long>()
    /**
     * One NIO thread serves the listener and its connections, and `end` shuts it down.
     */
    private val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
    /**
     * Records each accepted connection, so the sixth test can pick out the one carrying the
     * runtime's "fenvevo" handler.
     */
    private val children = CopyOnWriteArrayList<Channel>()
    /** The proxy's own listening channel: it echoes whatever a connection sends. */
    private val listener: Channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<Channel>() {
            override fun initChannel(ch: Channel) {
                children += ch
                // Writes each message straight back, so the fourth test can tell that unmarked
                // traffic passed the injector unchanged by reading the same bytes back.
                ch.pipeline().addLast(object : ChannelInboundHandlerAdapter() {
                    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) { ctx.writeAndFlush(msg) }
                })
            }
        }).bind(InetAddress.getLoopbackAddress(), 0).sync().channel()
    /**
     * The system picked this port because the listener was bound to port 0; `sync()` has already
     * finished the bind.
     */
    private val port = (listener.localAddress() as InetSocketAddress).port
    /**
     * The listening channel the injector targets, and the single backend "lobby" that the second
     * test expects in the backends upload.
     */
    private val proxy = BungeeShaped(listOf(listener), mapOf("lobby" to Backend("lobby", InetSocketAddress("127.0.0.1", 25566))))
    private val context = object : BootstrapContext {
        override fun dataDirectory() = data
        override fun platform() = "bungee"
        override fun platformHandle(): Any = proxy
        override fun log(message: String) { lines += message }
        override fun runtimeUpdateAvailable(version: Long) { updates += version }
    }
    /**
     * Kept so that `end` can put the uploads property back as it was.
     */
    private val previous = System.getProperty(UploadHttp.UPLOADS_PROPERTY)
    private lateinit var runtime: FenvevoRuntime
    private var stopped = false

    @BeforeAll
    fun start() {
        System.setProperty(UploadHttp.UPLOADS_PROPERTY, service.base)
        // Older runtime data: the new install starts with migration pending, so the injector runs.
        File(data, "identity").writeText("""{"serverId":"${MapService.ID}"}""")
        // Loaded by name through the child-first loader. The cast works because `FenvevoRuntime`
        // is an api class, and api classes come from the parent.
        runtime = ChildFirst().loadClass("app.fenvevo.runtime.FenvevoRuntimeImpl")
            .getDeclaredConstructor().newInstance() as FenvevoRuntime
        runtime.start(context, null)
    }

    @AfterAll
    fun end() {
        // Skips a second stop when the sixth test already stopped the runtime.
        if (!stopped) runtime.stop()
        if (previous == null) System.clearProperty(UploadHttp.UPLOADS_PROPERTY) else System.setProperty(UploadHttp.UPLOADS_PROPERTY, previous)
        service.close()
        group.shutdownGracefully(0, 0, java.util.concurrent.TimeUnit.SECONDS)
        data.deleteRecursively()
    }

    @Test @Order(1)
    fun `start registers, keeps the stream open and reminds once about setup`() {
        // Reads the build properties from the test's classpath; the runtime's version string is
        // expected to be "name (release version)" built from them.
        val build = Properties().apply { EngineTest::class.java.getResourceAsStream("/app/fenvevo/runtime/build.properties")!!.use(::load) }
        assertEquals("${build["name"]} (release ${build["version"]})", runtime.version())
        assertTrue(build.getProperty("version").toLong() > 0)
        assertTrue("fenvevo: authenticated SSE and HTTPS runtime active" in lines)
        until("the stream opens") { service.open.get() == 1 }
        // The runtime wrote the identity's server ID and the key the service handed it into its
        // install properties.
        val install = Properties().apply { File(data, "runtime-install.properties").inputStream().use(::load) }
        assertEquals(MapService.ID, install["serverId"])
        assertEquals(service.key, install["key"])
        // The api reports the map as running; the sixth test expects false once the handoff is
        // prepared.
        assertTrue(Fenvevo.running())
    }

    @Test @Order(2)
    fun `stream requests are answered by uploads and the refused ones are not`() {
        // Destructuring six values needs `component6`, which this file defines below, because
        // Kotlin lists provide only `component1` to `component5`.
        val (console, migration, named, players, backends, markers) = listOf('1', '2', '3', '4', '5', '6').map { it.toString().repeat(64) }
        service.send("request", Json.write(mapOf("operation" to "console", "challenge" to console, "url" to MapService.LINK)))
        // The runtime refuses a console request, and the stream count reaching 2 shows it
        // connected again. A refused migration then brings the count to 3.
        until("the stream is back after refusing console") { service.streams.get() == 2 }
        service.send("request", Json.write(mapOf("operation" to "migration", "nonce" to migration)))
        until("the stream is back after refusing migration") { service.streams.get() == 3 }
        // A players request naming a backend is refused. The logged IllegalArgumentException
        // summary and the final check confirm that nothing was uploaded for its nonce.
        service.send("request", Json.write(mapOf("operation" to "players", "nonce" to named, "backend" to "lobby")))
        for ((operation, nonce) in listOf("players" to players, "backends" to backends, "markers" to markers)) {
            service.send("request", Json.write(mapOf("operation" to operation, "nonce" to nonce)))
        }
        until("three uploads") { service.uploads.keys.containsAll(listOf(players, backends, markers)) }
        // The expected players upload is a zero byte followed by an empty encoded player list.
        assertArrayEquals(byteArrayOf(0) + encodePlayers(emptyList()), service.uploads[players])
        // The proxy's backend, its address left out.
        assertArrayEquals(byteArrayOf(0) + encodeBackends(listOf(BackendInfo("lobby", ""))), service.uploads[backends])
        // Skips the leading byte before decoding the markers, and asks only that the revision be
        // positive.
        assertTrue(decodeMarkers(service.uploads[markers]!!.copyOfRange(1, service.uploads[markers]!!.size)).revision > 0)
        until("the refusal is summarised") { "fenvevo: players upload failed (IllegalArgumentException)" in lines }
        assertFalse(listOf(console, migration, named).any(service.uploads::containsKey))
    }

    @Test @Order(3)
    fun `fenvevo auth and setup post a login and print the link`() {
        val replies = CopyOnWriteArrayList<String>()
        // Read straight from `FenvevoBungeeCommand`, which passes only if the runtime's wiring set
        // `run` on this same object.
        val console = FenvevoBungeeCommand.run!!
        // With no arguments the command answers with exactly one line, which holds the map
        // address.
        console.accept(Consumer { replies += it }, arrayOf())
        assertTrue(replies.single().contains("Map is at ${MapService.MAP}"))
        console.accept(Consumer { replies += it }, arrayOf("auth"))
        until("the auth link") { replies.any { MapService.LINK in it } }
        // Upper-case "SETUP" still records a "setup" login, so the subcommand name is matched
        // without regard to case.
        console.accept(Consumer { replies += it }, arrayOf("SETUP"))
        // Logins add up across both commands, giving "auth" then "setup", and each one gets a
        // reply with the link.
        until("the setup link") { service.logins == listOf("auth", "setup") && replies.count { MapService.LINK in it } == 2 }
        // Each of the two links is logged once with the password warning.
        assertEquals(2, lines.count { it == "fenvevo: ${MapService.LINK} \u2014 treat this link as a password" })
        // The completer turns the prefix "se" into the single choice "setup".
        assertEquals(listOf("setup"), FenvevoBungeeCommand.complete!!.apply(arrayOf("se")))
        // The map address is the service's default one, so setup is still needed: said once only.
        assertEquals(1, lines.count { it == "fenvevo: Run /fenvevo setup to finish setting up your map" })
    }

    @Test @Order(4)
    fun `a marked handshake on the game port reaches the runtime and other traffic passes untouched`() {
        until("the injector sits on the proxy's port") { listener.pipeline().get("fenvevo-acceptor") != null }
        val host = "localhost".toByteArray()
        // `plain` is the handshake with its length put in front as a single byte, followed by two
        // more bytes. It carries no mark, so the injector should pass it through to the echoing
        // proxy.
        val handshake = byteArrayOf(0, 0x88.toByte(), 0x06, host.size.toByte()) + host + byteArrayOf(0x63, 0xdd.toByte(), 1)
        val plain = byteArrayOf(handshake.size.toByte()) + handshake + byteArrayOf(1, 0)
        Socket("127.0.0.1", port).use {
            // A 5-second read timeout makes a missing echo fail the test instead of hanging it.
            it.soTimeout = 5000
            it.getOutputStream().write(plain)
            assertArrayEquals(plain, it.getInputStream().readNBytes(plain.size))
        }
        val nonce = "7".repeat(64)
        val request = UploadRequest(mapOf("operation" to "migration", "nonce" to nonce, "serverId" to MapService.ID))
        // The socket stays open while the test waits, so the connection is still up while the
        // runtime answers the migration request.
        Socket("127.0.0.1", port).use {
            it.getOutputStream().write(UploadRequest.migrationOpening("127.0.0.1", port, request))
            until("the migration status upload") { service.uploads.containsKey(nonce) }
        }
        // The migration status upload is JSON naming this runtime's server ID.
        assertEquals(mapOf("runtimeId" to MapService.ID), Json.parse(String(service.uploads[nonce]!!)))
    }

    @Test @Order(5)
    fun `update-available reaches the bootstrap`() {
        // The service sends an "update-available" event whose data is "7", and the runtime is
        // expected to pass 7 on to the context.
        service.send("update-available", "7")
        until("the bootstrap hears of release 7") { updates == listOf(7L) }
    }

    @Test @Order(6)
    fun `prepareHandoff hands over live connections and lets go of the map API, stop ends the stream`() {
        // This connection is held open, so it is the one guarded connection when the handoff is
        // prepared.
        Socket("127.0.0.1", port).use {
            until("a guarded connection") { children.any { ch -> ch.isOpen && ch.pipeline().get("fenvevo") != null } }
            // `single` also checks that exactly one connection is both open and guarded; the
            // sockets from earlier tests are closed by now.
            val live = children.single { ch -> ch.isOpen && ch.pipeline().get("fenvevo") != null }
            val handoff = runtime.prepareHandoff()
            assertEquals("fenvevo", handoff.handlerName())
            assertEquals(listOf(live), handoff.channels().toList())
            assertFalse(Fenvevo.running())
            // Preparing the handoff already removes the acceptor from the listening channel,
            // before `stop` is called.
            assertNull(listener.pipeline().get("fenvevo-acceptor"))
            stopped = true
            runtime.stop()
            // The stream count falls to zero only after `stop`.
            until("the stream ends") { service.open.get() == 0 }
        }
    }

    /** Loads the runtime's own classes itself, as the bootstrap does; the api and libraries come from the parent. */
    private class ChildFirst : URLClassLoader(
        arrayOf(Engine::class.java.protectionDomain.codeSource.location), EngineTest::class.java.classLoader,
    ) {
        /**
         * Names outside `app.fenvevo.`, and api names, take the usual parent-first path. Other
         * runtime names are tried first among classes already loaded, then in the runtime's own
         * code source, where a miss is swallowed, and last in the parent.
         */
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (!name.startsWith("app.fenvevo.") || name.startsWith("app.fenvevo.api.")) return super.loadClass(name, resolve)
            findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
        }
    }

    /**
     * Lets the six nonces in the second test be destructured in one declaration.
     */
    private operator fun <T> List<T>.component6() = this[5]

    /**
     * Polls the check every 20 ms and fails with the collected log if it is still false after 10
     * seconds.
     */
    private fun until(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what; log: $lines")
            Thread.sleep(20)
        }
    }
}
