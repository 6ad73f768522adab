// Stand-in for dynmap's MarkerSet: a named set of markers of every kind.
package org.dynmap.markers;

import java.util.Set;

public interface MarkerSet {
    Set<Marker> getMarkers();

    Set<AreaMarker> getAreaMarkers();

    Set<PolyLineMarker> getPolyLineMarkers();

    Set<CircleMarker> getCircleMarkers();

    Marker createMarker(String id, String label, String world, double x, double y, double z, MarkerIcon icon,
                        boolean is_persistent);

    Marker createMarker(String id, String label, boolean markup, String world, double x, double y, double z,
                        MarkerIcon icon, boolean is_persistent);

    Marker findMarker(String id);

    Marker findMarkerByLabel(String lbl);

    AreaMarker createAreaMarker(String id, String lbl, boolean markup, String world, double[] x, double[] z,
                                boolean persistent);

    AreaMarker findAreaMarker(String id);

    AreaMarker findAreaMarkerByLabel(String lbl);

    PolyLineMarker createPolyLineMarker(String id, String lbl, boolean markup, String world, double[] x, double[] y,
                                        double[] z, boolean persistent);

    PolyLineMarker findPolyLineMarker(String id);

    PolyLineMarker findPolyLineMarkerByLabel(String lbl);

    CircleMarker createCircleMarker(String id, String lbl, boolean markup, String world, double x, double y, double z,
                                    double xr, double zr, boolean persistent);

    CircleMarker findCircleMarker(String id);

    CircleMarker findCircleMarkerByLabel(String lbl);

    String getMarkerSetID();

    String getMarkerSetLabel();

    void setMarkerSetLabel(String lbl);

    boolean isMarkerSetPersistent();

    Set<MarkerIcon> getAllowedMarkerIcons();

    void addAllowedMarkerIcon(MarkerIcon icon);

    void removeAllowedMarkerIcon(MarkerIcon icon);

    boolean isAllowedMarkerIcon(MarkerIcon icon);

    Set<MarkerIcon> getMarkerIconsInUse();

    void deleteMarkerSet();

    void setHideByDefault(boolean hide);

    boolean getHideByDefault();

    void setLayerPriority(int prio);

    int getLayerPriority();

    int getMinZoom();

    void setMinZoom(int minzoom);

    int getMaxZoom();

    void setMaxZoom(int maxzoom);

    void setLabelShow(Boolean show);

    Boolean getLabelShow();

    void setDefaultMarkerIcon(MarkerIcon defmark);

    MarkerIcon getDefaultMarkerIcon();

    void addEnteredMarkers(Set<EnterExitMarker> entered, String worldid, double x, double y, double z);
}
