/*
 * Adapts a Bukkit plugin to the runtime's Platform. It wraps the plugin handle, exposes world,
 * player, time, luminance and asset sources, and keeps them current with scheduler timers that
 * attach starts. attach refreshes once, schedules the repeats, then tries the channel-listener
 * hook unless a system property forces the socket search, which falls back to a watcher that
 * injects into the server core. install wires the /fenvevo executor, the tab completer and the
 * join listener. stopAccepting and close undo the hook, the timers and the listener, and every
 * timer handle is kept in tasks so cancelTasks can cancel them together.
 */
package app.fenvevo.runtime.paper

import app.fenvevo.core.debug
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.AssetSource
import app.fenvevo.protocol.BackendSource
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.LuminanceSource
import app.fenvevo.protocol.PlayerSource
import app.fenvevo.protocol.RegionSource
import app.fenvevo.protocol.TimeSource
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Chat
import app.fenvevo.runtime.Platform
import app.fenvevo.runtime.vanilla.ModJars
import app.fenvevo.runtime.vanilla.RegistryLuminance
import org.bukkit.Server
import org.bukkit.event.HandlerList
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executor

/**
 * Platform adapter for Paper and other servers on the Bukkit API.
 *
 * [Worlds], [Players] and [Times] hold the server's data; this adapter feeds them from the server on a timer.
 *
 * The pipeline injector is attached through [PaperHook] when possible; otherwise a periodic task looks for the
 * server's listen sockets by hand.
 *
 * [JoinNudge] messages joining players while the server still needs setup.
 */
