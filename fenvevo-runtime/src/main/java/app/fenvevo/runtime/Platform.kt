package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.inject.PipelineInjector
import app.fenvevo.protocol.AssetSource
import app.fenvevo.protocol.BackendSource
import app.fenvevo.protocol.DimensionSource
import app.fenvevo.protocol.LuminanceSource
import app.fenvevo.protocol.PlayerSource
import app.fenvevo.protocol.RegionSource
import app.fenvevo.protocol.TimeSource
import app.fenvevo.runtime.paper.PaperPlatform
import app.fenvevo.runtime.proxy.Proxies
import app.fenvevo.runtime.proxy.ProxyPlatform
import app.fenvevo.runtime.vanilla.Game
import app.fenvevo.runtime.vanilla.VanillaPlatform
import java.io.Closeable
import java.util.concurrent.Executor

/**
 * What varies per server platform: where chunks and players come from.
 *
 * Paper gets the Bukkit implementation.
 */
internal interface Platform : Closeable {

    /** Stops admitting new work. */
    fun stopAccepting()

    /** Chunk reads. */
    val regions: RegionSource

    /** Online-player queries. */
    val players: PlayerSource

    /** Live time, or `null` when the platform has none. */
    val time: TimeSource? get() = null

    /** Light levels, or `null` when the platform has none. */
    val luminance: LuminanceSource? get() = null

    /** The dimensions this server offers. */
    val dimensions: DimensionSource?

    /** Backend servers, or `null` when the platform has none. */
    val backends: BackendSource? get() = null

    /** Game assets, or `null` when the platform has none. */
    val assets: AssetSource? get() = null

    /** The port the server listens on, or `null` when unknown. */
    fun listenPort(): Int? = null

    /** Hands the platform the pipeline injector, or `null` when there is none. */
    fun attach(injector: PipelineInjector?)

    /** Installs [command] on the platform. */
    fun install(command: AuthCommand, registered: () -> Unit = {})

    companion object {
        const val PAPER = "paper"

        /** Picks the platform implementation named by [context]. */
        fun of(context: BootstrapContext, logger: (String) -> Unit, chores: Executor): Platform {
            // Checked in this order: Paper, then game names, then proxies; a name known to both
            // Game and Proxies gets VanillaPlatform.
            val platform = context.platform()
            if (platform == PAPER) {
                // The handle crosses the runtime/plugin boundary opaque; PaperPlatform casts it.
                return PaperPlatform(context.platformHandle(), logger, chores)
            }
            // VanillaPlatform receives neither the platform handle nor the chores executor.
            if (Game.known(platform)) return VanillaPlatform(platform, logger)
            if (Proxies.known(platform)) {
                return ProxyPlatform(platform, context.platformHandle(), logger)
            }
            // An unknown platform name fails startup with IllegalStateException instead of falling
            // back to a default.
            error("this runtime does not know the platform '$platform'")
        }
    }
}
