// Stand-in for dynmap's DynmapCommonAPI: the calls a plug-in written for dynmap makes on it, as
// Fenvevo's DynmapCapablePlugin implements them (markers, player visibility, renders, web chat, pauses).
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapCommonAPI {
    /** The marker API, or null before it is ready. */
    MarkerAPI getMarkerAPI();

    void setPlayerVisiblity(String player, boolean is_visible);

    boolean getPlayerVisbility(String player);

    /** One plug-in's claim that a player is hidden; the player is hidden while any plug-in claims so. */
    void assertPlayerInvisibility(String player, boolean is_invisible, String plugin_id);

    void assertPlayerVisibility(String player, boolean is_visible, String plugin_id);

    int triggerRenderOfVolume(String wid, int minx, int miny, int minz, int maxx, int maxy, int maxz);

    int triggerRenderOfBlock(String wid, int x, int y, int z);

    boolean sendBroadcastToWeb(String sender, String msg);

    void postPlayerMessageToWeb(String playerid, String playerdisplay, String message);

    void postPlayerJoinQuitToWeb(String playerid, String playerdisplay, boolean isjoin);

    void setPauseFullRadiusRenders(boolean dopause);

    boolean getPauseFullRadiusRenders();

    void setPauseUpdateRenders(boolean dopause);

    boolean getPauseUpdateRenders();
}
