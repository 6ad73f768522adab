package app.fenvevo.runtime.vanilla

import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Chat
import app.fenvevo.runtime.Json
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Predicate

/**
 * Registers `/fenvevo` on the command dispatcher it finds near the server object. Brigadier is
 * not on our classpath, so every step is reflection through the server's class loader.
 *
 * The root of the tree carries a permission gate at op level 4. The permission check is either
 * the single "(I)Z" method on the source, accepted when it grants level 4 and refuses level 5,
 * or a permission-set check proven by [prove].
 */
object Commands {

    // Brigadier class names, loaded through the server's class loader.
    private const val DISPATCHER = "com.mojang.brigadier.CommandDispatcher"
    private const val LITERAL_BUILDER = "com.mojang.brigadier.builder.LiteralArgumentBuilder"
    private const val ARGUMENT_BUILDER = "com.mojang.brigadier.builder.ArgumentBuilder"
    private const val COMMAND = "com.mojang.brigadier.Command"
    private const val LITERAL_MESSAGE = "com.mojang.brigadier.LiteralMessage"
    private const val MESSAGE = "com.mojang.brigadier.Message"
    private const val SIMPLE_EXCEPTION_TYPE = "com.mojang.brigadier.exceptions.SimpleCommandExceptionType"
    private const val CONTEXT = "com.mojang.brigadier.context.CommandContext"

    /** The op level the command requires.  */
    private const val OPERATOR_LEVEL = 4

    /** Deliberately impossible: 4 proves the gate opens, this proves it can also close.  */
    private const val IMPOSSIBLE_LEVEL = 5

    /**
     * Attaches the command if this server has a recognizable dispatcher, and returns whether it did.
     */
    fun register(server: Any, command: AuthCommand, logger: (String) -> Unit): Boolean {
        val loader = server.javaClass.classLoader
        // Loaded without initialising, only to learn whether Brigadier is present. Without it,
        // nothing is registered and false is returned.
        val dispatcherType = classOrNull(DISPATCHER, loader) ?: return false
        val dispatcher = find(server, dispatcherType) ?: return false
        return try {
            val literal = Class.forName(LITERAL_BUILDER, true, loader)
            val builderType = Class.forName(ARGUMENT_BUILDER, true, loader)
            val commandType = Class.forName(COMMAND, true, loader)
            val dispatcherRegister = dispatcherType.getMethod("register", literal)
            val makeLiteral = literal.getMethod("literal", String::class.java)
            val executes = builderType.getMethod("executes", commandType)
            val requires = builderType.getMethod("requires", Predicate::class.java)
            val then = builderType.getMethod("then", builderType)

            // Brigadier builders return themselves, so executes, requires and then change the
            // builder in place. The later calls on root rely on this.
            val auth = executes.invoke(makeLiteral.invoke(null, "auth"),
                runner(commandType, loader, server, dispatcher, logger) { caller, reply ->
                    command.run(caller, reply)
                })
            val setup = executes.invoke(makeLiteral.invoke(null, "setup"),
                runner(commandType, loader, server, dispatcher, logger) { caller, reply ->
                    command.runSetup(caller, reply)
                })
            // The root carries the permission gate; both subcommands hang under it.
            val root = requires.invoke(makeLiteral.invoke(null, "fenvevo"), permissionGate(logger))
            executes.invoke(root, usage(commandType, loader, server, dispatcher) { command.overview() })
            then.invoke(root, auth)
            then.invoke(root, setup)
            // Registration is the last step, so a failure in any earlier lookup leaves the
            // dispatcher untouched.
            dispatcherRegister.invoke(dispatcher, root)
            true
        } catch (t: Throwable) {
            // Any reflection failure, including a missing method, is reported and turned into
            // false.
            logger("fenvevo: could not register /fenvevo on this server (${t})")
            false
        }
    }

