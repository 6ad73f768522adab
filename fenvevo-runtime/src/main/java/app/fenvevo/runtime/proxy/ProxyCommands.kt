/*
 * Registers a `/fenvevo` command on a Velocity or Bungee proxy entirely through reflection and
 * sends its subcommands to `AuthCommand`. On Velocity, the proxy's own `SimpleCommand` interface
 * is loaded from the given loader and wrapped in a dynamic proxy. That proxy's execute, suggest
 * and permission calls read the invocation through a `Voice`, and it is then registered with meta
 * built from the command manager. On Bungee, a static `install(BiConsumer, Function)` method is
 * found in this object's own loader and handed a runner and a completer; `uninstall` passes nulls
 * to that same method. Binding failures are caught and logged, and the success callback runs only
 * after a successful binding.
 */
package app.fenvevo.runtime.proxy

import app.fenvevo.core.debug
import app.fenvevo.runtime.AdventureChat
import app.fenvevo.runtime.AuthCommand
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer
import java.util.function.Consumer
import java.util.function.Function

/**
 * Register `/fenvevo` on a proxy, so it can be run from the proxy console.
 *
 * This is built entirely by reflection, against the classes the proxy's own loader offers,
 * so a registration that cannot be bound fails here, contained and logged.
 *
 * Everything the command does once it has a sender is handled by [AuthCommand]; only the
 * plumbing below touches a proxy class.
 */
internal object ProxyCommands {

   /**
    * An unrecognised platform returns without logging and without calling `registered`; `loader`
    * is used only on the Velocity path.
    */
   fun install(platform: String, proxy: Any, command: AuthCommand, logger: (String) -> Unit, registered: () -> Unit, loader: ClassLoader? = ProxyCommands::class.java.classLoader) {
      val installed = when (platform) {
         Proxies.VELOCITY -> installVelocity(proxy, command, logger, loader)
         Proxies.BUNGEE -> installBungee(command, logger)
         else -> return
      }
      // The debug line and the `registered` callback follow only a binding that returned true.
      if (!installed) return

      debug(logger, "fenvevo: /fenvevo is available to this network's operators")
      // Exceptions from the callback are swallowed, so they cannot disturb a registration that has
      // already completed.
      try {registered()} catch (_: Throwable) {}
   }

   /**
    * Undo [install], when there is anything to undo.
    *
    * Only the Bungee command is cleared, by handing its handler nulls.
    */
   fun uninstall(platform: String) {
      // Only Bungee has an undo step; a Velocity registration is left in place.
      if (platform != Proxies.BUNGEE) return
      try {
         // The method is static, so the receiver is null, and both the runner and the completer
         // are passed as null; when the class or method is absent, nothing is invoked.
         bungeeInstall()?.invoke(null, null, null)
      } catch (_: Throwable) {
      }
   }

   /* Velocity. */

   private fun installVelocity(proxy: Any, command: AuthCommand, logger: (String) -> Unit, loader: ClassLoader?): Boolean {
      return try {
         // Loading with initialize=false does not run static initializers; a missing class throws
         // into the catch below.
         val simpleType = Class.forName(SIMPLE_COMMAND, false, loader)
         val commandType = Class.forName(COMMAND, false, loader)
         // A null manager is turned into an exception so that it reaches the same catch and log as
         // any other failure.
         val manager = Proxies.callOrThrow(proxy, "getCommandManager") ?: throw IllegalStateException("this proxy has no command manager")
         val voice = Voice(loader)
         val implementation = simpleCommand(simpleType, voice, command)

         // `build` is looked up on the named Builder interface rather than on the builder's
         // runtime class, so the call binds to the API method.
         val meta = manager.javaClass.getMethod("metaBuilder", String::class.java).invoke(manager, "fenvevo").let { builder ->
            Class.forName(META_BUILDER, false, loader).getMethod("build").invoke(builder)
         }
         // The `register` overload is chosen by the exact parameter types `(CommandMeta, Command)`
         // taken from the same loader.
         Class.forName(COMMAND_MANAGER, false, loader)
            .getMethod("register", Class.forName(COMMAND_META, false, loader), commandType)
            .invoke(manager, meta, implementation)
         true
      } catch (t: Throwable) {
         // The logged cause is the underlying exception, not its reflective wrapper.
         logger("fenvevo: could not register /fenvevo on this proxy (${unwrapped(t)}); claim this network at https://network-claim.example")
         false
      }
   }

