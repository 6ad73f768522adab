package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.runtime.Arrivals
import app.fenvevo.runtime.AuthCommand
import app.fenvevo.runtime.Nudge
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID

/**
 * Reminds an operator that a server hosts no map yet, in the server's own voice.
 *
 * That a player has just joined marks the time to say this, so it is handed the roster
 * and works out who is new since the last one.
 *
 * Everything in here is written a way that cannot throw. This class is handed people's
 * own servers, which means the classes it reasons about are ones it has never seen
 * before.
 */
internal class VanillaNudge(
    command: AuthCommand,
    // On "sponge" and "sponge7" Sponge's own route is tried first.
    private val platform: String,
    private val logger: (String) -> Unit,
) {
  private val nudge = Nudge(command)

  private val arrivals = Arrivals()

  /**
   * Who may be spoken to, and the means to speak, per kind of player.
   *
   * `None` is a verdict worth remembering as much as `Source` is, because without it a
   * server we cannot run on pays this whole search again every time someone joins.
   */
  private val routes: MutableMap<Class<*>, Route> = HashMap()

  /**
   * The classes a route was refused for, so that the refusal is said once instead of
   * once a join for as long as we are running.
   */
  private val explained: MutableSet<Class<*>> = HashSet()

  /**
   * Fed the players who are on, as often as we like; those who arrived since the last
   * roster are nudged.
   *
   * Every failure in here is logged and swallowed, so it can leave someone unnudged
   * but nothing worse.
   */
  fun sawRoster(
      server: Any,
      players: List<Any>,
  ) {
    try {
      val byId = LinkedHashMap<UUID, Any>()
      // Players whose id cannot be read are left out. If two players share an id, the later one
      // replaces the value but keeps the first one's place in the order.
      for (player in players) idOf(player)?.let { byId[it] = player }

      for (id in arrivals.since(byId.keys)) {
        // An id that is not in this roster has no player to speak to, so it is passed over.
        tell(server, id, byId[id] ?: continue)
      }
    } catch (e: Throwable) {
      debug(logger, "fenvevo: could not look at who has just joined ($e)")
    }
  }

  /**
   * Nudges [player] if [nudge]'s judgement allows, and says whether it did.
   */
  fun tell(
      server: Any,
      id: UUID,
      player: Any,
  ): Boolean {
    val route = routeFor(server, player)
    // Returning here means nudge.consider is never called for a player with no route.
    if (route == Route.None) return false

    val said =
        nudge.consider(
            id = id,
            permitted = { route.permits(player) },
            say = { message -> route.say(server, player, message) },
        )

    if (said) debug(logger, "fenvevo: told an operator that this server has no map yet")
    return said
  }

  /**
   * The uuid a player has, read off whichever class this server hands them in.
   */
  private fun idOf(player: Any): UUID? {
    // A class with no profile field has no id, so its players are never nudged.
    val field = Profiles.fieldOn(player.javaClass) ?: return null
    val profile = runCatching { field.get(player) }.getOrNull() ?: return null
    return Profiles.shapeOf(profile.javaClass)?.uuid(profile)
  }

  private fun routeFor(
      server: Any,
      player: Any,
  ): Route {
    val type = player.javaClass
    routes[type]?.let {
      return it
    }

    val found = resolve(server, player) ?: Route.None
    // None is stored too, so a class that failed once is never searched again on later joins.
    routes[type] = found

    // add is true only the first time a class is refused, which keeps this message to once per
    // class.
    if (found == Route.None && explained.add(type)) {
      debug(
          logger,
          "fenvevo: nothing on ${type.name} answers both \"is this an operator\" and " +
              "\"say this to them\", so this server's join nudge is off",
      )
    } else if (found != Route.None) {
      debug(logger, "fenvevo: the join nudge will reach this server's players by ${found.route}")
    }
    return found
  }

  /**
   * Tries each way of reaching a player in turn, Sponge's own first on Sponge, and keeps
   * the first one that is found; an attempt that throws counts as not found.
   */
  private fun resolve(
      server: Any,
      player: Any,
  ): Route? {
    val order =
        when {
          // On Sponge, the route Sponge itself provides comes before the generic ones.
          platform == "sponge" || platform == "sponge7" ->
              listOf({ sponge(player) }, { source(player) }, { legacy(server, player) })

          else -> listOf({ source(player) }, { legacy(server, player) }, { sponge(player) })
        }

    // Each attempt runs under runCatching, so one that throws counts the same as one that returns
    // null. The first non-null route wins and the rest never run.
    for (attempt in order) runCatching(attempt).getOrNull()?.let { return it }
    return null
  }

  /**
   * Reads the route off the object a player hands out when asked to be spoken to as a
   * command source.
   *
   * Exactly one public no-argument method on the player's class may lead to something a
   * command judge can be had for, and what it returns must also be something that can be
   * spoken to; anything else is no route.
   */
  private fun source(player: Any): Route? {
    val makers = ArrayList<Pair<Method, (Any) -> Boolean>>(2)

    for (method in runCatching { player.javaClass.methods }.getOrElse { return null }) {
      if (Modifier.isStatic(method.modifiers)) continue
      if (method.parameterTypes.isNotEmpty()) continue

      val returned = method.returnType
      // Returning Object says nothing about what comes back, so it cannot be judged.
      if (returned.isPrimitive || returned.isArray || returned == Any::class.java) continue
      // Skips getters that hand back the player itself or one of its supertypes, since those are
      // not a separate source.
      if (returned.isAssignableFrom(player.javaClass)) continue
      if (Reflect.skip(returned)) continue

      val judge = runCatching { Commands.judgeOf(returned) }.getOrNull() ?: continue
      makers.add(method to judge)
    }

    // With none, or with two or more candidates, the choice would be a guess, so either count
    // means no route.
    if (makers.size != 1) return null
    val (maker, judge) = makers[0]

    // Invoked once here only so that voiceOf has a real instance to inspect. Route.Source calls
    // the maker again on every use.
    val example = runCatching { maker.invoke(player) }.getOrNull() ?: return null

    val voice = Commands.voiceOf(example, player.javaClass.classLoader) ?: return null
    return Route.Source(maker, judge, voice)
  }

  private fun legacy(
      server: Any,
      player: Any,
  ): Route? {
    val senderType = LegacyCommands.senderTypeOn(server.javaClass.classLoader) ?: return null
    if (!senderType.isInstance(player)) return null

    val voice = LegacyCommands.Voice(senderType, server)
    // A route needs both halves, asking about permission and speaking, or it is no route.
    if (voice.permission == null || !voice.canSpeak()) return null
    return Route.Legacy(voice)
  }

  private fun sponge(player: Any): Route? {
    val loader = player.javaClass.classLoader

    val eight = Sponge8Commands.Voice(loader)
    // Sponge 8 needs both its permission holder and an Adventure audience. Failing either, the
    // Sponge 7 shape is tried next.
    if (eight.permission?.declaringClass?.isInstance(player) == true && isAudience(player, loader)) {
      return Route.Sponge8(eight)
    }

    val seven = SpongeCommands.Voice(loader)
    if (seven.permission?.declaringClass?.isInstance(player) == true) return Route.Sponge7(seven)

    return null
  }

  /**
   * Whether [player] is an Adventure audience as [loader] sees it; false if that class
   * cannot be found.
   */
  private fun isAudience(
      player: Any,
      loader: ClassLoader,
  ): Boolean =
      runCatching {
            // Passing false keeps Audience's static initialiser from running just for this check.
            Class.forName(AUDIENCE, false, loader).isInstance(player)
          }
          .getOrElse { false }

  /** The route a player's own words take, found once and kept. */
  private sealed class Route {
    abstract val route: String

    abstract fun permits(player: Any): Boolean

    abstract fun say(
        server: Any,
        player: Any,
        message: String,
    )

    /** No route was found, so this server's joins are left quiet. */
    object None : Route() {
      override val route get() = "nothing"

      override fun permits(player: Any) = false

      override fun say(
          server: Any,
          player: Any,
          message: String,
      ) {}
    }

    /**
     * A player reached by the source it hands out when asked to be spoken to.
     *
     * The source is taken off [player] each time through [maker] rather than kept from
     * when the route was first found.
     */
    class Source(
        private val maker: Method,
        private val judge: (Any) -> Boolean,
        private val voice: Commands.Voice,
    ) : Route() {
      override val route get() = "their own command source"

      override fun permits(player: Any): Boolean = sourceOf(player)?.let(judge) ?: false

      override fun say(
          server: Any,
          player: Any,
          message: String,
      ) {
        val source = sourceOf(player) ?: return
        voice.sayPlain(source, server, message)
      }

      /**
       * Any failure gives null, which makes permits false and turns say into nothing.
       */
      private fun sourceOf(player: Any): Any? = runCatching { maker.invoke(player) }.getOrNull()
    }

    /** A player who is the era's own ICommandSender. */
    class Legacy(
        private val voice: LegacyCommands.Voice,
    ) : Route() {
      override val route get() = "this era's ICommandSender"

      override fun permits(player: Any): Boolean {
        val permission = voice.permission ?: return false
        // A throw, or an answer that is not a Boolean, counts as not an operator.
        return runCatching { permission.invoke(player, OPERATOR_LEVEL, "fenvevo") as? Boolean ?: false }
            .getOrDefault(false)
      }

      override fun say(
          server: Any,
          player: Any,
          message: String,
      ) {
        voice.send(player, message)
      }
    }

    /** A player who is Sponge's own Subject and an Audience, the 8 way. */
    class Sponge8(
        private val voice: Sponge8Commands.Voice,
    ) : Route() {
      override val route get() = "Sponge's own Subject and Audience"

      override fun permits(player: Any) = Route.ask(voice.permission, player)

      override fun say(
          server: Any,
          player: Any,
          message: String,
      ) {
        voice.sendTo(player, message)
      }
    }

    /** A player who is Sponge 7's own Subject and MessageReceiver. */
    class Sponge7(
        private val voice: SpongeCommands.Voice,
    ) : Route() {
      override val route get() = "Sponge 7's own Subject and MessageReceiver"

      override fun permits(player: Any) = Route.ask(voice.permission, player)

      override fun say(
          server: Any,
          player: Any,
          message: String,
      ) {
        voice.send(player, message)
      }
    }

    companion object {
      const val OPERATOR_LEVEL = 4

      /** Asks [check] about the admin permission; anything but a true answer is a no. */
      fun ask(
          check: Method?,
          player: Any,
      ): Boolean {
        if (check == null) return false
        // Same rule as Legacy: a throw or a non-Boolean answer is a no.
        return runCatching { check.invoke(player, "fenvevo.admin") as? Boolean ?: false }.getOrDefault(false)
      }
    }
  }

  private companion object {
    private const val AUDIENCE = "net.kyori.adventure.audience.Audience"
  }
}
