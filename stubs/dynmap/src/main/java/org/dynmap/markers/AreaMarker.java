// Stand-in for dynmap's AreaMarker: a polygon with a Y range and line and fill styles.
package org.dynmap.markers;

public interface AreaMarker extends GenericMarker, EnterExitMarker {
    String getAreaMarkerID();

    double getTopY();

    double getBottomY();

    void setRangeY(double ytop, double ybottom);

    int getCornerCount();

    double getCornerX(int n);

    double getCornerZ(int n);

    void setCornerLocation(int n, double x, double z);

    void setCornerLocations(double[] x, double[] z);

    void deleteCorner(int n);

    void setLineStyle(int weight, double opacity, int color);

    int getLineWeight();

    double getLineOpacity();

    int getLineColor();

    void setFillStyle(double opacity, int color);

    double getFillOpacity();

    int getFillColor();

    void setBoostFlag(boolean bflag);

    boolean getBoostFlag();
}
