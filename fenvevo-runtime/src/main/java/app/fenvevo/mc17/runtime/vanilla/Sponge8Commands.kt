/*
 * Registers the `/fenvevo` command on Sponge entirely through reflection and dynamic proxies. A
 * call to `register` puts a proxy event listener on Sponge's event manager. When the command
 * registration event reaches that listener, it registers a second proxy, the raw command, and sets
 * `landed`. The raw command proxy dispatches Sponge's calls by method name to `process`,
 * `completions` and `allowed`, which work through a `Voice` that resolves its reflective handles
 * once. The two volatile fields `listening` and `landed` are the only shared state, and
 * `uninstall` takes the stored listener back off the bus.
 */
package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.runtime.AdventureChat
import app.fenvevo.mc17.runtime.AuthCommand
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Optional

/**
 * Fenvevo's `/fenvevo` command for Sponge, registered on the RegisterCommandEvent lifecycle event.
 *
 * Written entirely reflectively, so no Sponge API class has to resolve for this class to load.
 */
object Sponge8Commands {

    /**
     * Every name below is resolved later with initialize set to false against this object's class
     * loader, so naming a class here loads nothing.
     */
    private const val SPONGE = "org.spongepowered.api.Sponge"
    private const val EVENT_MANAGER = "org.spongepowered.api.event.EventManager"
    private const val REGISTRATION = "org.spongepowered.api.event.EventListenerRegistration"
    private const val REGISTRATION_BUILDER = "org.spongepowered.api.event.EventListenerRegistration\$Builder"
    private const val LISTENER = "org.spongepowered.api.event.EventListener"
    private const val ORDER = "org.spongepowered.api.event.Order"
    private const val COMMAND_EVENT = "org.spongepowered.api.event.lifecycle.RegisterCommandEvent"
    private const val GENERIC_EVENT = "org.spongepowered.api.event.GenericEvent"
    private const val RAW = "org.spongepowered.api.command.Command\$Raw"
    private const val PLUGIN_MANAGER = "org.spongepowered.api.plugin.PluginManager"
    private const val PLUGIN_CONTAINER = "org.spongepowered.plugin.PluginContainer"
    private const val RESULT = "org.spongepowered.api.command.CommandResult"
    private const val COMPLETION = "org.spongepowered.api.command.CommandCompletion"
    private const val CAUSE = "org.spongepowered.api.command.CommandCause"
    private const val SUBJECT = "org.spongepowered.api.service.permission.Subject"
    private const val READER = "org.spongepowered.api.command.parameter.ArgumentReader"
    private const val TREE = "org.spongepowered.api.command.registrar.tree.CommandTreeNode"
    private const val TREE_ARGUMENT = "org.spongepowered.api.command.registrar.tree.CommandTreeNode\$Argument"
    private const val TREE_STRING = "org.spongepowered.api.command.registrar.tree.CommandTreeNode\$StringParser"
    private const val TREE_TYPE = "org.spongepowered.api.command.registrar.tree.CommandTreeNodeType"
    private const val TREE_TYPES = "org.spongepowered.api.command.registrar.tree.CommandTreeNodeTypes"
    private const val REGISTRY_REFERENCE = "org.spongepowered.api.registry.DefaultedRegistryReference"
    private const val COMPONENT = "net.kyori.adventure.text.Component"
    private const val AUDIENCE = "net.kyori.adventure.audience.Audience"
    private const val TYPE_FACTORY = "io.leangen.geantyref.TypeFactory"
    private const val TYPE_TOKEN = "io.leangen.geantyref.TypeToken"

    /**
     * Each cause is checked for this permission through Subject.hasPermission, and the plugin
     * container is looked up under this id.
     */
    private const val PERMISSION = "fenvevo.admin"
    private const val PLUGIN_ID = "fenvevo"

    /** The listener on the event manager, once put there. */
    @Volatile
    private var listening: Any? = null

