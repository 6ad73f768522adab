package app.fenvevo.mc17.runtime.paper

import app.fenvevo.core.debug
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.AssetSource
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.LuminanceSource
import app.fenvevo.mc17.protocol.PlayerSource
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.protocol.TimeSource
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Chat
import app.fenvevo.mc17.runtime.Platform
import app.fenvevo.mc17.runtime.vanilla.ModJars
import app.fenvevo.mc17.runtime.vanilla.RegistryLuminance
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executor
import org.bukkit.Server
import org.bukkit.event.HandlerList
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitTask

class PaperPlatform(
    handle: Any,
    private val logger: (String) -> Unit,
    private val chores: Executor,
) : Platform {
    /**
     * Construction fails right away when the handle is not a JavaPlugin.
     */
    private val plugin: JavaPlugin = handle as? JavaPlugin
        ?: error("the paper platform needs a JavaPlugin, not a ${handle.javaClass.name}")
    private val worlds = Worlds(logger)
    private val playerList = Players(worlds, logger)
    private val timeList = Times(worlds)
    private val luminanceTable = RegistryLuminance(logger)
    private var hook: Closeable? = null
    private val tasks = ArrayList<BukkitTask>()
    private var nudge: JoinNudge? = null

    override fun attach(injector: PipelineInjector?) {
        val server = plugin.server
        // The first read happens now, so the sources have data before the first scheduled run,
        // which starts one period later.
        readWorlds(server)
        playerList.refresh(server)
        timeList.refresh(server)
        // At 20 ticks per second, players and times refresh every second and worlds every 30
        // seconds.
        schedule({
            playerList.refresh(server)
            timeList.refresh(server)
        }, PLAYER_TICKS)
        schedule({ readWorlds(server) }, WORLD_TICKS)

        // Without an injector, only the refreshes above are scheduled.
        if (injector == null) return
        // Paper's channel listener first, unless the reflective route is asked for.
        if (System.getProperty(INJECTOR_PROPERTY) != "reflect") {
            hook = PaperHook.install(injector, logger)
        } else {
            debug(logger, "fenvevo: -D$INJECTOR_PROPERTY=reflect; not using Paper's channel listener")
        }
        // hook is null either because reflection was requested or because PaperHook.install gave
        // up.
        if (hook != null) {
            debug(logger, "fenvevo: attached through Paper's channel listener")
            return
        }
        // The reflective route for servers whose Paper has no channel
        // listener to offer.
        val core = serverCore(server)
        debug(logger, "fenvevo: this server has no channel-listener API; finding its listen sockets by hand")
        var attempt = 0
        var announced = false
        // delay = 0 makes the first try immediate. Tries then repeat every 20 ticks while the
        // injector is unhealthy, which also covers re-attaching later.
        schedule(
            {
                if (injector.healthy()) return@schedule
                attempt++
                val found = injector.injectServer(core)
                when {
                    // announced separates the first attach from later re-attaches, which are
                    // logged differently.
                    found > 0 && !announced -> {
                        announced = true
                        debug(logger, "fenvevo: attached to $found listen socket(s)")
                    }
                    found > 0 -> debug(logger, "fenvevo: re-attached to $found listen socket(s)")
                    // This uses == rather than >=, so the complaint is logged once, at the 20th
                    // try, while tries keep going.
                    attempt == COMPLAIN_AFTER ->
                        logger(
                            "fenvevo: could not find this server's listen socket after $attempt tries; " +
                                "the map will not update until it does",
                        )
                    else -> Unit
                }
            },
            INJECT_TICKS,
            delay = 0,
        )
    }

    override fun install(
        command: AuthCommand,
        registered: () -> Unit,
    ) {
        // The command has to be declared in the plugin jar's descriptor;
        // without it we say how to fix that rather than crash.
        val declared =
            try {
                plugin.getCommand("fenvevo")
            } catch (e: Throwable) {
                null
            }
        if (declared == null) {
            logger(
                "fenvevo: this server's copy of the plugin does not declare /fenvevo; " +
                    "download the current one to get the in-game sign-in command",
            )
            return
        }
        // Shown once; a second /fenvevo setup goes ahead.
        var networkSetupWarningShown = false
        declared.setExecutor { sender, _, _, args ->
            val send: (String) -> Unit = {
                try {
                    sender.sendMessage(it)
                } catch (e: Throwable) {
                    // A sender that left; nothing to deliver to.
                }
            }
            when {
                // firstOrNull() is null with no arguments, and equals on null gives false, so a
                // bare /fenvevo shows the overview.
                args.firstOrNull().equals("auth", true) ->
                    command.run { send(it) }
                args.firstOrNull().equals("setup", true) -> {
                    if (!networkSetupWarningShown && command.needsSetup() && ProxySettings.enabled(gameDirectory)) {
                        networkSetupWarningShown = true
                        val warning = ProxySettings.REMINDER
                        send(Chat.warn(warning))
                        logger("fenvevo: $warning")
                    } else {
                        command.runSetup { send(it) }
                    }
                }
                else -> send(command.overview())
            }
            // Always returning true keeps Bukkit from printing the usage text.
            true
        }
        try {
            declared.setTabCompleter { sender, _, _, args ->
                val permitted =
                    try {
                        sender.hasPermission("fenvevo.admin")
                    } catch (e: Throwable) {
                        false
                    }
                // Completions are offered only for the first argument and only with fenvevo.admin.
                // A failing permission check counts as not permitted.
                if (permitted && args.size == 1) {
                    AuthCommand.completions(args[0])
                } else {
                    emptyList()
                }
            }
        } catch (e: Throwable) {
            // Tab completion is lost; the command is not.
        }
        debug(logger, "fenvevo: /fenvevo is available to this server's operators")
        // A failure here must not stop the rest of the install.
        try {
            registered()
        } catch (e: Throwable) {
        }

        // Reminds operators who join while setup is still needed; kept by
        // reference so `close` can unregister it.
        val joinNudge =
            JoinNudge(command) { work ->
                try {
                    // If the scheduler refuses, the nudge runs at once on the current thread.
                    plugin.server.scheduler.runTaskLater(plugin, work, NUDGE_DELAY_TICKS)
                } catch (e: Throwable) {
                    work.run()
                }
            }
        try {
            plugin.server.pluginManager.registerEvents(joinNudge, plugin)
            // This is set only after registration succeeds, so close unregisters only a registered
            // listener.
            nudge = joinNudge
        } catch (e: Throwable) {
            // The command works without it; only the nudge is lost.
        }
    }

    /**
     * Unregisters the channel listener and cancels the scheduled tasks.
     */
    override fun stopAccepting() {
        // hook is cleared before closing, so a repeated call does not close it twice.
        val registered = hook
        hook = null
        try {
            registered?.close()
        } catch (e: Throwable) {
            logger("fenvevo: could not unregister the channel listener ($e)")
        }
        cancelTasks()
    }

    override fun close() {
        // stopAccepting runs first; the join listener is removed after it.
        stopAccepting()
        // Unhook the join nudge.
        nudge?.let { listener ->
            try {
                HandlerList.unregisterAll(listener)
            } catch (e: Throwable) {
                // Not registered, or already torn down with the server.
            }
        }
        nudge = null
    }

    private fun cancelTasks() {
        tasks.forEach {
            try {
                it.cancel()
            } catch (e: Throwable) {
                // A task that cannot be cancelled is skipped.
            }
        }
        // The list is cleared even when some cancels failed.
        tasks.clear()
    }

    private fun schedule(
        work: Runnable,
        period: Long,
        delay: Long = period,
    ) {
        // If scheduling fails, the failure is logged and that task is simply absent.
        try {
            tasks +=
                plugin.server.scheduler.runTaskTimer(
                    plugin,
                    work,
                    delay,
                    period,
                )
        } catch (e: Throwable) {
            logger("fenvevo: could not schedule a periodic task ($e)")
        }
    }

    private fun readWorlds(server: Server) {
        // Worlds are read on the calling thread; only publishing is handed to chores.
        val entries = Worlds.read(server)
        try {
            chores.execute { worlds.publish(entries) }
        } catch (e: Exception) {
            // The executor may already refuse work; this refresh is then dropped.
        }
    }

    private companion object {
        const val PLAYER_TICKS = 20L
        const val WORLD_TICKS = 600L
        const val INJECT_TICKS = 20L
        const val COMPLAIN_AFTER = 20

        /**
         * How long after a join the nudge is considered.
         */
        const val NUDGE_DELAY_TICKS = 20L

        const val INJECTOR_PROPERTY = "fenvevo.injector"
    }

    override val regions: RegionSource
        get() = worlds

    override val players: PlayerSource
        get() = playerList

    override val dimensions: DimensionSource
        get() = worlds

    override val time: TimeSource
        get() = timeList

    /**
     * The data folder sits two levels below the server directory, so "<root>/plugins/x" gives
     * "<root>". Without a parent, user.dir is used, then ".". This is lazy, so ModJars resolves it
     * on first use.
     */
    private val gameDirectory by lazy {
        plugin.dataFolder.absoluteFile.parentFile?.parentFile
            ?: File(System.getProperty("user.dir") ?: ".").absoluteFile
    }

    override val assets: AssetSource = ModJars({ gameDirectory }, logger)

    override val luminance: LuminanceSource
        get() = luminanceTable
}

/**
 * What the Bukkit server's `getServer` returns, or the Bukkit server
 * itself when that is missing or fails.
 */
internal fun serverCore(server: Server): Any = try {
    // A null from getServer also falls back to the Bukkit server.
    server.javaClass.getMethod("getServer").invoke(server) ?: server
} catch (e: Throwable) {
    server
}
