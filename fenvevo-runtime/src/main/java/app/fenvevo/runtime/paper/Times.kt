package app.fenvevo.runtime.paper

import app.fenvevo.protocol.TimeInfo
import app.fenvevo.protocol.TimeSource
import org.bukkit.Server
import org.bukkit.World

/**
 * Reads the clock out of Paper/Bukkit world objects.
 *
 * Per world, this reads:
 *
 *   - `world.fullTime`;
 *   - whether the clock advances, from the `doDaylightCycle` gamerule;
 *   - whether the time is fixed, from `isFixedTime` where the build has it, or a
 *     NETHER/THE_END environment otherwise.
 */
class Times(private val worlds: Worlds) : TimeSource {
    /**
     * times() may read this from another thread; volatile makes each replaced list visible there.
     */
    @Volatile
    private var snapshot: List<TimeInfo> = emptyList()

    override fun times(): List<TimeInfo> = snapshot

    fun refresh(server: Server) {
        val out = ArrayList<TimeInfo>()

        for (world in server.worlds) {
            try {
                val dimension = worlds.dimensionOf(world.name)
                // cyclingOf and fixedOf catch their own errors, so only dimensionOf or fullTime
                // can make a world drop out.
                out.add(TimeInfo(dimension, world.fullTime, cyclingOf(world), fixedOf(world)))
            } catch (t: Throwable) {
                // One unreadable world is skipped; the rest are still read.
            }
        }

        // The list is replaced even when empty, so a world that fails now vanishes instead of
        // keeping stale time.
        snapshot = out
    }

    /** Whether the clock advances, as far as this world's freeze gamerule says. */
    private fun cyclingOf(world: World): Boolean =
        try {
            // Only "false", in any case, stops the clock; an absent rule is on.
            world.getGameRuleValue("doDaylightCycle")?.equals("false", ignoreCase = true) != true
        } catch (t: Throwable) {
            // An unreadable rule counts as a running clock.
            true
        }

    /**
     * Whether the time is fixed for this world: Paper's own answer when its build
     * has one, the environment when it does not.
     */
    private fun fixedOf(world: World): Boolean =
        try {
            val paper = try {
                // A result that is not a Boolean also becomes null, so the environment decides
                // then too.
                world.javaClass.getMethod("isFixedTime").invoke(world) as? Boolean
            } catch (t: Throwable) {
                // No such method: the environment answers.
                null
            }
            paper ?: (world.environment.name == "NETHER" || world.environment.name == "THE_END")
        } catch (t: Throwable) {
            // An unreadable environment counts as a clock that is not fixed.
            false
        }
}
