// Stand-in for dynmap's MarkerIcon: a named icon for point markers.
package org.dynmap.markers;

import java.io.InputStream;

public interface MarkerIcon {
    /** The icon's size on the map. */
    enum MarkerSize { MARKER_16x16 }

    String getMarkerIconID();

    String getMarkerIconLabel();

    void setMarkerIconLabel(String lbl);

    void setMarkerIconImage(InputStream in);

    void deleteIcon();

    boolean isBuiltIn();

    MarkerSize getMarkerIconSize();
}