    /**
     * A `Predicate<source>` that applies the permission rule for the source's type. If no
     * recognised permission check is found, the predicate denies and says so once.
     */
    private fun permissionGate(logger: (String) -> Unit): Predicate<Any> {
        var complained = false
        var judgedType: Class<*>? = null
        var judge: ((Any) -> Boolean)? = null
        // The resolved rule is kept for the last source class seen. A source of another class
        // resolves again, and the complaint is logged once per gate, not once per refusal.
        return Predicate { source ->
            // Re-judged whenever the source's class changes.
            val type = source.javaClass
            if (type != judgedType) {
                judge = judgeOf(type)
                judgedType = type
            }
            val decide = judge
            if (decide != null) decide(source)
            else {
                if (!complained) {
                    complained = true
                    logger("fenvevo: this server's command source has no permission check Fenvevo " +
                            "recognises, so /fenvevo auth is refused to everybody on it")
                }
                false
            }
        }
    }

    /**
     * The rule for one source type: the single "(I)Z" permission method if there is one, else a
     * proven permission-set check, else null.
     */
    internal fun judgeOf(type: Class<*>): ((Any) -> Boolean)? {
        permissionCheck(type)?.let { check ->
            return { source ->
                runCatching {
                    // The level-4 answer defaults to false and the level-5 answer to true when
                    // either is not a Boolean. A method that returns true for every level
                    // therefore never opens the gate, and neither does one that returns nothing
                    // usable.
                    val operator = check.invoke(source, OPERATOR_LEVEL) as? Boolean ?: false
                    val impossible = check.invoke(source, IMPOSSIBLE_LEVEL) as? Boolean ?: true
                    operator && !impossible
                }.getOrDefault(false)
            }
        }
        modernPermissionCheck(type)?.let { gate -> return { source -> gate.allows(source) } }
        return null
    }

    /** How a source of this type is spoken to; cached per source class.  */
    internal fun voiceOf(source: Any, loader: ClassLoader?): Voice? = Voice.of(source, loader)

    /** The one method that fits: boolean, one int, and the only candidate of those. */
    private fun permissionCheck(type: Class<*>): Method? = runCatching {
        // Overloads and duplicate methods that share a name count once. Two differently named
        // "(I)Z" methods leave no candidate, so the source gets no gate of this kind.
        type.methods
            .filter {
                !Modifier.isStatic(it.modifiers) &&
                        it.returnType == Boolean::class.javaPrimitiveType &&
                        it.parameterTypes.size == 1 && it.parameterTypes[0] == Int::class.javaPrimitiveType
            }
            .associateBy { it.name }.values
            .takeIf { it.size == 1 }?.first()
    }.getOrNull()

    /**
     * The permission-set rule: a no-argument accessor on the source that returns a game interface,
     * proven by [prove]. Accepted only when exactly one accessor proves out.
     */
    private fun modernPermissionCheck(type: Class<*>): ModernGate? {
        val proven = ArrayList<ModernGate>()
        val methods = runCatching { type.methods }.getOrNull() ?: return null
        val accessors = methods
            .filter {
                !Modifier.isStatic(it.modifiers) &&
                        it.parameterTypes.isEmpty() &&
                        it.returnType.isInterface && gameType(it.returnType)
            }
            .associateBy { it.name }.values
        for (accessor in accessors) {
            // A reflection failure while proving one accessor rejects only that accessor.
            runCatching { prove(accessor) }.getOrNull()?.let { proven.add(it) }
        }
        // Two accessors that both prove out are ambiguous and yield no gate rather than a guess.
        return proven.takeIf { it.size == 1 }?.first()
    }

