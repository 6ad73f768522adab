/*
 * Describes what a server runtime exposes to the rest of the program: region and player sources
 * that every implementation must supply, optional time, luminance, backend and asset sources, and
 * hooks to attach a pipeline injector, install an auth command and stop accepting connections. The
 * companion factory chooses the implementation from the bootstrap context's platform name.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.mc17.inject.PipelineInjector
import app.fenvevo.mc17.protocol.AssetSource
import app.fenvevo.protocol.BackendSource
import app.fenvevo.mc17.protocol.DimensionSource
import app.fenvevo.mc17.protocol.LuminanceSource
import app.fenvevo.mc17.protocol.PlayerSource
import app.fenvevo.mc17.protocol.RegionSource
import app.fenvevo.mc17.protocol.TimeSource
import app.fenvevo.mc17.runtime.paper.PaperPlatform
import app.fenvevo.mc17.runtime.proxy.Proxies
import app.fenvevo.mc17.runtime.proxy.ProxyPlatform
import app.fenvevo.runtime.vanilla.Game
import app.fenvevo.mc17.runtime.vanilla.VanillaPlatform
import java.io.Closeable
import java.util.concurrent.Executor

interface Platform : Closeable {
    val regions: RegionSource
    val players: PlayerSource
    val time: TimeSource? get() = null
    val luminance: LuminanceSource? get() = null
    /**
     * Unlike the other optional sources, this one has no default, so each implementation must
     * declare it, even if only as null.
     */
    val dimensions: DimensionSource?
    val backends: BackendSource? get() = null
    val assets: AssetSource? get() = null

    /** The port a network-owning runtime is accepting on; null when none is. */
    fun listenPort(): Int? = null

    fun attach(injector: PipelineInjector?)
    /**
     * The registered callback defaults to a no-op.
     */
    fun install(command: AuthCommand, registered: () -> Unit = {})
    fun stopAccepting()

    companion object {
        const val PAPER = "paper"

        fun of(context: BootstrapContext, logger: (String) -> Unit, chores: Executor): Platform {
            val platform = context.platform()
            // The checks run in order and the first match wins: the exact "paper" name, then names
            // Game knows, then names Proxies knows; any other name throws IllegalStateException.
            when {
                // Only the Paper and proxy platforms get the platform handle, and only Paper gets
                // the chores executor.
                platform == PAPER ->
                    return PaperPlatform(context.platformHandle(), logger, chores)
                Game.known(platform) ->
                    return VanillaPlatform(platform, logger)
                Proxies.known(platform) ->
                    return ProxyPlatform(platform, context.platformHandle(), logger)
                else -> error("this runtime does not know the platform '$platform'")
            }
        }
    }
}
