package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Chat
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy

/**
 * Registers the /fenvevo command on servers that use the legacy ICommand interfaces.
 *
 * The game's interfaces are not linked against.  The command manager is found through
 * reflection, first by the known class names and then by the shape of its methods, and
 * the command itself is a proxy of whatever command interface was found.
 *
 * Registration is optional.  A server whose command manager cannot be found this way is
 * logged about and left alone.
 */
object LegacyCommands {
    // Known names of the legacy command interfaces, tried before the shape search.
    private const val ICOMMAND = "net.minecraft.command.ICommand"
    private const val SENDER = "net.minecraft.command.ICommandSender"
    private const val MANAGER = "net.minecraft.command.ICommandManager"

    /**
     * How deep the server's object graph is searched for the command manager.
     */
    private const val MAX_DEPTH = 4

    /**
     * Registers the command on the server if it can take it.  Returns whether it was
     * registered; failures are logged, not thrown.
     */
    fun register(server: Any, command: AuthCommand, logger: (String) -> Unit): Boolean {
        // Known class names first, then the shape search.
        val found = byName(server, logger) ?: byShape(server, logger) ?: return false
        return try {
            // Voice is built before registering so that explain can log at startup which replies
            // and permission checks will be missing.
            val voice = Voice(found.sender, server)
            voice.explain(logger)
            found.register.invoke(found.manager, proxy(found.command, found.sender, server, voice, command, logger))
            true
        } catch (error: Throwable) {
            // Throwable is caught so that reflection or linkage errors from the server's code
            // leave it running without the command.
            logger("fenvevo: could not register /fenvevo auth on this server (${error})")
            false
        }
    }

    /** The interfaces one specific command manager is built from, and the method on it that takes a command. */
    private class Seat(
        val command: Class<*>,
        val sender: Class<*>,
        val manager: Any,
        val register: Method,
    )

    // Finds the command manager through the known interface names.
    private fun byName(server: Any, logger: (String) -> Unit): Seat? {
        val loader = server.javaClass.classLoader
        val command = classOrNull(ICOMMAND, loader) ?: return null
        val sender = classOrNull(SENDER, loader) ?: return null
        val manager = classOrNull(MANAGER, loader) ?: return null
        // The manager instance is whatever object reachable from the server implements it.
        val instance = find(server, manager) ?: return null
        // The register method is the only instance method taking exactly one command.
        val takesCommand = instance.javaClass.methods.singleOrNull { m ->
            !Modifier.isStatic(m.modifiers) && m.parameterTypes.size == 1 && m.parameterTypes[0] == command
        }
        /**
         * Zero matching methods, or more than one, both end here.
         */
        if (takesCommand == null) {
            logger("fenvevo: this server's command manager (${instance.javaClass.name}) has no register method Fenvevo recognises, so /fenvevo auth is not available on it")
            return null
        }
        return Seat(command, sender, instance, takesCommand)
    }

    // Finds the command manager when the known names are absent: any object reachable
    // from the server with a single-argument method taking something that looks like a
    // command interface, whose sender type the server itself implements.
    private fun byShape(server: Any, logger: (String) -> Unit = {}): Seat? {
        val found = ArrayList<Seat>()
        Reflect.walk(server, MAX_DEPTH) { node ->
            for (m in node.javaClass.methods) {
                if (Modifier.isStatic(m.modifiers) || m.parameterTypes.size != 1) continue
                val command = m.parameterTypes[0]
                if (!looksLikeCommand(command)) continue
                // A command itself is not its own manager.
                if (command.isInstance(node)) continue
                // A register method returns nothing or the command it was given.
                if (m.returnType != Void.TYPE && m.returnType != command) continue
                val sender = senderTypeOf(command, server) ?: continue
                // The same command type on the same manager is kept once, with the first method
                // found. Different command types on one object count as separate candidates and
                // make the search ambiguous.
                if (found.none { it.command == command && it.manager === node }) {
                    found.add(Seat(command, sender, node, m))
                }
            }
            // Keep walking: every candidate is collected.
            false
        }
        // Anything other than exactly one candidate is ambiguous and not used.
        if (found.size != 1) {
            debug(logger, "fenvevo: no single command manager on this server (${found.size} candidates)")
            return null
        }
        val seat = found[0]
        debug(
            logger,
            "fenvevo: command manager found by shape: ${seat.manager.javaClass.name}" +
                ".${seat.register.name}(${seat.command.name})",
        )
        return seat
    }

