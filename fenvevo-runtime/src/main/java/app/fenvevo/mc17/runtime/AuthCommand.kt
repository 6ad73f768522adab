/*
 * Runs the auth and setup link requests on a background executor, one at a time, and builds the
 * map status text. start claims a shared pending flag, replies at once, then fetches the link
 * through login on chores. The flag is released either when that task ends or when the executor
 * refuses it. The link goes to the logger, and to reply only when a late reply is allowed.
 */
package app.fenvevo.mc17.runtime

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

class AuthCommand(
    private val logger: (String) -> Unit,
    private val chores: Executor,
    private val mapUrl: () -> String? = { UploadHttp.mapUrl },
    private val login: (String) -> Map<*, *> = { mode -> UploadHttp.json("login", mapOf("mode" to mode)) },
) {
    // Both modes share this flag, so a running auth request also blocks setup until it finishes.
    private val pending = AtomicBoolean()

    fun run(canReplyLate: Boolean = true, reply: (String) -> Unit) {
        start("auth", canReplyLate, reply)
    }

    fun runSetup(canReplyLate: Boolean = true, reply: (String) -> Unit) {
        start("setup", canReplyLate, reply)
    }

    private fun start(mode: String, late: Boolean, reply: (String) -> Unit) {
        // compareAndSet checks and claims the flag in one atomic step, so two concurrent callers
        // cannot both start.
        if (!pending.compareAndSet(false, true)) {
            reply(Chat.info("A link request is already running."))
            return
        }
        reply(Chat.info("Getting your link; it will be printed in the server console."))
        try {
            chores.execute {
                try {
                    // A missing or non-string "url" entry throws here and ends up in the catch
                    // below.
                    val url = (login(mode)["url"] as? String) ?: error("missing console link")
                    require(validConsoleURL(url))
                    logger("fenvevo: $url — treat this link as a password")
                    if (late) reply(Chat.info(url))
                } catch (e: Exception) {
                    // Only the exception's class name is logged, never the link.
                    logger("fenvevo: could not request link (${e::class.java.simpleName}); retry /fenvevo setup once connected")
                } finally {
                    // The flag is cleared on success and on failure alike, so later requests can
                    // run.
                    pending.set(false)
                }
            }
        } catch (e: RejectedExecutionException) {
            // A rejected task never runs its finally, so the flag must be released here.
            pending.set(false)
            reply(Chat.info("Fenvevo is busy; try /fenvevo setup again."))
        }
    }

    fun overview(): String =
        "${Chat.info(mapUrl()?.takeIf(::validMapURL)?.let { "Map is at $it" } ?: "Map address is not available yet.")}\n" +
            "${Chat.detail(" - /fenvevo auth to access dashboard")}\n" +
            Chat.detail(" - /fenvevo setup for first time setup")

    fun needsSetup(): Boolean = defaultMapURL(mapUrl())

    companion object {
        const val SITE = "https://mapsite.example"
        const val NAME = "fenvevo"
        const val AUTH = "auth"
        const val SETUP = "setup"
        const val PERMISSION = "fenvevo.admin"
        // For example, "SE" gives ["setup"], and a null partial becomes "" and matches both.
        fun completions(partial: String?): List<String> =
            listOf(AUTH, SETUP).filter { it.startsWith(partial.orEmpty(), ignoreCase = true) }
    }
}
