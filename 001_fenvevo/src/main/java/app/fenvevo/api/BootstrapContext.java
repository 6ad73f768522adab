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

    /** The runtime heard of a newer runtime release; a bootstrap that can update looks for it now. */
    default void runtimeUpdateAvailable(long version) {}
}