    private fun looksLikeCommand(type: Class<*>): Boolean {
        // Comparable itself passes the assignability check below, so it is excluded here.
        if (!type.isInterface || type == Comparable::class.java) return false
        if (!Comparable::class.java.isAssignableFrom(type)) return false
        val methods = type.methods
        // A command has a no-argument String method, a List-returning method and a boolean method.
        if (methods.none { it.returnType == String::class.java && it.parameterTypes.isEmpty() }) return false
        if (methods.none { List::class.java.isAssignableFrom(it.returnType) }) return false
        if (methods.none { it.returnType == Boolean::class.javaPrimitiveType }) return false
        return true
    }

    // The sender type is the one interface among the command's parameter types that the
    // server itself implements.
    private fun senderTypeOf(command: Class<*>, server: Any): Class<*>? {
        val parameters = command.methods.flatMap { it.parameterTypes.asList() }.distinct()
        // If the server implements more than one such interface, or none, the result is null and
        // the candidate is skipped.
        return parameters.singleOrNull { it.isInterface && it != command && it.isInstance(server) }
    }

    private fun proxy(command: Class<*>, sender: Class<*>, server: Any, voice: Voice, app: AuthCommand, logger: (String) -> Unit): Any =
        Proxy.newProxyInstance(command.classLoader, arrayOf(command)) { self, m, args ->
            val returns = m.returnType
            val parameters = m.parameterTypes
            when {
                // Object's methods are matched by name first: toString takes no arguments and
                // returns String, and equals returns boolean, so otherwise they would be answered
                // as the command's name and as the permission check.
                m.name == "toString" -> "fenvevo-command"
                m.name == "hashCode" -> System.identityHashCode(self)
                m.name == "equals" -> self === args?.get(0)
                // Command interfaces extend Comparable, so the proxy must answer compareTo; every
                // command compares equal to this one.
                m.name == "compareTo" -> 0
                // The command's name.
                returns == String::class.java && parameters.isEmpty() -> "fenvevo"
                // The usage line.
                returns == String::class.java -> "/fenvevo <setup|auth>"
                // Tab completion.
                List::class.java.isAssignableFrom(returns) &&
                    parameters.any { it == Array<String>::class.java } ->
                    completions(senderIn(args, sender), stringsIn(args), voice)
                // Any other List method, one without a String[] argument, gets an empty list.
                List::class.java.isAssignableFrom(returns) -> emptyList<String>()
                // A boolean method taking the typed words is answered false before the permission
                // branch, so that only boolean methods without a String[] argument reach the
                // permission check.
                returns == Boolean::class.javaPrimitiveType &&
                    parameters.any { it == Array<String>::class.java } -> false
                // The permission check.
                returns == Boolean::class.javaPrimitiveType -> allowed(senderIn(args, sender), voice)
                // Running the command.
                returns == Void.TYPE && parameters.any { it == Array<String>::class.java } -> {
                    run(senderIn(args, sender), stringsIn(args), server, voice, app, logger)
                    null
                }
                else -> null
            }
        }

    private fun run(
        sender: Any?,
        args: Array<Any?>?,
        server: Any,
        voice: Voice,
        app: AuthCommand,
        logger: (String) -> Unit,
    ) {
        // Permission is checked again here, whatever the manager checked before calling.
        if (sender == null || !allowed(sender, voice)) return
        // Replies to the server itself fall back to the log, line by line, when they cannot be sent.
        val deliver: (String) -> Unit = { text ->
            try {
                if (sender === server) {
                    // Each line is sent if a reply can be built, otherwise logged, so the server's
                    // replies always reach the log or the console.
                    Chat.plain(text).split("\n").forEach { if (voice.canSpeak()) voice.send(sender, it) else logger(it) }
                } else {
                    voice.send(sender, text)
                }
            } catch (error: Throwable) {
                // One undeliverable reply must not take the command with it; it is logged instead.
                logger("fenvevo: a /fenvevo reply could not be sent ($error)")
            }
        }
        // Whether replies can be sent is decided once, before the subcommand runs.
        val speaking = voice.canSpeak()
        // No words, or a first word that is not a String, shows the overview. Subcommands match
        // without regard to case.
        when (val word = (args?.firstOrNull() as? String)) {
            null -> deliver(app.overview())
            else -> when {
                word.equals("auth", true) -> app.run(speaking, deliver)
                word.equals("setup", true) -> app.runSetup(speaking, deliver)
                else -> deliver(app.overview())
            }
        }
    }

