package app.fenvevo.paper;

import app.fenvevo.api.map.Fenvevo;
import app.fenvevo.api.map.Layer;
import org.bukkit.plugin.java.JavaPlugin;

/** The marker-API example plug-in (stubs/examples/map), as the tests load it: from a jar of its own. */
public final class MapExamplePlugin extends JavaPlugin {
    @Override
    public void onEnable() {
        Fenvevo.ready(map -> {
            Layer layer = map.layer("example:spawn").label("Spawn");
            layer.point("spawn-point").world("world").label("Spawn point").at(0, 64, 0);
            layer.area("safe-zone").world("world").label("Safe zone")
                .points(new double[] {-32, 32, 32}, new double[] {-32, -32, 32}).height(60, 90);
        });
    }
}
