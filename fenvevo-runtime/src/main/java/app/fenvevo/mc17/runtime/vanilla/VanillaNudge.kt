package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.runtime.Arrivals
import app.fenvevo.mc17.runtime.AuthCommand
import app.fenvevo.mc17.runtime.Nudge
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.UUID

/**
 * Tells operators who have just joined that this server has no map yet.
 *
 * Each player class is looked at once for a way to ask "is this an operator" and a way to
 * "say this to them": the player's own command source, the legacy `ICommandSender`, or Sponge's
 * own types. A class that offers neither pair gets no nudge.
 */
class VanillaNudge(
    command: AuthCommand,
    private val platform: String,
    private val logger: (String) -> Unit,
) {
    private val nudge = Nudge(command)
    private val arrivals = Arrivals()

    // How each player class is asked: once per class, because a class either has the shape or
    // not, and that does not change while the server runs.
    private val routes = HashMap<Class<*>, Route>()
    private val explained = HashSet<Class<*>>()

    /** Looks at the players online and nudges the ones who have just arrived. */
    fun sawRoster(server: Any, players: List<Any>) {
        // Any failure, reflection errors included, is logged and drops only this roster pass. It
        // is never passed on to the caller.
        try {
            val byId = LinkedHashMap<UUID, Any>()
            // Players whose UUID cannot be read are left out. If two players share a UUID, the
            // later one is kept, in the position of the first.
            for (player in players) idOf(player)?.let { byId[it] = player }
            // An id that arrivals reports but that is missing from this roster is skipped instead
            // of failing the pass.
            for (id in arrivals.since(byId.keys)) tell(server, id, byId[id] ?: continue)
        } catch (e: Throwable) {
            debug(logger, "fenvevo: could not look at who has just joined ($e)")
        }
    }

    /**
     * Says the nudge to [player] if their route permits it. False when no route reaches this
     * player's class or the nudge was not said.
     */
    fun tell(server: Any, id: UUID, player: Any): Boolean {
        val route = routeFor(server, player)
        // Without a route, nudge is never consulted, so nothing is recorded for this player.
        if (route == Route.None) return false
        val said = nudge.consider(id, { route.permits(player) }, { route.say(server, player, it) })
        if (said) debug(logger, "fenvevo: told an operator that this server has no map yet")
        return said
    }

    /** The player's UUID, read from their profile whatever the server names the field. */
    private fun idOf(player: Any): UUID? {
        val field = Profiles.fieldOn(player.javaClass) ?: return null
        val profile = try { field.get(player) } catch (_: Throwable) { null } ?: return null
        return Profiles.shapeOf(profile.javaClass)?.uuid(profile)
    }

    // ---- resolving the route -----------------------------------------------------------------

    private fun routeFor(server: Any, player: Any): Route {
        val family = player.javaClass
        // A cached None also returns here, so a class without a route is probed only once.
        routes[family]?.let { return it }
        val found = resolve(server, player) ?: Route.None
        routes[family] = found
        // explained keeps the "nudge is off" message to one line per class.
        if (found == Route.None && explained.add(family)) {
            debug(
                logger,
                "fenvevo: nothing on " + family.name + " answers both \"is this an operator\" " +
                    "and \"say this to them\", so this server's join nudge is off"
            )
        } else if (found != Route.None) {
            debug(logger, "fenvevo: the join nudge will reach this server's players by " + found.route)
        }
        return found
    }

    /**
     * On a Sponge platform Sponge's own types are tried first, then the command source, then the
     * legacy sender; elsewhere the command source comes first and Sponge last. The first route
     * found wins; a route that throws while being looked for counts as none.
     */
    private fun resolve(server: Any, player: Any): Route? {
        // Only the exact names "sponge" and "sponge7" get the Sponge-first order.
        val order = if (platform == "sponge" || platform == "sponge7") {
            listOf({ sponge(player) }, { source(player) }, { legacy(server, player) })
        } else {
            listOf({ source(player) }, { legacy(server, player) }, { sponge(player) })
        }
        // A probe that throws counts as null and the next one is tried. Probes after the first hit
        // are never run.
        return order.firstNotNullOfOrNull { runCatching { it() }.getOrNull() }
    }

    // ---- where the modern commands look ------------------------------------------------------

    /**
     * The command source a player's own getter hands out, when exactly one getter does so and
     * its result can be both judged and spoken to.
     */
    private fun source(player: Any): Route? {
        val family = player.javaClass
        val candidates = ArrayList<Pair<Method, (Any) -> Boolean>>(2)
        for (m in try { family.methods } catch (_: Throwable) { return null }) {
            // family.methods lists only public methods, inherited ones included. Only instance
            // getters with no parameters can hand out a source.
            if (Modifier.isStatic(m.modifiers) || m.parameterTypes.isNotEmpty()) continue
            val returns = m.returnType
            // Primitives and arrays cannot be sources. A getter declared as Any tells nothing
            // about what it returns.
            if (returns.isPrimitive || returns.isArray || returns == Any::class.java) continue
            // A getter returning the player's own type or one of its supertypes is not a source.
            if (returns.isAssignableFrom(family)) continue
            if (Reflect.skip(returns)) continue
            val judge = runCatching { Commands.judgeOf(returns) }.getOrNull() ?: continue
            candidates.add(m to judge)
        }
        // None means no source, and more than one is ambiguous, so neither is guessed at.
        if (candidates.size != 1) return null
        val (maker, judge) = candidates[0]
        // The getter is called once on this player only to pick a voice. If it returns null or
        // throws, the class gets no route.
        val example = runCatching { maker.invoke(player) }.getOrNull() ?: return null
        return Route.Source(maker, judge, Commands.voiceOf(example, family.classLoader) ?: return null)
    }

    // ---- the legacy and Sponge routes --------------------------------------------------------

    /** The legacy `ICommandSender`, when the player is one and it can be both asked and spoken to. */
    private fun legacy(server: Any, player: Any): Route? {
        // The sender type is looked up through the server's class loader, not the player's.
        val commands = LegacyCommands.senderTypeOn(server.javaClass.classLoader) ?: return null
        if (!commands.isInstance(player)) return null
        // A sender with no permission check, or one that cannot be spoken to, yields no route.
        return Route.Legacy(LegacyCommands.Voice(commands, server)
            .takeIf { it.permission != null && it.canSpeak() } ?: return null)
    }

    /**
     * Sponge 8's Subject and Audience when the player is both, otherwise Sponge 7's Subject when
     * the player is one.
     */
    private fun sponge(player: Any): Route? {
        val loader = player.javaClass.classLoader
        val modern = Sponge8Commands.Voice(loader)
        // Sponge 8 needs the player to be both Subject and Audience. A player that is only a
        // Subject falls through to the Sponge 7 check.
        if (modern.permission?.declaringClass?.isInstance(player) == true
            && isAudience(player, loader)) return Route.Sponge8(modern)
        val seven = SpongeCommands.Voice(loader)
        if (seven.permission?.declaringClass?.isInstance(player) == true) return Route.Sponge7(seven)
        return null
    }

    /** Whether [player] is an Adventure `Audience` as seen from [loader]; false if it cannot be told. */
    private fun isAudience(player: Any, loader: ClassLoader): Boolean = runCatching {
        // false for initialize means the class is found without running its static initialisers.
        // If the class is absent, the answer is false.
        Class.forName(AUDIENCE, false, loader).isInstance(player)
    }.getOrDefault(false)

    // ---- how to be spoken to -----------------------------------------------------------------

    /** How a player class is asked whether it may act on the nudge, and how it is spoken to. */
    private sealed class Route {
        abstract fun permits(player: Any): Boolean
        abstract fun say(server: Any, player: Any, message: String)

        /** How the nudge reaches the player, for the log. */
        abstract val route: String

        object None : Route() {
            override fun permits(player: Any) = false
            override fun say(server: Any, player: Any, message: String) = Unit
            override val route = "nothing"
        }

        class Source(
            private val maker: Method,
            private val judge: (Any) -> Boolean,
            private val voice: Commands.Voice,
        ) : Route() {
            /**
             * The getter is called again on each use, so every player is judged and spoken to
             * through their own source, not the sample from resolving.
             */
            override fun permits(player: Any) = source(player)?.let(judge) == true
            override fun say(server: Any, player: Any, message: String) {
                voice.sayPlain(source(player) ?: return, server, message)
            }
            override val route = "their own command source"
            private fun source(player: Any) = try { maker.invoke(player) } catch (_: Throwable) { null }
        }

        /** The legacy sender, asked whether it holds operator level [OPERATOR_LEVEL]. */
        class Legacy(private val voice: LegacyCommands.Voice) : Route() {
            override fun permits(player: Any): Boolean {
                val check = voice.permission ?: return false
                return try {
                    // The level and the name "fenvevo" are passed to the sender's check. A result
                    // that is not a Boolean counts as no.
                    check.invoke(player, OPERATOR_LEVEL, "fenvevo") as? Boolean ?: false
                } catch (_: Throwable) {
                    false
                }
            }
            override fun say(server: Any, player: Any, message: String) = voice.send(player, message)
            override val route = "this era's ICommandSender"
        }

        class Sponge7(private val voice: SpongeCommands.Voice) : Route() {
            override fun permits(player: Any) = ask(voice.permission, player)
            override fun say(server: Any, player: Any, message: String) = voice.send(player, message)
            override val route = "Sponge 7's own Subject and MessageReceiver"
        }

        class Sponge8(private val voice: Sponge8Commands.Voice) : Route() {
            override fun permits(player: Any) = ask(voice.permission, player)
            override fun say(server: Any, player: Any, message: String) = voice.sendTo(player, message)
            override val route = "Sponge's own Subject and Audience"
        }

        companion object {
            /**
             * 4 is the highest operator level in vanilla.
             */
            const val OPERATOR_LEVEL = 4

            /** Asks [check] on [player] for the `fenvevo.admin` permission; false if it cannot be asked. */
            fun ask(check: Method?, player: Any): Boolean {
                if (check == null) return false
                return try {
                    // A result that is not a Boolean counts as no.
                    check.invoke(player, "fenvevo.admin") as? Boolean ?: false
                } catch (_: Throwable) {
                    false
                }
            }
        }
    }

    private companion object {
        const val AUDIENCE = "net.kyori.adventure.audience.Audience"
    }
}