    /**
     * Proves one accessor: its set type must answer a permission question, the permission must be
     * buildable from a five-level enum, and among the set type's static sets one must grant both
     * the top and bottom level while one refuses the top.
     */
    private fun prove(accessor: Method): ModernGate? {
        val setType = accessor.returnType
        val question = permissionQuestion(setType) ?: return null

        // Exactly one public constructor of a nested implementation of the permission type that
        // takes a single enum: the level.
        val permissionType = question.parameterTypes[0]
        val maker = permissionType.classes
            .filter { permissionType.isAssignableFrom(it) }
            .flatMap { it.constructors.asList() }
            .filter { it.parameterTypes.size == 1 && it.parameterTypes[0].isEnum }
            .singleOrNull() ?: return null
        val levelType = maker.parameterTypes[0]
        val levels = levelType.enumConstants ?: return null
        // Exactly five levels, so levels[OPERATOR_LEVEL] at index 4 is the top constant and index
        // 0 the bottom.
        if (levels.size != 5) return null

        // At least one static int lookup on the level type, and each must map every index to the
        // constant at that index.
        if (levelType.methods
                .filter {
                    Modifier.isStatic(it.modifiers) && it.returnType == levelType &&
                            it.parameterTypes.size == 1 && it.parameterTypes[0] == Int::class.javaPrimitiveType
                }
                .ifEmpty { return null }
                .any { method -> levels.indices.any { method.invoke(null, it) !== levels[it] } }
        ) return null

        val operator = maker.newInstance(levels[OPERATOR_LEVEL])
        val bottom = maker.newInstance(levels[0])
        var granted = false
        var refused = false
        for (field in setType.fields) {
            // Only static fields whose type is the set type are tried. An answer that is not a
            // Boolean counts toward neither flag.
            if (!Modifier.isStatic(field.modifiers) || !setType.isAssignableFrom(field.type)) continue
            val set = field.get(null) ?: continue
            val atTop = question.invoke(set, operator)
            val atBottom = question.invoke(set, bottom)
            if (atTop == true && atBottom == true) granted = true
            if (atTop == false) refused = true
        }
        // Both flags are needed. A question that answers the same for every static set, such as
        // always true, proves nothing and is rejected.
        return if (granted && refused) ModernGate(accessor, question, operator) else null
    }

    private fun permissionQuestion(setType: Class<*>): Method? = setType.methods
        .filter {
            !Modifier.isStatic(it.modifiers) &&
                    it.returnType == Boolean::class.javaPrimitiveType &&
                    it.parameterTypes.size == 1 && it.parameterTypes[0].isInterface &&
                    gameType(it.parameterTypes[0])
        }
        .associateBy { it.name }.values
        .takeIf { it.size == 1 }?.first()

    /** A type from the game itself: not primitive, array or enum, and not from the JDK, Kotlin or Brigadier. */
    private fun gameType(type: Class<*>): Boolean {
        if (type.isPrimitive || type.isArray || type.isEnum) return false
        val name = type.name
        return !name.startsWith("java.") && !name.startsWith("javax.") &&
                !name.startsWith("kotlin.") && !name.startsWith("com.mojang.brigadier.")
    }

    /** A proven permission-set check: asks the source's set whether it holds the operator permission. */
    private class ModernGate(
        private val accessor: Method,
        private val question: Method,
        private val operator: Any,
    ) {
        fun allows(source: Any): Boolean = runCatching {
            val set = accessor.invoke(source) ?: return@runCatching false
            question.invoke(set, operator) == true
        }.getOrDefault(false)
    }

    /**
     * A Brigadier `Command` proxy that runs [action], telling it whether the caller is a player
     * that can be whispered to.
     */
    private fun runner(commandType: Class<*>, loader: ClassLoader, server: Any, dispatcher: Any,
                       logger: (String) -> Unit, action: (Boolean, (String) -> Unit) -> Unit): Any =
        Proxy.newProxyInstance(loader, arrayOf(commandType)) { _, method, args ->
            if (method.name != "run") defaultFor(method) else {
                val caller = sourceOf(args, loader)
                val voice = caller?.takeIf { isPlayer(it, server) }?.let { Voice.of(it, loader) }
                // The first reply is kept as the command's result; later ones are whispered to a
                // player caller.
                val said = AtomicReference<String?>()
                // Only the first reply is kept as the result. Later replies go to a player caller
                // and are dropped for any other caller.
                action(voice != null) { message ->
                    if (!said.compareAndSet(null, message) && voice != null) {
                        // A non-null voice is built only from a non-null caller, so the assertion
                        // holds here.
                        voice.say(caller!!, server, dispatcher, message)
                    }
                }
                // A kept reply is logged line by line in plain text and shown as a syntax error;
                // no reply means success.
                said.get()?.let { message ->
                    Chat.plain(message).split("\n").forEach { logger("fenvevo: $it") }
                    // Brigadier's Command.run declares CommandSyntaxException, so the proxy may
                    // throw it directly without it being wrapped.
                    throw syntaxException(loader, message)
                }
                // The success result Brigadier returns to the caller.
                1
            }
        }