internal class PaperPlatform(
    handle: Any,
    private val logger: (String) -> Unit,
    private val chores: Executor,
) : Platform {
    /**
     * A handle that is not a JavaPlugin fails construction at once, because every scheduler,
     * command and event call below goes through the plugin.
     */
    private val plugin = handle as? JavaPlugin
        ?: throw IllegalStateException("the paper platform needs a JavaPlugin, not a ${handle.javaClass.name}")
    private
    val worlds = Worlds(logger)
    private
    val playerList = Players(worlds, logger)
    private
    val timeList = Times(worlds)
    private
    val luminanceTable = RegistryLuminance(logger)
    private
    val tasks = ArrayList<BukkitTask>()
    private
    /**
     * Resolves two levels above the plugin's data folder: a data folder of /srv/mc/plugins/x gives
     * /srv/mc. Without such a grandparent it uses the process working directory, or "." when that
     * property is unset.
     */
    val gameDirectory by lazy {
        plugin.dataFolder.absoluteFile.parentFile?.parentFile
            ?: File(System.getProperty("user.dir") ?: ".").absoluteFile
    }
    override
    /**
     * ModJars gets a lambda, so the lazy game directory is resolved only when the asset source
     * first asks for it.
     */
    val assets: AssetSource = ModJars({ gameDirectory }, logger)
    override
    val regions: RegionSource
        get() = worlds
    override
    val players: PlayerSource
        get() = playerList
    override
    val dimensions: DimensionSource
        get() = worlds
    override
    val time: TimeSource
        get() = timeList
    override
    val luminance: LuminanceSource
        get() = luminanceTable
    override
    val backends: BackendSource?
        get() = super.backends

    override
    fun listenPort(): Int? = super.listenPort()

    private
    var hook: Closeable? = null

    private
    var nudge: JoinNudge? = null

    override
    fun attach(injector: PipelineInjector?) {
        val server = plugin.server
        // Refreshes everything once before the timers start, so the sources hold data before the
        // first tick. World snapshots are published through chores, not inline.
        refreshWorlds(server)
        playerList.refresh(server)
        timeList.refresh(server)
        // The delay defaults to the period, so player and time lists refresh every 20 ticks and
        // worlds every 600, each first run one period from now.
        schedule(Runnable {
            playerList.refresh(server)
            timeList.refresh(server)
        }, PLAYER_TICKS)
        schedule(Runnable { refreshWorlds(server) }, WORLD_TICKS)

        // Without an injector, only the data timers run.
        if (injector == null) return
        // Setting the property to "reflect" skips the hook, so the search for listen sockets
        // always runs.
        if (System.getProperty(INJECTOR_PROPERTY) != "reflect") hook = PaperHook.install(injector, logger)
        else debug(logger, "fenvevo: -D$INJECTOR_PROPERTY=reflect; not using Paper's channel listener")
        if (hook != null) {
            debug(logger, "fenvevo: attached through Paper's channel listener")
            return
        }
        // Resolved once and reused by every retry of the watcher.
        val core = serverCore(server)
        debug(logger, "fenvevo: this server has no channel-listener API; finding its listen sockets by hand")
        // Retries every INJECT_TICKS until the injector reports itself healthy.
        val watcher = object : Runnable {
            var attempts = 0
            var announced = false

            override
            fun run() {
                // Once the injector is healthy, each run returns early. The task keeps running, so
                // a later unhealthy state leads to re-injection and the "re-attached" message.
                if (injector.healthy()) return
                attempts++
                val found = injector.injectServer(core)
                when {
                    found > 0 && !announced -> {
                        announced = true
                        debug(logger, "fenvevo: attached to $found listen socket(s)")
                    }

                    found > 0 ->
                        debug(logger, "fenvevo: re-attached to $found listen socket(s)")

                    // Because this is an equality test, the warning is logged once, at the
                    // twentieth unsuccessful attempt, even though attempts keeps counting.
                    attempts == COMPLAIN_AFTER ->
                        logger("fenvevo: could not find this server's listen socket after $attempts tries; the map will not update until it does")
                }
            }
        }
        // Zero delay, so the first attempt is not held back by a full period.
        schedule(watcher, INJECT_TICKS, 0L)
    }

    override
    fun install(command: AuthCommand, registered: () -> Unit) {
        // A failing lookup and an undeclared command both end up here, and the early return also
        // skips the tab completer, the registered callback and the join listener.
        val registration = runCatching { plugin.getCommand("fenvevo") }.getOrNull()
        if (registration == null) {
            logger(
                "fenvevo: this server's copy of the plugin does not declare /fenvevo; download the current one to " +
                    "get the in-game sign-in command",
            )
            return
        }
        // Shared by every invocation: the proxy reminder appears at most once, and later setup
        // calls run the setup.
        var warnedAboutNetwork = false
        registration.setExecutor { sender, _, _, args ->
            val deliver: (String) -> Unit = { message -> runCatching { sender.sendMessage(message) } }
            when {
                // With no arguments, firstOrNull() is null and the comparison is false, so the
                // sender gets the overview.
                args.firstOrNull().equals("auth", ignoreCase = true) -> command.run(deliver = deliver)

                args.firstOrNull().equals("setup", ignoreCase = true) -> {
                    if (!warnedAboutNetwork && command.needsSetup() && ProxySettings.enabled(gameDirectory)) {
                        warnedAboutNetwork = true
                        val warning = ProxySettings.REMINDER
                        deliver(Chat.warn(warning))
                        logger("fenvevo: $warning")
                    } else {
                        command.runSetup(deliver = deliver)
                    }
                }

                else -> deliver(command.overview())
            }
            // Returning true tells Bukkit the command was handled, so it does not print the usage
            // text.
            true
        }
        runCatching {
            registration.setTabCompleter { sender, _, _, args ->
                val allowed = runCatching { sender.hasPermission("fenvevo.admin") }.getOrDefault(false)
                if (!allowed) {
                    emptyList()
                } else if (args.size == 1) {
                    AuthCommand.completions(args[0])
                } else {
                    emptyList()
                }
            }
        }
        debug(logger, "fenvevo: /fenvevo is available to this server's operators")
        // A failing callback is ignored so the join listener is still registered.
        runCatching { registered() }
        // The scheduler callback delays each nudge by 20 ticks. If scheduling throws, the task
        // runs immediately on the calling thread.
        val listener = JoinNudge(command) { task ->
            runCatching { plugin.server.scheduler.runTaskLater(plugin, task, NUDGE_DELAY_TICKS) }
                .onFailure { task.run() }
            Unit
        }
        runCatching {
            plugin.server.pluginManager.registerEvents(listener, plugin)
            // Set only after registration succeeds, so close unregisters only a listener that was
            // registered.
            nudge = listener
        }
    }

    override
    fun stopAccepting() {
        val registered = hook
        // Cleared before closing, so a second call finds nothing to close. Cancelling the tasks
        // also stops the data refresh and the socket watcher, but the join listener stays until
        // close.
        hook = null
        runCatching { registered?.close() }
            .onFailure { logger("fenvevo: could not unregister the channel listener ($it)") }
        cancelTasks()
    }

    override
    fun close() {
        stopAccepting()
        val listener = nudge
        nudge = null
        if (listener != null) runCatching { HandlerList.unregisterAll(listener) }
    }

    private
    fun cancelTasks() {
        // Each cancel is isolated so one failure does not leave the remaining tasks running.
        tasks.forEach { runCatching { it.cancel() } }
        tasks.clear()
    }

    private
    fun schedule(work: Runnable, period: Long, delay: Long = period) {
        // A failed schedule is logged and leaves nothing in tasks for that work.
        runCatching { tasks += plugin.server.scheduler.runTaskTimer(plugin, work, delay, period) }
            .onFailure { logger("fenvevo: could not schedule a periodic task ($it)") }
    }

    private
    fun refreshWorlds(server: Server) {
        // The snapshot is read on the calling thread and only publishing goes to chores. If
        // execute throws, this snapshot is not published and the next timer run reads a new one.
        val snapshot = Worlds.read(server)
        try {
            chores.execute { worlds.publish(snapshot) }
        } catch (e: Exception) {
        }
    }

    private companion object {
        /**
         * Periods are in server ticks: at the nominal 20 ticks per second, 20 is one second and
         * 600 is thirty seconds.
         */
        const val PLAYER_TICKS = 20L
        const val NUDGE_DELAY_TICKS = 20L
        const val WORLD_TICKS = 600L
        const val INJECT_TICKS = 20L
        const val COMPLAIN_AFTER = 20
        const val INJECTOR_PROPERTY = "fenvevo.injector"
    }
}

/**
 * The object holding the server's listen channels, for a [PipelineInjector]: whatever the implementation's
 * `getServer()` returns, or the Bukkit [Server] itself when that method is missing, fails or returns null.
 */
internal fun serverCore(server: Server): Any =
    runCatching { server.javaClass.getMethod("getServer").invoke(server) ?: server }.getOrDefault(server)
