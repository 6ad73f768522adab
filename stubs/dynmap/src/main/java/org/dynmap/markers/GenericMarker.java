// Stand-in for dynmap's GenericMarker: what every kind of marker answers.
package org.dynmap.markers;

public interface GenericMarker {
    String getUniqueMarkerID();

    String getMarkerID();

    MarkerSet getMarkerSet();

    void setMarkerSet(MarkerSet newset);

    void deleteMarker();

    String getWorld();

    String getNormalizedWorld();

    boolean isPersistentMarker();

    String getLabel();

    void setLabel(String lbl);

    void setLabel(String lbl, boolean markup);

    boolean isLabelMarkup();

    /** Descriptions are HTML. */
    void setDescription(String desc);

    String getDescription();

    int getMinZoom();

    void setMinZoom(int zoom);

    int getMaxZoom();

    void setMaxZoom(int zoom);
}
