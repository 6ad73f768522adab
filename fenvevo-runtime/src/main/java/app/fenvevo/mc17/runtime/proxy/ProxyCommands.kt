/*
 * Registers a `/fenvevo` command on a proxy and routes its subcommands to an AuthCommand. install
 * picks a path by platform name. On Velocity it builds a java.lang.reflect.Proxy implementing
 * SimpleCommand and registers it through the proxy's command manager. On BungeeCord it passes a
 * runner and a completer to a static install method found by name. Both paths dispatch on the
 * first argument the same way, Voice holds the reflective lookups the Velocity calls share, and
 * unwrapped strips reflection wrappers for log lines.
 */
package app.fenvevo.mc17.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.mc17.runtime.AdventureChat
import app.fenvevo.mc17.runtime.AuthCommand

/**
 * Installs the console `/fenvevo` command on the proxies: BungeeCord and
 * Velocity.
 *
 * Every console command self-gates on the `fenvevo.admin` permission at
 * runtime, so only holders of that permission can run anything.
 *
 * [AuthCommand] is handed in whole and does the actual work.
 *
 * Proxy classes are referenced by name and resolved reflectively.
 */
object ProxyCommands {
    /**
     * These names are passed to Class.forName with initialize=false, which loads a class without
     * running its static initializer. A name the loader cannot find throws, and the callers catch
     * that.
     */
    private const val SIMPLE_COMMAND = "com.velocitypowered.api.command.SimpleCommand"
    private const val COMMAND = "com.velocitypowered.api.command.Command"
    private const val COMMAND_MANAGER = "com.velocitypowered.api.command.CommandManager"
    private const val COMMAND_META = "com.velocitypowered.api.command.CommandMeta"
    private const val META_BUILDER = "com.velocitypowered.api.command.CommandMeta\$Builder"
    private const val SOURCE = "com.velocitypowered.api.command.CommandSource"
    private const val COMPONENT = "net.kyori.adventure.text.Component"
    private const val AUDIENCE = "net.kyori.adventure.audience.Audience"
    /**
     * Resolved through this object's own classloader, never the loader passed to install.
     */
    private const val BUNGEE_COMMAND = "app.fenvevo.bungee.FenvevoBungeeCommand"

    /**
     * Registers `/fenvevo` where [platform] supports it, then fires
     * [registered] on success. Registration failures are logged, not thrown.
     */
    fun install(
        platform: String,
        proxy: Any,
        command: AuthCommand,
        logger: (String) -> Unit,
        registered: () -> Unit,
        loader: ClassLoader? = ProxyCommands::class.java.classLoader,
    ) {
        // An unknown platform string yields false, so nothing is logged and registered is not
        // called.
        val landed = when (platform) {
            Proxies.VELOCITY -> installVelocity(proxy, command, logger, loader)
            Proxies.BUNGEE -> installBungee(command, logger)
            else -> false
        }
        if (!landed) return
        debug(logger, "fenvevo: /fenvevo is available to this network's operators")
        // An exception from the callback is swallowed, so install does not throw once registration
        // has taken effect.
        runCatching { registered() }
    }

    /**
     * Unregisters the BungeeCord console command by handing it null
     * handlers. Other platforms are left as they are.
     */
    fun uninstall(platform: String) {
        if (platform != Proxies.BUNGEE) return
        // The first null is the receiver of the static method, and the next two replace the runner
        // and the completer. When the class or method is missing, bungeeInstall gives null and ?.
        // skips the call.
        runCatching { bungeeInstall()?.invoke(null, null, null) }
    }

    // -- Velocity ----------------------------------------------------------

    private fun installVelocity(
        proxy: Any,
        command: AuthCommand,
        logger: (String) -> Unit,
        loader: ClassLoader?,
    ): Boolean {
        // A missing class, a missing command manager or a throwing reflective call all end in
        // onFailure, which logs and returns false.
        return runCatching {
            val simpleType = Class.forName(SIMPLE_COMMAND, false, loader)
            val commandType = Class.forName(COMMAND, false, loader)
            val manager = Proxies.callOrThrow(proxy, "getCommandManager")
                ?: error("this proxy has no command manager")
            // Built once per registration, so its lookups run here and every later invocation of
            // the command reuses them.
            val voice = Voice(loader)
            val implementation = simpleCommand(simpleType, voice, command)
            // metaBuilder("fenvevo") gives a builder, and build is then resolved by name on the
            // CommandMeta.Builder interface.
            val meta = manager.javaClass.getMethod("metaBuilder", String::class.java)
                .invoke(manager, "fenvevo")
                .let { builder ->
                    Class.forName(META_BUILDER, false, loader).getMethod("build").invoke(builder)
                }
            // register is taken from the CommandManager interface with CommandMeta and Command
            // parameter types, so the proxy instance is passed as a Command.
            Class.forName(COMMAND_MANAGER, false, loader)
                .getMethod("register", Class.forName(COMMAND_META, false, loader), commandType)
                .invoke(manager, meta, implementation)
        }.fold(
            onSuccess = { true },
            onFailure = { cause ->
                logger(
                    "fenvevo: could not register /fenvevo on this proxy " +
                        "(${unwrapped(cause)}); claim this network at https://network-claims.example",
                )
                false
            },
        )
    }

