package app.fenvevo.bungee

import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function

/**
 * Test double of the installed BungeeCord plug-in's `/fenvevo` command: the runtime wires
 * its runner here by reflection, and tests type at it as the proxy console would.
 */
object FenvevoBungeeCommand {
    @Volatile var run: BiConsumer<Consumer<String>, Array<String>>? = null
    @Volatile var complete: Function<Array<String>, List<String>>? = null

    @JvmStatic
    fun install(runner: BiConsumer<Consumer<String>, Array<String>>?, completer: Function<Array<String>, List<String>>?) {
        run = runner
        complete = completer
    }
}
