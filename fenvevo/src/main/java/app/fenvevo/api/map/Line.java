package app.fenvevo.api.map;

/**
 * A polyline marker.
 */
public interface Line extends Marker {
    Line world(String world);
    Line label(String label);
    /** A secondary line beneath the label. */
    Line detail(String detail);
    /** The route as matching X and Z coordinate arrays. */
    Line points(double[] xs, double[] zs);

    /** The route with Y coordinates as well. */
    Line points(double[] xs, double[] ys, double[] zs);

    /** Style: stroke color and width. */
    Line stroke(String stroke, int strokeWidth);

    /** The route's coordinates. */
    double[] xs();
    /**
     * Holds values only when hasHeight() is true, meaning the three-array points() was used.
     */
    double[] ys();
    /**
     * Same length as xs(); index i of each array gives one route point.
     */
    double[] zs();

    /** Whether the route has Y coordinates. */
    boolean hasHeight();

    /** The style. */
    String stroke();
    int strokeWidth();
}
