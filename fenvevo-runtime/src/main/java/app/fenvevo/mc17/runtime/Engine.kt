package app.fenvevo.mc17.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.core.Summary
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.MarkerSource
import app.fenvevo.mc17.runtime.layers.LayerBridge
import app.fenvevo.runtime.notifyRuntimeUpdate
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import net.minecraft.util.io.netty.channel.Channel

/**
 * Runtime that owns upload HTTP, the control stream, layers and, only when migration is needed, a
 * Netty pipeline injector.
 */
class Engine : FenvevoRuntime {
    private var platform: Platform? = null
    private var migration: RuntimeMigration? = null
    private var injector: PipelineInjector? = null
    private var control: ControlStream? = null
    private var layers: MarkerSource? = null
    // Daemon workers only: nothing here may keep a JVM or server alive.
    // Chores run on a single thread with a bounded queue; a full queue
    // rejects the task instead of growing.
    private val threads: ThreadFactory = ThreadFactory { r ->
        Thread(r, "fenvevo-upload").apply { isDaemon = true }
    }
    private val io = UploadWorkers()
    private val chores = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(8),
        threads,
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val admission = Admission()

    // Name and release number come from the bundled build stamp.
    override fun version(): String {
        val build = Properties()
        Engine::class.java.classLoader.getResourceAsStream(
            "app/fenvevo/mc17/runtime/build.properties",
        )?.use(build::load)
        // A missing resource or key gives defaults, e.g. "unversioned (release 0)".
        return "${build.getProperty("name", "unversioned")} (release ${build.getProperty("version", "0")})"
    }

    override fun start(context: BootstrapContext, inherited: Handoff?) {
        val logger: (String) -> Unit = { message -> context.log(message) }
        val auth = AuthCommand(logger, chores)
        val setupReminderPrinted = AtomicBoolean()
        UploadHttp.start(
            context.dataDirectory(),
            context.platform(),
            { release -> notifyRuntimeUpdate(context, release) },
            {
                // compareAndSet makes the reminder log at most once per start, even if the
                // callback fires repeatedly or concurrently.
                if (auth.needsSetup() && setupReminderPrinted.compareAndSet(false, true)) {
                    logger("fenvevo: Run /fenvevo setup to finish setting up your map")
                }
            },
        )

        val platform = Platform.of(context, logger, chores)
        this.platform = platform
        // Prefer the parent loader; fall back to our own when the parent is null (bootstrap).
        val loader =
            Engine::class.java.classLoader.parent ?: Engine::class.java.classLoader
        val installed =
            LayerBridge.install(loader, version(), context.dataDirectory(), logger)
        layers = installed
        val failures = Summary(logger)
        val data = UploadData(
            platform,
            installed,
            VanishedPlayers(platform.players, LayerBridge.vanished(installed)),
        )
        // Upload requests pushed down the control stream; admitted ones run
        // on the upload workers and failures are collected in the summary.
        val accept: (UploadRequest) -> Unit = { request ->
            if (admission.accept(request)) {
                // Only admitted requests reach the upload workers; rejected ones are dropped
                // silently.
                io.execute(request) {
                    try {
                        if (request.backend.isNotEmpty()) {
                            // Only requests aimed at this install are served.
                            throw IllegalArgumentException(
                                "requests must target this install directly",
                            )
                        }
                        UploadHttp.upload(request.nonce) { sink ->
                            data.write(request, sink)
                        }
                    } catch (e: Exception) {
                        // Only the exception class name is recorded, not its message.
                        failures.add(
                            "${request.operation} upload failed",
                            e.javaClass.simpleName,
                        )
                    }
                }
            }
        }
        val stream = ControlStream(
            { UploadHttp.stream(accept) },
            logger,
            { UploadHttp.stopStream() },
        )
        stream.start()
        control = stream

        // The injector exists only on this path, so later null checks on it mean "no migration".
        if (UploadHttp.needsMigration()) {
            val migrating = RuntimeMigration(context.dataDirectory(), platform) {
                // Stop taking requests and release the Netty channels this
                // runtime held.
                platform.stopAccepting()
                injector?.close()
                // Cleared so stop() does not close the injector a second time.
                injector = null
            }
            migration = migrating
            val activeInjector = PipelineInjector(logger) { seed ->
                MigrationStatusHandler(seed) { request ->
                    migrating.hint(request)
                    // Status replies are fetched on the upload workers, not
                    // on the Netty loop.
                    if (request.operation == "migration" &&
                        admission.accept(request)
                    ) {
                        io.execute(request) {
                            try {
                                migrating.status(request)
                            } catch (_: Exception) {
                                // A failed status fetch is ignored.
                            }
                        }
                    }
                }
            }
            injector = activeInjector
            platform.attach(activeInjector)
            // Takes over channels handed down by the previous runtime under its handler name.
            // A 1.7 server's runtimes hand on relocated channels under the api's io.netty name.
            inherited?.let { activeInjector.adopt(it.channels() as Collection<Channel>, it.handlerName()) }
        } else {
            platform.attach(null)
        }
        platform.install(auth)
        // Without an injector of our own, strip the previous runtime's handler
        // from every channel it handed over.
        if (injector == null && inherited != null) {
            // A null channel collection means there is nothing to strip.
            (inherited.channels() as Collection<Channel>?)?.forEach { channel ->
                channel.eventLoop().execute {
                    // Netty's remove throws if the handler is absent, so check first.
                    if (channel.pipeline().get(inherited.handlerName()) != null) {
                        channel.pipeline().remove(inherited.handlerName())
                    }
                }
            }
        }
        logger("fenvevo: authenticated SSE and HTTPS runtime active")
    }

    override fun prepareHandoff(): Handoff {
        // Stops request intake only; the injector, workers and chores keep running until stop().
        migration?.close()
        control?.close()
        platform?.stopAccepting()
        val channels = injector?.handOff() ?: emptyList<Channel>()
        // The incoming runtime attaches its own layers before stop() runs, so the map API is let go
        // here; stop() then finds nothing to detach.
        LayerBridge.uninstall(layers)
        layers = null
        return EngineHandoff(channels)
    }

    override fun stop() {
        migration?.close()
        control?.close()
        injector?.close()
        injector = null
        platform?.close()
        LayerBridge.uninstall(layers)
        UploadHttp.close()
        io.close()
        // Interrupts a running chore and discards queued ones; the wait below is bounded at 5
        // seconds and its result is ignored.
        chores.shutdownNow()
        chores.awaitTermination(5, TimeUnit.SECONDS)
    }
}
