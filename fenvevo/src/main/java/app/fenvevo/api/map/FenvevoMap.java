package app.fenvevo.api.map;

import java.util.List;

/**
 * The live map: its layers and player visibility.
 */
public interface FenvevoMap {

    /** The layer with the given id. */
    Layer layer(String id);

    /** Every layer on the map. */
    List<Layer> layers();

    /** Player visibility settings. */
    PlayerVisibility playerVisibility();

    /** The map's version. */
    String version();
}
