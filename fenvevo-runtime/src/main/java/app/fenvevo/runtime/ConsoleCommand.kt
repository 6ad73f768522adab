/*
 * Whole-string regex checks for lodeway.app URLs: auth links with an 8–64 character token and an
 * optional setup flag, single-label map hosts, and default map hosts.
 */
package app.fenvevo.runtime

internal fun validConsoleURL(url: String): Boolean =
  url.matches(Regex("https://lodeway\\.app/auth/[A-Za-z0-9_-]{8,64}(?:\\?setup=1)?"))

internal fun validMapURL(url: String): Boolean =
  url.matches(Regex("https://[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.lodeway\\.app/"))

internal fun defaultMapURL(url: String?): Boolean =
  url != null && url.matches(Regex("https://map-[a-f0-9]{16}\\.lodeway\\.app/"))
