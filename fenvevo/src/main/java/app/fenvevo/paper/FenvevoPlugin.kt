package app.fenvevo.paper

import app.fenvevo.bootstrap.Install

/**
 * The Paper/Bukkit plugin entrypoint: installs the shared lifecycle
 * (`Install`) on enable and closes it on disable, and switches the dynmap
 * compatibility on and off alongside it.
 */
public class FenvevoPlugin : DynmapCapablePlugin() {
  /**
   * Null before onEnable and after onDisable.
   */
  private var install: Install? = null

  override fun onLoad() {
    // onLoad runs before onEnable, so these lines log before any Install exists.
    for (line in DynmapRescue.install(this)) logger.info(line)
  }

  override fun onEnable() {
    val started =
      Install(
        platform = "paper",
        handle = this,
        dataDirectory = dataFolder,
        logger = { logger.info(it) },
        bundleLoader = javaClass.classLoader,
      )
    // Stored before start so that onDisable can still close it if start throws.
    install = started
    started.start()
    // The dynmap compatibility message is only logged in debug mode.
    enableDynmapCompat()?.let { if (debugOn()) logger.info(it) }
    // The teardown listener is registered only after a successful start.
    server.pluginManager.registerEvents(PluginTeardown(this), this)
  }

  override fun onDisable() {
    disableDynmapCompat()
    // Clearing the field first means a repeated onDisable finds null and closes nothing twice.
    val started = install.also { install = null }
    started?.close()
  }

  // Debug is on when the property or variable is set to anything other than
  // false/off/no/0; an empty value also counts as on.
  private fun debugOn(): Boolean {
    // The property wins over the environment variable; " No " trims to "No" and reads as off.
    val value =
      (System.getProperty("fenvevo.debug") ?: System.getenv("FENVEVO_DEBUG"))?.trim()
        ?: return false
    return value.isEmpty() ||
      !(
        value.equals("false", ignoreCase = true) ||
          value.equals("off", ignoreCase = true) ||
          value.equals("no", ignoreCase = true) ||
          value == "0"
      )
  }
}