   /**
    * A `SimpleCommand` built as a dynamic proxy over the interface the proxy's own loader
    * offers.
    */
   internal fun simpleCommand(simpleType: Class<*>, voice: Voice, command: AuthCommand): Any {
      // The proxy is defined in the interface's own loader and dispatches by method name alone,
      // treating the first argument as the invocation.
      return Proxy.newProxyInstance(simpleType.classLoader, arrayOf(simpleType)) { self, method, args ->
         val invocation = args?.firstOrNull()
         when (method.name) {
            "execute" -> {
               // The `execute` method returns nothing, so null is the reply.
               execute(invocation, voice, command)
               null
            }
            "suggest" -> suggestions(invocation, voice)
            "suggestAsync" -> CompletableFuture.completedFuture(suggestions(invocation, voice))
            "hasPermission" -> allowed(invocation, voice)
            "equals" -> self === args?.get(0)
            "hashCode" -> System.identityHashCode(self)
            "toString" -> "fenvevo-command"
            else -> null
         }
      }
   }

   /**
    * The command runs only with an invocation, a source and the admin permission; otherwise it
    * silently returns.
    */
   private fun execute(invocation: Any?, voice: Voice, command: AuthCommand) {
      // The permission is checked here again rather than trusting the caller to have done it.
      if (invocation == null || !allowed(invocation, voice)) return

      val source = voice.source(invocation) ?: return
      // Send failures are swallowed, so one failed message does not abort the rest of a command's
      // output.
      val deliver: (String) -> Unit = { message -> try {voice.send(source, message)} catch (_: Throwable) {} }

      // Only the first argument decides the action and the rest are ignored; for example,
      // `/fenvevo SETUP x` runs setup.
      when (val sub = voice.arguments(invocation).firstOrNull()) {
         null -> deliver(command.overview())

         else -> {
            // Matching ignores case, and any other word gets the overview.
            when {
               sub.equals("auth", ignoreCase = true) -> command.run(deliver = deliver)
               sub.equals("setup", ignoreCase = true) -> command.runSetup(deliver = deliver)
               else -> deliver(command.overview())
            }
         }
      }
   }

   /**
    * Suggestions are offered only while the first argument is being typed; `["auth","x"]` has size
    * 2 and so yields an empty list.
    */
   private fun suggestions(invocation: Any?, voice: Voice): List<String> {
      if (invocation == null || !allowed(invocation, voice)) return emptyList()
      val arguments = voice.arguments(invocation)
      if (arguments.size > 1) return emptyList()
      return AuthCommand.completions(arguments.firstOrNull())
   }

   private fun allowed(invocation: Any?, voice: Voice): Boolean {
      if (invocation == null) return false
      val source = voice.source(invocation) ?: return false
      return try {
         // Permission is `CommandSource.hasPermission("fenvevo.admin")`; a missing method, a
         // non-Boolean result or a thrown exception all count as denied.
         voice.permission?.invoke(source, "fenvevo.admin") as? Boolean ?: false
      } catch (_: Throwable) {
         false
      }
   }

   /* Bungee. */

   private fun installBungee(command: AuthCommand, logger: (String) -> Unit): Boolean {
      // A missing install method is logged once and reported as not installed, without throwing.
      val install = bungeeInstall() ?: run {
         logger("fenvevo: this proxy's copy of the plugin does not declare /fenvevo; download the current one to get the console sign-in command")
         return false
      }
      return try {
         // This uses the same dispatch as `execute`: no argument or an unknown word gets the
         // overview, while auth and setup are matched ignoring case.
         val runner = BiConsumer<Consumer<String>, Array<String>> { reply, args ->
            val deliver: (String) -> Unit = { message -> try {reply.accept(message)} catch (_: Throwable) {} }
            when (val sub = args.firstOrNull()) {
               null -> deliver(command.overview())

               else -> when {
                  sub.equals("auth", ignoreCase = true) -> command.run(deliver = deliver)
                  sub.equals("setup", ignoreCase = true) -> command.runSetup(deliver = deliver)
                  else -> deliver(command.overview())
               }
            }
         }
         // This mirrors `suggestions`: completions are offered for the first argument only.
         val completer = Function<Array<String>, List<String>> { args ->
            if (args.size > 1) emptyList() else AuthCommand.completions(args.firstOrNull())
         }
         install.invoke(null, runner, completer)
         true
      } catch (t: Throwable) {
         logger("fenvevo: could not register /fenvevo on this proxy (${unwrapped(t)})")
         false
      }
   }

