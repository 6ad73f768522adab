package app.fenvevo.paper;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.MarkerAPI;

/** The example plug-in written for dynmap (stubs/examples/dynmap), as the tests load it: from a jar of its own. */
public final class DynmapExamplePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        DynmapAPI dynmap = (DynmapAPI) getServer().getPluginManager().getPlugin("dynmap");
        MarkerAPI markers = dynmap.getMarkerAPI();
        markers.createMarkerSet("example.shops", "Shops", null, false)
            .createMarker("bakery", "Bakery", "world", 120, 70, -40, markers.getMarkerIcon("shop"), false);
        dynmap.assertPlayerInvisibility("Herobrine", true, getName());
    }
}
