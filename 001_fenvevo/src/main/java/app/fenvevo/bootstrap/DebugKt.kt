@file:JvmName("DebugKt")

package app.fenvevo.bootstrap

/** Logs [message] only while [Debug.ON] is set. */
internal fun ((String) -> Unit).debug(message: String) {
    // The message string is built by the caller even when this is off.
    if (Debug.ON) invoke(message)
}
