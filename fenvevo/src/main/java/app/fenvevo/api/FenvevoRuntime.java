package app.fenvevo.api;

/**
 * The runtime's whole surface, as seen by the host.
 */
public interface FenvevoRuntime {

    /** The implementation's version. */
    String version();

    /** Bring the runtime up, taking over from the given handoff. */
    void start(BootstrapContext context, Handoff handoff);

    /**
     * Snapshot this runtime's live channels and identity for the outgoing side of a
     * reload.
     */
    Handoff prepareHandoff();

    /** The host detached, or is replacing this runtime. */
    void stop();
}
