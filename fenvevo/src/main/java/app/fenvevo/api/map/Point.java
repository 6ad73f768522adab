package app.fenvevo.api.map;

/**
 * A labelled location on the map.
 */
public interface Point extends Marker {

  /** Move into another world by name. */
  Point world(String world);

  /**
   * The label starts as the marker's id.
   */
  Point label(String label);

  Point detail(String detail);

  /** Move, dropping any height. After this, {@link #hasHeight()} is {@code false}. */
  Point at(double x, double z);

  /** Move to a specific height as well. After this, {@link #hasHeight()} is {@code true}. */
  Point at(double x, double y, double z);

  /** Restyle the glyph. */
  Point icon(String icon);

  /** Re-colour the glyph. A colour that cannot be read leaves the current one. */
  Point color(String color);

  double x();

  /**
   * 0 when the point was placed without a height.
   */
  double y();

  double z();

  boolean hasHeight();

  String icon();

  String color();
}
