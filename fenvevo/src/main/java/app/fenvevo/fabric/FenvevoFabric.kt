package app.fenvevo.fabric

import app.fenvevo.bootstrap.Install
import net.fabricmc.api.DedicatedServerModInitializer
import net.fabricmc.loader.api.FabricLoader
import java.io.File

/**
 * Entry point for Fabric dedicated servers. It starts Fenvevo under the "fabric"
 * platform, keeping its data in the game directory, and runs it until shutdown.
 */
class FenvevoFabric : DedicatedServerModInitializer {

    override fun onInitializeServer() {
        val loader = FabricLoader.getInstance()
        val directory =
            try {
                // Data lives in <gameDir>/fenvevo.
                File(loader.gameDir.toFile(), "fenvevo")
            } catch (_: Throwable) {
                // Falls back to the shared data directory when the game directory is unavailable.
                Install.modDataDirectory()
            }

        // No reference is kept and nothing here closes it; stopping is left to startUntilShutdown.
        Install(
            platform = "fabric",
            handle = loader,
            dataDirectory = directory,
            logger = Install.consoleLogger(),
            bundleLoader = javaClass.classLoader,
        ).startUntilShutdown()
    }
}
