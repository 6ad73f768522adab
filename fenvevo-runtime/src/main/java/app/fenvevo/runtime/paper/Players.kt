package app.fenvevo.runtime.paper

import app.fenvevo.protocol.PlayerInfo
import app.fenvevo.protocol.PlayerSource
import java.lang.reflect.InvocationTargetException
import org.bukkit.Location
import org.bukkit.entity.Player

/**
 * The online players, read from the Paper API.
 *
 *   - spectators are kept, but as a name and an id with no position;
 *   - players hidden by a vanish plugin are dropped outright.
 *
 * World names are turned into dimensions through [Worlds].
 */
class Players(
    private val worlds: Worlds,
    private val logger: (String) -> Unit = {},
) : PlayerSource {
    // refresh replaces this list whole and players() may read it from another thread; volatile
    // makes each new list visible there at once.
    @Volatile
    private var snapshot: List<PlayerInfo> = emptyList()
    // Each flag lets its message be logged at most once for the life of this instance.
    private var complained = false
    private var complainedModes = false
    private var complainedVanish = false

    override fun players(): List<PlayerInfo> = snapshot

    /**
     * The whole answer to "who is on this server", gathered reflectively.
     *
     * `Server.getOnlinePlayers` is looked up at run time, and its result is read whether it
     * is a [Collection] or an array.
     */
    fun refresh(server: Any) {
        val online =
            try {
                server.javaClass.getMethod("getOnlinePlayers").invoke(server)
            } catch (t: Throwable) {
                // Without a player list, the rest keeps running.
                complain("could not read this server's player list: ${(t as? InvocationTargetException)?.cause ?: t}")
                // Returning here leaves the previous snapshot in place, so players() keeps
                // answering with the last list that was read.
                return
            }
        val each: Collection<*> =
            when (online) {
                is Collection<*> -> online
                is Array<*> -> online.asList()
                else -> {
                    complain("this server's player list is a ${online?.javaClass?.name}, which is neither a collection nor an array")
                    return
                }
            }

        val out = ArrayList<PlayerInfo>(each.size)
        var hidden = 0
        for (entry in each) {
            // Entries that are not a Player are skipped but still count in each.size, so they push
            // toward the "none could be read" warning.
            val player = entry as? Player ?: continue
            try {
                // Vanish is checked before game mode, so a vanished spectator is dropped, not kept
                // as a withheld entry.
                if (vanished(player, each)) {
                    hidden++
                    continue
                }
                if (spectating(player)) {
                    out.add(PlayerInfo.withheld(player.name, player.uniqueId.toString()))
                } else {
                    val location: Location = player.location
                    out.add(
                        PlayerInfo(
                            name = player.name,
                            uuid = player.uniqueId.toString(),
                            dimension = worlds.dimensionOf(player.world.name),
                            x = location.x,
                            y = location.y,
                            z = location.z,
                        ),
                    )
                }
            } catch (t: Throwable) {
                // One player that cannot be read is no reason to skip the rest.
            }
        }
        // An empty map on a populated server is indistinguishable from a working server
        // with nobody home, so this is the one answer that must be allowed to say so.
        if (out.isEmpty() && each.size > hidden) {
            complain("this server has ${each.size} players online and none of them could be read")
        }
        // An empty result still replaces the old list, so players who have left are not shown.
        snapshot = out
    }

    /**
     * Two ways to be hidden: a `vanished` metadata mark, or no other online player
     * being able to see the player through `Player.canSee`. The count guards the second:
     * alone on a server, a player is not counted as hidden.
     *
     * Metadata that cannot be read counts as not marked, and a `canSee` that cannot be
     * read counts as visible.
     */
    private fun vanished(
        player: Player,
        everybody: Collection<*>,
    ): Boolean = markedVanished(player) || nobodyCanSee(player, everybody)

    private fun markedVanished(player: Player): Boolean =
        try {
            // Metadata may come from several plugins; any one true value marks the player, and
            // null entries are ignored.
            player.getMetadata(VANISHED).any { it != null && it.asBoolean() }
        } catch (t: Throwable) {
            sayVanishIsUnreadable("player metadata", t)
            false
        }

    private fun nobodyCanSee(
        player: Player,
        everybody: Collection<*>,
    ): Boolean {
        var viewers = 0
        for (entry in everybody) {
            val viewer = entry as? Player ?: continue
            // Identity, not equality: the player never counts as their own viewer.
            if (viewer === player) continue
            viewers++
            val seen =
                try {
                    viewer.canSee(player)
                } catch (t: Throwable) {
                    // An unreadable answer counts as visible.
                    sayVanishIsUnreadable("`canSee`", t)
                    true
                }
            if (seen) return false
        }
        // With two online and the other unable to see, this is true; alone, viewers stays 0 and
        // the player stays visible.
        return viewers > 0
    }

    private fun sayVanishIsUnreadable(
        what: String,
        cause: Throwable,
    ) {
        // Metadata and canSee share this flag, so only the first unreadable source is reported.
        if (complainedVanish) return
        complainedVanish = true
        logger(
            "fenvevo: could not read this server's $what" +
                ", so a player hidden by a vanish plugin will be shown on the map like anybody else: $cause",
        )
    }

    /** Whether the player's game mode is `SPECTATOR`. */
    private fun spectating(player: Player): Boolean =
        try {
            player.gameMode?.name == SPECTATOR
        } catch (t: Throwable) {
            // An unreadable mode counts as not spectating.
            if (!complainedModes) {
                complainedModes = true
                logger(
                    "fenvevo: could not read this server's game modes" +
                        ", so a player in spectator mode will be shown on the map like anybody else: $t",
                )
            }
            false
        }

    // Read failures and the empty-result warning share this flag, so after any one of them the
    // others are never logged.
    private fun complain(message: String) {
        if (complained) return
        complained = true
        logger("fenvevo: $message")
    }

    private companion object {
        const val SPECTATOR = "SPECTATOR"

        /** The metadata key a vanished player is marked with. */
        const val VANISHED = "vanished"
    }
}
