// Stand-in for dynmap's CircleMarker: an ellipse with line and fill styles.
package org.dynmap.markers;

public interface CircleMarker extends GenericMarker, EnterExitMarker {
    double getCenterX();

    double getCenterY();

    double getCenterZ();

    void setCenter(String worldid, double x, double y, double z);

    double getRadiusX();

    double getRadiusZ();

    void setRadius(double xr, double zr);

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
