/*
 * Exact-match pattern checks for the console link and the per-host map address.
 */
package app.fenvevo.mc17.runtime

fun validConsoleURL(url: String) =
    url.matches(Regex("https://maps\\.example/auth/[A-Za-z0-9_-]{8,64}(?:\\?setup=1)?"))

fun validMapURL(url: String) =
    url.matches(Regex("https://[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.maps\\.example/"))