    /** The source of the first `CommandContext` among the arguments, or null. */
    private fun sourceOf(args: Array<Any?>?, loader: ClassLoader): Any? = runCatching {
        val contextType = Class.forName(CONTEXT, true, loader)
        args?.firstOrNull { contextType.isInstance(it) }
            ?.let { contextType.getMethod("getSource").invoke(it) }
    }.getOrNull()

    /**
     * Whether the source holds, one step away, something [Profiles] recognises as a player.
     */
    private fun isPlayer(source: Any, server: Any): Boolean {
        var found = false
        Reflect.walk(source, PLAYER_DEPTH, visit = { node ->
            // The server itself does not count.
            if (node !== server && Profiles.holds(node.javaClass)) found = true
            found
        })
        return found
    }

    /**
     * The bare `/fenvevo` command: shows the overview, spoken to a player where possible and
     * otherwise as a syntax error.
     */
    private fun usage(commandType: Class<*>, loader: ClassLoader, server: Any, dispatcher: Any,
                      overview: () -> String): Any =
        Proxy.newProxyInstance(loader, arrayOf(commandType)) { _, method, args ->
            if (method.name != "run") defaultFor(method) else {
                val screen = overview()
                val caller = sourceOf(args, loader)
                val spoken = caller?.takeIf { isPlayer(it, server) }
                    ?.let { player -> Voice.of(player, loader)?.speak(player, dispatcher, screen) } == true
                // When the overview cannot be spoken to a player, it reaches the caller as the
                // error text.
                if (spoken) 1 else throw syntaxException(loader, screen)
            }
        }

    private fun syntaxException(loader: ClassLoader, message: String): Throwable {
        val messageType = Class.forName(MESSAGE, true, loader)
        val literal = Class.forName(LITERAL_MESSAGE, true, loader)
            .getConstructor(String::class.java).newInstance(message)
        val simple = Class.forName(SIMPLE_EXCEPTION_TYPE, true, loader)
            .getConstructor(messageType).newInstance(literal)
        // create() builds the CommandSyntaxException carrying the literal message.
        return simple.javaClass.getMethod("create").invoke(simple) as Throwable
    }

    /**
     * Calls other than run get fixed answers so the proxy never reaches a handler. Any other
     * method name returns null.
     */
    private fun defaultFor(method: Method): Any? = when (method.name) {
        "toString" -> "fenvevo-command"
        "equals" -> false
        "hashCode" -> System.identityHashCode(method)
        else -> null
    }

    /** The first object of [type] within [MAX_DEPTH] steps of [root], searched by type, not name. */
    private fun find(root: Any, type: Class<*>): Any? {
        var found: Any? = null
        // Returning true from visit ends the walk, so the first match by walk order wins.
        Reflect.walk(root, MAX_DEPTH, visit = { node ->
            if (type.isInstance(node)) found = node
            found != null
        })
        return found
    }

    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()

