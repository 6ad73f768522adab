package app.fenvevo.api;

/**
 * The fixed facts about the Fenvevo boundary API.
 *
 * <p>{@link BootstrapContext}, {@link Handoff} and {@link FenvevoRuntime} are
 * shared between the host and the runtime, and {@link #VERSION} names the
 * boundary they agree on.
 */
public final class Boundary {

    /** The boundary's version. */
    public static final int VERSION = 1;

    /** Manifest attribute in which the runtime jar names its runtime class. */
    public static final String RUNTIME_CLASS_ATTRIBUTE = "Fenvevo-Runtime-Class";

    /** Manifest attribute holding the API version the runtime was built against. */
    public static final String RUNTIME_API_ATTRIBUTE = "Fenvevo-Api-Version";

    /**
     * Holds only constants, so the private constructor keeps it from being instantiated.
     */
    private Boundary() {
    }
}
