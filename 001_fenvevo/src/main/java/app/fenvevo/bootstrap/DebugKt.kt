@file:JvmName("DebugKt")

package app.fenvevo.bootstrap

/** Logs [message] through [log] only while [Debug.ON] is set. */
internal fun debug(log: (String) -> Unit, message: String) {
    // The message string is built by the caller even when this is off.
    if (Debug.ON) log(message)
}
