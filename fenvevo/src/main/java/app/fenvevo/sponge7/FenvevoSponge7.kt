package app.fenvevo.sponge7

import app.fenvevo.bootstrap.Install
import org.spongepowered.api.plugin.Plugin

/**
 * The Sponge 7 plugin's entrypoint: `@Plugin` marks it as a plugin for
 * Sponge's discovery scan; it does no work of its own but installs the
 * shared lifecycle (`Install`) and keeps it running until shutdown.
 */
@Plugin(
  id = "fenvevo",
  name = "Fenvevo",
  description = "Serves this server's map to Fenvevo, over the port it already listens on.",
  url = "https://mapserver.example",
  authors = ["Mapworks Team"],
)
/**
 * Sponge creates this class itself and code never references it, hence the suppression.
 */
@Suppress("unused")
class FenvevoSponge7 {
  /**
   * The "sponge7" platform name keeps it apart from the newer "sponge" entrypoint.
   */
  init {
    Install(
      platform = "sponge7",
      handle = this,
      dataDirectory = Install.modDataDirectory(),
      logger = Install.consoleLogger(),
      bundleLoader = javaClass.classLoader,
    ).startUntilShutdown()
  }
}
