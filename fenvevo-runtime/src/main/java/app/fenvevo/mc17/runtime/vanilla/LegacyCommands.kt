package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Chat
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

/**
 * Registers the `/fenvevo` command on servers with the old `ICommand` API: it
 * builds a proxy command whose execution calls [AuthCommand.run] and registers it
 * through the server's command manager.
 *
 * The command, sender and manager types are found by name where the game keeps
 * its names, and by shape otherwise; everything is reached reflectively.
 */
object LegacyCommands {

    fun register(server: Any, command: AuthCommand, logger: (String) -> Unit): Boolean {
        // Names are tried first, and the search by shape is used only when they fail.
        val seat = byName(server, logger) ?: byShape(server, logger) ?: return false
        return try {
            // One `Voice` is built per registration and shared by every call to the command.
            val voice = Voice(seat.sender, server)
            // Missing permission or reply methods are reported at registration rather than on each
            // use.
            voice.explain(logger)
            seat.register.invoke(seat.manager, proxy(seat.command, seat.sender, server, voice, command, logger))
            true
        } catch (e: Throwable) {
            logger("fenvevo: could not register /fenvevo auth on this server ($e)")
            false
        }
    }

    /** Finds the command types by their names and the manager on the server. */
    private fun byName(server: Any, logger: (String) -> Unit): Seat? {
        val loader = server.javaClass.classLoader
        val commandType = classOrNull(ICOMMAND, loader) ?: return null
        val senderType = classOrNull(SENDER, loader) ?: return null
        val managerType = classOrNull(MANAGER, loader) ?: return null
        val manager = find(server, managerType) ?: return null
        // Overloaded or missing register methods both count as unrecognised.
        val register = manager.javaClass.methods.singleOrNull {
            !Modifier.isStatic(it.modifiers) && it.parameterTypes.size == 1 && it.parameterTypes[0] == commandType
        } ?: run {
            logger(
                "fenvevo: this server's command manager (${manager.javaClass.name}) has no register method " +
                    "Fenvevo recognises, so /fenvevo auth is not available on it",
            )
            return null
        }
        return Seat(commandType, senderType, manager, register)
    }

    /**
     * Where nothing goes by name: the command is an interface shaped like one, the
     * sender is the one interface a command takes and the server implements, and
     * the manager is whatever object under the server takes a command in.
     */
    private fun byShape(server: Any, logger: (String) -> Unit = {}): Seat? {
        val found = mutableListOf<Seat>()
        Reflect.walk(server, MAX_DEPTH) { candidate ->
            for (method in candidate.javaClass.methods) {
                if (Modifier.isStatic(method.modifiers) || method.parameterTypes.size != 1) continue
                val command = method.parameterTypes[0]
                // An object that is itself a command is skipped, so a command's own methods that
                // take another command are never read as a register method.
                if (!looksLikeCommand(command) || command.isInstance(candidate)) continue
                // A register method may return nothing or hand back the command it registered.
                if (method.returnType != Void.TYPE && method.returnType != command) continue
                val sender = senderTypeOf(command, server) ?: continue
                // The walk can reach the same manager by several paths. Each manager and command
                // pair is counted once, keeping the first method found.
                if (found.none { it.command == command && it.manager === candidate }) {
                    found += Seat(command, sender, candidate, method)
                }
            }
            // Returning true would stop the walk.
            false // keep walking so every candidate is collected
        }
        // With no candidates or with several, nothing is registered rather than guessing.
        if (found.size != 1) {
            debug(logger, "fenvevo: no single command manager on this server (${found.size} candidates)")
            return null
        }
        val seat = found[0]
        debug(
            logger,
            "fenvevo: command manager found by shape: ${seat.manager.javaClass.name}.${seat.register.name}(${seat.command.name})",
        )
        return seat
    }

    /**
     * A command is a `Comparable` interface with a no-argument `String` method, a
     * method returning a `List` and a method returning a `boolean`.
     */
    private fun looksLikeCommand(type: Class<*>): Boolean {
        if (!type.isInterface) return false
        // `Comparable` is itself an interface assignable to `Comparable`, so it is ruled out
        // first.
        if (type == Comparable::class.java) return false
        if (!Comparable::class.java.isAssignableFrom(type)) return false
        val methods = type.methods
        if (methods.none { it.returnType == String::class.java && it.parameterTypes.isEmpty() }) return false
        if (methods.none { List::class.java.isAssignableFrom(it.returnType) }) return false
        return methods.any { it.returnType == Boolean::class.javaPrimitiveType }
    }

