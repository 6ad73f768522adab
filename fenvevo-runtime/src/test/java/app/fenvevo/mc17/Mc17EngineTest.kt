/*
 * Runs the runtime the way a 1.7 server loads it and checks it through three ordered tests that
 * share one started runtime, one map service and one proxy. The runtime, Kotlin and the relocated
 * netty are loaded by a child-first loader whose parent offers only JDK classes and the
 * `app.fenvevo.api.` classes, so the test and the runtime share the api interfaces and nothing
 * else. The proxy is loaded through that same loader, so it links the same netty the runtime
 * injects into. The first test checks engine choice, registration, stream requests and `/fenvevo
 * auth`, the second sends a migration handshake, and the third hands off and stops the runtime.
 * The third must run last because it stops the runtime and sets `stopped`, which `end` reads.
 */
package app.fenvevo.mc17

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.mc17.protocol.decodeMarkers
import app.fenvevo.mc17.protocol.encodePlayers
import app.fenvevo.mc17.runtime.Engine
import app.fenvevo.mc17.runtime.UploadRequest
import app.fenvevo.mc17.runtime.migrationOpening
import app.fenvevo.runtime.Json
import app.fenvevo.runtime.MapService
import app.fenvevo.runtime.UploadHttp
import net.minecraft.util.io.netty.bootstrap.ServerBootstrap
import net.minecraft.util.io.netty.channel.Channel
import net.minecraft.util.io.netty.channel.ChannelInitializer
import net.minecraft.util.io.netty.channel.nio.NioEventLoopGroup
import net.minecraft.util.io.netty.channel.socket.nio.NioServerSocketChannel
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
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
import java.util.concurrent.TimeUnit
import java.util.function.BiConsumer
import java.util.function.BooleanSupplier
import java.util.function.Consumer
import java.util.function.IntSupplier
import java.util.function.LongSupplier

/**
 * A proxy of a Minecraft 1.7 network: one listening channel of the relocated netty on 127.0.0.1.
 * Loaded beside the runtime, so both link the same relocated netty; the test reaches it through
 * JDK interfaces only: its port, whether Fenvevo sits on its channel, and how many open
 * connections Fenvevo guards.
 */
class RelocatedProxy : IntSupplier, BooleanSupplier, LongSupplier, AutoCloseable {
    /**
     * One event loop thread serves the listener and its accepted channels, and `close` shuts it
     * down.
     */
    private val group = NioEventLoopGroup(1)
    /**
     * Records each accepted channel, so `getAsLong` can count those still open that carry the
     * runtime's handler.
     */
    private val children = CopyOnWriteArrayList<Channel>()
    /**
     * Port 0 on the loopback address lets the system pick a free port, and `sync()` blocks until
     * the bind is done, so the port can be read as soon as the object is built.
     */
    private val listener: Channel = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java)
        .childHandler(object : ChannelInitializer<Channel>() { override fun initChannel(ch: Channel) { children += ch } })
        .bind(InetAddress.getLoopbackAddress(), 0).sync().channel()

    override fun getAsInt() = (listener.localAddress() as InetSocketAddress).port
    /**
     * True while the runtime's acceptor handler sits on the listening channel; the third test
     * expects false after `stop`.
     */
    override fun getAsBoolean() = listener.pipeline().get("fenvevo-acceptor") != null
    /**
     * Counts accepted connections that are still open and hold a handler named "fenvevo"; the
     * third test waits for exactly 1.
     */
    override fun getAsLong() = children.count { it.isOpen && it.pipeline().get("fenvevo") != null }.toLong()
    /**
     * A quiet period and timeout of zero start the shutdown at once, and nothing waits for it to
     * finish.
     */
    override fun close() { group.shutdownGracefully(0, 0, TimeUnit.SECONDS) }
}

