package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Chat
import app.fenvevo.runtime.Json
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Predicate

/**
 * Vanilla commands, registered by reflection on the Brigadier API the server ships.
 *
 * `/fenvevo` prints the overview; its children `auth` and `setup` run the [AuthCommand] verbs.
 * The whole tree is gated by [permissionGate], which lets only operators through.
 */
internal object Commands {
  private const val DISPATCHER = "com.mojang.brigadier.CommandDispatcher"
  private const val LITERAL_BUILDER = "com.mojang.brigadier.builder.LiteralArgumentBuilder"
  private const val ARGUMENT_BUILDER = "com.mojang.brigadier.builder.ArgumentBuilder"
  private const val COMMAND = "com.mojang.brigadier.Command"
  private const val LITERAL_MESSAGE = "com.mojang.brigadier.LiteralMessage"
  private const val MESSAGE = "com.mojang.brigadier.Message"
  private const val SIMPLE_EXCEPTION_TYPE = "com.mojang.brigadier.exceptions.SimpleCommandExceptionType"
  private const val CONTEXT = "com.mojang.brigadier.context.CommandContext"
  private const val OPERATOR_LEVEL = 4
  private const val IMPOSSIBLE_LEVEL = 5

  /** How far from a command source [isPlayer] looks for a player. */
  private const val PLAYER_DEPTH = 1

  /** How far from the server [find] looks for the dispatcher. */
  private const val MAX_DEPTH = 4

  /** Registers the tree onto [server]'s dispatcher; returns whether it landed. */
  fun register(server: Any, command: AuthCommand, logger: (String) -> Unit): Boolean {
    val loader = server.javaClass.classLoader
    val dispatcherType = classOrNull(DISPATCHER, loader) ?: return false
    // The dispatcher is found by type, up to MAX_DEPTH references from the server. Without one
    // nothing is registered.
    val dispatcher = find(server, dispatcherType) ?: return false
    return try {
      val literal = Class.forName(LITERAL_BUILDER, true, loader)
      val builderType = Class.forName(ARGUMENT_BUILDER, true, loader)
      val commandType = Class.forName(COMMAND, true, loader)
      val make = literal.getMethod("literal", String::class.java)
      val executes = builderType.getMethod("executes", commandType)
      val requires = builderType.getMethod("requires", Predicate::class.java)
      val then = builderType.getMethod("then", builderType)
      val auth =
        executes.invoke(
          make.invoke(null, "auth"),
          runner(commandType, loader, server, dispatcher, logger) { late, reply -> command.run(late, reply) },
        )
      val setup =
        executes.invoke(
          make.invoke(null, "setup"),
          runner(commandType, loader, server, dispatcher, logger) { late, reply -> command.runSetup(late, reply) },
        )
      // Only the root carries the requirement. Brigadier checks it on the way to `auth` and
      // `setup`, so they are gated too.
      val root = requires.invoke(make.invoke(null, "fenvevo"), permissionGate(logger))
      executes.invoke(root, usage(commandType, loader, server, dispatcher) { command.overview() })
      then.invoke(root, auth)
      then.invoke(root, setup)
      // requires and executes return the same builder, which is why root can be registered after
      // their results are ignored.
      dispatcherType.getMethod("register", literal).invoke(dispatcher, root)
      true
    } catch (e: Throwable) {
      // register is the last step, so a failure here never leaves part of the tree registered.
      logger("fenvevo: could not register /fenvevo on this server (${e})")
      false
    }
  }

  /**
   * The gate on the `/fenvevo` tree: only the operator level passes. The check is built once
   * per source class. A source class with no recognised check is refused, and that is logged
   * once.
   */
  private fun permissionGate(logger: (String) -> Unit): Predicate<Any> {
    var complained = false
    var judgedType: Class<*>? = null
    var judge: ((Any) -> Boolean)? = null
    return Predicate { source ->
      val type = source.javaClass
      // The judge is rebuilt whenever the source class differs from the previous one. Two classes
      // taking turns rebuild it on every check.
      if (type != judgedType) {
        judge = judgeOf(type)
        judgedType = type
      }
      val decide = judge
      if (decide != null) {
        decide(source)
      } else {
        if (!complained) {
          complained = true
          logger(
            "fenvevo: this server's command source has no permission check Fenvevo recognises, " +
              "so /fenvevo auth is refused to everybody on it",
          )
        }
        false
      }
    }
  }

