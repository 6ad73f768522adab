package app.fenvevo.bootstrap

/**
 * Whether this bootstrap's own debug logging is on: the `fenvevo.debug` system property, or else the
 * `FENVEVO_DEBUG` environment variable. Read once when this object loads, and again by [reread].
 */
object Debug {
    /** The system property that switches debug logging; it wins over [ENVIRONMENT]. */
    const val PROPERTY = "fenvevo.debug"

    const val ENVIRONMENT = "FENVEVO_DEBUG"

    /** Neither set is off; `false`, `off`, `no` (in any case) and `0` are off; anything else is on. */
    fun decide(property: String?, environment: String?): Boolean {
        // A set property is used even when it says off, so the environment is read only when the
        // property is absent. With `-Dfenvevo.debug=on` and `FENVEVO_DEBUG=0`, debug is on.
        val value = (property ?: environment ?: return false).trim()
        return when {
            // A bare, empty value turns it on.
            value.isEmpty() -> true

            value.equals("false", true) ||
                value.equals("off", true) ||
                value.equals("no", true) ||
                value == "0" -> false

            else -> true
        }
    }

    /**
     * Volatile, so a [reread] on one thread is seen by [ON] on every other.
     */
    @Volatile private var on = decide(System.getProperty(PROPERTY), System.getenv(ENVIRONMENT))

    val ON: Boolean
        get() = on

    fun reread() {
        on = decide(System.getProperty(PROPERTY), System.getenv(ENVIRONMENT))
    }
}

/** Logs [message] through [log] only while [Debug.ON] is set. */
internal fun debug(log: (String) -> Unit, message: String) {
    // The message string is built by the caller even when this is off.
    if (Debug.ON) log(message)
}
