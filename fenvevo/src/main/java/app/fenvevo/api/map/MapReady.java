package app.fenvevo.api.map;

/**
 * Passed to Fenvevo.ready; it may run once per runtime attach, not just once.
 */
public interface MapReady {
    void onReady(FenvevoMap map);
}