  /**
   * The operator check for sources of [type]: an int level check when there is one, the
   * permission-set check otherwise, or null when neither is recognised.
   */
  internal fun judgeOf(type: Class<*>): ((Any) -> Boolean)? {
    permissionCheck(type)?.let { method ->
      return { source ->
        try {
          val operator = (method.invoke(source, OPERATOR_LEVEL) as? Boolean) ?: false
          // A check that also passes the level above operator, such as one that grants everything,
          // is refused; a non-Boolean answer counts as no operator and as passing the impossible
          // level, so it refuses too.
          val impossible = (method.invoke(source, IMPOSSIBLE_LEVEL) as? Boolean) ?: true
          operator && !impossible
        } catch (_: Throwable) { false }
      }
    }
    // The permission-set check is only tried when the class has no int level check.
    modernPermissionCheck(type)?.let { gate -> return { source -> gate.allows(source) } }
    return null
  }

  internal fun voiceOf(source: Any, loader: ClassLoader?): Voice? = Voice.of(source, loader)

  /**
   * The level check as one class says it: the single public instance method taking an `int`
   * and returning a `boolean`, or null when there is none or more than one.
   */
  private fun permissionCheck(type: Class<*>): Method? {
    val found = LinkedHashMap<String, Method>()
    val methods = try { type.methods } catch (_: Throwable) { return null }
    for (method in methods) {
      if (Modifier.isStatic(method.modifiers)) continue
      if (method.returnType != Boolean::class.javaPrimitiveType) continue
      val parameters = method.parameterTypes
      if (parameters.size != 1) continue
      if (parameters[0] != Int::class.javaPrimitiveType) continue
      found[method.name] = method
    }
    // Keyed by name, so overloads sharing one name count once, with the last seen kept. Two
    // differently named int checks leave the class without a level check.
    return if (found.size == 1) found.values.iterator().next() else null
  }

  /**
   * The check for sources that take no level: a no-argument accessor returning a game
   * interface whose permission set can be proven by [prove]. Exactly one accessor must prove,
   * otherwise there is no gate.
   */
  private fun modernPermissionCheck(type: Class<*>): ModernGate? {
    val proven = ArrayList<ModernGate>()
    val accessors = LinkedHashMap<String, Method>()
    val methods = try { type.methods } catch (_: Throwable) { return null }
    for (method in methods) {
      if (Modifier.isStatic(method.modifiers)) continue
      // Only interface return types are kept as accessors; classes are skipped.
      if (method.parameterTypes.isNotEmpty()) continue
      val returned = method.returnType
      if (!returned.isInterface) continue
      if (!gameType(returned)) continue
      accessors[method.name] = method
    }
    for (accessor in accessors.values) {
      val gate = try { prove(accessor) } catch (_: Throwable) { null }
      if (gate != null) proven.add(gate)
    }
    // Two accessors that both prove leave no gate, and the class is refused.
    return if (proven.size == 1) proven[0] else null
  }