    /** Whether `/fenvevo` has landed. */
    @Volatile
    private var landed = false

    /**
     * Puts `/fenvevo` on Sponge's command bus. True as soon as the command is registered.
     */
    fun register(command: AuthCommand, logger: (String) -> Unit): Boolean {
        // Only the first call, or a call after a failed `listen`, tries to register. After that,
        // `register` only reports `landed`, which turns true once Sponge fires the command event,
        // so the first call usually returns false.
        if (landed) return true
        if (listening == null) listen(command, logger)
        return landed
    }

    /** Takes the listener off the bus. */
    fun uninstall() {
        // Clearing the field before unregistering means a second call returns at once.
        val proxy = listening ?: return
        listening = null
        try {
            val loader = javaClass.classLoader
            val sponge = Class.forName(SPONGE, false, loader)
            // A null event manager leaves nothing to unregister.
            val manager = sponge.getMethod("eventManager").invoke(null) ?: return
            val eventManagerType = Class.forName(EVENT_MANAGER, false, loader)
            eventManagerType.getMethod("unregisterListeners", Any::class.java).invoke(manager, proxy)
        } catch (_: Throwable) {
        } // Unloading anyway.
    }

    /**
     * Returns quietly when Sponge or the plugin container cannot be found. Any other failure is
     * logged only in debug mode, and it leaves `listening` null so that the next `register` tries
     * again.
     */
    private fun listen(command: AuthCommand, logger: (String) -> Unit) {
        val loader = javaClass.classLoader
        try {
            val sponge = classOrNull(SPONGE, loader) ?: return
            val manager = sponge.getMethod("eventManager").invoke(null) ?: return
            val plugins = sponge.getMethod("pluginManager").invoke(null) ?: return
            val pluginManagerType = Class.forName(PLUGIN_MANAGER, false, loader)
            val plugin = pluginManagerType.getMethod("plugin", String::class.java)
                .invoke(plugins, PLUGIN_ID)
            // `plugin` answers with an Optional. An empty one, or any other result, ends the
            // attempt.
            val container = (plugin as? Optional<*>)?.orElse(null) ?: return

            val rawType = Class.forName(RAW, false, loader)
            val voice = Voice(loader)
            // The callback sets `landed` only after Sponge has accepted the command inside the
            // event handler.
            val proxy = commandListener(loader, container, raw(rawType, voice, command), {
                landed = true
            }, logger)

            val eventType = Class.forName(COMMAND_EVENT, false, loader)
            val builder = registrationBuilder(loader, eventType, rawType)
            val builderType = Class.forName(REGISTRATION_BUILDER, false, loader)
            val containerType = Class.forName(PLUGIN_CONTAINER, false, loader)
            builderType.getMethod("plugin", containerType).invoke(builder, container)
            builderType.getMethod("listener", Class.forName(LISTENER, false, loader)).invoke(builder, proxy)
            val orderType = Class.forName(ORDER, false, loader)
            // The constant is picked by its enum name, so no Sponge enum type has to be referenced
            // at compile time.
            val order = orderType.enumConstants?.firstOrNull { (it as? Enum<*>)?.name == "DEFAULT" }
                ?: throw IllegalStateException("Sponge's Order enum has no DEFAULT")
            builderType.getMethod("order", orderType).invoke(builder, order)
            val registration = builderType.getMethod("build").invoke(builder)

            val eventManagerType = Class.forName(EVENT_MANAGER, false, loader)
            eventManagerType.getMethod("registerListener", Class.forName(REGISTRATION, false, loader))
                .invoke(manager, registration)
            // Stored only after `registerListener` has returned, so a throw at any earlier step
            // counts as not listening.
            listening = proxy
        } catch (e: Throwable) {
            // Reflective failures arrive wrapped, so the logged cause is the underlying one.
            debug(logger, "fenvevo: could not put the command listener on Sponge's bus yet (${unwrapped(e)})")
        }
    }

