package app.fenvevo.paper

import app.fenvevo.api.map.Fenvevo
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.server.PluginDisableEvent
import org.bukkit.plugin.Plugin

/**
 * Drops what another plug-in put on the map (its layers, hide requests and ready callbacks) when
 * the server disables it, by the class loader that owns them.
 */
internal class PluginTeardown(private val plugin: Plugin) : Listener {
  @EventHandler
  fun onPluginDisable(event: PluginDisableEvent) {
    val other = event.plugin
    // Fenvevo's own disable closes the runtime instead.
    if (other === plugin) return
    Fenvevo.forget(other.javaClass.classLoader)
  }
}
