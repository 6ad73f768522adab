/*
 * Registers a `/fenvevo` command on a Sponge server, reaching every Sponge class and method by
 * name through the class loader that loaded this object. register finds the command manager and
 * this plugin's instance, wraps an AuthCommand in a dynamic proxy implementing CommandCallable,
 * and passes both to the manager's three-argument register method. The proxy sends running,
 * completion and permission tests through one permission check on `fenvevo.admin`. Voice resolves
 * its reflected methods once, when it is constructed, and is shared by every call into the proxy;
 * any lookup it cannot resolve becomes null, so output drops to plain text or to nothing.
 */
package app.fenvevo.runtime.vanilla

import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Chat
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.URL
import java.util.Optional

/**
 * Registers `/fenvevo` with a Sponge command manager, resolved entirely by reflection so that
 * nothing here has to compile against the Sponge API.
 */
object SpongeCommands {

    /**
     * Fully qualified Sponge names, loaded without running static initialisers through classOrNull
     * or Class.forName.
     */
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

    /**
     * Checked through Subject.hasPermission, both before running the command and before offering
     * completions.
     */
    private const val PERMISSION = "fenvevo.admin"

    /** The Sponge plugin id the command is registered against, also used as the command alias. */
    private const val PLUGIN_ID = "fenvevo"

    /**
     * Register `/fenvevo`. Returns whether it was accepted by the manager, with a logger in case it
     * was not.
     */
    fun register(command: AuthCommand, logger: (String) -> Unit): Boolean {
        val loader = SpongeCommands::class.java.classLoader
        // When Sponge is not visible from this loader, registration returns false without logging
        // anything.
        val sponge = classOrNull(SPONGE, loader) ?: return false

        return try {
            // Invoked with a null receiver, so this works only because getCommandManager is static
            // on Sponge; a null manager returns false.
            val manager = sponge.getMethod("getCommandManager").invoke(null) ?: return false
            // A missing plugin container or instance for the id returns false silently.
            val plugin = pluginInstance(sponge, loader) ?: return false
            // Unlike classOrNull, this throws when the class is absent; the catch below logs it.
            val callableType = Class.forName(CALLABLE, false, loader)
            val managerType = classOrNull(MANAGER, loader)
            // The method is chosen by shape: three parameters, the second accepting the callable
            // type and the third a String array. The first parameter is not checked and receives
            // the plugin instance.
            val register =
                managerType?.methods?.firstOrNull {
                    it.name == "register" &&
                        it.parameterTypes.size == 3 &&
                        it.parameterTypes[1].isAssignableFrom(callableType) &&
                        it.parameterTypes[2] == Array<String>::class.java
                } ?: run {
                logger("fenvevo: this server's Sponge command manager has no register method Fenvevo recognises")
                return false
            }

            // One Voice is built per registration, so its reflection runs once and every later
            // proxy call reuses it.
            val callable = callable(callableType, Voice(loader), command)
            // The alias array holds only the plugin id, so the command answers to `/fenvevo`
            // alone.
            val outcome = register.invoke(manager, plugin, callable, arrayOf(PLUGIN_ID))

            // An empty mapping means the alias was not registered.
            if (outcome is Optional<*> && !outcome.isPresent) {
                logger("fenvevo: Sponge refused the /fenvevo alias, so /fenvevo auth is not available")
                return false
            }
            true
        } catch (error: Throwable) {
            logger("fenvevo: could not register /fenvevo with Sponge ($error)")
            false
        }
    }

    /**
     * The loaded plugin instance, which is what the callable is registered against, looked up from
     * the plugin manager by id.
     */
    private fun pluginInstance(sponge: Class<*>, loader: ClassLoader?): Any? {
        // getPluginManager is static as well; both Optionals are unwrapped, and either one being
        // empty gives null.
        val plugins = sponge.getMethod("getPluginManager").invoke(null) ?: return null
        val pluginManager = classOrNull(PLUGIN_MANAGER, loader) ?: return null
        val getPlugin = pluginManager.getMethod("getPlugin", String::class.java)
        val container = (getPlugin.invoke(plugins, PLUGIN_ID) as? Optional<*>)?.orElse(null) ?: return null

        val containerType = classOrNull(PLUGIN_CONTAINER, loader) ?: return null
        val getInstance = containerType.getMethod("getInstance")
        return (getInstance.invoke(container) as? Optional<*>)?.orElse(null)
    }

