// Stand-in for dynmap's Marker: a point marker with an icon.
package org.dynmap.markers;

public interface Marker extends GenericMarker {
    double getX();

    double getY();

    double getZ();

    void setLocation(String worldid, double x, double y, double z);

    MarkerIcon getMarkerIcon();

    boolean setMarkerIcon(MarkerIcon icon);
}
