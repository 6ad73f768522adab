@file:JvmName("DebugKt")

package app.fenvevo.core

/**
 * Send [message] to the log sink only when [Debug.ON]. The gate is here and
 * not duplicated at every call site, so turning diagnostics on is one flag.
 */
fun ((String) -> Unit).debug(message: String) {
    // The caller has already built the message; when off, only the sink call is skipped.
    if (Debug.ON) this(message)
}
