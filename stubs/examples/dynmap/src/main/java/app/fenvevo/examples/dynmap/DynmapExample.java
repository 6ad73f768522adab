// An example plug-in (no stand-in for outside code): what a plug-in written for dynmap does, a
// marker set with a marker, and a player hidden from the map.
package app.fenvevo.examples.dynmap;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

public final class DynmapExample extends JavaPlugin {
    @Override
    public void onEnable() {
        DynmapAPI dynmap = (DynmapAPI) getServer().getPluginManager().getPlugin("dynmap");
        MarkerAPI markers = dynmap.getMarkerAPI();
        if (markers == null) {
            getLogger().info("dynmap has no marker API yet");
            return;
        }
        MarkerSet shops = markers.createMarkerSet("example.shops", "Shops", null, false);
        shops.createMarker("bakery", "Bakery", "world", 120, 70, -40, markers.getMarkerIcon("shop"), false)
            .setDescription("<b>Bakery</b><br>Bread &amp; cakes");
        dynmap.assertPlayerInvisibility("Herobrine", true, getName());
        getLogger().info("added marker set example.shops and hid Herobrine");
    }
}
