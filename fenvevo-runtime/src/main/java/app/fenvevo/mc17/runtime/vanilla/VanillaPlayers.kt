package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.PlayerInfo
import app.fenvevo.mc17.protocol.PlayerSource

/**
 * The players on a vanilla-family server, read off its live player list by reflection on the
 * platform thread, and handed out from the last read.
 *
 * Each player is named through its `GameProfile`, placed by the position it carries, and put in the
 * dimension of the level it holds ([LevelIndex]), or in the primary one when that is not known. A
 * player who cannot be placed is listed with the position withheld.
 */
class VanillaPlayers(
    private val worlds: VanillaWorlds,
    private val levels: LevelIndex,
    private val described: String,
    private val logger: (String) -> Unit = {},
) : PlayerSource {
    private val finder = PlayerListFinder()

    /** The players of the last refresh, swapped whole. */
    @Volatile private var current: List<PlayerInfo> = emptyList()

    /** Handed the players of every roster read, as the server holds them. */
    @Volatile private var watcher: ((List<Any>) -> Unit)? = null

    /**
     * The route last logged, null once none was found, so each change of where the roster is read
     * is said once; empty before the first read.
     */
    private var route: String? = ""

    override fun players(): List<PlayerInfo> = current

    fun setWatcher(watcher: ((List<Any>) -> Unit)?) {
        this.watcher = watcher
    }

    /** Reads [server]'s player list again. Runs on the platform thread only. */
    fun refresh(server: Any) {
        val roster = finder.find(server)
        val known = roster as? Roster.Known
        if (known?.route != route) {
            route = known?.route
            debug(
                logger,
                if (known == null) "fenvevo: found no player list on $described"
                else "fenvevo: reading $described's players by ${known.route}",
            )
        }
        if (known == null) {
            current = emptyList()
            return
        }
        current = known.players.mapNotNull(::describe)
        watcher?.invoke(known.players)
    }

    /** One player as the map sees it, or null when its profile gives no name and uuid. */
    private fun describe(player: Any): PlayerInfo? {
        val field = Profiles.fieldOn(player.javaClass) ?: return null
        val profile = runCatching { field.get(player) }.getOrNull() ?: return null
        val shape = Profiles.shapeOf(profile.javaClass) ?: return null
        val name = shape.name(profile) ?: return null
        val uuid = shape.uuid(profile)?.toString() ?: return null
        val at = Positions.of(player) ?: return PlayerInfo.withheld(name, uuid)
        return PlayerInfo(name, uuid, levels.of(player) ?: worlds.primary(), at[0], at[1], at[2])
    }
}
