package app.fenvevo.mc17.runtime

import java.util.UUID

class Nudge(
    private val command: AuthCommand
) {
    fun message(): String = Chat.info("Run /fenvevo setup to finish setting up your map.")

    /** Sends the nudge to an authorized player and reports whether it was sent. */
    fun consider(id: UUID?, permitted: () -> Boolean, say: (String) -> Unit): Boolean {
        if (id == null || !command.needsSetup()) return false
        // A permission check that throws counts as not permitted.
        if (runCatching(permitted).getOrDefault(false) == false) return false
        // If say throws, the nudge is reported as not sent.
        return runCatching {
            say(message())
            true
        }.getOrDefault(false)
    }
}
