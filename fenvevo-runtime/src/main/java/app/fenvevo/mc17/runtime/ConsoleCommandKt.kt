/*
 * Checks console and map URLs against fixed patterns; matches() needs the whole string to fit, so
 * an extra path or query fails.
 */
@file:JvmName("ConsoleCommandKt")

package app.fenvevo.mc17.runtime

import kotlin.text.Regex

fun validConsoleURL(url: String): Boolean {
    return Regex("""https://lodeway\.app/auth/[A-Za-z0-9_-]{8,64}(?:\?setup=1)?""")
        .matches(url)
}

fun validMapURL(url: String): Boolean {
    // The host label is 1 to 63 characters and cannot start or end with a hyphen.
    return Regex("""https://[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.lodeway\.app/""")
        .matches(url)
}

/**
 * A null URL returns false.
 */
fun defaultMapURL(url: String?): Boolean {
    return url != null &&
        Regex("""https://map-[a-f0-9]{16}\.lodeway\.app/""")
            .matches(url)
}
