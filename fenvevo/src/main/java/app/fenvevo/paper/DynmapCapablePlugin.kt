package app.fenvevo.paper

import app.fenvevo.api.map.Fenvevo
import app.fenvevo.api.map.Vanished
import app.fenvevo.compat.dynmap.CompatMarkers
import org.bukkit.Location
import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.java.JavaPlugin
import org.dynmap.DynmapAPI
import org.dynmap.markers.MarkerAPI

/**
 * A `JavaPlugin` that is also dynmap's API, so plug-ins written for dynmap that find Fenvevo under
 * dynmap's name draw on Fenvevo's map: the marker API is a [CompatMarkers] over `api.map`, player
 * visibility goes to [Vanished], and the calls about dynmap's own renders, web chat and pauses
 * have nothing to do here.
 */
public abstract class DynmapCapablePlugin : JavaPlugin(), DynmapAPI {
  /**
   * Null before enableDynmapCompat, after disableDynmapCompat, and while a real dynmap is loaded.
   */
  @Volatile private var markers: CompatMarkers? = null

  /** Switches the compatibility on unless a real dynmap is loaded; returns the line to log. */
  protected fun enableDynmapCompat(): String? {
    if (DynmapRescue.realDynmap(this) != null) return null
    markers = CompatMarkers(Fenvevo.map())
    return "fenvevo: dynmap compatibility on; plug-ins written for dynmap draw on this map"
  }

  /** Lets the compatibility go: its marker sets leave the map, with the visibility claims made through it. */
  protected fun disableDynmapCompat() {
    // Never enabled, or already let go: nothing to drop.
    val enabled = markers ?: return
    markers = null
    enabled.clear()
    Vanished.clearCompatibility()
  }

  override fun getMarkerAPI(): MarkerAPI? = markers

  override fun setPlayerVisiblity(player: String?, visible: Boolean) = Vanished.setVisible(player, visible)

  override fun getPlayerVisbility(player: String?): Boolean = !Vanished.vanished(player)

  // dynmap names the player first and the plug-in last; Vanished takes the plug-in first.
  override fun assertPlayerInvisibility(player: String?, invisible: Boolean, pluginId: String?) =
    Vanished.assertInvisible(pluginId, player, invisible)

  override fun assertPlayerVisibility(player: String?, visible: Boolean, pluginId: String?) =
    Vanished.assertVisible(pluginId, player, visible)

  override fun setPlayerVisiblity(player: Player?, visible: Boolean) = setPlayerVisiblity(player?.name, visible)

  override fun getPlayerVisbility(player: Player?): Boolean = getPlayerVisbility(player?.name)

  override fun assertPlayerInvisibility(player: Player?, invisible: Boolean, plugin: Plugin?) =
    assertPlayerInvisibility(player?.name, invisible, plugin?.name)

  override fun assertPlayerVisibility(player: Player?, visible: Boolean, plugin: Plugin?) =
    assertPlayerVisibility(player?.name, visible, plugin?.name)

  // The map service renders the map, so there is nothing to render, chat to or pause here.

  override fun triggerRenderOfVolume(world: String?, minX: Int, minY: Int, minZ: Int, maxX: Int, maxY: Int, maxZ: Int): Int = 0

  override fun triggerRenderOfBlock(world: String?, x: Int, y: Int, z: Int): Int = 0

  override fun triggerRenderOfVolume(from: Location?, to: Location?): Int = 0

  override fun sendBroadcastToWeb(sender: String?, message: String?): Boolean = false

  override fun postPlayerMessageToWeb(playerId: String?, playerDisplay: String?, message: String?) {}

  override fun postPlayerJoinQuitToWeb(playerId: String?, playerDisplay: String?, join: Boolean) {}

  override fun postPlayerMessageToWeb(player: Player?, message: String?) {}

  override fun postPlayerJoinQuitToWeb(player: Player?, join: Boolean) {}

  override fun setPauseFullRadiusRenders(pause: Boolean) {}

  override fun getPauseFullRadiusRenders(): Boolean = false

  override fun setPauseUpdateRenders(pause: Boolean) {}

  override fun getPauseUpdateRenders(): Boolean = false
}
