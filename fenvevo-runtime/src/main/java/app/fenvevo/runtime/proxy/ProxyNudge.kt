package app.fenvevo.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.runtime.Arrivals
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Chat
import app.fenvevo.runtime.Nudge
import java.util.UUID

/**
 * Tells operators who connect to this proxy that this network has no map yet.
 *
 * The check runs from the platform's periodic task rather than from an event listener.
 */
internal class ProxyNudge(
    command: AuthCommand,
    private val platform: String,
    private val proxy: Any,
    private val logger: (String) -> Unit,
    loader: ClassLoader? = ProxyNudge::class.java.classLoader,
) {
    private val nudge = Nudge(command)
    private val arrivals = Arrivals()
    /**
     * At most one of the two voices is built, picked by platform; any other platform leaves both
     * null, so say sends nothing.
     */
    private val velocity = if (platform == Proxies.VELOCITY) ProxyCommands.Voice(loader) else null
    private val bungee = if (platform == Proxies.BUNGEE) BungeeVoice(loader) else null
    private var explained = false

    /**
     * Looks at the players who arrived since the last look and lets [Nudge] decide whom to tell,
     * checking each one's permission and speaking to them through this platform's voice.
     */
    fun look() {
        try {
            // Keyed by id so a player whose id cannot be read is skipped, and a repeated id keeps
            // the last player seen.
            val byId = LinkedHashMap<UUID, Any>()
            for (player in online()) idOf(player)?.let { byId[it] = player }
            for (id in arrivals.since(byId.keys)) {
                // An arrival that is no longer online is skipped.
                val player = byId[id] ?: continue
                val said = nudge.consider(id,
                                          { permits(player) },
                                          { say(player, it) })
                if (said) debug(logger, "fenvevo: told an operator that this network has no map yet")
            }
        } catch (t: Throwable) {
            // Reported once, then quiet.
            if (!explained) {
                // Never reset, so only the first failure is logged.
                explained = true
                debug(logger, "fenvevo: could not read who is connected to this proxy (${t})")
            }
        }
    }

    /**
     * An unknown platform or a result that is not a collection gives an empty list, and null
     * entries are dropped.
     */
    private fun online(): Collection<Any> = when (platform) {
        Proxies.VELOCITY -> Proxies.call(proxy, "getAllPlayers") as? Collection<*>
        Proxies.BUNGEE -> Proxies.call(proxy, "getPlayers") as? Collection<*>
        else -> null
    }?.filterNotNull() ?: emptyList()

    private fun idOf(player: Any): UUID? = Proxies.call(player, "getUniqueId") as? UUID

    /**
     * A permission check that answers anything but true counts as no.
     */
    private fun permits(player: Any): Boolean =
        Proxies.call(player, "hasPermission", "fenvevo.admin") == true

    private fun say(player: Any, message: String) {
        // The return keeps a player from being spoken to twice.
        velocity?.let { it.send(player, message); return }
        bungee?.send(player, message)
    }

    /**
     * Sends chat to a BungeeCord player reflectively: as components built from legacy text when
     * those methods exist, and as plain text otherwise.
     */
    private class BungeeVoice(private val loader: ClassLoader?) {
        /**
         * These lookups run once per instance; any failure leaves the method null and decides
         * which path send takes.
         */
        private val fromLegacy: java.lang.reflect.Method? = try {
            val c = Class.forName(TEXT_COMPONENT, false, loader)
            c.getMethod("fromLegacyText", String::class.java)
        } catch (_: Throwable) { null }
        private val sendComponents: java.lang.reflect.Method? = try {
            val base = Class.forName(BASE_COMPONENT, false, loader)
            val c = Class.forName(SENDER, false, loader)
            // The component form of sendMessage takes an array of BaseComponent, so its class
            // comes from a zero-length array.
            c.getMethod("sendMessage", java.lang.reflect.Array.newInstance(base, 0).javaClass)
        } catch (_: Throwable) { null }
        private val sendString: java.lang.reflect.Method? = try {
            val c = Class.forName(SENDER, false, loader)
            c.getMethod("sendMessage", String::class.java)
        } catch (_: Throwable) { null }

        fun send(player: Any, message: String) {
            val fromLegacy = fromLegacy
            val sendComponents = sendComponents
            if (fromLegacy != null && sendComponents != null) {
                try {
                    val comps = fromLegacy.invoke(null, message)
                    // A null result falls through to plain text.
                    if (comps != null) { sendComponents.invoke(player, comps); return }
                } catch (_: Throwable) {
                    // The colored line could not be made; fall back to plain text.
                }
            }
            // With no string method nothing is sent, and errors are dropped.
            try { sendString?.invoke(player, Chat.plain(message)) } catch (_: Throwable) { }
        }

        private companion object {
            const val TEXT_COMPONENT = "net.md_5.bungee.api.chat.TextComponent"
            const val BASE_COMPONENT = "net.md_5.bungee.api.chat.BaseComponent"
            const val SENDER = "net.md_5.bungee.api.CommandSender"
        }
    }
}
