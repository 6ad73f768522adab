// An example plug-in (no stand-in for outside code): what a plug-in author writes against
// Fenvevo's marker API, a layer with a point and an area, drawn once the map is ready.
package app.fenvevo.examples.map;

import app.fenvevo.api.map.Fenvevo;
import app.fenvevo.api.map.Layer;
import org.bukkit.plugin.java.JavaPlugin;

public final class MapExample extends JavaPlugin {
    @Override
    public void onEnable() {
        // Runs now if Fenvevo's map is up, and again whenever a runtime attaches.
        Fenvevo.ready(map -> {
            Layer layer = map.layer("example:spawn").label("Spawn");
            layer.point("spawn-point").world("world").label("Spawn point").detail("Where everyone starts").at(0, 64, 0);
            layer.area("safe-zone").world("world").label("Safe zone")
                .points(new double[] {-32, 32, 32, -32}, new double[] {-32, -32, 32, 32})
                .height(60, 90).stroke("#2a7fff", 2).fill("#2a7fff40");
            getLogger().info("drew layer example:spawn on Fenvevo's map (" + map.version() + ")");
        });
    }
}
