package app.fenvevo.bungee

import net.md_5.bungee.api.CommandSender
import net.md_5.bungee.api.chat.TextComponent
import net.md_5.bungee.api.plugin.Command
import net.md_5.bungee.api.plugin.TabExecutor
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function

/**
 * The /fenvevo command on the BungeeCord family.
 *
 * It forwards to the runner and completer handed over by [install]; until then it
 * answers that Fenvevo is still starting and completes nothing.
 */
class FenvevoBungeeCommand : Command(NAME, PERMISSION), TabExecutor {

    override fun execute(sender: CommandSender, args: Array<String>) {
        // Read once into a local, so a concurrent install(null, …) cannot empty it between the
        // check and the call.
        val runner = run
        if (runner == null) {
            reply(sender, "Fenvevo is still starting up on this proxy. Try again in a moment.")
            return
        }
        // The runner gets its own copy of the arguments rather than the proxy's array.
        runner.accept(Consumer { message -> reply(sender, message) }, args.copyOf())
    }

    override fun onTabComplete(sender: CommandSender, args: Array<String>): Iterable<String> {
        val completer = complete ?: return emptyList()
        // Completions are withheld from senders lacking PERMISSION, and a failing completer yields
        // none instead of an error.
        if (!hasPermission(sender)) return emptyList()
        return try {
            completer.apply(args.copyOf())
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /** A permission check that throws counts as denied. */
    override fun hasPermission(sender: CommandSender): Boolean =
        try {
            sender.hasPermission(PERMISSION)
        } catch (_: Throwable) {
            false
        }

    private fun reply(sender: CommandSender, message: String) {
        try {
            // fromLegacyText turns § colour codes into components; if that fails, the plain string
            // is sent instead.
            sender.sendMessage(*TextComponent.fromLegacyText(message))
        } catch (_: Throwable) {
            try {
                sender.sendMessage(message)
            } catch (_: Throwable) {
                // A sender that cannot be messaged has nowhere to be told.
            }
        }
    }

    companion object {
        /** One permission for the whole command. */
        const val PERMISSION = "fenvevo.admin"

        const val NAME = "fenvevo"

        /**
         * Volatile so an install from another thread is seen by command threads. The two fields
         * are set separately, so a caller may briefly see the new runner with the old completer.
         */
        @Volatile private var run: BiConsumer<Consumer<String>, Array<String>>? = null
        @Volatile private var complete: Function<Array<String>, List<String>>? = null

        /** Wires the command to its runner and completer. */
        @JvmStatic
        fun install(
            runner: BiConsumer<Consumer<String>, Array<String>>?,
            completer: Function<Array<String>, List<String>>?,
        ) {
            // Passing null unwires the command, and execute then replies that Fenvevo is still
            // starting.
            run = runner
            complete = completer
        }
    }
}
