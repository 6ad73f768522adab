package app.fenvevo.api.map;

/**
 * What every marker answers. {@link #remove} removes the marker;
 * {@link #removed} reads whether it was removed.
 */
public interface Marker {
    /** The marker's id. */
    String id();

    Layer layer();

    /** The world it lives in. */
    String world();

    /** The label shown for it. */
    String label();

    /** A secondary line beneath the label. */
    String detail();

    /** Removes this marker. */
    void remove();

    /**
     * Whether remove() has taken effect for this marker.
     */
    boolean removed();
}
