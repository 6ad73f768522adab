package app.fenvevo.api.map;

/**
 * What the model tells the attached runtime.
 */
public interface MapWatcher {

    /** Called when the map changed. */
    void mapChanged();

    /** Called with a message and the error when something went wrong, such as a callback throwing. */
    void mapProblem(String message, Throwable cause);
}