  /**
   * Builds the gate for [accessor] and proves it: some static permission set must grant both
   * the operator level and the bottom level, and some static set must refuse the operator
   * level. Anything less returns null.
   */
  private fun prove(accessor: Method): ModernGate? {
    val setType = accessor.returnType
    val question = permissionQuestion(setType) ?: return null
    val permissionType = question.parameterTypes[0]
    // Exactly one constructor among the permission type's member classes may take a single
    // enum, the level.
    var maker: Constructor<*>? = null
    for (member in permissionType.classes) {
      if (!permissionType.isAssignableFrom(member)) continue
      for (candidate in member.constructors) {
        val arguments = candidate.parameterTypes
        if (arguments.size != 1 || !arguments[0].isEnum) continue
        // A second match anywhere ends the proof, so the choice never depends on member order.
        if (maker != null) return null
        maker = candidate
      }
    }
    val found = maker ?: return null
    val levelType = found.parameterTypes[0]
    // enumConstants is null when the type is not an enum.
    val levels = levelType.enumConstants ?: return null
    // The levels are read by position, so the enum must have five of them and every static
    // int lookup on it must return them in declaration order.
    if (levels.size != 5) return null
    var idMethods = 0
    for (method in levelType.methods) {
      if (!Modifier.isStatic(method.modifiers)) continue
      if (method.returnType != levelType) continue
      val arguments = method.parameterTypes
      if (arguments.size != 1) continue
      if (arguments[0] != Int::class.javaPrimitiveType) continue
      idMethods++
      for (id in levels.indices) {
        // Identity comparison: each lookup must hand back the enum constant itself for ids 0 to 4.
        if (method.invoke(null, id) !== levels[id]) return null
      }
    }
    // Without any static int lookup the level order is unproven, so there is no gate.
    if (idMethods == 0) return null
    // OPERATOR_LEVEL indexes the fifth constant, which is why exactly five levels are required.
    val operator = found.newInstance(levels[OPERATOR_LEVEL])
    val bottom = found.newInstance(levels[0])
    var granted = false
    var refused = false
    for (field in setType.fields) {
      if (!Modifier.isStatic(field.modifiers)) continue
      if (!setType.isAssignableFrom(field.type)) continue
      // A static set field left null is skipped.
      val set = field.get(null) ?: continue
      val atTop = question.invoke(set, operator)
      val atBottom = question.invoke(set, bottom)
      // Proof needs a set that grants both ends and a set that refuses the top. A question that
      // answers the same for every set never passes.
      if (atTop == true && atBottom == true) granted = true
      if (atTop == false) refused = true
    }
    return if (granted && refused) ModernGate(accessor, question, operator) else null
  }

  /** The proven accessor and question, asked at the operator level. */
  private class ModernGate(private val accessor: Method, private val question: Method, private val operator: Any) {
    fun allows(source: Any): Boolean =
      try {
        val set = accessor.invoke(source)
        // A source with no permission set is refused.
        if (set == null) false else question.invoke(set, operator) == true
      } catch (_: Throwable) { false }
  }

  /** The single boolean instance method on [setType] that takes one game interface. */
  private fun permissionQuestion(setType: Class<*>): Method? {
    val found = LinkedHashMap<String, Method>()
    for (method in setType.methods) {
      if (Modifier.isStatic(method.modifiers)) continue
      if (method.returnType != Boolean::class.javaPrimitiveType) continue
      val parameters = method.parameterTypes
      if (parameters.size != 1) continue
      if (!parameters[0].isInterface) continue
      if (!gameType(parameters[0])) continue
      found[method.name] = method
    }
    return if (found.size == 1) found.values.iterator().next() else null
  }

  /** A class type outside the JDK, Kotlin and Brigadier, taken to be the game's own. */
  private fun gameType(type: Class<*>): Boolean {
    // Enums are excluded, so the level enum is never taken for a game interface.
    if (type.isPrimitive || type.isArray || type.isEnum) return false
    val name = type.name
    return !name.startsWith("java.") &&
      !name.startsWith("javax.") &&
      !name.startsWith("kotlin.") &&
      !name.startsWith("com.mojang.brigadier.")
  }

  /**
   * A Brigadier Command whose body is [action]. Whether the caller is a player with a voice
   * is decided on each run and passed to [action].
   */
  private fun runner(
    commandType: Class<*>,
    loader: ClassLoader,
    server: Any,
    dispatcher: Any,
    logger: (String) -> Unit,
    action: (Boolean, (String) -> Unit) -> Unit,
  ): Any =
    Proxy.newProxyInstance(loader, arrayOf(commandType)) { _, method, args ->
      if (method.name != "run") return@newProxyInstance defaultFor(method)
      val caller = sourceOf(args, loader)
      // Only a player source gets a voice. Console and other sources receive just the error reply.
      val voice = if (caller == null || !isPlayer(caller, server)) null else Voice.of(caller, loader)
      // The first reply is kept and becomes the command's error result; later replies are
      // spoken to a player.
      val said = AtomicReference<String?>(null)
      action(voice != null) { message ->
        if (!said.compareAndSet(null, message) && voice != null) voice.say(caller!!, server, dispatcher, message)
      }
      // No reply means success, and Brigadier gets 1. Otherwise the first reply is logged line by
      // line and thrown, so it reaches a player as an error, not as chat.
      val text = said.get() ?: return@newProxyInstance 1
      for (line in Chat.plain(text).split("\n")) logger("fenvevo: $line")
      // Brigadier's Command.run declares CommandSyntaxException, so the proxy can throw it as is,
      // without it being wrapped as undeclared.
      throw syntaxException(loader, text)
    }

