package app.fenvevo.mc17.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.AssetSource
import app.fenvevo.protocol.BackendSource
import app.fenvevo.mc17.protocol.DimensionInfo
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.PlayerInfo
import app.fenvevo.mc17.protocol.PlayerSource
import app.fenvevo.mc17.protocol.RegionHandle
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Platform

import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * A proxy has no world to work with: there is no level to tick, no player to locate, no chunk to
 * read.
 *
 * What it does have is its listen sockets, so it keeps attaching the injector to them until the
 * injector reports itself healthy.
 */
internal class ProxyPlatform(
  private val platform: String,
  private val proxy: Any,
  private val logger: (String) -> Unit,
) : Platform {

  /**
   * Every scheduled pass runs on this one thread, one at a time, so attempts is only changed here.
   */
  private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(PlatformThread)

  @Volatile private var announced = false
  @Volatile private var attempts = 0

  /** The injector last attached; its sockets give the listen port. */
  @Volatile private var attached: PipelineInjector? = null

  /** The repeating pass that injects [attached]; an attach cancels the one before. */
  @Volatile private var injecting: ScheduledFuture<*>? = null

  override val regions: RegionSource get() = NoWorlds
  override val players: PlayerSource get() = NoPlayers
  override val dimensions: DimensionSource get() = NoWorlds
  override val backends: BackendSource = ProxyBackends(platform, proxy, logger)
  override val assets: AssetSource? get() = null

  /** The lowest valid port the attached injector listens on; null when there is none. */
  override fun listenPort(): Int? =
    attached?.listening()?.filterIsInstance<InetSocketAddress>()?.map { it.port }?.filter { it in 1..65535 }?.minOrNull()

  override fun attach(injector: PipelineInjector?) {
    // Stored even when null, so listenPort() reports no port after a detach.
    attached = injector
    injecting?.cancel(false)
    if (injector == null) return

    // The sockets are read at once, then again on every pass until the injector is healthy.
    injecting = schedule({ inject(injector) }, INJECT_SECONDS, 0)
  }

  /**
   * Installs the commands through [ProxyCommands] and, once they are registered, arms the login
   * observer that tells an operator there is no map yet.
   */
  override fun install(command: AuthCommand, registered: () -> Unit) {
    // The nudge is armed only from the callback, after the commands are registered.
    ProxyCommands.install(platform, proxy, command, logger, {
      armNudge(command)
      registered()
    })
  }

  private fun armNudge(command: AuthCommand) {
    val armed = ProxyNudge(command, platform, proxy, logger)
    // The first look waits one period, then each follows one second after the last finished.
    schedule({ armed.look() }, NUDGE_SECONDS, NUDGE_SECONDS)
  }

  override fun stopAccepting() {
    // Stops every scheduled pass.
    clock.shutdownNow()
  }

  override fun close() {
    // Passes stop before the commands are removed, so none runs while they go.
    stopAccepting()
    ProxyCommands.uninstall(platform)

    attached = null

    try {
      if (!clock.awaitTermination(SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS)) {
        logger("fenvevo: the platform's thread did not stop in time")
      }
    } catch (e: InterruptedException) {
      // Restores the interrupt flag that awaitTermination cleared.
      Thread.currentThread().interrupt()
    }
  }

  /** Reads the listen sockets once the proxy has bound them, and says so once. */
  private fun inject(injector: PipelineInjector) {
    if (injector.healthy()) return

    val found = injector.injectProxy(proxy)
    // A success does not reset attempts.
    if (found > 0) {
      if (!announced) {
        announced = true
        debug(logger, "fenvevo: attached to $found listen socket(s) on $platform")
      } else {
        debug(logger, "fenvevo: re-attached to $found listen socket(s)")
      }
      return
    }

    attempts++

    if (attempts == COMPLAIN_AFTER) logger(
      "fenvevo: could not find this proxy's listen socket after $attempts tries; this network's map will not update until it does",
    )
  }

  private fun schedule(work: Runnable, seconds: Long, delay: Long = seconds): ScheduledFuture<*>? =
    // After shutdownNow scheduling is rejected; that is logged, not thrown.
    runCatching { clock.scheduleWithFixedDelay(guarded(work), delay, seconds, TimeUnit.SECONDS) }
      .onFailure { logger("fenvevo: could not schedule a periodic task ($it)") }.getOrNull()

  /**
   * scheduleWithFixedDelay cancels every later run once a task throws, so failures are caught here
   * to keep the pass repeating.
   */
  private fun guarded(work: Runnable): Runnable = Runnable {
    runCatching(work::run).onFailure { logger("fenvevo: a periodic task failed ($it)") }
  }

  private companion object {
    const val INJECT_SECONDS = 1L
    const val NUDGE_SECONDS = 1L
    const val COMPLAIN_AFTER = 30
    const val SHUTDOWN_MILLIS = 5000L
  }

  private object NoPlayers : PlayerSource {
    // A proxy reports no players of its own.
    override fun players(): List<PlayerInfo> = emptyList()
  }

  private object NoWorlds : RegionSource, DimensionSource {
    override fun dimensions(): List<DimensionInfo> = emptyList()

    override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? = null
  }

  private object PlatformThread : ThreadFactory {
    override fun newThread(r: Runnable): Thread =
      Thread(r, "fenvevo-platform").apply {
        // A daemon thread does not keep the JVM alive.
        isDaemon = true
        priority = Thread.MIN_PRIORITY
        // Code on this thread resolves classes through the plugin's own loader.
        contextClassLoader = ProxyPlatform::class.java.classLoader
      }
  }
}
