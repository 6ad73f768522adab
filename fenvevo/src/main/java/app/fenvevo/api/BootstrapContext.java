/*
 * Declares what bootstrap code can query: a data directory, the platform name and handle, and a
 * logger.
 */
package app.fenvevo.api;

import java.io.File;

public interface BootstrapContext {
    File dataDirectory();
    String platform();
    Object platformHandle();
    void log(String message);

    /**
     * The map service says runtime {@code version} is out. A bootstrap that can update asks its release store at once;
     * by default nothing happens.
     */
    default void runtimeUpdateAvailable(long version) {
    }
}
