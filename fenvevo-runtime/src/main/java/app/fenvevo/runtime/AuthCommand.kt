/*
 * Handles the fenvevo command: run and runSetup ask the uploader, on the chores executor, for a
 * one-time login URL in auth or setup mode. The URL is logged to the console and optionally sent
 * back to the caller. The pending flag allows only one request at a time. overview and needsSetup
 * read the map URL through the injected supplier, and completions serves tab completion.
 */
package app.fenvevo.runtime

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/** Requests one-time login links from the uploader and reports the map address. */
class AuthCommand(
    private val logger: (String) -> Unit,
    private val chores: Executor,
    private val mapUrl: () -> String? = { UploadHttp.mapUrl },
    private val login: (String) -> Map<*, *> = { UploadHttp.json("login", mapOf("mode" to it)) },
) {
    // True from a successful claim in start until the submitted task finishes or its submission is
    // rejected.
    private val pending = AtomicBoolean()

    /** Starts one link request and reports an overlap instead of queueing a duplicate. */
    fun run(canReplyLate: Boolean = true, deliver: (String) -> Unit) = start(AUTH, canReplyLate, deliver)

    /** Starts a link request in setup mode. */
    fun runSetup(canReplyLate: Boolean = true, deliver: (String) -> Unit) = start(SETUP, canReplyLate, deliver)

    private fun start(mode: String, late: Boolean, reply: (String) -> Unit) {
        // compareAndSet checks and claims in one atomic step, so of two racing callers only one
        // starts a request.
        if (!pending.compareAndSet(false, true)) {
            reply(Chat.info("A link request is already running."))
            return
        }
        reply(Chat.info("Getting your link; it will be printed in the server console."))
        try {
            chores.execute {
                try {
                    // A missing or non-string url field, or a URL failing validConsoleURL, throws
                    // into the catch below, which logs only the exception's class name.
                    val url = login(mode)["url"] as? String ?: error("missing console link")
                    require(validConsoleURL(url))
                    logger("fenvevo: $url \u2014 treat this link as a password")
                    // When late is false the link reaches only the console log.
                    if (late) reply(Chat.info(url))
                } catch (e: Exception) {
                    logger("fenvevo: could not request link (${e.javaClass.simpleName}); retry /fenvevo $SETUP once connected")
                } finally {
                    // Cleared in finally so a failed request still frees the slot.
                    pending.set(false)
                }
            }
        } catch (_: RejectedExecutionException) {
            // The task never ran, so its finally block cannot clear the flag; it is cleared here
            // instead.
            pending.set(false)
            reply(Chat.info("Fenvevo is busy; try /fenvevo $SETUP again."))
        }
    }

    /** Summarises the map address and the available subcommands. */
    fun overview(): String {
        // An address failing validMapURL is reported as not available.
        val address = mapUrl()?.takeIf(::validMapURL)
        return Chat.info(address?.let { "Map is at $it" } ?: "Map address is not available yet.") + "\n" +
            Chat.detail(" - /$NAME $AUTH to access dashboard") + "\n" +
            Chat.detail(" - /$NAME $SETUP for first time setup")
    }

    /** True while the map URL is still the default one. */
    fun needsSetup(): Boolean = defaultMapURL(mapUrl())

    companion object {
        const val SITE = "https://mapsite.example"
        const val NAME = "fenvevo"
        const val AUTH = "auth"
        const val SETUP = "setup"
        const val PERMISSION = "fenvevo.admin"
        // Matching ignores case, and a null partial lists both subcommands.
        fun completions(partial: String?) =
            listOf(AUTH, SETUP).filter { it.startsWith(partial.orEmpty(), true) }
    }
}
