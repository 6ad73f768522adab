package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.AssetSource
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.LuminanceSource
import app.fenvevo.protocol.PlayerSource
import app.fenvevo.protocol.RegionSource
import app.fenvevo.protocol.TimeSource
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Platform
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * The platform for servers in the vanilla family: worlds are read from the
 * game directory, players are polled from the running server, and the auth
 * command is registered on whichever command system the server has.
 */
class VanillaPlatform(
    private val platform: String,
    private val logger: (String) -> Unit,
) : Platform {
    private val worlds = VanillaWorlds(logger)
    private val levels = LevelIndex(worlds, logger)
    /**
     * For example "$platform (Minecraft <version>)" when the version is known, otherwise just the
     * platform name.
     */
    private val described =
        Game.minecraftVersion(platform)
            ?.let { "$platform (Minecraft $it)" }
            ?: platform
    private val playerList = VanillaPlayers(worlds, levels, described, logger = logger)
    private val timeList = VanillaTimes(levels, logger)
    private val luminanceTable = RegistryLuminance(logger)
    private val clock: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(PlatformThread)

    // Resolved once.
    private val gameDirectory by lazy { Game.directory(platform) }

    // Lines already logged through `once`, so each of them is logged a single
    // time. Synchronised because it is shared between threads.
    private val said: MutableSet<String> = Collections.synchronizedSet(HashSet())
    /**
     * add() returns false for a line already present, so repeats are dropped.
     */
    private val once: (String) -> Unit = { line -> if (said.add(line)) logger(line) }

    override val regions: RegionSource = worlds
    override val players: PlayerSource = playerList
    override val dimensions: DimensionSource = worlds
    override val time: TimeSource = timeList
    override val luminance: LuminanceSource = luminanceTable
    /**
     * Given a lambda so the game directory is resolved only when assets first need it.
     */
    override val assets: AssetSource = ModJars({ gameDirectory }, logger)

    /**
     * Fixed when the platform is built, so the two-minute window runs from construction, not from
     * install().
     */
    private val impatientUntil = System.currentTimeMillis() + SEARCH_WINDOW_MILLIS
    private val cadence = ScanCadence(impatientUntil)
    @Volatile private var announced = false
    @Volatile private var attempts = 0

    // The command still waiting to be registered on this server.
    @Volatile private var pending: AuthCommand? = null

    // Set once the command has landed; it is handed every roster refresh.
    @Volatile private var nudge: VanillaNudge? = null

    @Volatile private var announceRegistered: (() -> Unit)? = null
    @Volatile private var watching: ScheduledFuture<*>? = null

    override fun attach(injector: PipelineInjector?) {
        refreshWorlds()
        rearm(WorldScan())
        schedule({ refreshPlayers() }, PLAYER_SECONDS)
        // Zero initial delay: injection is tried at once, whereas the roster's first refresh waits
        // one interval.
        if (injector != null) schedule({ inject(injector) }, INJECT_SECONDS, 0)
    }

    override fun install(command: AuthCommand, registered: () -> Unit) {
        pending = command
        announceRegistered = registered
        look(0)
    }

    // Tries to register the command on the platform thread, and tries again
    // until it lands or is given up on.
    private fun look(delay: Long) {
        // Scheduling throws once the clock has been shut down, and that must not escape into
        // install() or into the task that reschedules.
        runCatching {
            // A one-shot task that schedules its successor rather than a fixed-delay task, so the
            // chain ends by itself once stopWatching() clears pending; each retry waits
            // COMMAND_MILLIS.
            watching = clock.schedule({
                runCatching { registerCommand() }
                    .onFailure {
                        // Said once, however often it repeats.
                        once("fenvevo: could not look at this server's command tree ($it)")
                    }
                // Keep looking until the command is registered or given up on.
                if (pending != null) look(COMMAND_MILLIS)
            }, delay, TimeUnit.MILLISECONDS)
        }.onFailure {
            logger("fenvevo: could not look for this server's command dispatcher ($it)")
        }
    }

    private fun registerCommand() {
        val command = pending ?: return
        // Sponge registers without a server handle; a miss is retried like any other until the
        // window passes.
        if (platform == "sponge") {
            finishRegistration(command, Sponge8Commands.register(command, once))
            return
        }
        val server = Game.server(platform) ?: run {
            // Given up on only once the search window has passed.
            if (System.currentTimeMillis() > impatientUntil) {
                stopWatching(
                    "this server never started, so /fenvevo auth is not available " +
                        "on it",
                )
            }
            return
        }
        val landed =
            when (platform) {
                "sponge7" -> SpongeCommands.register(command, once)
                // Vanilla may have either command system: the modern one is
                // tried first, the legacy one after it.
                "vanilla" ->
                    Commands.register(server, command, once) ||
                        LegacyCommands.register(server, command, once)
                "forge-legacy" -> LegacyCommands.register(server, command, once)
                else -> Commands.register(server, command, once)
            }
        finishRegistration(command, landed)
    }

    private fun finishRegistration(command: AuthCommand, landed: Boolean) {
        if (!landed) {
            // Not landing yet is retried, and given up on only once the search
            // window has passed.
            if (System.currentTimeMillis() > impatientUntil) {
                stopWatching(
                    "/fenvevo auth could not be registered on this server; to " +
                        "sign in to the map, enter this server's address at " +
                        "https://map-portal.example instead",
                )
            }
            return
        }
        // Read before stopWatching(), which clears announceRegistered.
        val announce = announceRegistered
        stopWatching(null)
        debug(logger, "fenvevo: /fenvevo auth is available to this server's operators")
        armNudge(command)
        // Invoked last, after the watch has stopped, and a failure in it is swallowed so it cannot
        // cut registration short.
        runCatching { announce?.invoke() }
    }

    // Hands every roster refresh to the nudge once the command is available.
    private fun armNudge(command: AuthCommand) {
        // Arming twice would otherwise install a second roster watcher.
        if (nudge != null) return
        val armed = VanillaNudge(command, platform, logger)
        nudge = armed
        // The watcher holds the armed nudge itself rather than reading the field, so close()
        // detaches it with setWatcher(null).
        playerList.setWatcher { players ->
            Game.server(platform)?.let { armed.sawRoster(it, players) }
        }
    }

    private fun stopWatching(complaint: String?) {
        pending = null
        announceRegistered = null
        if (complaint != null) logger("fenvevo: $complaint")
        // Not interrupting, because this may run inside the very task being cancelled.
        runCatching { watching?.cancel(false) }
        watching = null
    }

    // Schedules the next world scan after the cadence's current interval.
    private fun rearm(scan: WorldScan) {
        val seconds = cadence.secondsUntilNextScan(worlds.known().size, levels.size())
        // Rejected after shutdown, which ends the chain of scans.
        runCatching { clock.schedule(scan, seconds, TimeUnit.SECONDS) }
    }

    private inner class WorldScan : Runnable {
        override fun run() {
            runCatching { refreshWorlds() }
                .onFailure { logger("fenvevo: could not read this server's worlds ($it)") }
            // Rescheduled by hand after each run so the interval can change as the cadence and the
            // world and level counts change.
            rearm(this)
        }
    }

    override fun stopAccepting() {
        // Interrupts a running task and drops queued ones, so no retry or rescan is started
        // afterwards.
        clock.shutdownNow()
    }

    override fun close() {
        stopAccepting()
        if (platform == "sponge") Sponge8Commands.uninstall()
        nudge = null
        playerList.setWatcher(null)
        // Waits for a task already in flight to finish.
        try {
            // shutdownNow() has already run, so this only waits for the interrupted task to
            // return.
            if (!clock.awaitTermination(SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS)) {
                logger("fenvevo: the platform's thread did not stop in time")
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag for the caller rather than swallowing it.
            Thread.currentThread().interrupt()
        }
    }

    private fun refreshWorlds() {
        worlds.scan(gameDirectory, VanillaWorlds.levelName(gameDirectory))
        // Without a server the worlds are still scanned from disk; levels and types wait for one.
        Game.server(platform)?.let {
            levels.rebuild(it)
            worlds.readTypes(it)
        }
    }

    private fun refreshPlayers() {
        // No server yet is an idle, not a failure to be counted.
        val server = Game.server(platform) ?: return
        playerList.refresh(server)
    }

    private fun inject(injector: PipelineInjector) {
        // Nothing to do while the injector is still attached.
        if (injector.healthy()) return
        val server = Game.server(platform) ?: return countdown("this server has not started yet")
        val found = injector.injectServer(server)
        if (found > 0) {
            // The first success is reported as an attach and every later one as a re-attach.
            if (!announced) {
                announced = true
                debug(logger, "fenvevo: attached to $found listen socket(s) on $platform")
            } else {
                debug(logger, "fenvevo: re-attached to $found listen socket(s)")
            }
            return
        }
        countdown("could not find this server's listen socket")
    }

    // Counts the misses and complains once, when the count reaches
    // COMPLAIN_AFTER.
    private fun countdown(what: String) {
        attempts++
        if (attempts == COMPLAIN_AFTER) {
            logger("fenvevo: $what after $attempts tries; the map will not update until it does")
        }
    }

    /**
     * With delay left at its default, the first run waits a full interval.
     */
    private fun schedule(work: Runnable, seconds: Long, delay: Long = seconds) {
        // Through guarded(): a periodic task that throws would otherwise never
        // run again.
        runCatching { clock.scheduleWithFixedDelay(guarded(work), delay, seconds, TimeUnit.SECONDS) }
            .onFailure { logger("fenvevo: could not schedule a periodic task ($it)") }
    }

    // Logs a failure of the task instead of letting it escape.
    private fun guarded(work: Runnable): Runnable =
        Runnable {
            runCatching { work.run() }
                .onFailure { logger("fenvevo: a periodic task failed ($it)") }
        }

    // The single platform thread.
    private object PlatformThread : ThreadFactory {
        override fun newThread(r: Runnable): Thread =
            Thread(r, "fenvevo-platform").apply {
                // Daemon, so this thread never keeps the JVM alive on shutdown.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                // Explicit rather than inherited.
                contextClassLoader = VanillaPlatform::class.java.classLoader
            }
    }

    private companion object {
        const val PLAYER_SECONDS = 1L
        // How long registration keeps trying before it gives up.
        const val SEARCH_WINDOW_MILLIS = 120_000L
        const val INJECT_SECONDS = 1L
        // Spaces the searches for the command tree.
        const val COMMAND_MILLIS = 100L
        const val COMPLAIN_AFTER = 30
        // How long close() waits for the platform thread to stop.
        const val SHUTDOWN_MILLIS = 5_000L
    }
}
