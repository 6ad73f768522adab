package app.fenvevo.core

/**
 * One switch for Fenvevo's diagnostic output. Off by default: a working
 * server with its guard in front stays quiet. When something misbehaves, one
 * flag turns the trail back on.
 *
 * Read once at class load; [reread] reads it again.
 */
object Debug {
    /** Set to anything but an off word (or to an empty value) to turn diagnostics on. */
    const val PROPERTY = "fenvevo.debug"

    /** The same switch, for servers where a JVM property is not handy. */
    const val ENVIRONMENT = "FENVEVO_DEBUG"

    /**
     * Volatile, so a [reread] on one thread is seen by readers on other threads.
     */
    @Volatile
    private var on: Boolean = decide(System.getProperty(PROPERTY), System.getenv(ENVIRONMENT))

    /**
     * Whether diagnostic output is on. Set it with [PROPERTY] or [ENVIRONMENT];
     * anything but `false`, `off`, `no` or `0` turns it on, an empty value
     * included.
     */
    val ON: Boolean
        get() = on

    /**
     * Read the switch again.
     */
    fun reread() {
        on = decide(System.getProperty(PROPERTY), System.getenv(ENVIRONMENT))
    }

    /**
     * The property wins when it is set; otherwise the environment is used.
     * Off when neither is set, on for an empty value, and otherwise on unless
     * the value is an off word.
     */
    internal fun decide(property: String?, environment: String?): Boolean {
        // The property wins whenever it is set, even to an off word: property "off" with
        // environment "1" gives off. The environment is read only when the property is absent.
        val value = property ?: environment ?: return false
        val trimmed = value.trim()
        // Whitespace-only counts as empty and turns diagnostics on.
        if (trimmed.isEmpty()) return true
        // Off words match in any case, so "OFF" and "No" are off. "0" must match exactly, so "00"
        // or "disabled" turns diagnostics on.
        return !trimmed.equals("false", ignoreCase = true) &&
            !trimmed.equals("off", ignoreCase = true) &&
            !trimmed.equals("no", ignoreCase = true) &&
            trimmed != "0"
    }
}

/**
 * Send [message] to the log sink only when [Debug.ON]. The gate is here and
 * not duplicated at every call site, so turning diagnostics on is one flag.
 */
fun ((String) -> Unit).debug(message: String) {
    // The caller has already built the message; when off, only the sink call is skipped.
    if (Debug.ON) this(message)
}