  private fun sourceOf(args: Array<Any?>?, loader: ClassLoader?): Any? =
    try {
      val contextType = Class.forName(CONTEXT, true, loader)
      // The context is found by type, not position. Any lookup failure yields null and the caller
      // is treated as no player.
      val context = args?.firstOrNull { contextType.isInstance(it) }
      context?.let { contextType.getMethod("getSource").invoke(it) }
    } catch (_: Throwable) { null }

  /** Whether an object within [PLAYER_DEPTH] of [source], other than the server, is of a type [Profiles] holds. */
  private fun isPlayer(source: Any, server: Any?): Boolean {
    var found = false
    Reflect.walk(source, PLAYER_DEPTH) { node ->
      if (node !== server && Profiles.holds(node.javaClass)) {
        found = true
        true
      } else {
        false
      }
    }
    return found
  }

  /** The bare `/fenvevo` command: spoken to a player, and the command's error reply for anyone else. */
  private fun usage(
    commandType: Class<*>,
    loader: ClassLoader?,
    server: Any,
    dispatcher: Any,
    overview: () -> String,
  ): Any =
    Proxy.newProxyInstance(loader, arrayOf(commandType)) { _, method, args ->
      if (method.name != "run") return@newProxyInstance defaultFor(method)
      val screen = overview()
      val caller = sourceOf(args, loader)
      // When speaking to the player fails, fall through to the error reply.
      if (caller != null && isPlayer(caller, server)) {
        val voice = Voice.of(caller, loader)
        if (voice != null && voice.speak(caller, dispatcher, screen)) return@newProxyInstance 1
      }
      throw syntaxException(loader, screen)
    }

  /** A Brigadier `CommandSyntaxException` carrying [text]; thrown so it lands as the reply. */
  private fun syntaxException(loader: ClassLoader?, text: String): Throwable {
    val messageType = Class.forName(MESSAGE, true, loader)
    val message = Class.forName(LITERAL_MESSAGE, true, loader).getConstructor(String::class.java).newInstance(text)
    val simple = Class.forName(SIMPLE_EXCEPTION_TYPE, true, loader).getConstructor(messageType).newInstance(message)
    return simple.javaClass.getMethod("create").invoke(simple) as Throwable
  }

  private fun defaultFor(method: Method): Any? =
    when (method.name) {
      "toString" -> "fenvevo-command"
      "equals" -> false
      "hashCode" -> System.identityHashCode(method)
      else -> null
    }

  /** The first object reachable from [root] within [MAX_DEPTH] steps that is an instance of [type]. */
  private fun find(root: Any, type: Class<*>): Any? {
    var found: Any? = null
    Reflect.walk(root, MAX_DEPTH) { node ->
      if (type.isInstance(node)) {
        found = node
        true
      } else {
        false
      }
    }
    return found
  }

  private fun classOrNull(name: String, loader: ClassLoader?): Class<*>? =
    try {
      // Initialize is false, so only presence is checked and no static initialiser runs.
      Class.forName(name, false, loader)
    } catch (_: Throwable) {
      null
    }

  /**
   * Linked output through `tellraw @s`, run on the dispatcher as the source. The dialect of
   * click-event keys that first succeeds is remembered.
   */
  class Rich(private val execute: Method) {
    /** The dialect that completed a send here once, or null until one has. */
    @Volatile
    private var dialect: Dialect? = null

    /**
     * Sends [message] as linked segments. False when no segment has a url, or when no
     * dialect could be sent.
     */
    fun say(dispatcher: Any, source: Any, message: String): Boolean {
      val segments = Chat.segments(message)
      if (segments.none { it.url != null }) return false
      // Once a dialect has worked it is the only one tried, even if a later send with it fails.
      dialect?.let { return send(dispatcher, source, segments, it) }
      // Dialects are tried in declaration order. When none sends, nothing is remembered and the
      // next call tries all of them again.
      return Dialect.values()
        .firstOrNull { send(dispatcher, source, segments, it) }
        ?.also { dialect = it } != null
    }

