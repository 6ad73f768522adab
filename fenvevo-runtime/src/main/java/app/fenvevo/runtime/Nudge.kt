package app.fenvevo.runtime

import java.util.UUID

/**
 * Decides if a player should be invited to run `/fenvevo setup`, and what
 * that invitation says. Failing host permission state is treated as
 * "do not nudge".
 */
internal class Nudge(
    private val command: AuthCommand,
) {
    /**
     * True only when the invitation was delivered to player [id].
     *
     * [say] runs only when setup is still needed and [permitted] allows it.
     * A failing [permitted] or [say] counts as false.
     */
    fun consider(id: UUID?, permitted: () -> Boolean, say: (String) -> Unit): Boolean {
        if (id == null) return false
        // Once setup is done, no one is nudged, whatever the permission.
        if (!command.needsSetup()) return false
        // A failing permission check counts as not permitted.
        val permitted = try { permitted() } catch (e: Throwable) { false }
        if (!permitted) return false
        // A failing delivery counts as not delivered.
        return try {
            say(message())
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun message(): String =
        Chat.info("Run /fenvevo setup to finish setting up your map.")
}