    /**
     * Speaks to a command source: rich `tellraw` when the message carries links and the dispatcher
     * accepts it, plain text otherwise. [say] and [sayPlain] hand delivery to the server's executor
     * when the server is one.
     */
    internal class Voice(
        private val send: Method,
        private val make: (String) -> Any?,
        private val rich: Rich?,
    ) {
        /**
         * Delivers [message] on the server's executor if it has one, otherwise right away.
         */
        fun say(source: Any, server: Any, dispatcher: Any, message: String) {
            val deliver = Runnable { speak(source, dispatcher, message) }
            // If the executor rejects the task, the message is delivered on the calling thread
            // instead of being lost.
            val tick = server as? Executor
            if (tick == null) deliver.run() else runCatching { tick.execute(deliver) }.onFailure { deliver.run() }
        }

        /**
         * Sends [message] as a plain component right away; returns whether it was sent.
         */
        fun speakPlain(source: Any, message: String): Boolean {
            val body = make(message) ?: return false
            return runCatching { send.invoke(source, body) }.isSuccess
        }

        fun sayPlain(source: Any, server: Any, message: String) {
            val deliver = Runnable { speakPlain(source, message) }
            val tick = server as? Executor
            if (tick == null) deliver.run() else runCatching { tick.execute(deliver) }.onFailure { deliver.run() }
        }

        /** Rich where the dispatcher allows it, plain where it does not. Returns whether it was sent. */
        fun speak(source: Any, dispatcher: Any, message: String): Boolean {
            if (rich?.say(dispatcher, source, message) == true) return true
            return speakPlain(source, message)
        }

        companion object {
            /**
             * A factory passes only if a String getter returns this text verbatim. Any factory
             * that changes the text is rejected.
             */
            private const val PROBE = "fenvevo %s"

            /**
             * The resolved voice per source class; [NONE] marks a class that has none.
             */
            private val known = ConcurrentHashMap<Class<*>, Any>()
            private val NONE = Any()
            private const val WEIGH_DEPTH = 3
            private const val WEIGH_LIMIT = 256

            /**
             * The voice for [source]'s class, resolved once and cached.
             */
            fun of(source: Any, loader: ClassLoader?): Voice? {
                // ConcurrentHashMap cannot hold null, so NONE stands for "no voice". Two threads
                // may both resolve the same class, and whichever writes last wins.
                known[source.javaClass]?.let { return it as? Voice }
                return resolve(source, loader).also { known[source.javaClass] = it ?: NONE }
            }

            private fun resolve(source: Any, loader: ClassLoader?): Voice? {
                val messageType = classOrNull(MESSAGE, loader) ?: return null
                // Instance void methods taking one Message, in name order so the choice is stable.
                val sends = source.javaClass.methods
                    .filter { it.returnType == Void.TYPE && !Modifier.isStatic(it.modifiers) &&
                            it.parameterTypes.size == 1 && messageType.isAssignableFrom(it.parameterTypes[0]) }
                    .sortedBy { it.name }
                for (send in sends) {
                    val componentType = send.parameterTypes[0]
                    // A factory counts only if what it builds reads the probe text back.
                    val candidates = factories(componentType, source, messageType).mapNotNull { candidate ->
                        val built = candidate.make(PROBE) ?: return@mapNotNull null
                        candidate.takeIf { holds(built, componentType) }?.let { it to weigh(built) }
                    }
                    // The lightest build wins, ties broken by name.
                    candidates.minWithOrNull(compareBy({ it.second }, { it.first.name }))
                        ?.let { return Voice(send, it.first.make, Rich.of(loader)) }
                }
                return null
            }

            /**
             * The size of what was built, as the number of nodes a bounded walk visits.
             */
            private fun weigh(built: Any): Int {
                var seen = 0
                // The walk never stops early because visit returns false. The depth and node
                // limits cap the weight at WEIGH_LIMIT.
                Reflect.walk(built, WEIGH_DEPTH, WEIGH_LIMIT) { seen++; false }
                return seen
            }

            private class Candidate(val name: String, val make: (String) -> Any?)

            private fun factories(componentType: Class<*>, source: Any, messageType: Class<*>): List<Candidate> {
                val out = ArrayList<Candidate>()
                // Static String factories first, then String constructors of the component classes.
                componentType.methods
                    .filter {
                        Modifier.isStatic(it.modifiers) && it.parameterTypes.size == 1 &&
                                it.parameterTypes[0] == String::class.java && messageType.isAssignableFrom(it.returnType)
                    }
                    .forEach { method ->
                        out.add(Candidate(method.name) { text -> runCatching { method.invoke(null, text) }.getOrNull() })
                    }

                componentClasses(componentType, source, messageType).forEach { type ->
                    val ctor = runCatching { type.getConstructor(String::class.java) }.getOrNull()
                        ?: return@forEach
                    out.add(Candidate(type.name) { text -> runCatching { ctor.newInstance(text) }.getOrNull() })
                }
                return out
            }

            // The component type itself if it is concrete, then the classes of the components the
            // source hands out from its no-argument methods.
            private fun componentClasses(componentType: Class<*>, source: Any, messageType: Class<*>): List<Class<*>> {
                val out = ArrayList<Class<*>>()
                // Only a concrete class can offer a String constructor. Interfaces and abstract
                // types are reached through the sample components below.
                if (!componentType.isInterface && !Modifier.isAbstract(componentType.modifiers)) {
                    out.add(componentType)
                }
                // Name order, so the result does not depend on reflection order.
                source.javaClass.methods
                    .filter { it.parameterTypes.isEmpty() && !Modifier.isStatic(it.modifiers) &&
                            messageType.isAssignableFrom(it.returnType) }
                    .sortedBy { it.name }
                    .forEach { method ->
                        val example = runCatching { method.invoke(source) }.getOrNull() ?: return@forEach
                        // Several methods may return the same class, and each class is kept once.
                        if (example.javaClass !in out) out.add(example.javaClass)
                    }
                return out
            }

            /**
             * Whether [built] is a [componentType] with a String getter, other than `toString`,
             * that reads the probe text back.
             */
            private fun holds(built: Any?, componentType: Class<*>): Boolean {
                if (built == null || !componentType.isInstance(built)) return false
                return built.javaClass.methods.any { method ->
                    method.parameterTypes.isEmpty() && method.returnType == String::class.java &&
                            method.name != "toString" && runCatching { method.invoke(built) }.getOrNull() == PROBE
                }
            }
        }
    }