    /**
     * A `CommandCallable` as a dynamic proxy.
     */
    internal fun callable(callableType: Class<*>, voice: Voice, command: AuthCommand): Any =
        Proxy.newProxyInstance(callableType.classLoader, arrayOf(callableType)) { proxy, method, args ->
            when (method.name) {
                "process" -> process(args?.get(0), args?.get(1) as? String ?: "", voice, command)
                "getSuggestions" ->
                    suggestions(
                        args?.get(0),
                        args?.get(1) as? String ?: "",
                        voice,
                    )
                "testPermission" -> allowed(args?.get(0), voice)
                "getHelp", "getShortDescription" -> Optional.empty<Any>()
                "getUsage" -> voice.text("/fenvevo <setup|auth>")
                "toString" -> "fenvevo-command"
                "equals" -> args?.get(0) === proxy
                "hashCode" -> System.identityHashCode(proxy)
                else -> null
            }
        }

    /**
     * Runs the sub-command for a permitted source. A source without permission gets nothing, but
     * the result is still a success.
     */
    private fun process(source: Any?, arguments: String, voice: Voice, command: AuthCommand): Any? {
        // A denied or missing source still receives a success result, so the denial produces no
        // message.
        if (source == null || !allowed(source, voice)) return voice.success()

        // Each message send is wrapped on its own, so one failed send does not stop the command
        // from producing its remaining lines.
        val deliver: (String) -> Unit = { message ->
            runCatching { voice.send(source, message) }
        }
        // The whole argument string is compared after trimming, so "auth now" matches neither
        // sub-command and gets the overview.
        val sub = arguments.trim()
        when {
            sub.equals("auth", ignoreCase = true) -> command.run { deliver(it) }
            sub.equals("setup", ignoreCase = true) -> command.runSetup { deliver(it) }
            else -> deliver(command.overview())
        }
        return voice.success()
    }

    /**
     * Completion gated like the command it completes.
     */
    private fun suggestions(source: Any?, arguments: String, voice: Voice): List<String> {
        if (source == null || !allowed(source, voice)) return emptyList()
        // Once a space has been typed, nothing is offered, so only the first word is ever
        // completed.
        if (arguments.contains(' ')) return emptyList()
        return AuthCommand.completions(arguments)
    }

    private fun allowed(source: Any?, voice: Voice): Boolean {
        if (source == null) return false
        val check = voice.permission ?: return false
        // A missing hasPermission method, a non-Boolean result or a thrown exception each count as
        // not allowed.
        return runCatching { check.invoke(source, PERMISSION) as? Boolean }.getOrNull() ?: false
    }

    /**
     * The server's methods for permissions and messages, resolved by reflection; any of them may be
     * missing on a given server.
     */
    open class Voice(loader: ClassLoader?) {
        /** `Subject.hasPermission(String)`. */
        open val permission: Method? =
            classOrNull(SUBJECT, loader)?.let { subject ->
                runCatching { subject.getMethod("hasPermission", String::class.java) }.getOrNull()
            }

        /**
         * The parameter is matched by its class name rather than by identity against a loaded Text
         * class.
         */
        private val sendMessage: Method? =
            classOrNull(RECEIVER, loader)?.methods?.firstOrNull { it.name == "sendMessage" && it.parameterTypes.size == 1 && it.parameterTypes[0].name == TEXT }

        /**
         * The static serializer instance; deserialize is invoked on it as the receiver.
         */
        private val legacy: Any? =
            classOrNull(SERIALIZERS, loader)?.let { serializers ->
                runCatching { serializers.getField("LEGACY_FORMATTING_CODE").get(null) }.getOrNull()
            }

        private val deserialize: Method? =
            classOrNull(SERIALIZER, loader)?.let { serializer ->
                runCatching { serializer.getMethod("deserialize", String::class.java) }.getOrNull()
            }

