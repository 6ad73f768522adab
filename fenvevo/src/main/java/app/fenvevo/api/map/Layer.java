package app.fenvevo.api.map;

import java.util.Collection;
import java.util.List;

/**
 * A named, prioritized group of markers.
 */
public interface Layer {
    String id();

    Layer label(String label);
    String label();
    Layer priority(int priority);
    int priority();

    /**
     * Each returns the marker of that shape with the given id.
     */
    Point point(String id);
    Area area(String id);
    Line line(String id);
    Circle circle(String id);

    List<Point> points();
    List<Area> areas();
    List<Line> lines();
    List<Circle> circles();

    /**
     * remove(id) removes the marker with that id; retain(ids) keeps only the
     * markers with the given ids.
     */
    Layer remove(String id);
    Layer retain(Collection<String> ids);

    /** Removes every marker in this layer. */
    Layer clear();

    /**
     * Removes the layer itself, unlike remove(id), which removes one marker.
     */
    void remove();
    /**
     * Whether remove() has been called on this layer.
     */
    boolean removed();
}
