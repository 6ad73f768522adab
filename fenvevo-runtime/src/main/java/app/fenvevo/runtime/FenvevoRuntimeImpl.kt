/*
 * Picks an engine implementation once, when the object is built, by probing this class's loader
 * for a netty Channel class, then forwards every FenvevoRuntime call to that engine unchanged.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime

/**
 * Delegates to whichever engine matches the netty this server ships: io.netty selects the
 * modern engine, net.minecraft.util.io.netty selects the 1.7 engine.
 */
class FenvevoRuntimeImpl : FenvevoRuntime {
    /**
     * Chosen during construction, so a server with neither netty, or an engine that fails to load,
     * makes the constructor throw.
     */
    private val engine: FenvevoRuntime = engineForThisServer()

    override fun version(): String = engine.version()

    override fun start(context: BootstrapContext, inherited: Handoff?) = engine.start(context, inherited)

    override fun prepareHandoff(): Handoff = engine.prepareHandoff()

    override fun stop() = engine.stop()

    private companion object {
        const val MC17_NETTY = "net.minecraft.util.io.netty.channel.Channel"
        const val MODERN_NETTY = "io.netty.channel.Channel"

        const val MC17_ENGINE = "app.fenvevo.mc17.runtime.Engine"
        const val MODERN_ENGINE = "app.fenvevo.runtime.Engine"

        fun engineForThisServer(): FenvevoRuntime {
            val engineClass = when {
                // The modern package is checked first, so it wins when both netty packages are
                // visible.
                present(MODERN_NETTY) -> MODERN_ENGINE
                present(MC17_NETTY) -> MC17_ENGINE
                else -> throw IllegalStateException(
                    "this server has no netty on its classpath under either $MODERN_NETTY or " +
                        "$MC17_NETTY; Fenvevo cannot reach its connections",
                )
            }
            // Initializes the engine class and calls its no-argument constructor; a missing
            // constructor throws, and a class not implementing FenvevoRuntime fails the cast.
            return Class.forName(engineClass, true, FenvevoRuntimeImpl::class.java.classLoader)
                .getDeclaredConstructor()
                .newInstance() as FenvevoRuntime
        }

        /**
         * Probes for the class without initializing it.
         */
        fun present(className: String): Boolean = try {
            // Any Throwable, including linkage errors, counts as the class being absent.
            Class.forName(className, false, FenvevoRuntimeImpl::class.java.classLoader)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
