/*
 * Reads the install channel name once, lazily, from a bundled properties file, and yields an empty
 * string when the resource is missing, unreadable or invalid.
 */
package app.fenvevo.runtime

import java.util.Properties

internal object InstallChannel {
  val name: String by lazy { from(InstallChannel::class.java.classLoader) }

  const val CHANNEL_RESOURCE = "app/fenvevo/bootstrap/embedded/channel.properties"
  private const val MAX_LENGTH = 32
  internal fun from(loader: ClassLoader?): String =
    runCatching {
      val stream = loader?.getResourceAsStream(CHANNEL_RESOURCE) ?: return@runCatching ""
      val properties = Properties().apply { stream.use { load(it) } }
      val channel = properties.getProperty("channel")?.trim().orEmpty()
      // Accepts 1–32 characters, each a lowercase ASCII letter, since '{' directly follows 'z'.
      if (channel.length !in 1..MAX_LENGTH || channel.any { it < 'a' || it >= '{' }) ""
      else channel
    }.getOrElse { "" }
}
