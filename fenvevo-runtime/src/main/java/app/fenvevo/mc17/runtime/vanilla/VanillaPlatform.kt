package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.AssetSource
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.LuminanceSource
import app.fenvevo.mc17.protocol.PlayerSource
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.protocol.TimeSource
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Platform
import app.fenvevo.runtime.vanilla.Game
import app.fenvevo.runtime.vanilla.ScanCadence
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/**
 * The [Platform] that reads the game and its save directory directly. Owns one worker thread for
 * all of the mod's periodic work: reading the worlds off disk, listing the players, and the
 * once-per-second attempts to splice the listen socket.
 */
internal class VanillaPlatform(
    private val platform: String,
    private val logger: (String) -> Unit,
) : Platform {
    private val worlds = VanillaWorlds(logger)
    private val levels = LevelIndex(worlds, logger)
    /**
     * Without a known version this falls back to the bare platform name.
     */
    private val described = Game.minecraftVersion(platform)?.let { "$platform (Minecraft $it)" } ?: platform

    private val playerList = VanillaPlayers(worlds, levels, described, logger = logger)
    private val timeList = VanillaTimes(levels, logger)

    private val luminanceTable = RegistryLuminance(logger)

    private val clock = Executors.newSingleThreadScheduledExecutor(PlatformThread)

    /** The directory is the same for the server's whole life. */
    private val gameDirectory by lazy { Game.directory(platform) }

    /** Each distinct sentence goes to the log once. */
    private val said = Collections.synchronizedSet(HashSet<String>())
    /**
     * Messages embed the exception text, so each distinct failure is logged once, and the set
     * keeps every one of them.
     */
    private val once = { message: String -> if (said.add(message)) logger(message) }

    /** The mods' JARs, found under the game directory. */
    override val assets: AssetSource = ModJars({ gameDirectory }, logger)
    override val regions: RegionSource get() = worlds
    override val players: PlayerSource get() = playerList
    override val dimensions: DimensionSource get() = worlds
    override val time: TimeSource get() = timeList
    override val luminance: LuminanceSource get() = luminanceTable

    /** Two minutes from start: past this, a command that has not landed is given up on. */
    private val impatientUntil = System.currentTimeMillis() + SEARCH_WINDOW_MILLIS

    /** Decides how long to wait before the next world scan. */
    private val cadence = ScanCadence(impatientUntil)

    /** Whether the first attach to the listen socket has been logged. */
    @Volatile private var announced = false

    /** Failed attach attempts so far, counted toward [COMPLAIN_AFTER]. */
    @Volatile private var attempts = 0

    /** One pending registration, until the server knows the command. */
    @Volatile private var pending: AuthCommand? = null

    /** The join nudge, armed once the command is installed. */
    @Volatile private var nudge: VanillaNudge? = null

    /** Called once the command has been registered. */
    @Volatile private var announceRegistered: (() -> Unit)? = null

    /**
     * Only the most recent look task is held, which is the one stopWatching cancels.
     */
    @Volatile private var watching: ScheduledFuture<*>? = null

    override fun attach(injector: PipelineInjector?) {
        // This first scan runs on the caller's thread, so the maps exist before the worker's first
        // rescan.
        refreshWorlds() // once now; the scan then re-arms itself
        rearm(WorldScan())
        schedule({ refreshPlayers() }, PLAYER_SECONDS)
        injector?.let { schedule({ inject(it) }, INJECT_SECONDS, first = 0) }
    }

    override fun install(command: AuthCommand, registered: () -> Unit) {
        // A second install replaces both the command and the callback.
        pending = command
        announceRegistered = registered
        look(first = 0)
    }

    /**
     * Looks for this server's command handler and registers into it. A miss is retried on this
     * worker every [COMMAND_MILLIS] for as long as a registration is pending, so the loader's
     * thread is never held up.
     *
     * Everything runs in a `try` that catches [Throwable]: a failure here is logged once and
     * leaves the command unavailable, never the server crashed.
     */
    private fun look(first: Long) {
        try {
            watching = clock.schedule({
                try {
                    registerCommand()
                } catch (thrown: Throwable) {
                    // The command is unavailable; the map is not.
                    once("fenvevo: could not look at this server's command tree ($thrown)")
                }
                // The watcher is a chain of one-shot tasks rather than a fixed-delay task.
                // Clearing pending through stopWatching is what ends the chain, and an in-flight
                // run that finds it null does not re-arm.
                if (pending != null) look(first = COMMAND_MILLIS)
            }, first, TimeUnit.MILLISECONDS)
        } catch (thrown: Throwable) {
            // The executor has stopped.
            logger("fenvevo: could not look for this server's command dispatcher ($thrown)")
        }
    }

    /** Registers into the handler this server turned out to have. */
    private fun registerCommand() {
        val command = pending ?: return
        // Sponge registers without a server handle. A miss still falls to the deadline check in
        // finishRegistration.
        if (platform == "sponge") return finishRegistration(command, Sponge8Commands.register(command, once))
        val server = Game.server(platform) ?: run {
            // No server yet, so nothing to register into; past the deadline, give up once.
            if (System.currentTimeMillis() > impatientUntil) stopWatching(
                "this server never started, so /fenvevo auth is not available on it",
            )
            return
        }
        finishRegistration(
            command,
            when (platform) {
                "sponge7" -> SpongeCommands.register(command, once)
                // The newer command handler first, then the legacy one.
                "vanilla" -> Commands.register(server, command, once) ||
                    LegacyCommands.register(server, command, once)
                "forge-legacy" -> LegacyCommands.register(server, command, once)
                else -> Commands.register(server, command, once)
            },
        )
    }

    /** Stands the watcher down once the command lands — or the server proves it never will. */
    private fun finishRegistration(command: AuthCommand, landed: Boolean) {
        if (!landed) {
            if (System.currentTimeMillis() > impatientUntil) stopWatching(
                "/fenvevo auth could not be registered on this server; to sign in to the map, " +
                    "enter this server's address at https://signin.example instead",
            )
            return
        }
        // Read before stopWatching, which nulls the callback.
        val announce = announceRegistered
        stopWatching(null)
        debug(logger, "fenvevo: /fenvevo auth is available to this server's operators")
        armNudge(command)
        // The callback runs only after the watcher has stood down. A throw here cannot re-arm it
        // or skip the nudge.
        runCatching { announce?.invoke() } // a failing callback must not undo the install
    }

    /** Arms the join nudge once, feeding it every roster the player list reads. */
    private fun armNudge(command: AuthCommand) {
        // The nudge is armed at most once per platform, even if registration lands again.
        if (nudge != null) return
        val armed = VanillaNudge(command, platform, logger).also { nudge = it }
        // The server is looked up per roster. A roster seen while there is no server is not passed
        // on.
        playerList.setWatcher { players -> Game.server(platform)?.let { armed.sawRoster(it, players) } }
    }

    private fun stopWatching(complaint: String?) {
        pending = null
        announceRegistered = null
        complaint?.let { logger("fenvevo: $it") }
        // With false, a look already running finishes. It then sees pending null and stops.
        runCatching { watching?.cancel(false) } // the executor may already have stopped
        watching = null
    }

    /** Re-arms the world scan on this worker's own thread. */
    private fun rearm(scan: WorldScan) {
        // The interval depends on how many worlds and levels the last scan found.
        val seconds = cadence.secondsUntilNextScan(worlds.known().size, levels.size())
        try {
            clock.schedule(scan, seconds, TimeUnit.SECONDS)
        } catch (_: Throwable) {
            // The executor has stopped.
        }
    }

    override fun stopAccepting() {
        // Queued tasks are dropped and running ones interrupted. Later schedule calls throw, which
        // look, rearm and schedule catch.
        clock.shutdownNow()
    }

    override fun close() {
        stopAccepting()
        if (platform == "sponge") Sponge8Commands.uninstall()
        // The roster watcher is detached so no roster reaches a dropped nudge.
        nudge = null
        playerList.setWatcher(null)
        // Bounded: a wedged refresh must not be able to hold up the server's own stop.
        try {
            if (!clock.awaitTermination(SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS)) {
                logger("fenvevo: the platform's thread did not stop in time")
            }
        } catch (_: InterruptedException) {
            // The interrupt flag is restored so the stopping thread still sees it.
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Scans the worlds off the disk, then, once the server exists, rebuilds the level index and
     * reads the dimension types from it.
     */
    private fun refreshWorlds() {
        // The disk scan needs no server, but the level index and the dimension types do.
        worlds.scan(gameDirectory, VanillaWorlds.levelName(gameDirectory))
        Game.server(platform)?.let {
            levels.rebuild(it)
            worlds.readTypes(it)
        }
    }

    /** Lists who is playing. No-op before the server exists. */
    private fun refreshPlayers() {
        Game.server(platform)?.also { playerList.refresh(it) }
    }

    private fun inject(injector: PipelineInjector) {
        // This is a once-per-second poll, so a detached injector is re-attached on the next beat.
        if (injector.healthy()) return // already attached
        val server = Game.server(platform) ?: return countdown("this server has not started yet")
        val found = injector.injectServer(server)
        when {
            found > 0 ->
                if (!announced) {
                    announced = true
                    debug(logger, "fenvevo: attached to $found listen socket(s) on $platform")
                } else {
                    debug(logger, "fenvevo: re-attached to $found listen socket(s)")
                }
            else -> countdown("could not find this server's listen socket")
        }
    }

    private fun countdown(what: String) {
        attempts++
        if (attempts == COMPLAIN_AFTER) {
            logger("fenvevo: $what after $attempts tries; the map will not update until it does")
        }
    }

    /**
     * Runs [work] every [seconds] on the worker, the first time after [first] seconds. A failing
     * run is logged and does not cancel the task.
     */
    private fun schedule(work: Runnable, seconds: Long, first: Long = seconds) {
        try {
            clock.scheduleWithFixedDelay(guarded(work), first, seconds, TimeUnit.SECONDS)
        } catch (thrown: Throwable) {
            logger("fenvevo: could not schedule a periodic task ($thrown)")
        }
    }

    private fun guarded(work: Runnable): Runnable = Runnable {
        try {
            work.run()
        } catch (thrown: Throwable) {
            logger("fenvevo: a periodic task failed ($thrown)")
        }
    }

    /**
     * This is a self-re-arming one-shot rather than a fixed-delay task, because ScanCadence picks
     * a fresh interval after each scan.
     */
    private inner class WorldScan : Runnable {
        override fun run() {
            try {
                refreshWorlds()
            } catch (thrown: Throwable) {
                logger("fenvevo: could not read this server's worlds ($thrown)")
            }
            // This is outside the try, so a failed scan still reschedules. The chain ends only
            // when the executor rejects.
            rearm(this)
        }
    }

    private object PlatformThread : ThreadFactory {
        override fun newThread(r: Runnable) = Thread(r, "fenvevo-platform").apply {
            isDaemon = true // never holds the JVM open
            priority = Thread.MIN_PRIORITY
            // Code on this thread that consults the context class loader sees the mod's classes.
            contextClassLoader = VanillaPlatform::class.java.classLoader
        }
    }

    private companion object {
        const val PLAYER_SECONDS = 1L
        /**
         * 120,000 ms is two minutes, counted from construction rather than from install.
         */
        const val SEARCH_WINDOW_MILLIS = 120_000L

        const val INJECT_SECONDS = 1L

        /** The watcher's beat. */
        const val COMMAND_MILLIS = 100L

        /** Failed attach attempts before the operator is told. */
        const val COMPLAIN_AFTER = 30
        /**
         * 5,000 ms is the upper bound close waits for the worker to stop.
         */
        const val SHUTDOWN_MILLIS = 5_000L
    }
}
