package app.fenvevo.neoforge

import app.fenvevo.bootstrap.Install
import net.neoforged.fml.common.Mod

/**
 * The NeoForge mod's `@Mod` entrypoint: it does no work of its own but
 * installs the shared lifecycle (`Install`) and keeps it running until
 * shutdown.
 */
@Suppress("unused")
@Mod("fenvevo")
class FenvevoNeoForge {
  /**
   * Construction by the loader is the only trigger; the Install is not kept, so startUntilShutdown
   * alone governs its lifetime.
   */
  init {
    Install(
      platform = "neoforge",
      handle = this,
      dataDirectory = Install.modDataDirectory(),
      logger = Install.consoleLogger(),
      bundleLoader = javaClass.classLoader,
    ).startUntilShutdown()
  }
}
