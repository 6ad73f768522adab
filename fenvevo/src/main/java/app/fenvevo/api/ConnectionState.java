package app.fenvevo.api;

/**
 * Whether a player's connection has been claimed, and what was read from it so
 * far.
 */
public interface ConnectionState {

    /** Whether the platform decoder has been displaced from this connection. */
    boolean hijacked();

    /** Whether the connection has been reframed; by default the same as {@link #hijacked()}. */
    default boolean reframed() {
        // Unless overridden, a connection counts as reframed exactly when it has been hijacked.
        return hijacked();
    }

    /** The bytes captured from the connection so far. */
    byte[] pending();
}
