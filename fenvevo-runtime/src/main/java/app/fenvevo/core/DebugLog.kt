@file:JvmName("DebugLog")

package app.fenvevo.core

/**
 * Send [message] to [log] only when [Debug.ON]: the same gate as the
 * `debug` extension, for call sites that name the sink as an argument. In its
 * own file class, since both compile to `debug(Function1, String)`.
 */
fun debug(log: (String) -> Unit, message: String) {
    if (Debug.ON) log(message)
}
