// Stand-in for dynmap's DynmapAPI: the Bukkit plug-in's API, which adds Bukkit-typed forms of the
// common calls (players, plug-ins, locations).
package org.dynmap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public interface DynmapAPI extends DynmapCommonAPI {
    void setPlayerVisiblity(Player player, boolean is_visible);

    boolean getPlayerVisbility(Player player);

    void assertPlayerInvisibility(Player player, boolean is_invisible, Plugin plugin);

    void assertPlayerVisibility(Player player, boolean is_visible, Plugin plugin);

    int triggerRenderOfVolume(Location l0, Location l1);

    void postPlayerMessageToWeb(Player player, String message);

    void postPlayerJoinQuitToWeb(Player player, boolean isjoin);
}
