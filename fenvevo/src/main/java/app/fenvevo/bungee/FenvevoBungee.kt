package app.fenvevo.bungee

import app.fenvevo.bootstrap.Install
import net.md_5.bungee.api.plugin.Plugin

/**
 * Entry point for BungeeCord and the proxies built on it. It registers /fenvevo and
 * starts Fenvevo under the "bungee" platform.
 */
class FenvevoBungee : Plugin() {

    private var install: Install? = null
    private var command: FenvevoBungeeCommand? = null

    override fun onEnable() {
        // The command is registered first, so /fenvevo answers with the still-starting reply even
        // before Fenvevo has started.
        registerCommand()
        install = Install(
            platform = "bungee",
            handle = proxy,
            dataDirectory = Install.modDataDirectory(),
            logger = { message -> logger.info(message) },
            bundleLoader = javaClass.classLoader,
        )
        install?.start()
    }

    override fun onDisable() {
        // The field is cleared before closing, so a repeated onDisable finds nothing left to
        // close.
        val started = install
        install = null
        started?.close()

        val registered = command
        command = null
        if (registered != null) {
            try {
                proxy.pluginManager.unregisterCommand(registered)
            } catch (_: Throwable) {
                // Unregistering is best effort; a failure here must not fail the shutdown.
            }
        }
    }

    /**
     * Registers /fenvevo. A proxy that refuses it is told so in the log and is
     * otherwise left as it was.
     */
    private fun registerCommand() {
        try {
            val registered = FenvevoBungeeCommand()
            proxy.pluginManager.registerCommand(this, registered)
            // Kept only once registered, so onDisable never unregisters a command the proxy
            // refused.
            command = registered
        } catch (error: Throwable) {
            logger.info("fenvevo: could not register /fenvevo on this proxy ($error)")
        }
    }
}
