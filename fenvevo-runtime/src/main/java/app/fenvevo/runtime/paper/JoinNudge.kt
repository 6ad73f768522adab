package app.fenvevo.runtime.paper

import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Nudge
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

/**
 * Hands joining players to [Nudge] while the server still needs setup.
 *
 * [Nudge] decides whether a player gets a message. This adapter only supplies what the server offers: the player's
 * `fenvevo.admin` permission, a way to send them a message, and a way to run the check later.
 */
internal class JoinNudge(
    private val command: AuthCommand,
    private val later: (Runnable) -> Unit,
) : Listener {
    private val nudge = Nudge(command)

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        if (!command.needsSetup()) return

        later(Runnable {
            nudge.consider(player.uniqueId, { player.hasPermission("fenvevo.admin") }) { player.sendMessage(it) }
        })
    }
}
