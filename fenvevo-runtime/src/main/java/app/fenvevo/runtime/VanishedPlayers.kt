package app.fenvevo.runtime

import app.fenvevo.protocol.PlayerInfo
import app.fenvevo.protocol.PlayerSource

/** Removes players the probe reports as hidden; a failing probe leaves the player listed. */
class VanishedPlayers(
    private val source: PlayerSource,
    private val probe: (String) -> Boolean,
) : PlayerSource {
    /**
     * The copy is started only at the first hidden player, seeded with those before it; with none
     * hidden the source list is returned. For [a, b, c] with b hidden the result is [a, c].
     */
    override fun players() = source.players().let { players ->
        var out: ArrayList<PlayerInfo>? = null
        players.forEachIndexed { index, player ->
            val hidden = runCatching { probe(player.name) }.getOrDefault(false)
            if (!hidden) out?.add(player)
            else if (out == null) out = ArrayList<PlayerInfo>(players.size - 1).apply {
                players.subList(0, index).forEach { add(it) }
            }
        }
        out ?: players
    }
}
