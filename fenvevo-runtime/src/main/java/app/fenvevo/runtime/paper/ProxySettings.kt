/*
 * Reads proxy settings from the server's YAML files under the game directory. `keys` collects
 * forwarding secrets from Paper's Velocity settings and BungeeGuard. `enabled` reports whether any
 * of Spigot's BungeeCord or Paper's Velocity switches is on. A missing, unreadable or malformed
 * file is never an error: it counts as off and adds no secrets.
 */
package app.fenvevo.runtime.paper

import org.bukkit.configuration.file.YamlConfiguration
import java.io.File

/**
 * Proxy forwarding settings read out of the server's own configuration files.
 */
object ProxySettings {
    /**
     * The warning shown once when /fenvevo setup is run on a server whose
     * configuration says it is behind a proxy.
     */
    const val REMINDER =
        "Are you running this server as part of a network? " +
            "Install Fenvevo on your BungeeCord/Waterfall/Velocity proxy as well before continuing! " +
            "Run /fenvevo setup on the proxy and use its link to set up your network. " +
            "To continue setup on this server anyway, run /fenvevo setup again."

    /** Forwarding secrets from Paper's Velocity settings and BungeeGuard, as UTF-8 bytes. */
    fun keys(directory: File): List<ByteArray> {
        // Velocity secrets are added first and BungeeGuard tokens after them; duplicates are kept,
        // so the environment secret is added twice when both Paper files enable forwarding.
        val secrets = mutableListOf<String>()

        // Paper's Velocity forwarding secret, in the newer and the older config file.
        // Only read while forwarding is enabled; a non-empty PAPER_VELOCITY_SECRET
        // takes the place of the configured secret.
        listOf(
            "config/paper-global.yml" to "proxies.velocity",
            "paper.yml" to "settings.velocity-support"
        ).forEach { (name, section) ->
            val file = File(directory, name)
            if (!file.isFile) return@forEach
            try {
                val config = YamlConfiguration()
                config.load(file)

                // A missing key reads as false. For example, if PAPER_VELOCITY_SECRET is set to an
                // empty string, `ifEmpty` turns it into null and the file's `secret` is used
                // instead.
                if (config.getBoolean("$section.enabled", false)) {
                    (System.getenv("PAPER_VELOCITY_SECRET")?.ifEmpty { null } ?: config.getString("$section.secret"))
                        ?.let(secrets::add)
                }
            } catch (e: Exception) {
            }
        }

        // BungeeGuard tokens, only while BungeeCord forwarding is enabled in spigot.yml.
        val guard = File(directory, "plugins/BungeeGuard/config.yml")
        // BungeeGuard tokens are read only when both the token file exists and spigot.yml has
        // `settings.bungeecord` on.
        if (
            guard.isFile &&
            enabled(File(directory, "spigot.yml"), "settings.bungeecord")
        ) {
            try {
                val config = YamlConfiguration()
                config.load(guard)
                // A missing `allowed-tokens` list adds nothing. A 3-character token is later
                // dropped by the length filter, while a 12-character one is kept.
                secrets.addAll(config.getStringList("allowed-tokens"))
            } catch (e: Exception) {
            }
        }

        // Drop short secrets and the BungeeGuard placeholder.
        return secrets
            .filter { it.length >= 12 && it != "YOUR_TOKEN_HERE" }
            .map { it.toByteArray() }
    }

    /** True when the server's own configuration says it joins a network. */
    fun enabled(directory: File): Boolean =
        enabled(File(directory, "spigot.yml"), "settings.bungeecord") ||
            enabled(File(directory, "config/paper-global.yml"), "proxies.velocity.enabled") ||
            enabled(File(directory, "paper.yml"), "settings.velocity-support.enabled")

    /**
     * Returns false for a missing file, a parse failure or a missing key, so callers need no error
     * handling.
     */
    private fun enabled(file: File, path: String): Boolean {
        if (!file.isFile) return false
        return try {
            val config = YamlConfiguration()
            config.load(file)
            config.getBoolean(path, false)
        } catch (e: Exception) {
            false
        }
    }
}
