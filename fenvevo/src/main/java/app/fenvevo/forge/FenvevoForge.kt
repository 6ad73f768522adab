package app.fenvevo.forge

import app.fenvevo.bootstrap.Install
import net.minecraftforge.fml.common.Mod

/**
 * Entry point for Forge and the loaders sharing its `net.minecraftforge.fml` API.
 *
 * The annotation carries both `value` and `modid` so the same class is accepted by
 * the older and the newer form of `@Mod`.
 */
@Mod(
    value = "fenvevo",
    modid = "fenvevo",
    useMetadata = true,
    acceptableRemoteVersions = "*",
)
class FenvevoForge {

    init {
        // Runs in the constructor, when the loader instantiates the @Mod class.
        Install(
            platform = platform(),
            handle = this,
            dataDirectory = Install.modDataDirectory(),
            logger = Install.consoleLogger(),
            bundleLoader = javaClass.classLoader,
        ).startUntilShutdown()
    }

    /**
     * Tells the older FML, whose `@Mod` still declares `modid`, from the newer one,
     * by asking the installed annotation through reflection.
     */
    private fun platform(): String =
        try {
            // Only the older annotation declares modid. Anything other than NoSuchMethodException
            // escapes and fails the constructor.
            Mod::class.java.getDeclaredMethod("modid")
            "forge-legacy"
        } catch (_: NoSuchMethodException) {
            "forge"
        }
}