    /**
     * Messages with links, sent through the dispatcher's `tellraw` in whichever click-event
     * spelling the server accepts.
     */
    internal class Rich(private val execute: Method) {

        private enum class Dialect(val fields: List<Pair<String, String>>) {
            // Both, while both might work.
            BOTH(listOf("clickEvent" to "value", "click_event" to "url")),
            MODERN(listOf("click_event" to "url")),
            LEGACY(listOf("clickEvent" to "value")),
        }

        @Volatile
        private var dialect: Dialect? = null

        /**
         * Sends [message] through `tellraw @s`; false when it has no links or no dialect is
         * accepted. The first dialect that works is remembered.
         */
        fun say(dispatcher: Any, source: Any, message: String): Boolean {
            val segments = Chat.segments(message)
            // With no links there is nothing rich to send. False sends the caller to the plain
            // path.
            if (segments.none { it.url != null }) return false

            // Once a dialect has worked it is used alone. A later failure returns false without
            // trying the others.
            dialect?.let { return send(dispatcher, source, segments, it) }
            // The first dialect whose command runs without throwing is remembered.
            return Dialect.values().any { send(dispatcher, source, segments, it).also { sent -> if (sent) dialect = it } }
        }

        private fun send(dispatcher: Any, source: Any, segments: List<Chat.Segment>, shape: Dialect): Boolean =
            runCatching {
                // "@s" targets the executing source, so the message goes only to the caller.
                execute.invoke(dispatcher, "$TELLRAW @s ${json(segments, shape)}", source)
                true
            }.isSuccess

        /**
         * The tellraw component list: an empty root, then one part per segment, with its click
         * event written in each of the dialect's spellings.
         */
        private fun json(segments: List<Chat.Segment>, shape: Dialect): String {
            // In a tellraw list the first element is the parent of the rest. An empty root keeps
            // one segment's click event from carrying over to the others.
            val parts = mutableListOf<Any?>("")
            segments.forEach { segment ->
                val part = mutableMapOf<String, Any?>("text" to segment.text)
                segment.url?.let { url ->
                    shape.fields.forEach { (option, field) ->
                        part[option] = mapOf("action" to "open_url", field to url)
                    }
                }
                parts.add(part)
            }
            return Json.write(parts)
        }

        companion object {
            private const val TELLRAW = "tellraw"

            fun of(loader: ClassLoader?): Rich? {
                val dispatcherType = classOrNull(DISPATCHER, loader) ?: return null
                val execute = runCatching {
                    // Brigadier's execute takes the source as a generic parameter, which erases to
                    // Object.
                    dispatcherType.getMethod("execute", String::class.java, Any::class.java)
                }.getOrNull() ?: return null
                return Rich(execute)
            }
        }
    }

    // Walk depths: one step from a source to its player, up to four from the server to its dispatcher.
    private const val PLAYER_DEPTH = 1
    /**
     * The walk from the server stops four steps out, so a dispatcher nested deeper is not found
     * and registration returns false.
     */
    private const val MAX_DEPTH = 4
}