        // The pieces that turn one styled line into several segments, each one its own text with
        // its own click.
        private val textType: Class<*>? = classOrNull(TEXT, loader)

        /**
         * The nested builder class, whose binary name is "Text$Builder".
         */
        private val builderType: Class<*>? = classOrNull("$TEXT\$Builder", loader)

        private val clickActionType: Class<*>? = classOrNull(CLICK_ACTION, loader)

        private val toBuilder: Method? = textType?.let { methodOrNull(it, "toBuilder") }

        /**
         * Resolved only when both the builder type and the ClickAction type load.
         */
        private val onClick: Method? =
            builderType?.let { builder ->
                clickActionType?.let { click -> methodOrNull(builder, "onClick", click) }
            }

        private val build: Method? = builderType?.let { methodOrNull(it, "build") }

        private val join: Method? = textType?.let { methodOrNull(it, "join", Iterable::class.java) }

        /**
         * Takes a java.net.URL, so each link string is turned into a URL before it is passed in.
         */
        private val openUrl: Method? =
            classOrNull(TEXT_ACTIONS, loader)?.let { methodOrNull(it, "openUrl", URL::class.java) }

        private val textOf: Method? =
            classOrNull(TEXT, loader)?.let { text ->
                runCatching { text.getMethod("of", String::class.java) }.getOrNull()
            }

        private val successMethod: Method? =
            classOrNull(RESULT, loader)?.let { result ->
                runCatching { result.getMethod("success") }.getOrNull()
            }

        /**
         * Null when CommandResult.success is missing or throws, and the proxy then returns that
         * null to Sponge.
         */
        open fun success(): Any? = runCatching { successMethod?.invoke(null) }.getOrNull()

        /**
         * A line with its links as clickable links, or the line as plain text where that cannot be
         * built.
         */
        open fun text(styled: String): Any? =
            runCatching { rich(styled) }.getOrNull()
                ?: runCatching { textOf?.invoke(null, Chat.plain(styled)) }.getOrNull()

        private fun rich(styled: String): Any? {
            // Without the legacy serializer no styled text can be built, and text() falls back to
            // Chat.plain.
            val legacy = this.legacy ?: return null
            val segments = Chat.segments(styled)

            // A line with no link in it is deserialized as a whole.
            if (segments.none { it.url != null }) {
                // A null deserialize method makes this null, which also sends text() to its plain
                // fallback.
                return deserialize?.invoke(legacy, styled)
            }

            // Because map is inline, each `return null` inside it leaves rich itself, dropping
            // every link on the line rather than just one segment.
            val pieces = segments.map { segment ->
                val segmentText = deserialize?.invoke(legacy, segment.text) ?: return null

                val url = segment.url
                if (url == null) {
                    segmentText
                } else {
                    // The click is set on a builder copy of the segment's text.
                    val builder = toBuilder?.invoke(segmentText) ?: return null
                    // A malformed link makes the URL constructor throw; runCatching in text()
                    // catches that and sends plain text instead.
                    val action = openUrl?.invoke(null, URL(url)) ?: return null
                    onClick?.invoke(builder, action) ?: return null
                    build?.invoke(builder) ?: return null
                }
            }

            // A static join over the pieces, so segments appear in the order Chat.segments
            // returned them.
            return join?.invoke(null, pieces)
        }

        open fun send(source: Any, message: String) {
            // With no sendMessage method or no buildable text, nothing is sent; an exception from
            // invoke reaches the caller, which process swallows.
            val sendMessage = this.sendMessage ?: return
            val text = text(message) ?: return
            sendMessage.invoke(source, text)
        }
    }

    /**
     * Initialisation is turned off, and any failure, including a missing class or a null loader
     * that cannot see it, becomes null.
     */
    private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
        runCatching { Class.forName(name, false, loader) }.getOrNull()

    private fun methodOrNull(type: Class<*>, name: String, vararg parameters: Class<*>): Method? =
        runCatching { type.getMethod(name, *parameters) }.getOrNull()
}