    /** The single interface among a command's parameter types, other than the command, that the server implements. */
    private fun senderTypeOf(command: Class<*>, server: Any): Class<*>? {
        // Parameter types are gathered from every method of the command, each type once.
        val candidates = command.methods
            .flatMap { it.parameterTypes.toList() }
            .distinct()
            .filter { it.isInterface && it != command && it.isInstance(server) }
        return candidates.singleOrNull()
    }

    private fun proxy(
        commandType: Class<*>,
        senderType: Class<*>,
        server: Any,
        voice: Voice,
        command: AuthCommand,
        logger: (String) -> Unit,
    ): Any {
        val loader = commandType.classLoader
        // The proxy is defined in the command type's own loader so the server can see the
        // interface it implements.
        return Proxy.newProxyInstance(loader, arrayOf(commandType)) { proxy, method, args ->
            val returns = method.returnType
            val takes = method.parameterTypes
            when {
                // Object methods are answered by name before the shape rules run. Otherwise
                // `toString`, a no-argument String method, would answer "fenvevo".
                method.name == "toString" -> "fenvevo-command"
                method.name == "hashCode" -> System.identityHashCode(proxy)
                method.name == "equals" -> proxy === args?.get(0)
                // Every other command compares equal to this one.
                method.name == "compareTo" -> 0

                // getCommandName / getName
                returns == String::class.java && takes.isEmpty() -> "fenvevo"

                // getCommandUsage / getUsage
                returns == String::class.java -> "/fenvevo <setup|auth>"

                // getTabCompletionOptions / getAliases
                List::class.java.isAssignableFrom(returns) && takes.any { it == STRINGS } ->
                    completions(senderIn(args, senderType), stringsIn(args), voice)
                List::class.java.isAssignableFrom(returns) -> emptyList<String>()

                // isUsernameIndex
                returns == Boolean::class.javaPrimitiveType && takes.any { it == STRINGS } -> false

                // canUseCommand(sender) -- a permission level here, not an opinion per command
                returns == Boolean::class.javaPrimitiveType -> allowed(senderIn(args, senderType), voice)

                // execute(sender, args)
                returns == Void.TYPE && takes.any { it == STRINGS } -> {
                    run(senderIn(args, senderType), stringsIn(args), server, voice, command, logger)
                    null
                }

                else -> null
            }
        }
    }

    private fun run(
        sender: Any?,
        arguments: Array<Any?>?,
        server: Any,
        voice: Voice,
        command: AuthCommand,
        logger: (String) -> Unit,
    ) {
        // Permission is checked again at execution, whether or not the server asked first.
        if (sender == null || !allowed(sender, voice)) return
        val reply: (String) -> Unit = reply@{ message ->
            try {
                // The server itself as sender means the console.
                if (sender === server) {
                    // The console gets plain text, one line at a time, through its
                    // own reply when it has one and the log otherwise.
                    Chat.plain(message).split('\n').forEach { line ->
                        if (voice.canSpeak()) {
                            voice.send(sender, line)
                        } else {
                            // Without a reply method, console lines go to the logger.
                            logger(line)
                        }
                    }
                } else {
                    voice.send(sender, message)
                }
            } catch (e: Throwable) {
                logger("fenvevo: a /fenvevo reply could not be sent ($e)")
            }
        }
        // Clickable output is offered only when a reply method and a component constructor were
        // both found.
        val supportsClick = voice.canSpeak()
        // The first argument is matched ignoring case, so "/fenvevo AUTH" runs auth. A missing,
        // non-String or unknown first argument shows the overview.
        when (arguments?.firstOrNull()?.let { it as? String }?.equals(other = "auth", ignoreCase = true)) {
            true -> command.run(supportsClick, reply)
            else -> when (arguments?.firstOrNull()?.let { it as? String }?.equals(other = "setup", ignoreCase = true)) {
                true  -> command.runSetup(supportsClick, reply)
                else  -> reply(command.overview())
            }
        }
    }

