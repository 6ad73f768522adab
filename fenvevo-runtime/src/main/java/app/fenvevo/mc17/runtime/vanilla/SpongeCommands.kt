package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Chat
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URL
import java.util.Optional

/**
 * Registers `fenvevo` against Sponge, built entirely by reflection so the addon
 * compiles and runs without the Sponge API on its own classpath.
 *
 *  - The permission gate is the single `fenvevo.admin` node.
 *  - Replies are sent as rich text through the legacy formatting serializer, with
 *    links made clickable (opening the URL) where the text API allows it. Where
 *    rendering fails it falls back to plain text.
 *
 * Every call sits inside its own guard so a renamed class or method degrades to a
 * missing command rather than failing the loader.
 */
object SpongeCommands {
    private const val SPONGE = "org.spongepowered.api.Sponge"
    private const val MANAGER = "org.spongepowered.api.command.CommandManager"
    private const val CALLABLE = "org.spongepowered.api.command.CommandCallable"
    private const val RESULT = "org.spongepowered.api.command.CommandResult"
    private const val PLUGIN_MANAGER = "org.spongepowered.api.plugin.PluginManager"
    private const val PLUGIN_CONTAINER = "org.spongepowered.api.plugin.PluginContainer"
    private const val TEXT = "org.spongepowered.api.text.Text"
    private const val SUBJECT = "org.spongepowered.api.service.permission.Subject"
    private const val RECEIVER = "org.spongepowered.api.text.channel.MessageReceiver"
    private const val SERIALIZERS = "org.spongepowered.api.text.serializer.TextSerializers"
    private const val SERIALIZER = "org.spongepowered.api.text.serializer.TextSerializer"
    private const val TEXT_ACTIONS = "org.spongepowered.api.text.action.TextActions"
    private const val CLICK_ACTION = "org.spongepowered.api.text.action.ClickAction"

    private const val PERMISSION = "fenvevo.admin"
    private const val PLUGIN_ID = "fenvevo"

    /** Registers the command, or returns false when Sponge or its command API cannot be used. */
    fun register(command: AuthCommand, logger: (String) -> Unit): Boolean {
        val loader = SpongeCommands::class.java.classLoader
        val sponge = classOrNull(SPONGE, loader) ?: return false
        return try {
            val manager = sponge.getMethod("getCommandManager").invoke(null) ?: return false
            // The command is registered under this addon's own plugin instance; without one
            // nothing is registered.
            val plugin = pluginInstance(sponge, loader) ?: return false
            // Loaded without initialising. A missing class throws here, and the catch below logs it
            // and turns it into false.
            val callableType = Class.forName(CALLABLE, false, loader)
            val register = classOrNull(MANAGER, loader)?.methods
                ?.firstOrNull {
                    // The first method taking three parameters, with a second that accepts the
                    // proxy and a trailing String array, is chosen; any other overload shape
                    // leaves no match.
                    it.name == "register" && it.parameterTypes.size == 3 &&
                        it.parameterTypes[1].isAssignableFrom(callableType) &&
                        it.parameterTypes[2] == Array<String>::class.java
                }
            if (register == null) {
                logger("fenvevo: this server's Sponge command manager has no register method Fenvevo recognises")
                return false
            }
            val callable = callable(callableType, Voice(loader), command)
            val mapping = register.invoke(manager, plugin, callable, arrayOf("fenvevo"))
            // An empty Optional means the alias was not taken. Any other return value, including a
            // non-Optional mapping, counts as success.
            if (mapping is Optional<*> && !mapping.isPresent) {
                logger("fenvevo: Sponge refused the /fenvevo alias, so /fenvevo auth is not available")
                return false
            }
            true
        } catch (error: Throwable) {
            logger("fenvevo: could not register /fenvevo with Sponge ($error)")
            false
        }
    }

    private fun pluginInstance(sponge: Class<*>, loader: ClassLoader?): Any? {
        val plugins = sponge.getMethod("getPluginManager").invoke(null) ?: return null
        val manager = classOrNull(PLUGIN_MANAGER, loader) ?: return null
        // Missing plugin id, a non-Optional result or an empty container each give null rather
        // than throwing.
        val container = (manager.getMethod("getPlugin", String::class.java)
            .invoke(plugins, PLUGIN_ID) as? Optional<*>)?.orElse(null) ?: return null
        val containerClass = classOrNull(PLUGIN_CONTAINER, loader) ?: return null
        return (containerClass.getMethod("getInstance").invoke(container) as? Optional<*>)?.orElse(null)
    }

    internal fun callable(callableType: Class<*>, voice: Voice, command: AuthCommand): Any =
        Proxy.newProxyInstance(callableType.classLoader, arrayOf(callableType)) { proxy, method, args ->
            when (method.name) {
                "process" -> process(args?.get(0), args?.get(1) as? String ?: "", voice, command)
                "testPermission" -> allowed(args?.get(0), voice)
                "getSuggestions" -> suggestions(args?.get(0), args?.get(1) as? String ?: "", voice)
                "getUsage" -> voice.text("/fenvevo <setup|auth>")
                "getShortDescription", "getHelp" -> Optional.empty<Any>()
                "toString" -> "fenvevo-command"
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                else -> null
            }
        }