    /** A dynamic `SimpleCommand` owned by the classloader of [simpleType]. */
    internal fun simpleCommand(simpleType: Class<*>, voice: Voice, command: AuthCommand): Any {
        // The proxy is defined in simpleType's classloader, so the interface it implements is the
        // one that loader resolves. Every interface call lands in the handler below, including
        // hashCode, equals and toString, and the invocation arrives as the first argument.
        return java.lang.reflect.Proxy.newProxyInstance(
            simpleType.classLoader,
            arrayOf(simpleType),
        ) { self, method, args ->
            val invocation = args?.firstOrNull()
            // hashCode and equals use identity, so the instance equals only itself.
            when (method.name) {
                "execute" -> {
                    // execute returns void, so the handler returns null.
                    execute(invocation, voice, command)
                    null
                }
                "suggest" -> suggestions(invocation, voice)
                "suggestAsync" -> java.util.concurrent.CompletableFuture.completedFuture(suggestions(invocation, voice))
                "hasPermission" -> allowed(invocation, voice)
                "hashCode" -> System.identityHashCode(self)
                "equals" -> self === args?.get(0)
                "toString" -> "fenvevo-command"
                else -> null
            }
        }
    }

    /**
     * Nothing is reported back on any early return below.
     */
    private fun execute(invocation: Any?, voice: Voice, command: AuthCommand) {
        // A call with no arguments leaves invocation null.
        invocation ?: return
        // The permission is checked again here, so a source without fenvevo.admin can never run a
        // subcommand, whatever the caller checked first.
        if (!allowed(invocation, voice)) return
        // If the source cannot be read, the call ends with no reply.
        val source = voice.source(invocation) ?: return
        // Each line is sent on its own, and a failing send is dropped so that later lines still go
        // out.
        val deliver: (String) -> Unit = { line ->
            runCatching { voice.send(source, line) }
        }
        // Only the first argument picks the subcommand, compared case-insensitively. With no
        // arguments sub is null, both equals checks are false and the overview is sent. For
        // instance, "/fenvevo SETUP x" runs runSetup and ignores x.
        val sub = voice.arguments(invocation).firstOrNull()
        when {
            sub.equals("auth", ignoreCase = true) -> command.run { deliver(it) }
            sub.equals("setup", ignoreCase = true) -> command.runSetup { deliver(it) }
            else -> deliver(command.overview())
        }
    }

    private fun suggestions(invocation: Any?, voice: Voice): List<String> {
        invocation ?: return emptyList()
        if (!allowed(invocation, voice)) return emptyList()
        val arguments = voice.arguments(invocation)
        // Completion only covers the first word: zero or one argument passes the partial word, or
        // null, to AuthCommand.completions, and two or more give an empty list.
        return if (arguments.size <= 1) AuthCommand.completions(arguments.firstOrNull()) else emptyList()
    }

    private fun allowed(invocation: Any?, voice: Voice): Boolean {
        invocation ?: return false
        val source = voice.source(invocation) ?: return false
        val check = voice.permission ?: return false
        // Grants only when hasPermission returns exactly Boolean true. A missing method, a
        // throwing call or a non-Boolean result all deny.
        return runCatching { check.invoke(source, "fenvevo.admin") as? Boolean }
            .getOrNull() == true
    }

    // -- BungeeCord --------------------------------------------------------

