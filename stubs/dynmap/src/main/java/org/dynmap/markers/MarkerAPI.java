// Stand-in for dynmap's MarkerAPI: marker sets, icons and player sets.
package org.dynmap.markers;

import java.io.InputStream;
import java.util.Set;

public interface MarkerAPI {
    Set<MarkerSet> getMarkerSets();

    MarkerSet getMarkerSet(String id);

    MarkerSet createMarkerSet(String id, String lbl, Set<MarkerIcon> iconlimit, boolean persistent);

    Set<MarkerIcon> getMarkerIcons();

    MarkerIcon getMarkerIcon(String id);

    MarkerIcon createMarkerIcon(String id, String label, InputStream marker_png);

    Set<PlayerSet> getPlayerSets();

    PlayerSet getPlayerSet(String id);

    PlayerSet createPlayerSet(String id, boolean symmetric, Set<String> players, boolean persistent);
}
