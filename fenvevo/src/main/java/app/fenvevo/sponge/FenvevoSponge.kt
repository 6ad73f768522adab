package app.fenvevo.sponge

import app.fenvevo.bootstrap.Install
import org.spongepowered.plugin.builtin.jvm.Plugin

/**
 * The Sponge plugin's entrypoint: it does no work of its own but installs
 * the shared lifecycle (`Install`) and keeps it running until shutdown.
 */
@Suppress("unused")
@Plugin("fenvevo")
class FenvevoSponge {
  /**
   * Nothing keeps the Install; startUntilShutdown alone decides how long it runs.
   */
  init {
    Install(
      platform = "sponge",
      handle = this,
      dataDirectory = Install.modDataDirectory(),
      logger = Install.consoleLogger(),
      bundleLoader = javaClass.classLoader,
    ).startUntilShutdown()
  }
}