    private fun send(dispatcher: Any, source: Any, segments: List<Chat.Segment>, dialect: Dialect): Boolean =
      try {
        execute.invoke(dispatcher, "$TELLRAW @s ${json(segments, dialect)}", source)
        true
      } catch (_: Throwable) {
        false
      }

    /**
     * The tellraw component list: an empty root, then one part per segment, with linked parts
     * carrying an `open_url` click event under each of the dialect's keys.
     */
    private fun json(segments: List<Chat.Segment>, dialect: Dialect): String =
      Json.write(buildList {
        // The empty first element is the parent. Later parts inherit its style instead of the
        // first segment's.
        add("")
        for (segment in segments) {
          add(
            buildMap {
              put("text", segment.text)
              segment.url?.let { url -> for ((field, target) in dialect.fields) put(field, mapOf("action" to "open_url", target to url)) }
            },
          )
        }
      })

    /** The keys a click event is written under, tried in declaration order. */
    private enum class Dialect(val fields: List<Pair<String, String>>) {
      // BOTH writes the legacy and the modern key into one message, for servers that read either.
      BOTH(listOf("clickEvent" to "value", "click_event" to "url")),
      MODERN(listOf("click_event" to "url")),
      LEGACY(listOf("clickEvent" to "value")),
    }

    companion object {
      private const val TELLRAW = "tellraw"

      /** Null when the dispatcher class or its `execute(String, Object)` method cannot be found. */
      fun of(loader: ClassLoader?): Rich? =
        classOrNull(DISPATCHER, loader)
          ?.let { runCatching { it.getMethod("execute", String::class.java, Any::class.java) }.getOrNull() }
          ?.let(::Rich)
    }
  }