    private fun process(source: Any?, arguments: String, voice: Voice, command: AuthCommand): Any? {
        // Denied or source-less calls still report success, so the sender gets no reply at all.
        if (source == null || !allowed(source, voice)) return voice.success()
        // Each line is sent on its own guard, so one failed send does not abort the rest of the
        // command's output.
        val deliver: (String) -> Unit = { line -> runCatching { voice.send(source, line) } }
        val sub = arguments.trim()
        when {
            sub.equals("auth", ignoreCase = true) -> command.run(reply = deliver)
            sub.equals("setup", ignoreCase = true) -> command.runSetup(reply = deliver)
            else -> deliver(command.overview())
        }
        return voice.success()
    }

    private fun suggestions(source: Any?, arguments: String, voice: Voice): List<String> {
        if (source == null || !allowed(source, voice)) return emptyList()
        // Completions are offered only for the first word. Once a space is typed, nothing more is
        // suggested.
        if (' ' in arguments) return emptyList()
        return AuthCommand.completions(arguments)
    }

    private fun allowed(source: Any?, voice: Voice): Boolean {
        if (source == null) return false
        val check = voice.permission ?: return false
        // A thrown exception or a non-Boolean result counts as denied.
        return runCatching { check.invoke(source, PERMISSION) as? Boolean ?: false }.getOrDefault(false)
    }

    /**
     * Resolves the chat-printing members once per registration, so each message is a
     * couple of reflective calls rather than a fresh lookup.
     */
    open class Voice(loader: ClassLoader?) {
        /** The Subject permission check used by the command's permission gate. */
        open val permission = classOrNull(SUBJECT, loader)
            ?.let { runCatching { it.getMethod("hasPermission", String::class.java) }.getOrNull() }
        private val sendMessage = classOrNull(RECEIVER, loader)?.methods
            ?.firstOrNull { it.name == "sendMessage" && it.parameterTypes.size == 1 && it.parameterTypes[0].name == TEXT }
        private val legacy = classOrNull(SERIALIZERS, loader)
            ?.let { runCatching { it.getField("LEGACY_FORMATTING_CODE").get(null) }.getOrNull() }
        private val deserialize = classOrNull(SERIALIZER, loader)
            ?.let { runCatching { it.getMethod("deserialize", String::class.java) }.getOrNull() }

        // Reflective handles for clickable links, built with toBuilder/onClick.
        private val textType = classOrNull(TEXT, loader)
        /**
         * Nested classes load by their binary name, Text$Builder.
         */
        private val builderType = classOrNull("$TEXT\$Builder", loader)
        private val clickActionType = classOrNull(CLICK_ACTION, loader)
        private val toBuilder = textType?.let { methodOrNull(it, "toBuilder") }
        private val onClick = builderType?.let { b -> clickActionType?.let { methodOrNull(b, "onClick", it) } }
        private val build = builderType?.let { methodOrNull(it, "build") }
        private val join = textType?.let { methodOrNull(it, "join", Iterable::class.java) }
        private val openUrl = classOrNull(TEXT_ACTIONS, loader)?.let { methodOrNull(it, "openUrl", URL::class.java) }

        // Text.of(String), the plain-text fallback when rich text cannot be built.
        private val textOf = classOrNull(TEXT, loader)
            ?.let { runCatching { it.getMethod("of", String::class.java) }.getOrNull() }

        // CommandResult.success(), returned from every command run.
        private val successMethod = classOrNull(RESULT, loader)
            ?.let { runCatching { it.getMethod("success") }.getOrNull() }

        open fun success(): Any? = runCatching { successMethod?.invoke(null) }.getOrNull()

        /**
         * Styled lines as Sponge rich text: the legacy formatting serializer handles
         * the colours, and - where the serializer and a clickable Text exist - each
         * link segment is built as a Text whose click opens the URL. Any failure
         * degrades to plain text; never a crash building the reply.
         */
        open fun text(styled: String): Any? {
            fun rich(): Any? {
                val serializer = legacy ?: return null
                val segments = Chat.segments(styled)
                // With no links, the whole string is deserialized in one call, keeping its
                // formatting intact across segments.
                if (segments.none { it.url != null }) return deserialize?.invoke(serializer, styled)
                val parts = segments.map { segment ->
                    var part = deserialize?.invoke(serializer, segment.text) ?: return null
                    val url = segment.url
                    if (url != null) {
                        val builder = toBuilder?.invoke(part) ?: return null
                        // A malformed URL throws here, and the runCatching below turns that into
                        // the plain-text fallback.
                        val openLink = openUrl?.invoke(null, URL(url)) ?: return null
                        onClick?.invoke(builder, openLink) ?: return null
                        part = build?.invoke(builder) ?: return null
                    }
                    part
                }
                // join is static and takes the parts as an Iterable, so they are passed as a List,
                // not varargs.
                return join?.invoke(null, parts)
            }
            // When rich text fails or yields null, Chat.plain is used; null only when Text.of is
            // unavailable as well.
            return runCatching { rich() }.getOrNull()
                ?: runCatching { textOf?.invoke(null, Chat.plain(styled)) }.getOrNull()
        }

        open fun send(source: Any, message: String) {
            val send = sendMessage ?: return
            // With no Text available, the message is dropped rather than sent.
            val text = text(message) ?: return
            send.invoke(source, text)
        }
    }

    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()

    private fun methodOrNull(type: Class<*>, name: String, vararg parameters: Class<*>): Method? =
        runCatching { type.getMethod(name, *parameters) }.getOrNull()

}