    private fun completions(sender: Any?, arguments: Array<Any?>?, voice: Voice): List<String> =
        if (sender == null || !allowed(sender, voice)) emptyList()
        else if (arguments != null && arguments.size == 1) AuthCommand.completions(arguments[0] as? String)
        else emptyList()

    private fun allowed(sender: Any?, voice: Voice): Boolean {
        sender ?: return false
        // Refused when no permission check was recognised. Level 4 is the highest
        // operator level, so the command stays out of ordinary players' hands.
        val method = voice.permission ?: return false
        return try {
            // The check is called with level 4 and the command name. A non-Boolean result or any
            // exception refuses.
            method.invoke(sender, OPERATOR_LEVEL, "fenvevo") as? Boolean ?: false
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * The sender is the last argument of the sender type. The argument array must be exactly
     * `String[]`.
     */
    private fun senderIn(args: Array<Any?>?, senderType: Class<*>): Any? = args?.lastOrNull { senderType.isInstance(it) }
    private fun stringsIn(args: Array<Any?>?): Array<Any?>? = args?.firstOrNull { it is Array<*> && it.javaClass == STRINGS } as? Array<Any?>

    /** The sender interface on this loader, or null where the game has none by that name. */
    internal fun senderTypeOn(loader: ClassLoader?): Class<*>? = classOrNull(SENDER, loader)

    /** A walk shaped for "find the first object standing in this role". */
    private fun find(root: Any, type: Class<*>): Any? {
        var found: Any? = null
        // The walk stops at the first match, so the result is the first in walk order.
        Reflect.walk(root, MAX_DEPTH) { candidate ->
            if (type.isInstance(candidate)) {
                found = candidate
                true
            } else {
                false
            }
        }
        return found
    }

    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        try {
            // Classes are loaded without running their static initialisers.
            Class.forName(name, false, loader)
        } catch (e: Throwable) {
            null
        }

    /**
     * How to speak on this server, found once: a permission check, a reply method
     * that takes a chat component, and a constructor that builds that component
     * from a string.
     */
    class Voice(senderType: Class<*>, server: Any) {
        private val senderName = senderType.name
        /**
         * Two matching methods leave this null, and then every sender is refused.
         */
        val permission: Method? = senderType.methods.singleOrNull {
            it.returnType == Boolean::class.javaPrimitiveType &&
                it.parameterTypes.size == 2 &&
                it.parameterTypes[0] == Int::class.javaPrimitiveType &&
                it.parameterTypes[1] == String::class.java
        }
        /**
         * Zero or several candidates leave this null, so `canSpeak` is false and the console falls
         * back to the log.
         */
        private val reply: Method? = senderType.methods.singleOrNull {
            it.returnType == Void.TYPE && it.parameterTypes.size == 1 && !it.parameterTypes[0].isPrimitive
        }
        /** Looked up on first use. */
        private val component: Constructor<*>? by lazy {
            // The walk for an example component runs only when a reply method exists and the
            // component is first needed.
            reply?.parameterTypes?.getOrNull(0)?.let { takes ->
                named(takes, server.javaClass.classLoader) ?: byExample(takes, server)
            }
        }
        fun canSpeak() = reply != null && component != null

        /** A component class known by name, when the game keeps its names. */
        private fun named(takes: Class<*>, loader: ClassLoader?): Constructor<*>? {
            for (name in COMPONENTS) {
                val component = classOrNull(name, loader) ?: continue
                // The component must fit the reply method's parameter, or the reply call would
                // reject it.
                if (!takes.isAssignableFrom(component)) continue
                component.stringConstructor()?.let { return it }
            }
            return null
        }

        /**
         * Otherwise the class of the first object reachable from the server that is
         * of the reply's type and can be built from a string.
         */
        private fun byExample(takes: Class<*>, server: Any): Constructor<*>? {
            var found: Constructor<*>? = null
            Reflect.walk(server, COMPONENT_DEPTH) { node ->
                if (!takes.isInstance(node)) return@walk false
                // Nodes without a String constructor are passed over and the walk goes on.
                val constructor = node.javaClass.stringConstructor() ?: return@walk false
                found = constructor
                true
            }
            return found
        }

        private fun Class<*>.stringConstructor(): Constructor<*>? =
            try {
                getConstructor(String::class.java)
            } catch (e: Throwable) {
                null
            }

        fun explain(logger: (String) -> Unit) {
            if (permission == null) logger("fenvevo: no permission check on $senderName; /fenvevo auth will refuse everyone")
            if (reply == null) logger("fenvevo: no reply method on $senderName; /fenvevo auth cannot answer")
        }

        fun send(sender: Any, message: String) {
            val reply = reply ?: return
            // A clickable line when the message carries a link, plain text otherwise.
            val line = clickable(message) ?: component?.newInstance(message) ?: return
            reply.invoke(sender, line)
        }

        /**
         * The message built in pieces, with the link attached to its own piece as an
         * `OPEN_URL` click. Every step is reflective and every step can fail, so the
         * whole thing fails together and the caller falls back to plain text.
         */
        private fun clickable(message: String): Any? {
            return try {
                val segments = Chat.segments(message)
                // Without any link the caller builds a single plain component instead.
                if (segments.none { it.url != null }) return null
                val constructor = component ?: return null
                val takes = reply?.parameterTypes?.getOrNull(0) ?: return null
                val append = takes.methods.firstOrNull {
                    it.name in APPEND && it.parameterTypes.contentEquals(arrayOf(takes))
                } ?: return null
                val style = takes.methods.firstOrNull {
                    it.name in STYLE && it.parameterCount == 0
                } ?: return null
                val loader = constructor.declaringClass.classLoader
                val click = CLICK_EVENTS.firstNotNullOfOrNull { classOrNull(it, loader) } ?: return null
                val actionType = click.declaredClasses.find { it.simpleName == "Action" } ?: return null
                val action = actionType.enumConstants?.firstOrNull { (it as Enum<*>).name == "OPEN_URL" } ?: return null
                val setClick = click.getConstructor(actionType, String::class.java)
                val pieces = segments.map { segment ->
                    val piece = constructor.newInstance(segment.text)
                    segment.url?.let { url ->
                        val pieceStyle = style.invoke(piece) ?: return null
                        val set = pieceStyle.javaClass.methods.firstOrNull {
                            it.name in SET_CLICK && it.parameterTypes.contentEquals(arrayOf(click))
                        } ?: return null
                        set.invoke(pieceStyle, setClick.newInstance(action, url))
                    }
                    piece
                }
                // No segments means nothing to send.
                if (pieces.isEmpty()) return null
                // Every piece is appended to an empty root, which becomes the message, so no piece
                // inherits a link's style from it. For example "Open ", a link and "." give an
                // empty root with three siblings.
                val root = constructor.newInstance("")
                pieces.forEach { append.invoke(root, it) }
                root
            } catch (e: Throwable) {
                null
            }
        }
    }

    private class Seat(
        val command: Class<*>,
        val sender: Class<*>,
        val manager: Any,
        val register: Method,
    )

    private const val ICOMMAND = "net.minecraft.command.ICommand"
    private const val SENDER = "net.minecraft.command.ICommandSender"
    private const val MANAGER = "net.minecraft.command.ICommandManager"
    private val COMPONENTS = listOf(
        "net.minecraft.util.text.TextComponentString",
        "net.minecraft.util.ChatComponentText",
    )
    private const val OPERATOR_LEVEL = 4

    private val STRINGS: Class<*> = Array<String>::class.java

    private const val MAX_DEPTH = 4

    /** How deep the walk from the server looks for an existing chat component. */
    private const val COMPONENT_DEPTH = 5

    private val APPEND = setOf("appendSibling", "func_150257_a")
    private val STYLE = setOf("getChatStyle", "getStyle", "func_150256_b")
    private val SET_CLICK = setOf("setChatClickEvent", "setClickEvent", "func_150241_a")
    private val CLICK_EVENTS = listOf(
        "net.minecraft.util.text.event.ClickEvent",
        "net.minecraft.event.ClickEvent",
    )
}
