package app.fenvevo.launcher

/**
 * Verbose diagnostics, off by default.
 *
 * They are written to the console only on request, through the [PROPERTY] system
 * property or the [ENVIRONMENT] variable. The setting is read once.
 */
object Debug {

    /**
     * Set either to anything but `false`, `off`, `no` or `0`.
     *
     * An empty value counts: `-Dfenvevo.debug` on its own turns diagnostics on.
     */
    const val PROPERTY = "fenvevo.debug"
    const val ENVIRONMENT = "FENVEVO_DEBUG"

    /** Read once; the property, when set, wins over the environment variable. */
    val ON: Boolean by lazy { decide(System.getProperty(PROPERTY), System.getenv(ENVIRONMENT)) }

    /**
     * Neither set means off, an empty value means on, and `false`, `off`, `no`
     * (in any case) or `0` mean off.
     */
    fun decide(property: String?, environment: String?): Boolean {
        // The property wins even when it says off: -Dfenvevo.debug=false with FENVEVO_DEBUG=1
        // gives false.
        val typed = property ?: environment ?: return false
        val value = typed.trim()
        // A value that is blank after trimming, such as "  ", turns diagnostics on.
        if (value.isEmpty()) return true
        // "0" is matched exactly, so "00" or "1" mean on.
        return !value.equals("false", ignoreCase = true) &&
            !value.equals("off", ignoreCase = true) &&
            !value.equals("no", ignoreCase = true) &&
            value != "0"
    }
}

/** Logs [message] only when [Debug] is on. */
fun ((String) -> Unit).debug(message: String) {
    // The first call fixes the setting, and later property changes are ignored.
    if (Debug.ON) this(message)
}
