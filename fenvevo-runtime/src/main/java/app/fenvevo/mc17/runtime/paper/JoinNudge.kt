package app.fenvevo.mc17.runtime.paper

import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Nudge
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent

/**
 * While setup is still needed, hands each joining player to [Nudge]
 * through [later], with whether they hold `fenvevo.admin` and a way to
 * message them.
 */
internal class JoinNudge(
    private val command: AuthCommand,
    private val later: (Runnable) -> Unit,
) : Listener {
    private val nudge = Nudge(command)

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player
        // The setup check runs at join time, so nothing is scheduled once setup is done.
        if (!command.needsSetup()) return
        // The permission check and the message are lambdas, so they run only when Nudge calls
        // them, not at join.
        later(Runnable {
            nudge.consider(
                player.uniqueId,
                { player.hasPermission("fenvevo.admin") },
                { player.sendMessage(it) },
            )
        })
    }
}
