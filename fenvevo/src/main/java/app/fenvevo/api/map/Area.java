package app.fenvevo.api.map;

/**
 * A polygon marker: an outline in the X/Z plane, optionally bounded by a Y band.
 */
public interface Area extends Marker {
    Area world(String world);
    Area label(String label);
    /** A secondary line beneath the label. */
    Area detail(String detail);
    /** The outline, as matching X and Z coordinate arrays. */
    Area points(double[] x, double[] z);

    /** The Y band the outline extends through. */
    Area height(double minY, double maxY);
    /**
     * The no-argument form, next to the two-bound setter above.
     */
    Area height();

    /** Style: stroke color and width, and fill. */
    Area stroke(String stroke, int strokeWidth);
    Area fill(String fill);

    /** The polygon's coordinates. */
    double[] xs();
    /**
     * Same length as xs(); entry i of both arrays gives one outline point.
     */
    double[] zs();

    /** The Y band; {@link #hasHeight} is whether it was set. */
    double minY();
    /**
     * These hold a band only when hasHeight() is true.
     */
    double maxY();
    boolean hasHeight();

    /** The style. */
    String stroke();
    int strokeWidth();
    String fill();
}