    /**
     * Answers the tab.  Only the first word is completed, by [AuthCommand.completions];
     * senders that may not run the command get nothing.
     */
    private fun completions(sender: Any?, args: Array<Any?>?, voice: Voice): List<String> {
        if (sender == null || !allowed(sender, voice)) return emptyList()
        // Only a single typed word is completed. No words, or two or more, get nothing.
        if (args == null || args.size != 1) return emptyList()
        return AuthCommand.completions(args[0] as? String)
    }

    private fun allowed(sender: Any?, voice: Voice): Boolean {
        if (sender == null) return false
        // Anything not known to be allowed is refused.
        return try {
            (voice.permission?.invoke(sender, OPERATOR_LEVEL, COMMAND_NAME) as? Boolean) == true
        } catch (error: Throwable) {
            false
        }
    }

    // The sender is the last argument of the sender type.
    private fun senderIn(args: Array<Any?>?, sender: Class<*>): Any? =
        args?.lastOrNull { sender.isInstance(it) }

    // The words typed after the command are the first String[] argument.
    private fun stringsIn(args: Array<Any?>?): Array<Any?>? =
        args?.firstOrNull { it is Array<*> && it.javaClass == Array<String>::class.java } as? Array<Any?>

    /** The legacy command sender interface as seen by [loader], or null if it has none. */
    internal fun senderTypeOn(loader: ClassLoader?): Class<*>? = classOrNull(SENDER, loader)

    private fun find(root: Any, type: Class<*>): Any? {
        var found: Any? = null
        // Returning true stops the walk, so the first match within MAX_DEPTH is used.
        Reflect.walk(root, MAX_DEPTH) { if (type.isInstance(it)) { found = it; true } else false }
        return found
    }

    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()

    private const val COMMAND_NAME = "fenvevo"

    // The operator permission level.
    private const val OPERATOR_LEVEL = 4

    /**
     * The sender's permission check and reply method, and the text component the reply
     * takes, all found through reflection.
     */
    class Voice(senderType: Class<*>, server: Any) {
        // Kept for the log messages in explain.
        private val senderName = senderType.name

        // The only boolean method taking an int level and a command name.
        val permission: Method? = senderType.methods.singleOrNull { m ->
            m.returnType == Boolean::class.javaPrimitiveType &&
                m.parameterTypes.size == 2 &&
                m.parameterTypes[0] == Int::class.javaPrimitiveType &&
                m.parameterTypes[1] == String::class.java
        }

        // The only void method taking one non-primitive argument.
        private val reply: Method? = senderType.methods.singleOrNull { m ->
            m.returnType == Void.TYPE && m.parameterTypes.size == 1 && !m.parameterTypes[0].isPrimitive
        }

        // A String constructor for the type the reply takes: by known name first, then
        // by example from the server's own objects.
        private val component: Constructor<*>? by lazy {
            // Lazy, so that the deeper search of the server runs only when a reply is first
            // needed.
            takes(reply)?.let { named(it, server.javaClass.classLoader) ?: byExample(it, server) }
        }

        private fun takes(method: Method?): Class<*>? = method?.parameterTypes?.getOrNull(0)

        // The first known component class that fits the reply and has a String constructor.
        private fun named(takes: Class<*>, loader: ClassLoader?): Constructor<*>? {
            for (name in COMPONENTS) {
                val candidate = classOrNull(name, loader) ?: continue
                if (!takes.isAssignableFrom(candidate)) continue
                // A fitting class without a String constructor moves on to the next name.
                return stringConstructor(candidate) ?: continue
            }
            return null
        }

