package app.fenvevo.api.map;

/** A circular marker around a center point. */
public interface Circle extends Marker {
    Circle world(String world);
    Circle label(String label);
    /** A secondary line beneath the label. */
    Circle detail(String detail);
    /** A flat center. */
    Circle center(double x, double z);

    /** A center with a height. */
    Circle center(double x, double y, double z);

    /** A round circle, or one with separate X and Z radii. */
    Circle radius(double radius);
    /**
     * radius(double) gives a round circle, with radiusX() equal to radiusZ().
     */
    Circle radius(double radiusX, double radiusZ);

    /** Style: stroke color and width, and fill. */
    Circle stroke(String stroke, int strokeWidth);
    Circle fill(String fill);

    /** The center; {@link #hasHeight} says whether a height was given. */
    double x();
    /**
     * y() holds a height only when hasHeight() is true, meaning the three-argument center() was
     * used.
     */
    double y();
    double z();
    boolean hasHeight();
    /** The radii. */
    double radiusX();
    double radiusZ();

    /** The style. */
    String stroke();
    int strokeWidth();
    String fill();
}