    /**
     * Hands the dispatch to the plugin's own `FenvevoBungeeCommand`. A proxy
     * whose plugin lacks it is told to update, never broken.
     */
    private fun installBungee(command: AuthCommand, logger: (String) -> Unit): Boolean {
        // A plugin copy without FenvevoBungeeCommand or its install method yields null and is
        // reported, not thrown.
        val install = bungeeInstall() ?: run {
            // Because this returns false, registered is not fired.
            logger(
                "fenvevo: this proxy's copy of the plugin does not declare /fenvevo; " +
                    "download the current one to get the console sign-in command",
            )
            return false
        }
        return runCatching {
            // The runner gets a reply consumer and the raw argument array, and dispatches on the
            // first element the same way execute does.
            val runner = java.util.function.BiConsumer<java.util.function.Consumer<String>, Array<String>> { reply, args ->
                val deliver: (String) -> Unit = { line -> runCatching { reply.accept(line) } }
                val sub = args.firstOrNull()
                when {
                    sub.equals("auth", ignoreCase = true) -> command.run { deliver(it) }
                    sub.equals("setup", ignoreCase = true) -> command.runSetup { deliver(it) }
                    else -> deliver(command.overview())
                }
            }
            // Same rule as suggestions: only the first word is completed.
            val completer = java.util.function.Function<Array<String>, List<String>> { args ->
                if (args.size <= 1) AuthCommand.completions(args.firstOrNull()) else emptyList()
            }
            // Invoked with a null receiver, which requires install to be static. Anything it
            // throws is caught below and logged.
            install.invoke(null, runner, completer)
            true
        }.getOrElse { cause ->
            logger("fenvevo: could not register /fenvevo on this proxy (${unwrapped(cause)})")
            false
        }
    }

    /**
     * Returns null when the class or install(BiConsumer, Function) is absent.
     */
    private fun bungeeInstall(): java.lang.reflect.Method? {
        return runCatching {
            Class.forName(BUNGEE_COMMAND, false, ProxyCommands::class.java.classLoader)
                .getMethod("install", java.util.function.BiConsumer::class.java, java.util.function.Function::class.java)
        }.getOrNull()
    }

    /**
     * Reflective access to the command source, the invocation arguments and
     * Adventure messaging, all resolved through [loader].
     */
    open class Voice(private val loader: ClassLoader?) {
        private val chat = AdventureChat(loader)

        /**
         * Null when CommandSource or hasPermission(String) cannot be found, and then allowed
         * denies every source.
         */
        open val permission = methodOrNull(SOURCE, "hasPermission", String::class.java)

        /**
         * Looked up once here. If the lookup fails, source and arguments call getMethod on the
         * invocation's runtime class on every call instead.
         */
        private val sourceOf = classOrNull("com.velocitypowered.api.command.CommandInvocation")
            ?.let { methodOf(it, "source") }
        private val argumentsOf = classOrNull("com.velocitypowered.api.command.CommandInvocation")
            ?.let { methodOf(it, "arguments") }
        private val componentType = classOrNull(COMPONENT)
        /**
         * Null unless Component and Audience both load and Audience has sendMessage(Component).
         * When it is null, send does nothing.
         */
        private val sendMessage = componentType?.let { component ->
            classOrNull(AUDIENCE)?.let { audience ->
                runCatching { audience.getMethod("sendMessage", component) }.getOrNull()
            }
        }

        open fun source(invocation: Any): Any? =
            runCatching { (sourceOf ?: invocation.javaClass.getMethod("source")).invoke(invocation) }.getOrNull()

        open fun arguments(invocation: Any): List<String> =
            runCatching {
                val method = argumentsOf ?: invocation.javaClass.getMethod("arguments")
                (method.invoke(invocation) as? Array<*>)?.mapNotNull { it as? String } ?: emptyList()
            }.getOrDefault(emptyList())

        /** Sends [message] to [source] as an Adventure component, when one can be built. */
        open fun send(source: Any, message: String) {
            // A message that AdventureChat cannot turn into a component is dropped without
            // sending.
            val text = component(message) ?: return
            // A source that is not an Audience makes invoke throw, and execute's deliver catches
            // it.
            sendMessage?.invoke(source, text)
        }

        open fun component(styled: String): Any? = chat.component(styled)

        private fun classOrNull(name: String): Class<*>? =
            runCatching { Class.forName(name, false, loader) }.getOrNull()

        private fun methodOrNull(type: String, name: String, vararg parameters: Class<*>) =
            runCatching { classOrNull(type)?.getMethod(name, *parameters) }.getOrNull()

        private fun methodOf(type: Class<*>, name: String) =
            runCatching { type.getMethod(name) }.getOrNull()
    }

    /** Reflection wraps the real failure; surface it for the log line. */
    private fun unwrapped(cause: Throwable): Throwable {
        var current = cause
        // Unwraps nested InvocationTargetExceptions one layer at a time and stops at a wrapper
        // with no target. For instance, a wrapper around a wrapper around IllegalStateException
        // yields the IllegalStateException.
        while (current is java.lang.reflect.InvocationTargetException) {
            current = current.targetException ?: return current
        }
        return current
    }
}
