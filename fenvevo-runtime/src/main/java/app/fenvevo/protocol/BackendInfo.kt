package app.fenvevo.protocol

/** One cross-server backend for the backend panel. */
data class BackendInfo(
    val name: String,
    val address: String,
    /**
     * Reported reachability: true/false = known state; null = unknown.
     */
    val reachable: Boolean? = null
)