  /**
   * The way back to whoever dispatched a command: the source's own method taking a Brigadier
   * `Message`, with [Rich] used first when the text carries links.
   */
  class Voice(
    private val send: Method,
    private val make: (String) -> Any?,
    private val rich: Rich?,
  ) {
    /** [speak]s [message], on the server's executor when the server is one, inline otherwise. */
    fun say(source: Any, server: Any, dispatcher: Any, message: String) {
      val deliver = Runnable { speak(source, dispatcher, message) }
      val tick = server as? Executor
      // If the executor rejects or fails the task, the message is delivered inline instead.
      if (tick == null) deliver.run() else runCatching { tick.execute(deliver) }.getOrElse { deliver.run() }
    }

    /** One send to [source]: the rich one when it succeeds, the plain one otherwise. True when a send went through. */
    fun speak(source: Any, dispatcher: Any, message: String): Boolean =
      rich?.say(dispatcher, source, message) == true || speakPlain(source, message)

    /** One plain send to [source]; true when it went through. */
    fun speakPlain(source: Any, message: String): Boolean {
      val body = make(message) ?: return false
      return runCatching { send.invoke(source, body) }.isSuccess
    }

    /** [speakPlain]s [message], on the server's executor when the server is one, inline otherwise. */
    fun sayPlain(source: Any, server: Any, message: String) {
      val deliver = Runnable { speakPlain(source, message) }
      val tick = server as? Executor
      if (tick == null) deliver.run() else runCatching { tick.execute(deliver) }.getOrElse { deliver.run() }
    }

    companion object {
      /** The text a candidate component must hold and give back. */
      private const val PROBE = "fenvevo %s"

      /**
       * The answer per source class, failures included, so a class is resolved only once.
       *
       * A failure is stored as [NONE] rather than null, since a ConcurrentHashMap cannot hold null.
       */
      @Suppress("ktlint:standard:property-naming")
      private val known = ConcurrentHashMap<Class<*>, Any>()

      /** Marks a resolution that ran and failed, in a map that cannot hold an actual null. */
      private val NONE = Any()

      /** The voice for [source]'s class, resolved once and cached. */
      fun of(source: Any, loader: ClassLoader?): Voice? {
        // Two threads resolving the same class at once may both run resolve; the later write wins.
        val cached = known[source.javaClass]
        // NONE is not a Voice, so a cached failure comes back as null without resolving again.
        if (cached !== null) return cached as? Voice
        val found = resolve(source, loader)
        known[source.javaClass] = found ?: NONE
        return found
      }

      private fun resolve(source: Any, loader: ClassLoader?): Voice? {
        val messageType = classOrNull(MESSAGE, loader) ?: return null
        // Name order makes the outcome reproducible: on a source with two sends the first one
        // by name is tried first.
        val sends =
          source.javaClass.methods
            .filter {
              it.returnType == Void.TYPE &&
                !Modifier.isStatic(it.modifiers) &&
                it.parameterTypes.size == 1 &&
                messageType.isAssignableFrom(it.parameterTypes[0])
            }.sortedBy { it.name }
        for (send in sends) {
          val componentType = send.parameterTypes[0]
          val candidates =
            factories(componentType, source, messageType).mapNotNull { candidate ->
              val built = candidate.make(PROBE)
              // built!! is safe because holds is false for null.
              if (holds(built, componentType)) candidate to weigh(built!!) else null
            }
          // The candidate whose component has the smallest object graph wins; the name breaks ties.
          val best = candidates.minWithOrNull(compareBy({ it.second }, { it.first.name }))
          if (best != null) return Voice(send, best.first.make, Rich.of(loader))
        }
        return null
      }

      /** How deep [weigh] walks a built component. */
      private const val WEIGH_DEPTH = 3

      /** The most nodes [weigh] visits. */
      private const val WEIGH_LIMIT = 256

      private fun weigh(built: Any): Int {
        var seen = 0
        // The visitor never stops the walk, so every node within the depth and limit is counted.
        Reflect.walk(built, WEIGH_DEPTH, WEIGH_LIMIT) {
          seen++
          false
        }
        return seen
      }

      /**
       * Ways to build a component from a string: the static String factories on [componentType],
       * then the String constructors of [componentClasses].
       */
      private fun factories(
        componentType: Class<*>,
        source: Any,
        messageType: Class<*>,
      ): List<Candidate> {
        val out = mutableListOf<Candidate>()
        for (method in componentType.methods) {
          if (!Modifier.isStatic(method.modifiers)) continue
          if (method.parameterTypes.size != 1 || method.parameterTypes[0] != String::class.java) continue
          if (!messageType.isAssignableFrom(method.returnType)) continue
          // Static factories come first, ahead of constructors; the final choice is made by weight
          // and name.
          out.add(Candidate(method.name) { text -> invokeOrNull { method.invoke(null, text) } })
        }
        for (type in componentClasses(componentType, source, messageType)) {
          val constructor = runCatching { type.getConstructor(String::class.java) }.getOrNull() ?: continue
          out.add(Candidate(type.name) { text -> invokeOrNull { constructor.newInstance(text) } })
        }
        return out
      }

      /** A way to build a component from a string, and the name it is ranked by. */
      private class Candidate(val name: String, val make: (String) -> Any?)

      /**
       * Concrete component classes: [componentType] itself when it is concrete, then the classes
       * of the messages the source's no-argument getters return.
       */
      private fun componentClasses(
        componentType: Class<*>,
        source: Any,
        messageType: Class<*>,
      ): List<Class<*>> {
        val out = mutableListOf<Class<*>>()
        /**
         * Interfaces and abstract classes are skipped: their String constructors could not be
         * called.
         */
        if (!componentType.isInterface && !Modifier.isAbstract(componentType.modifiers)) out.add(componentType)
        val methods =
          source.javaClass.methods
            .filter {
              it.parameterTypes.isEmpty() &&
                !Modifier.isStatic(it.modifiers) &&
                messageType.isAssignableFrom(it.returnType)
            }.sortedBy { it.name }
        for (method in methods) {
          val example = invokeOrNull { method.invoke(source) } ?: continue
          // A class returned by several getters is listed once, at its first getter by name.
          if (example.javaClass !in out) out.add(example.javaClass)
        }
        return out
      }

      /**
       * Whether [built] is a [componentType] with a no-argument String method, other than
       * toString, that gives back [PROBE].
       */
      private fun holds(
        built: Any?,
        componentType: Class<*>,
      ): Boolean {
        if (built == null || !componentType.isInstance(built)) return false
        return built.javaClass.methods.any { method ->
          method.parameterTypes.isEmpty() &&
            method.returnType == String::class.java &&
            method.name != "toString" &&
            invokeOrNull { method.invoke(built) } == PROBE
        }
      }

      private fun invokeOrNull(call: () -> Any?): Any? = runCatching(call).getOrNull()
    }
  }
}
