/*
 * Bits of a backend's flag byte; KNOWN equals both lower bits combined.
 */
package app.fenvevo.protocol

object BackendFlags {
    const val REACHABLE_KNOWN = 1
    const val REACHABLE = 2
    const val KNOWN = 3
}
