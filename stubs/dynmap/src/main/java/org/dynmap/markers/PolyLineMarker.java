// Stand-in for dynmap's PolyLineMarker: a line through corners with a line style.
package org.dynmap.markers;

public interface PolyLineMarker extends GenericMarker {
    int getCornerCount();

    double getCornerX(int n);

    double getCornerY(int n);

    double getCornerZ(int n);

    void setCornerLocation(int n, double x, double y, double z);

    void setCornerLocations(double[] x, double[] y, double[] z);

    void deleteCorner(int n);

    void setLineStyle(int weight, double opacity, int color);

    int getLineWeight();

    double getLineOpacity();

    int getLineColor();
}