    /** The real failure a reflective call wrapped, rather than `InvocationTargetException`. */
    private fun unwrapped(e: Throwable): Throwable {
        var t: Throwable = e
        // Peels off nested wrappers, so
        // InvocationTargetException(InvocationTargetException(IllegalStateException)) yields the
        // IllegalStateException. The loop stops at a wrapper whose target is null.
        while (t is java.lang.reflect.InvocationTargetException) {
            t = t.targetException ?: return t
        }
        return t
    }

    /** A registration builder for the event, typed by [rawType] when geantyref is available. */
    private fun registrationBuilder(loader: ClassLoader?, eventType: Class<*>, rawType: Class<*>): Any {
        val registration = Class.forName(REGISTRATION, false, loader)
        // If this (or anything under it) does not resolve here, fall back to the Class overload of the
        // same method.
        try {
            // Builds the type RegisterCommandEvent<Raw> with TypeFactory.parameterizedClass and
            // wraps it in TypeToken.get, so the registration is keyed to Raw commands and not to
            // the bare event class.
            val cls = Class.forName(TYPE_FACTORY, false, loader)
            val parameterizedClass = cls.getMethod("parameterizedClass", Class::class.java, Array<Type>::class.java)
            val type = parameterizedClass.invoke(null, eventType, arrayOf<Type>(rawType))
            val typeToken = Class.forName(TYPE_TOKEN, false, loader)
            val token = typeToken.getMethod("get", Type::class.java).invoke(null, type)
            return registration.getMethod("builder", typeToken).invoke(null, token)!!
        } catch (_: Throwable) {
            return registration.getMethod("builder", Class::class.java).invoke(null, eventType)!!
        }
    }

    /**
     * A [LISTENER] proxy that registers [raw] as `/fenvevo` when the command event reaches it.
     *
     * [onLanded] fires once Sponge has taken `/fenvevo`.
     */
    internal fun commandListener(
        loader: ClassLoader,
        container: Any,
        raw: Any,
        onLanded: () -> Unit,
        logger: (String) -> Unit,
    ): Any {
        // These handles are resolved once, when the proxy is built, and every `handle` call reuses
        // them.
        val listenerType = Class.forName(LISTENER, false, loader)
        val rawType = Class.forName(RAW, false, loader)
        val containerType = Class.forName(PLUGIN_CONTAINER, false, loader)
        val eventType = Class.forName(COMMAND_EVENT, false, loader)
        val register = eventType.getMethod(
            "register",
            containerType, Any::class.java, String::class.java,
            Array<String>::class.java,
        )
        // If GenericEvent or TypeToken does not resolve here, every event is treated as ours.
        val paramType: Method? = try {
            // A null here makes `wantsRaw` accept every event.
            Class.forName(GENERIC_EVENT, false, loader).getMethod("paramType")
        } catch (_: Throwable) {
            null
        }
        val tokenType = classOrNull(TYPE_TOKEN, loader)
        // `handle` returns null because the listener method returns nothing. `equals` and
        // `hashCode` go by identity, so the event manager can find this exact proxy again when
        // `uninstall` asks it to unregister.
        return java.lang.reflect.Proxy.newProxyInstance(loader, arrayOf(listenerType)) { proxy, method, args ->
            when (method.name) {
                "handle" -> {
                    // A call without arguments does nothing.
                    args?.get(0)?.let { event ->
                        if (wantsRaw(event, rawType, paramType, tokenType)) {
                            try {
                                // Registered under the alias "fenvevo" with no extra aliases.
                                // onLanded runs only if this call returns without throwing.
                                register.invoke(event, container, raw, "fenvevo", emptyArray<String>())
                                onLanded()
                            } catch (e: Throwable) {
                                logger("fenvevo: Sponge refused to register /fenvevo ($e)")
                            }
                        }
                    }
                    null
                }
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "fenvevo-command-registrar"
                else -> null
            }
        }
    }

