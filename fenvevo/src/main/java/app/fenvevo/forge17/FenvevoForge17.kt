package app.fenvevo.forge17

import app.fenvevo.bootstrap.Install
import cpw.mods.fml.common.Mod

/**
 * Entry point for legacy Forge on the `cpw.mods.fml` API. It starts Fenvevo under the
 * "forge-legacy" platform and runs it until shutdown.
 */
@Mod(
    modid = "fenvevo",
    useMetadata = true,
    acceptableRemoteVersions = "*",
)
class FenvevoForge17 {

    init {
        // This class loads only where cpw.mods.fml.common.Mod exists, so the platform is fixed
        // here rather than probed.
        Install(
            platform = "forge-legacy",
            handle = this,
            dataDirectory = Install.modDataDirectory(),
            logger = Install.consoleLogger(),
            bundleLoader = javaClass.classLoader,
        ).startUntilShutdown()
    }
}
