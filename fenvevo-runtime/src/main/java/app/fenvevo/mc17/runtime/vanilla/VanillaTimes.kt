package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.TimeInfo
import app.fenvevo.mc17.protocol.TimeSource
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Reads the game time.
 *
 * We read the world time and whether the daylight cycle is ticking. If the
 * cycle flag cannot be read, we assume it is ticking.
 */
class VanillaTimes(
    private val levels: () -> Map<Any, String>,
    private val logger: (String) -> Unit = {},
) : TimeSource {

    /** Reads the levels from [LevelIndex.snapshot]. */
    constructor(levels: LevelIndex, logger: (String) -> Unit = {}) : this(levels::snapshot, logger)

    // per-class readers, resolved lazily and cached
    private val methods = HashMap<Class<*>, Method?>()
    // Kotlin's getOrPut does not keep a null result, so a class with no reader is resolved again
    // on every call.
    private val cyclingReaders = HashMap<Class<*>, ((Any) -> Boolean?)?>()
    private val fixedReaders = HashMap<Class<*>, ((Any) -> Boolean?)?>()

    /** Set once the missing day-time counter has been logged. */
    private var complained = false

    override fun times(): List<TimeInfo> {
        val known = levels() // level -> dimension
        // With no levels known, this returns before the one-time log below, so an empty server is
        // never reported.
        if (known.isEmpty()) return emptyList()
        val out = ArrayList<TimeInfo>(known.size)
        for ((level, dimension) in known) {
            val method = methodFor(level.javaClass) ?: continue
            // A level whose getter fails or does not yield a Long is left out of the result rather
            // than reported with a default time.
            val dayTime = runCatching { method.invoke(level) as? Long }.getOrNull() ?: continue
            // A missing reader, a failing call or a non-Boolean result all count as ticking.
            val cycling = runCatching { cyclingFor(level.javaClass)?.invoke(level) }.getOrNull() ?: true
            // A missing reader or a failing call counts as not fixed.
            val fixed = runCatching { fixedFor(level.javaClass)?.invoke(level) }.getOrNull() ?: false
            out.add(TimeInfo(dimension, dayTime, cycling, fixed))
        }
        // Only logs when no level gave a time, and at most once per instance.
        if (out.isEmpty() && !complained) {
            complained = true
            debug(logger, "fenvevo: could not find a day-time counter on this server's levels; the map will be lit as daylight")
        }
        return out
    }

    /** Resolve and cache the daylight-cycle reader for this [cls] of level. */
    @Synchronized
    private fun cyclingFor(cls: Class<*>): ((Any) -> Boolean?)? =
        cyclingReaders.getOrPut(cls) { resolveCycling(cls) }

    private fun resolveCycling(cls: Class<*>): ((Any) -> Boolean?)? {
        // 1) level.getGameRules()
        val rulesGetter = RULES_GETTERS.firstNotNullOfOrNull { n ->
            runCatching { cls.getMethod(n).takeIf { !it.returnType.isPrimitive } }.getOrNull()
        } ?: return null
        val rulesType = rulesGetter.returnType

        // 2) a boolean getter on the rules object taking the rule id as a String
        for (n in BOOL_BY_STRING) {
            val m = runCatching {
                rulesType.getMethod(n, String::class.java).takeIf { it.returnType == Boolean::class.javaPrimitiveType }
            }.getOrNull() ?: continue
            // Only the legacy id is passed here; "advanceTime" is tried in step 4 alone.
            return { level -> val rules = rulesGetter.invoke(level); m.invoke(rules, RULE_LEGACY) as? Boolean }
        }

        // 3) getBoolean(key) taking the key's own type; the key is the static constant
        //    whose toString() is the rule id
        for (n in BOOL_BY_KEY) {
            // The String overload is excluded because "getBoolean" also appears in BOOL_BY_STRING.
            val m = rulesType.methods.firstOrNull {
                it.name == n && it.returnType == Boolean::class.javaPrimitiveType &&
                    it.parameterTypes.size == 1 && it.parameterTypes[0] != String::class.java
            } ?: continue
            val c = m.parameterTypes[0]
            // The key is the first static constant of the parameter type whose toString() equals
            // the legacy id.
            val key = staticFieldValue(rulesType, c) { it.toString() == RULE_LEGACY } ?: continue
            return { level -> val rules = rulesGetter.invoke(level); m.invoke(rules, key) as? Boolean }
        }

        // 4) typed rule access, (rulesType).get(rule), with the rule found by its id()
        val get = rulesType.methods.firstOrNull {
            // Matched by simple name, since the rule class is only known at runtime.
            it.name == "get" && it.parameterTypes.size == 1 && it.parameterTypes[0].simpleName == "GameRule"
        }
        if (get != null) {
            val ruleType = get.parameterTypes[0]
            val id = runCatching { ruleType.getMethod("id") }.getOrNull()
            if (id != null) {
                // Either id in RULE_IDS is accepted; the first matching field wins.
                val rule = staticFieldValue(rulesType, ruleType) { v ->
                    runCatching { id.invoke(v) }.getOrNull() in RULE_IDS
                }
                if (rule != null) return { level -> val rules = rulesGetter.invoke(level); get.invoke(rules, rule) as? Boolean }
            }
        }

        return null
    }

    /** The first static constant of [type] accepted by [matches], via one reflective pass over [holder]. */
    private fun staticFieldValue(holder: Class<*>, type: Class<*>, matches: (Any) -> Boolean): Any? =
        holder.fields.firstNotNullOfOrNull { f ->
            if (Modifier.isStatic(f.modifiers) && type.isAssignableFrom(f.type)) {
                // A field that cannot be read, or whose check throws, counts as no match.
                runCatching { f.get(null) }.getOrNull()?.takeIf { runCatching { matches(it) }.getOrDefault(false) }
            } else null
        }

    /** Resolve and cache the "does this dimension have a fixed time" reader for this [cls] of level. */
    @Synchronized
    private fun fixedFor(cls: Class<*>): ((Any) -> Boolean?)? =
        fixedReaders.getOrPut(cls) { resolveFixed(cls) }

    /** Reads the fixed-time flag through the level's dimension type. */
    private fun resolveFixed(cls: Class<*>): ((Any) -> Boolean?)? {
        for (typeName in DIMENSION_TYPE_GETTERS) {
            // A primitive return has no getter to call, so it is skipped.
            val typeGetter = runCatching { cls.getMethod(typeName) }.getOrNull()?.takeIf { !it.returnType.isPrimitive } ?: continue
            for (fixedName in FIXED_TIME_GETTERS) {
                val hasFixed = runCatching { typeGetter.returnType.getMethod(fixedName) }.getOrNull()
                    ?.takeIf { it.returnType == Boolean::class.javaPrimitiveType } ?: continue
                // Failures here propagate to the runCatching in times().
                return { level -> hasFixed.invoke(typeGetter.invoke(level)) as? Boolean }
            }
        }
        return null
    }

    /** Resolve and cache the day-time method for this [cls] of level, trying each candidate name in order. */
    @Synchronized
    private fun methodFor(cls: Class<*>): Method? =
        methods.getOrPut(cls) {
            NAMES.firstNotNullOfOrNull { n ->
                runCatching {
                    // Only a primitive long return is accepted, and the first name in NAMES that
                    // matches wins.
                    cls.getMethod(n).takeIf { it.returnType == Long::class.javaPrimitiveType }
                }.getOrNull()
            }
        }

    private companion object {
        // candidate names of the level's day-time getter
        val NAMES = listOf("getDayTime", "getDefaultClockTime", "method_8532", "func_72820_D")

        // candidate names of the level's game-rules getter
        val RULES_GETTERS = listOf("getGameRules", "method_8450", "func_82736_K")

        // boolean getters taking the rule id as a String
        val BOOL_BY_STRING = listOf("getBoolean", "func_82766_b", "getGameRuleBooleanValue")

        // boolean getters taking a rule key object
        val BOOL_BY_KEY = listOf("getBoolean", "method_8355", "func_223586_b")

        const val RULE_LEGACY = "doDaylightCycle"

        // ids accepted for the daylight-cycle rule
        val RULE_IDS = setOf(RULE_LEGACY, "advanceTime")

        // candidate names of the level's dimension-type getter
        val DIMENSION_TYPE_GETTERS = listOf("dimensionType", "method_8597")

        // candidate names of the dimension type's fixed-time flag
        val FIXED_TIME_GETTERS = listOf("hasFixedTime", "method_29960")
    }
}
