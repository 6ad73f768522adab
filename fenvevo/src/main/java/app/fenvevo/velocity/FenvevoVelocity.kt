package app.fenvevo.velocity

import app.fenvevo.bootstrap.Install
import com.google.inject.Inject
import com.velocitypowered.api.proxy.ProxyServer

/**
 * The Velocity proxy plugin's entrypoint: installs the shared lifecycle
 * (`Install`), handing it the proxy, and keeps it running until shutdown.
 */
class FenvevoVelocity @Inject constructor(proxy: ProxyServer) {
  /**
   * The injected proxy, not this instance, is the handle, unlike the other entrypoints.
   */
  init {
    Install(
      platform = "velocity",
      handle = proxy,
      dataDirectory = Install.modDataDirectory(),
      logger = Install.consoleLogger(),
      bundleLoader = javaClass.classLoader,
    ).startUntilShutdown()
  }
}