/**
 * The runtime as a 1.7 server loads it: child-first from its own classes, beside its Kotlin and the
 * relocated netty, with no `io.netty` anywhere; started on a proxy with migration pending, against
 * [MapService] named by `fenvevo.uploads`.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class Mc17EngineTest {
    /**
     * The service the runtime registers with, streams from and uploads to; `start` puts its base
     * address in the uploads property.
     */
    private val service = MapService()
    private val data: File = Files.createTempDirectory("fenvevo-mc17").toFile()
    /**
     * Every line the runtime logs through the context; assertions search it and `until` prints it
     * on timeout.
     */
    private val lines = CopyOnWriteArrayList<String>()
    private val loader = Relocated()
    /**
     * Built from the class the relocated loader defines, which differs from this file's
     * `RelocatedProxy`, so the test reaches it only through the JDK interfaces it implements.
     */
    private val proxy = loader.loadClass(RelocatedProxy::class.java.name).getDeclaredConstructor().newInstance()
    private val context = object : BootstrapContext {
        override fun dataDirectory() = data
        override fun platform() = "bungee"
        override fun platformHandle(): Any = proxy
        override fun log(message: String) { lines += message }
    }
    /**
     * Kept so that `end` can put the uploads property back as it was.
     */
    private val previous = System.getProperty(UploadHttp.UPLOADS_PROPERTY)
    private lateinit var runtime: FenvevoRuntime
    /**
     * Set by the third test before it stops the runtime, so that `end` does not stop it a second
     * time.
     */
    private var stopped = false

    @BeforeAll
    fun start() {
        // Set before the runtime class is loaded and started, so the runtime is pointed at this
        // service.
        System.setProperty(UploadHttp.UPLOADS_PROPERTY, service.base)
        // An identity file from earlier runtime data; with it the runtime starts with migration
        // pending.
        File(data, "identity").writeText("""{"serverId":"${MapService.ID}"}""")
        // Loaded by name through the relocated loader. The cast works because `FenvevoRuntime` is
        // an api class that both sides get from the test's loader.
        runtime = loader.loadClass("app.fenvevo.runtime.FenvevoRuntimeImpl").getDeclaredConstructor().newInstance() as FenvevoRuntime
        runtime.start(context, null)
    }

    @AfterAll
    fun end() {
        if (!stopped) runtime.stop()
        if (previous == null) System.clearProperty(UploadHttp.UPLOADS_PROPERTY) else System.setProperty(UploadHttp.UPLOADS_PROPERTY, previous)
        service.close()
        (proxy as AutoCloseable).close()
        loader.close()
        data.deleteRecursively()
    }

    @Test @Order(1)
    fun `with no io netty the mc17 engine registers, keeps the map address and answers requests and auth`() {
        // Shows that no `io.netty` class can be reached from the loader, so the engine below
        // cannot be using it.
        assertThrows(ClassNotFoundException::class.java) { loader.loadClass("io.netty.channel.Channel") }
        // Reads the runtime's private `engine` field by reflection. Its class is compared by name
        // because the runtime's `Engine` is defined by the relocated loader, not by the test's.
        val engine = runtime.javaClass.getDeclaredField("engine").apply { isAccessible = true }.get(runtime)
        assertEquals(Engine::class.java.name, engine.javaClass.name)
        until("the stream opens") { service.open.get() == 1 }
        // The runtime has written the identity's server ID into its install properties.
        assertEquals(MapService.ID, Properties().apply { File(data, "runtime-install.properties").inputStream().use(::load) }["serverId"])
        // The service's own map address passed the address checks: kept, and seen as still to set up.
        until("the setup reminder") { "fenvevo: Run /fenvevo setup to finish setting up your map" in lines }

        // The runtime refuses a console request. The service's stream count reaching 2 shows the
        // runtime connected again after refusing it.
        service.send("request", Json.write(mapOf("operation" to "console", "challenge" to "1".repeat(64), "url" to MapService.LINK)))
        until("the stream is back after refusing console") { service.streams.get() == 2 }
        val (players, markers) = "4".repeat(64) to "6".repeat(64)
        for ((operation, nonce) in listOf("players" to players, "markers" to markers)) {
            service.send("request", Json.write(mapOf("operation" to operation, "nonce" to nonce)))
        }
        until("two uploads") { service.uploads.keys.containsAll(listOf(players, markers)) }
        // The expected players upload is a zero byte followed by an empty encoded player list.
        assertArrayEquals(byteArrayOf(0) + encodePlayers(emptyList()), service.uploads[players])
        // Skips the leading byte before decoding the markers, and asks only that the revision be
        // positive.
        assertTrue(decodeMarkers(service.uploads[markers]!!.copyOfRange(1, service.uploads[markers]!!.size)).revision > 0)

        // /fenvevo auth as the proxy console types it, through the command the runtime wired.
        val command = loader.loadClass("app.fenvevo.bungee.FenvevoBungeeCommand")
        // The command object here is the one the relocated loader defined, so it is reached by
        // reflection: the Kotlin object's `INSTANCE` field, then the `getRun` getter of its `run`
        // property.
        @Suppress("UNCHECKED_CAST")
        val run = command.getMethod("getRun").invoke(command.getField("INSTANCE").get(null)) as BiConsumer<Consumer<String>, Array<String>>
        val replies = CopyOnWriteArrayList<String>()
        run.accept(Consumer { replies += it }, arrayOf("auth"))
        // Passes only once a reply carries the map link and the service has recorded exactly one
        // login, for "auth".
        until("the auth link") { replies.any { MapService.LINK in it } && service.logins == listOf("auth") }
    }

    @Test @Order(2)
    fun `with migration pending a marked handshake on the relocated netty's port reaches the runtime`() {
        // The injector is installed some time after start, so the test polls for it before
        // connecting.
        until("the injector sits on the proxy's port") { (proxy as BooleanSupplier).asBoolean }
        val port = (proxy as IntSupplier).asInt
        val nonce = "7".repeat(64)
        val request = UploadRequest(mapOf("operation" to "migration", "nonce" to nonce, "serverId" to MapService.ID))
        // The socket stays open while the test waits, so the connection is still up while the
        // runtime handles the request.
        Socket("127.0.0.1", port).use {
            it.getOutputStream().write(UploadRequest.migrationOpening("127.0.0.1", port, request))
            until("the migration status upload") { service.uploads.containsKey(nonce) }
        }
        // The migration status upload is JSON naming this runtime's server ID.
        assertEquals(mapOf("runtimeId" to MapService.ID), Json.parse(String(service.uploads[nonce]!!)))
    }

    @Test @Order(3)
    fun `handoff hands over live connections and touches no io netty, and stop lets go of the port and the stream`() {
        // This connection is held open, so the proxy counts it as a guarded connection while the
        // handoff is prepared.
        Socket("127.0.0.1", (proxy as IntSupplier).asInt).use {
            until("a guarded connection") { (proxy as LongSupplier).asLong == 1L }
            val handoff = runtime.prepareHandoff()
            assertEquals("fenvevo", handoff.handlerName())
            // Only this one live connection is handed over; the earlier migration socket is closed
            // by then.
            assertEquals(1, handoff.channels().size)
            stopped = true
            runtime.stop()
            // After `stop` the acceptor handler is gone from the proxy's listening channel.
            assertFalse((proxy as BooleanSupplier).asBoolean)
            until("the stream ends") { service.open.get() == 0 }
        }
    }

    /** Child-first over the runtime's classes, its Kotlin and the relocated netty; the parent has the api only. */
    private class Relocated : URLClassLoader(
        listOf(Engine::class.java, Mc17EngineTest::class.java, Unit::class.java, Channel::class.java)
            .map { it.protectionDomain.codeSource.location }.toTypedArray(),
        object : ClassLoader(ClassLoader.getPlatformClassLoader()) {
            // The parent resolves only JDK classes through the platform loader and sends
            // `app.fenvevo.api.` classes to the test's loader. Any other name fails there, which
            // is how the `io.netty` lookup above ends in ClassNotFoundException.
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name.startsWith("app.fenvevo.api.")) Mc17EngineTest::class.java.classLoader.loadClass(name)
                else super.loadClass(name, resolve)
        },
    ) {
        // Searches the code sources of the runtime, these tests, Kotlin and the relocated netty.
        // Api names go straight to the parent. Other names are tried first among classes already
        // loaded, then in its own URLs, where a miss is swallowed, and last in the parent.
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (name.startsWith("app.fenvevo.api.")) return parent.loadClass(name)
            findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
        }
    }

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
