@file:JvmName("DebugKt")

package app.fenvevo.launcher

/** Logs [message] only when [Debug] is on. */
fun ((String) -> Unit).debug(message: String) {
    // The first call fixes the setting, and later property changes are ignored.
    if (Debug.ON) this(message)
}
