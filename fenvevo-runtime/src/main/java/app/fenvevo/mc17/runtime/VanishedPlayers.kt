package app.fenvevo.mc17.runtime

import app.fenvevo.mc17.protocol.PlayerInfo
import app.fenvevo.mc17.protocol.PlayerSource

/**
 * Drops the players the probe reports as hidden; a failing probe keeps the
 * player. The source list is returned unchanged when nobody is hidden.
 */
internal class VanishedPlayers(
    private val source: PlayerSource,
    private val probe: (String) -> Boolean,
) : PlayerSource {
    override fun players(): List<PlayerInfo> {
        val players = source.players()
        if (players.isEmpty()) return players
        // Allocated only at the first hidden player; until then the source list is returned as is.
        var visible: ArrayList<PlayerInfo>? = null
        for (index in players.indices) {
            val player = players[index]
            // A probe that throws counts as not hidden, so the player stays.
            val hidden = runCatching { probe(player.name) }.getOrDefault(false)
            if (!hidden) visible?.add(player)
            else {
                // Sized one less because the current player is dropped; earlier players were all
                // visible.
                if (visible == null) visible = ArrayList<PlayerInfo>(players.size - 1).also { values ->
                    for (earlier in 0 until index) values.add(players[earlier])
                }
            }
        }
        return visible ?: players
    }
}
