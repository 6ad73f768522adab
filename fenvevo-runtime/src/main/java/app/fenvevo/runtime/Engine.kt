/*
 * Wires the runtime together in start: upload HTTP, the platform, map layers, and a control stream
 * whose upload requests pass admission and run on upload workers. When migration is needed, it
 * also adds a pipeline injector that serves migration status. prepareHandoff stops intake and
 * passes the injected channels to the next runtime, while stop() tears everything down. The
 * nullable fields stay null until start() sets them.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime
import app.fenvevo.core.Summary
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.MarkerSource
import app.fenvevo.runtime.layers.LayerBridge
import io.netty.channel.Channel
import java.util.Properties
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class Engine : FenvevoRuntime {
  private var platform: Platform? = null
  private var migration: RuntimeMigration? = null
  private var injector: PipelineInjector? = null
  private var control: ControlStream? = null
  private var layers: MarkerSource? = null
  /**
   * Used by the chore executor; daemon threads do not keep the JVM running.
   */
  private val threads = ThreadFactory { r -> Thread(r, "fenvevo-upload").apply { isDaemon = true } }
  private val io = UploadWorkers()
  /**
   * One worker with eight queued tasks; under AbortPolicy, further submissions throw
   * RejectedExecutionException.
   */
  private val chores = ThreadPoolExecutor(
    1, 1, 0, TimeUnit.SECONDS, ArrayBlockingQueue(8), threads, ThreadPoolExecutor.AbortPolicy()
  )

  private val admission = Admission()

  override fun version(): String {
    val build = Properties()
    Engine::class.java.classLoader.getResourceAsStream("app/fenvevo/runtime/build.properties")
      ?.use { build.load(it) }
    // If the resource or its keys are missing, the result falls back to unversioned and release 0.
    return "${build.getProperty("name", "unversioned")} (release ${build.getProperty("version", "0")})"
  }

  override fun start(context: BootstrapContext, inherited: Handoff?) {
    val logger = context::log
    val command = AuthCommand(logger, chores)
    val setupReminderPrinted = AtomicBoolean()
    UploadHttp.start(
      context.dataDirectory(),
      context.platform(),
      { release -> notifyRuntimeUpdate(context, release) },
      { if (command.needsSetup() && setupReminderPrinted.compareAndSet(false, true)) logger("fenvevo: Run /fenvevo setup to finish setting up your map") }
    )
    val platform = Platform.of(context, logger, chores)
    this.platform = platform
    val loader = Engine::class.java.classLoader.parent ?: Engine::class.java.classLoader
    val layers = LayerBridge.install(loader, version(), context.dataDirectory(), logger)
    this.layers = layers
    val failures = Summary(logger)

    val data = UploadData(
      platform,
      layers,
      VanishedPlayers(platform.players, LayerBridge.vanished(layers))
    )

    val accept: (UploadRequest) -> Unit = { request ->
      if (admission.accept(request)) {
        io.execute(request) {
          try {
            // Requests that name a backend are rejected inside the worker, so the failure is
            // recorded in the summary.
            require(request.backend.isEmpty()) { "requests must target this install directly" }
            UploadHttp.upload(request.nonce) { out -> data.write(request, out) }
          } catch (e: Exception) {
            // Only the exception class name is recorded.
            failures.add("${request.operation} upload failed", e.javaClass.simpleName)
          }
        }
      }
    }

    control = ControlStream({ UploadHttp.stream(accept) }, logger, UploadHttp::stopStream).also(ControlStream::start)

    if (UploadHttp.needsMigration()) {
      // The callback passed here stops platform intake and drops the injector.
      val migrating = RuntimeMigration(context.dataDirectory(), platform) {
        platform.stopAccepting()
        injector?.close()
        injector = null
      }
      migration = migrating

      injector = PipelineInjector(logger) { seed ->
        MigrationStatusHandler(seed) { request -> 
          migrating.hint(request)
          // Migration status requests arrive only through this handler, because readEvents rejects
          // them on the control stream.
          if (request.operation == "migration" && admission.accept(request)) {
            io.execute(request) { try { migrating.status(request) } catch (_: Exception) {} }
          }
        }
      }.also(platform::attach)
      // Takes over the pipeline handlers that the previous runtime left on its channels.
      if (inherited != null) injector!!.adopt(inherited.channels(), inherited.handlerName())
    } else {
      platform.attach(null)
    }
    platform.install(command)

    // Without an injector, handlers inherited from the previous runtime are removed, each on its
    // own channel's event loop.
    if (injector == null && inherited != null) {
      inherited.channels()?.forEach { channel ->
        channel.eventLoop().execute {
          if (channel.pipeline().get(inherited.handlerName()) != null) {
            channel.pipeline().remove(inherited.handlerName())
          }
        }
      }
    }
    logger("fenvevo: authenticated SSE and HTTPS runtime active")
  }

  /**
   * Stops migration, the control stream and platform intake before collecting the injector's
   * channels for the next runtime.
   */
  override fun prepareHandoff(): Handoff {
    migration?.close()
    control?.close()
    platform?.stopAccepting()
    val channels = injector?.handOff() ?: listOf<Channel>()
    // The incoming runtime attaches its own layers before stop() runs, so the map API is let go
    // here; stop() then finds nothing to detach.
    LayerBridge.uninstall(layers)
    layers = null
    return object : Handoff {
      override fun handlerName() = PipelineInjector.HANDLER
      override fun channels() = channels
    }
  }

  override fun stop() {
    migration?.close()
    control?.close()
    injector?.close(); injector = null
    platform?.close()
    LayerBridge.uninstall(layers)
    UploadHttp.close()
    io.close()
    // Interrupts any running chore, then waits up to 5 s for the executor to finish.
    chores.shutdownNow()
    chores.awaitTermination(5, TimeUnit.SECONDS)
  }
}
