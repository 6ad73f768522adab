package app.fenvevo.mc17.runtime.paper

import java.io.File
import org.bukkit.configuration.file.YamlConfiguration

/**
 * Whether this server is configured to sit behind a BungeeCord or Velocity proxy.
 */
object ProxySettings {
    /** The whole of what is worth saying, so the places saying it cannot drift apart. */
    const val REMINDER =
        "Are you running this server as part of a network? Install Fenvevo on your " +
            "BungeeCord/Waterfall/Velocity proxy as well before continuing! Run /fenvevo setup on " +
            "the proxy and use its link to set up your network. To continue setup on this server " +
            "anyway, run /fenvevo setup again."

    /**
     * Whether any of `spigot.yml`, `config/paper-global.yml` or `paper.yml` in [directory]
     * turns proxy support on.
     */
    fun enabled(directory: File): Boolean =
        enabled(File(directory, "spigot.yml"), "settings.bungeecord") ||
            enabled(File(directory, "config/paper-global.yml"), "proxies.velocity.enabled") ||
            enabled(File(directory, "paper.yml"), "settings.velocity-support.enabled")

    /**
     * A missing file is off without being parsed; the three files are tried in order and the first
     * that is on ends the search.
     */
    private fun enabled(
        file: File,
        path: String,
    ): Boolean {
        if (!file.isFile) return false
        return try {
            // With a default of false, an absent key or a non-boolean value both count as off.
            YamlConfiguration().also { it.load(file) }.getBoolean(path, false)
        } catch (error: Exception) {
            // A file that will not parse counts as off.
            false
        }
    }
}
