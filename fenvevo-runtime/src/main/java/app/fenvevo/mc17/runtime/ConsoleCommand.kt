/*
 * Exact-match pattern checks for the console link and the per-host map address, on the
 * maps.example hosts; the runtime's own checks are in ConsoleCommandKt.kt.
 */
@file:JvmName("ConsoleCommand")

package app.fenvevo.mc17.runtime

fun validExampleConsoleURL(url: String) =
    url.matches(Regex("https://maps\\.example/auth/[A-Za-z0-9_-]{8,64}(?:\\?setup=1)?"))

fun validExampleMapURL(url: String) =
    url.matches(Regex("https://[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.maps\\.example/"))
