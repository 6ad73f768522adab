package app.fenvevo.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.AssetSource
import app.fenvevo.protocol.BackendSource
import app.fenvevo.protocol.DimensionInfo
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.PlayerInfo
import app.fenvevo.protocol.PlayerSource
import app.fenvevo.protocol.RegionHandle
import app.fenvevo.protocol.RegionSource
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Platform
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * What this Fenvevo can do on a proxy, behind the same [Platform] a backend reaches.
 *
 * A proxy holds no world and no players of its own, so [regions], [dimensions] and [players] are
 * empty. Backends are read through [ProxyBackends], and [listenPort] comes from the listen sockets
 * the attached injector found.
 */
internal class ProxyPlatform(
    private val platform: String,
    private val proxy: Any,
    private val logger: (String) -> Unit,
) : Platform {
    /**
     * One thread runs both injecting and nudging, so their runs never overlap.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor(PlatformThread)

    @Volatile private var announced = false
    @Volatile private var attempts = 0
    @Volatile private var attached: PipelineInjector? = null
    /** The repeating pass that injects [attached]; an attach cancels the one before. */
    @Volatile private var injecting: ScheduledFuture<*>? = null

    override val regions: RegionSource = NoWorlds
    override val players: PlayerSource = NoPlayers
    override val dimensions: DimensionSource = NoWorlds
    override val backends: BackendSource = ProxyBackends(platform, proxy, logger)
    override var assets: AssetSource? = null
        private set

    /**
     * The lowest valid port among the listen sockets: with 25577 and 25565 this gives 25565.
     * Non-inet addresses and port 0 are dropped, and it is null with no injector or no sockets.
     */
    override fun listenPort(): Int? =
        attached?.listening()?.filterIsInstance<InetSocketAddress>()?.map { it.port }
            ?.filter { it in 1..65535 }?.minOrNull()

    /**
     * Tries to attach right away and then every second, attaching again whenever the injector is
     * no longer healthy.
     */
    override fun attach(injector: PipelineInjector?) {
        attached = injector
        injecting?.cancel(false)
        // A delay of 0 makes the first try immediate.
        if (injector != null) injecting = schedule({ inject(injector) }, INJECT_SECONDS, 0L)
    }

    /**
     * Registers the command; once it is registered, the nudge to operators is armed and the caller
     * is told.
     */
    override fun install(command: AuthCommand, registered: () -> Unit) {
        ProxyCommands.install(platform, proxy, command, logger, { armNudge(command); registered() })
    }

    /**
     * Looks for operators to nudge once a second.
     */
    private fun armNudge(command: AuthCommand) {
        val armed = ProxyNudge(command, platform, proxy, logger)
        // The first look comes one second after the command is registered.
        schedule({ armed.look() }, NUDGE_SECONDS, NUDGE_SECONDS)
    }

    override fun stopAccepting() { clock.shutdownNow() }

    override fun close() {
        // Stopping the clock first keeps new tasks from starting while the rest is torn down.
        stopAccepting()
        ProxyCommands.uninstall(platform)
        attached = null
        try {
            if (!clock.awaitTermination(SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS)) {
                logger("fenvevo: the platform's thread did not stop in time")
            }
        } catch (_: InterruptedException) {
            // Keeps the interrupt visible to the caller.
            Thread.currentThread().interrupt()
        }
    }

    private fun inject(injector: PipelineInjector) {
        // A healthy injector is left alone, so the once-a-second check costs nothing while
        // attached.
        if (injector.healthy()) return
        val found = injector.injectProxy(proxy)
        if (found > 0) {
            if (!announced) {
                announced = true
                debug(logger, "fenvevo: attached to $found listen socket(s) on $platform")
            }
            else debug(logger, "fenvevo: re-attached to $found listen socket(s)")
            return
        }
        // Complain once, after COMPLAIN_AFTER failed tries.
        attempts++
        if (attempts == COMPLAIN_AFTER) {
            // attempts is never reset, so failures count across the whole life and this line can
            // be logged at most once.
            logger("fenvevo: could not find this proxy's listen socket after $attempts tries; this network's " +
                    "map will not update until it does")
        }
    }

    /**
     * A refusal to schedule is logged rather than thrown, and the work is wrapped so that one
     * failure does not cancel the task.
     */
    private fun schedule(work: Runnable, seconds: Long, delay: Long = seconds): ScheduledFuture<*>? =
        try {
            // Fixed delay waits a full period after each run ends, so a slow run does not pile up
            // more. After shutdown this call is refused and the refusal is logged.
            clock.scheduleWithFixedDelay(guarded(work), delay, seconds, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            logger("fenvevo: could not schedule a periodic task ($t)")
            null
        }

    /**
     * A scheduled executor drops all later runs of a task whose run throws, so every failure is
     * caught here.
     */
    private fun guarded(work: Runnable): Runnable = Runnable {
        try {
            work.run()
        } catch (t: Throwable) {
            logger("fenvevo: a periodic task failed ($t)")
        }
    }

    private object PlatformThread : ThreadFactory {
        override fun newThread(r: Runnable): Thread =
            Thread(r, "fenvevo-platform").apply {
                // A daemon thread does not keep the process alive on its own.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                contextClassLoader = ProxyPlatform::class.java.classLoader
            }
    }

    private object NoPlayers : PlayerSource {
        override fun players(): List<PlayerInfo> = emptyList()
    }

    private object NoWorlds : RegionSource, DimensionSource {
        override fun dimensions(): List<DimensionInfo> = emptyList()
        override fun open(dimension: String, regionX: Int, regionZ: Int): RegionHandle? = null
    }

    private companion object {
        const val INJECT_SECONDS = 1L
        const val NUDGE_SECONDS = 1L
        // Failed attach tries before the one complaint.
        const val COMPLAIN_AFTER = 30
        // How long close waits for the platform's thread to stop.
        const val SHUTDOWN_MILLIS = 5_000L
    }
}
