package app.fenvevo.mc17.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.mc17.runtime.Arrivals
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Chat
import app.fenvevo.mc17.runtime.Nudge

import java.lang.reflect.Method
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Tells an operator who connects to this proxy that the network has no map yet, by reading who
 * arrived between polls ([Nudge] decides whom to tell).
 *
 * - Velocity is spoken to through [ProxyCommands.Voice].
 * - BungeeCord is spoken to through legacy colour codes, falling back to a plain string.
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
  private val velocity: ProxyCommands.Voice? =
    if (platform == Proxies.VELOCITY) ProxyCommands.Voice(loader) else null
  private val bungee: BungeeVoice? = if (platform == Proxies.BUNGEE) BungeeVoice(loader) else null

  private var explained = false

  /** Sweeps the newcomers and lets [Nudge] tell an operator among them. */
  fun look() { try {
    // Keeps the order online() gave; a UUID seen twice keeps the later player object.
    val byId = LinkedHashMap<UUID, Any>()
    for (player in online()) {
      // A player whose id cannot be read is skipped for this poll.
      val uuid = idOf(player) ?: continue
      byId[uuid] = player
    }

    for (id in arrivals.since(byId.keys)) {
      // An id with no player object from this poll is skipped.
      val player = byId[id] ?: continue
      val said = nudge.consider(id, permitted = { permits(player) }, say = { say(player, it) })
      if (said) debug(logger, "fenvevo: told an operator that this network has no map yet")
    }
  } catch (t: Throwable) {
    // Only the first failure is logged; every later failure on this instance stays silent.
    if (!explained) {
      explained = true
      debug(logger, "fenvevo: could not read who is connected to this proxy ($t)")
    }
  } }

  /**
   * Who is connected, read by name through reflection; each proxy names the call differently.
   */
  @Suppress("UNCHECKED_CAST")
  private fun online(): Collection<Any> {
    val found = when (platform) {
      Proxies.VELOCITY -> Proxies.call(proxy, "getAllPlayers")
      Proxies.BUNGEE -> Proxies.call(proxy, "getPlayers")
      else -> null
    }

    // Anything that is not a collection gives an empty list, and null entries are dropped.
    return (found as? Collection<Any?>)?.filterNotNull() ?: emptyList()
  }

  /** Both proxies name this method the same. */
  private fun idOf(player: Any): UUID? = Proxies.call(player, "getUniqueId") as? UUID

  /**
   * Only a Boolean true grants; null or any other result counts as no permission.
   */
  private fun permits(player: Any): Boolean = Proxies.call(player, "hasPermission", "fenvevo.admin") == true

  /** Speaks through whichever voice this platform has. */
  private fun say(player: Any, message: String) {
    // The return keeps a message from being sent twice; only one voice exists per platform anyway.
    velocity?.let {
      it.send(player, message)
      return
    }
    bungee?.send(player, message)
  }

  /**
   * Lands a message on a BungeeCord player through the legacy colour codes, or as a plain string
   * when the component API cannot be used.
   */
  private class BungeeVoice(private val loader: ClassLoader?) {
    private val fromLegacy: Method? = runCatching {
      val t = Class.forName(TEXT_COMPONENT, false, loader)
      t.getMethod("fromLegacyText", String::class.java)
    }.getOrNull()

    private val sendComponents: Method? = runCatching {
      val base = Class.forName(BASE_COMPONENT, false, loader)
      val sender = Class.forName(SENDER, false, loader)
      // sendMessage(BaseComponent...) takes an array, so a zero-length array supplies its exact
      // parameter type.
      sender.getMethod("sendMessage", java.lang.reflect.Array.newInstance(base, 0).javaClass)
    }.getOrNull()

    private val sendString: Method? = runCatching {
      val sender = Class.forName(SENDER, false, loader)
      sender.getMethod("sendMessage", String::class.java)
    }.getOrNull()

    fun send(player: Any, message: String) {
      // runCatching is inline, so the return below leaves send. A throw or a null from
      // fromLegacyText falls through to the plain string.
      val fromLegacy = fromLegacy
      val sendComponents = sendComponents
      if (fromLegacy != null && sendComponents != null) {
        runCatching {
          val components = fromLegacy.invoke(null, message)
          if (components != null) {
            sendComponents.invoke(player, components)
            return
          }
        }
      }
      // With no string method either, the message is dropped.
      runCatching { sendString?.invoke(player, Chat.plain(message)) }
    }

    private companion object {
      const val TEXT_COMPONENT = "net.md_5.bungee.api.chat.TextComponent"
      const val BASE_COMPONENT = "net.md_5.bungee.api.chat.BaseComponent"
      const val SENDER = "net.md_5.bungee.api.CommandSender"
    }
  }
}