    private fun wantsRaw(
        event: Any,
        rawType: Class<*>,
        paramType: Method?,
        tokenType: Class<*>?,
    ): Boolean {
        // Accepts the event whenever its generic parameter cannot be read. Otherwise it compares
        // the token's type with the Raw class by `==`, so an event whose parameter is another
        // command type is skipped.
        if (paramType == null || tokenType == null) return true
        return try {
            val token = paramType.invoke(event) ?: return true
            tokenType.getMethod("getType").invoke(token) == rawType
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * The `/fenvevo` command itself: a [RAW] proxy that answers through [voice] and runs [command].
     */
    internal fun raw(rawType: Class<*>, voice: Voice, command: AuthCommand): Any {
        val loader = rawType.classLoader
        // Sponge's calls pass the cause as the first argument and an ArgumentReader as the second.
        // `remaining` turns that reader into the raw argument string.
        return java.lang.reflect.Proxy.newProxyInstance(loader, arrayOf(rawType)) { proxy, method, args ->
            when (method.name) {
                "canExecute" -> allowed(args?.get(0), voice)
                "process" -> process(args?.get(0), voice.remaining(args?.get(1)), voice, command)
                "complete" -> completions(args?.get(0), voice.remaining(args?.get(1)), voice, method)
                "commandTree" -> voice.tree { cause -> allowed(cause, voice) }
                "usage" -> voice.component("/fenvevo <setup|auth>")
                "shortDescription", "extendedDescription", "help" -> java.util.Optional.empty<Any?>()
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "fenvevo-command"
                else -> null
            }
        }
    }

    private fun process(cause: Any?, arguments: String, voice: Voice, command: AuthCommand): Any? {
        // A missing or unpermitted cause still gets a success result, but it receives no message
        // and nothing is run.
        if (cause == null || !allowed(cause, voice)) return voice.success()
        // Send failures are swallowed, so one line that cannot be delivered does not stop the
        // command partway through.
        val deliver: (String) -> Unit = { message ->
            try {
                voice.send(cause, message)
            } catch (_: Throwable) {
            }
        }
        // Matching ignores case and surrounding spaces, so " AUTH " runs auth. An empty argument
        // or any other word shows the overview.
        val sub = arguments.trim()
        when {
            sub.equals("auth", ignoreCase = true) -> command.run { deliver(it) }
            sub.equals("setup", ignoreCase = true) -> command.runSetup { deliver(it) }
            else -> deliver(command.overview())
        }
        return voice.success()
    }

    private fun completions(cause: Any?, arguments: String, voice: Voice, method: Method): List<Any> {
        if (cause == null || !allowed(cause, voice)) return emptyList()
        // A space means the first word is already complete, so "se" gets suggestions and "setup x"
        // gets none.
        if (arguments.contains(' ')) return emptyList()
        val words = AuthCommand.completions(arguments)
        // What the method actually returns: a list of strings is handed back as is.
        val element = (method.genericReturnType as? ParameterizedType)
            ?.actualTypeArguments?.firstOrNull()
        if (element == String::class.java) return words
        return words.mapNotNull { voice.completion(it) }
    }

    private fun allowed(cause: Any?, voice: Voice): Boolean {
        if (cause == null) return false
        // Without a resolvable Subject.hasPermission, every cause is refused. A result that is not
        // a Boolean also counts as refused.
        val check = voice.permission ?: return false
        return try {
            check.invoke(cause, PERMISSION) as? Boolean ?: false
        } catch (_: Throwable) {
            false
        }
    }

    /** Every reflective handle the [Voice] needs, resolved once. */
    internal open class Voice(private val loader: ClassLoader?) {
        /**
         * Each handle is resolved once, when the Voice is built. A missing class or method leaves
         * it null, and the call that needs it then returns null or sends nothing instead of
         * throwing.
         */
        private val chat = AdventureChat(loader)

        open val permission: Method? = classOrNull(SUBJECT, loader)
            ?.let { runCatching { it.getMethod("hasPermission", String::class.java) }.getOrNull() }
        private val audience: Method? = classOrNull(CAUSE, loader)
            ?.let { runCatching { it.getMethod("audience") }.getOrNull() }
        private val componentType: Class<*>? = classOrNull(COMPONENT, loader)
        private val sendMessage: Method? = componentType?.let { component ->
            classOrNull(AUDIENCE, loader)?.let { runCatching { it.getMethod("sendMessage", component) }.getOrNull() }
        }
        private val successMethod: Method? = classOrNull(RESULT, loader)
            ?.let { runCatching { it.getMethod("success") }.getOrNull() }
        private val completionOf: Method? = classOrNull(COMPLETION, loader)
            ?.let { runCatching { it.getMethod("of", String::class.java) }.getOrNull() }
        private val remainingMethod: Method? = classOrNull(READER, loader)
            ?.let { runCatching { it.getMethod("remaining") }.getOrNull() }

        /**
         * Returns null when CommandResult.success cannot be resolved or invoked.
         */
        open fun success(): Any? = runCatching { successMethod?.invoke(null) }.getOrNull()

        open fun completion(word: String): Any? = runCatching { completionOf?.invoke(null, word) }.getOrNull()

        /**
         * A null reader, a missing `remaining` method or a failed call all give the empty string.
         */
        open fun remaining(reader: Any?): String =
            runCatching { reader?.let { remainingMethod?.invoke(it) as? String } ?: "" }.getOrDefault("")

        open fun component(styled: String): Any? = chat.component(styled)

        /** Sends [message] to the audience of [cause]. */
        open fun send(cause: Any, message: String) {
            // Nothing is sent when the cause has no resolvable audience or the message cannot be
            // turned into a component.
            val heard = audience?.invoke(cause) ?: return
            val text = component(message) ?: return
            sendMessage?.invoke(heard, text)
        }

        /** A line to the target directly, no cause to route through. */
        open fun sendTo(target: Any, message: String) {
            val text = component(message) ?: return
            sendMessage?.invoke(target, text)
        }

        /**
         * The client completion tree: an executable root behind [requires], with a greedy string child
         * `arguments`. If the argument node does not resolve, the root is returned without it.
         */
        open fun tree(requires: java.util.function.Predicate<Any>): Any {
            // Unlike the other lookups, this one initializes the class, and a missing root node
            // type throws out of `tree`. The root is made executable and gated by `requires`
            // before any child is added.
            val nodeType = Class.forName(TREE, true, loader)
            var node: Any = nodeType.getMethod("root").invoke(null)
            node = nodeType.getMethod("executable").invoke(node)
            node = nodeType.getMethod("requires", java.util.function.Predicate::class.java).invoke(node, requires)
            // Any failure while building the argument node leaves `node` as the gated root without
            // the child.
            runCatching {
                val types = Class.forName(TREE_TYPES, true, loader)
                val stringParser = types.getField("STRING").get(null)
                val reference = Class.forName(REGISTRY_REFERENCE, true, loader)
                val type = reference.getMethod("get").invoke(stringParser) // CommandTreeNodeType<StringParser>
                val typeClass = Class.forName(TREE_TYPE, true, loader)
                var arguments: Any = typeClass.getMethod("createNode").invoke(type) // StringParser
                arguments = Class.forName(TREE_STRING, true, loader).getMethod("greedy").invoke(arguments)
                arguments = nodeType.getMethod("executable").invoke(arguments)
                arguments = nodeType.getMethod("customCompletions").invoke(arguments)
                // The greedy string child is attached under the name "arguments".
                node = nodeType.getMethod("child", String::class.java, Class.forName(TREE_ARGUMENT, true, loader))
                    .invoke(node, "arguments", arguments)
            }
            return node
        }
    }

    /**
     * Any failure to load the class, including a missing class, gives null.
     */
    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()
}