        // The class of any object reachable from the server that fits the reply and has
        // a String constructor.
        private fun byExample(takes: Class<*>, server: Any): Constructor<*>? {
            var found: Constructor<*>? = null
            Reflect.walk(server, COMPONENT_DEPTH) { node ->
                val constructor = if (takes.isInstance(node)) stringConstructor(node.javaClass) else null
                if (constructor != null) { found = constructor; true } else false
            }
            return found
        }

        private fun stringConstructor(type: Class<*>): Constructor<*>? =
            runCatching { type.getConstructor(String::class.java) }.getOrNull()

        fun explain(logger: (String) -> Unit) {
            if (permission == null) {
                logger("fenvevo: no permission check on $senderName; /fenvevo auth will refuse everyone")
            }
            if (reply == null) {
                logger("fenvevo: no reply method on $senderName; /fenvevo auth cannot answer")
            }
        }

        /**
         * This forces the lazy component search.
         */
        fun canSpeak(): Boolean = reply != null && component != null

        fun send(sender: Any, message: String) {
            val deliver = reply ?: return
            // A message with links goes out as clickable components, otherwise as plain text.
            val value = clickable(message) ?: component?.newInstance(message) ?: return
            deliver.invoke(sender, value)
        }

        // Builds the message as one component per segment, with an open-URL click event
        // on the segments that carry an address.  Null when there are no addresses or any
        // piece of this cannot be found.
        private fun clickable(message: String): Any? = runCatching {
            val segments = Chat.segments(message)
            // These returns leave clickable itself, not just the runCatching block, because
            // runCatching is inline.
            if (segments.none { it.url != null }) return null
            val componentConstructor = component ?: return null
            val replyType = takes(reply) ?: return null
            val append = replyType.methods.firstOrNull {
                it.name in APPEND && it.parameterTypes.contentEquals(arrayOf<Class<*>>(replyType))
            } ?: return null
            val style = replyType.methods.firstOrNull { it.name in STYLE && it.parameterCount == 0 } ?: return null

            // Click event classes are looked up through the loader of the component class.
            val loader = componentConstructor.declaringClass.classLoader
            val click = CLICK_EVENTS.firstNotNullOfOrNull { classOrNull(it, loader) } ?: return null

            // The action enum nested in the click event class.
            val action = click.declaredClasses.firstOrNull { it.simpleName == "Action" } ?: return null
            // enumConstants is null when Action is not an enum, and that also falls back to plain
            // text.
            val open = action.enumConstants?.firstOrNull { (it as Enum<*>).name == "OPEN_URL" } ?: return null
            val constructor = click.getConstructor(action, String::class.java)

            fun part(text: String): Any = componentConstructor.newInstance(text)

            val pieces = segments.map { segment ->
                val piece = part(segment.text)
                val link = segment.url ?: return@map piece
                // One link whose style cannot be read drops the whole message to plain text.
                val linkStyle = style.invoke(piece) ?: return null
                val set = linkStyle.javaClass.methods.firstOrNull {
                    it.name in SET_CLICK && it.parameterTypes.contentEquals(arrayOf<Class<*>>(click))
                } ?: return null
                // The click event is set on the style object the piece returned.
                set.invoke(linkStyle, constructor.newInstance(open, link))
                piece
            }
            if (pieces.isEmpty()) return null
            // Every piece is appended to an empty root, which carries the whole message, so no piece
            // inherits a link's style from it. For example, text, a link and more text make one
            // component with three siblings.
            val reassembled = part("")
            pieces.forEach { append.invoke(reassembled, it) }
            reassembled
        }.getOrNull()

        private companion object {
            // Known text component classes with a String constructor, in order of preference.
            val COMPONENTS = listOf(
                "net.minecraft.util.text.TextComponentString",
                "net.minecraft.util.ChatComponentText",
            )

            // Accepted method names for each role. A method is used when its name is in the set
            // and its parameters match.
            val APPEND = setOf("appendSibling", "func_150257_a")

            val STYLE = setOf("getChatStyle", "getStyle", "func_150256_b")
            val SET_CLICK = setOf("setChatClickEvent", "setClickEvent", "func_150241_a")

            val CLICK_EVENTS = listOf(
                "net.minecraft.util.text.event.ClickEvent",
                "net.minecraft.event.ClickEvent",
            )

            // How deep to search the server for an existing component.
            const val COMPONENT_DEPTH = 5
        }
    }
}