   /**
    * The lookup uses this object's own loader, not the loader passed to `install`; a missing class
    * or method yields null.
    */
   private fun bungeeInstall(): Method? {
      return try {
         Class.forName(BUNGEE_COMMAND, false, ProxyCommands::class.java.classLoader)
            .getMethod("install", BiConsumer::class.java, Function::class.java)
      } catch (_: Throwable) {
         null
      }
   }

   /** The cause that actually threw, under any `InvocationTargetException` wrapping. */
   private fun unwrapped(t: Throwable): Throwable {
      var cause: Throwable = t
      // Nested wrappers are peeled one at a time, so ITE(ITE(IllegalStateException)) yields the
      // IllegalStateException; a null target stops at the current wrapper.
      while (cause is InvocationTargetException) cause = cause.targetException ?: return cause
      return cause
   }

   /**
    * The handful of reflected reads the command needs, bound once.
    *
    * Any of them may be missing; messages are then simply not sent.
    */
   open class Voice(private val loader: ClassLoader?) {
      private val chat = AdventureChat(loader)

      /**
       * This is null when `CommandSource` or its method cannot be found, and `allowed` then always
       * denies.
       */
      open val permission: Method? = methodOrNull(SOURCE, "hasPermission", String::class.java)
      /**
       * When the interface is missing, `source` and `arguments` fall back to looking up the method
       * on the invocation's runtime class on every call.
       */
      private val sourceOf = classOrNull("com.velocitypowered.api.command.CommandInvocation")?.let { methodOf(it, "source") }
      private val argumentsOf = classOrNull("com.velocitypowered.api.command.CommandInvocation")?.let { methodOf(it, "arguments") }

      private val componentType: Class<*>? = classOrNull(COMPONENT)
      /**
       * `Audience.sendMessage(Component)` is resolved only when both Adventure classes load;
       * otherwise `send` does nothing.
       */
      private val sendMessage: Method? = componentType?.let { component ->
         classOrNull(AUDIENCE)?.let { audience ->
            try {audience.getMethod("sendMessage", component)} catch (_: Throwable) {null}
         }
      }

      open fun source(invocation: Any): Any? {
         return try {
            (sourceOf ?: methodOf(invocation.javaClass, "source"))?.invoke(invocation)
         } catch (_: Throwable) {
            null
         }
      }

      open fun arguments(invocation: Any): List<String> {
         return try {
            // A result that is not an array gives an empty list, and non-String elements are
            // dropped.
            val raw = (argumentsOf ?: methodOf(invocation.javaClass, "arguments"))?.invoke(invocation)
            (raw as? Array<*>)?.filterIsInstance<String>() ?: emptyList()
         } catch (_: Throwable) {
            emptyList()
         }
      }

      open fun send(source: Any, message: String) {
         // A message that cannot be made into a component is skipped; exceptions thrown by the
         // invoke reach the caller, where `deliver` swallows them.
         val text = component(message) ?: return
         sendMessage?.invoke(source, text)
      }

      /**
       * Styled text is converted by the `AdventureChat` built from the same loader.
       */
      open fun component(styled: String): Any? = chat.component(styled)

      /**
       * These helpers turn any lookup failure into null, and classes are loaded without
       * initialization.
       */
      private fun classOrNull(name: String): Class<*>? = try {Class.forName(name, false, loader)} catch (_: Throwable) {null}
      private fun methodOrNull(type: String, name: String, vararg parameters: Class<*>): Method? = try {classOrNull(type)?.getMethod(name, *parameters)} catch (_: Throwable) {null}
      private fun methodOf(type: Class<*>, name: String): Method? = try {type.getMethod(name)} catch (_: Throwable) {null}
   }

   /**
    * These Velocity and Adventure names are resolved by reflection through the loader passed to
    * `install`.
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
    * This class is resolved in this object's own loader instead.
    */
   private const val BUNGEE_COMMAND = "app.fenvevo.bungee.FenvevoBungeeCommand"
}
