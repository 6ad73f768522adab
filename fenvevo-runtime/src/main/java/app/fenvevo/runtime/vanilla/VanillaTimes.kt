package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.protocol.TimeInfo
import app.fenvevo.protocol.TimeSource
import java.lang.reflect.Method
import java.lang.reflect.Modifier

/**
 * Reads the current day time of every loaded level, to drive Bedrock's day/night lighting.
 */
class VanillaTimes(
    private val levels: () -> Map<Any, String>,
    private val logger: (String) -> Unit = {},
) : TimeSource {

    /** Reads the levels from a [LevelIndex] snapshot. */
    constructor(levels: LevelIndex, logger: (String) -> Unit = {}) : this(levels::snapshot, logger)

    /** The day-time getter per level class, resolved once and reused every poll. */
    private val methods = HashMap<Class<*>, Method?>()

    // Resolved once per level class, like the day-time method.
    private val cyclingReaders = HashMap<Class<*>, ((Any) -> Boolean?)?>()
    // Kotlin's getOrPut stores a null result but does not treat it as cached, so a class with no
    // reader is resolved again on every poll. The same holds for the other two maps.
    private val fixedReaders = HashMap<Class<*>, ((Any) -> Boolean?)?>()

    private var complained = false

    override fun times(): List<TimeInfo> {
        val known = levels()
        if (known.isEmpty()) return emptyList()

        val out = ArrayList<TimeInfo>(known.size)
        for ((level, dimension) in known) {
            val method = methodFor(level.javaClass) ?: continue
            val time = try {
                // A result that is not a Long is treated like a failed call, and the level is
                // skipped.
                method.invoke(level) as? Long
            } catch (_: Throwable) {
                null
            } ?: continue
            // The rule defaults to true, as vanilla's rule does: a failed lookup should not stop
            // Bedrock's cycle. The fixed-time flag defaults to false.
            val cycling = try { cyclingFor(level.javaClass)?.invoke(level) } catch (_: Throwable) { null } ?: true
            val fixed = try { fixedFor(level.javaClass)?.invoke(level) } catch (_: Throwable) { null } ?: false
            out += TimeInfo(dimension, time, cycling = cycling, fixed = fixed)
        }

        // This logs at most once per instance. When no levels are loaded at all, times() returns
        // before reaching here and nothing is logged.
        if (out.isEmpty() && !complained) {
            complained = true
            debug(logger, "fenvevo: could not find a day-time counter on this server's levels; the map will be lit as daylight")
        }
        return out
    }

    // The caches are plain HashMaps. Resolving under this object's monitor keeps concurrent polls
    // from corrupting them.
    @Synchronized
    private fun cyclingFor(cls: Class<*>): ((Any) -> Boolean?)? = cyclingReaders.getOrPut(cls) { resolveCycling(cls) }

    /**
     * Finds how this server exposes the `doDaylightCycle` rule, across three API shapes:
     *
     *  - `GameRules.getBoolean(String)`, read by name.
     *  - `GameRules.getBoolean(<key object>)`, where the key is a static field of the rules class.
     *  - `GameRules.get(GameRule)`, where the rule is a static field whose id is `"doDaylightCycle"`
     *    or `"advanceTime"`.
     *
     * The rule object is found among the class's static fields rather than by field name. Any single
     * step failing returns null, and [times] then treats the rule as on.
     */
    private fun resolveCycling(cls: Class<*>): ((Any) -> Boolean?)? {
        val getRules = RULES_GETTERS.firstNotNullOfOrNull { name ->
            runCatching { cls.getMethod(name).takeIf { !it.returnType.isPrimitive } }.getOrNull()
        } ?: return null
        val rulesClass = getRules.returnType

        for (name in BOOL_BY_STRING) {
            val m = runCatching { rulesClass.getMethod(name, String::class.java) }
                .getOrNull()?.takeIf { it.returnType == Boolean::class.javaPrimitiveType } ?: continue
            // The rules object is fetched again on each read rather than being captured here.
            return { level -> m.invoke(getRules.invoke(level), RULE_LEGACY) as? Boolean }
        }

        for (name in BOOL_BY_KEY) {
            val m = rulesClass.methods.firstOrNull {
                // This excludes the String overload, since getBoolean appears in both lists and
                // its string form was already tried above.
                it.name == name && it.returnType == Boolean::class.javaPrimitiveType &&
                    it.parameterCount == 1 && it.parameterTypes[0] != String::class.java
            } ?: continue
            // The key object is identified by its toString matching the rule name.
            val key = staticFieldValue(rulesClass, m.parameterTypes[0]) { it.toString() == RULE_LEGACY } ?: continue
            return { level -> m.invoke(getRules.invoke(level), key) as? Boolean }
        }

        val get = rulesClass.methods.firstOrNull {
            // Matching by simple name accepts a GameRule class from any package.
            it.name == "get" && it.parameterCount == 1 && it.parameterTypes[0].simpleName == "GameRule"
        } ?: return null
        val ruleType = get.parameterTypes[0]
        // The rule is chosen by its id rather than by which field it happens to live on.
        val id = runCatching { ruleType.getMethod("id") }.getOrNull() ?: return null
        val rule = staticFieldValue(rulesClass, ruleType) { it ->
            RULE_IDS.contains(runCatching { id.invoke(it) }.getOrNull())
        } ?: return null
        // A non-Boolean result becomes null, which times() then treats as cycling on.
        return { level -> get.invoke(getRules.invoke(level), rule) as? Boolean }
    }

    /** The first static field of [holder] whose value is assignable to [type] and satisfies [matches]. */
    private fun staticFieldValue(holder: Class<*>, type: Class<*>, matches: (Any) -> Boolean): Any? {
        for (field in holder.fields) {
            if (!Modifier.isStatic(field.modifiers) || !type.isAssignableFrom(field.type)) continue
            val value = runCatching { field.get(null) }.getOrNull() ?: continue
            // A predicate that throws counts as no match, so the scan moves on to the next field.
            if (runCatching { matches(value) }.getOrDefault(false)) return value
        }
        return null
    }

    @Synchronized
    private fun fixedFor(cls: Class<*>): ((Any) -> Boolean?)? = fixedReaders.getOrPut(cls) { resolveFixed(cls) }

    /**
     * Reads the level's dimension type's fixed-time flag, which is set for dimensions whose sky
     * does not cycle.
     */
    private fun resolveFixed(cls: Class<*>): ((Any) -> Boolean?)? {
        for (typeName in DIMENSION_TYPE_GETTERS) {
            // A level whose type offers no usable getter falls through to null, and its fixed-time
            // flag reads as false.
            val typeGetter = runCatching { cls.getMethod(typeName).takeIf { !it.returnType.isPrimitive } }
                .getOrNull() ?: continue
            for (fixedName in FIXED_TIME_GETTERS) {
                val hasFixed = runCatching { typeGetter.returnType.getMethod(fixedName) }
                    .getOrNull()?.takeIf { it.returnType == Boolean::class.javaPrimitiveType } ?: continue
                return { level -> hasFixed.invoke(typeGetter.invoke(level)) as? Boolean }
            }
        }
        return null
    }

    @Synchronized
    private fun methodFor(cls: Class<*>): Method? = methods.getOrPut(cls) {
        NAMES.firstNotNullOfOrNull { name ->
            runCatching {
                val m = cls.getMethod(name)
                if (m.returnType == Long::class.javaPrimitiveType) m else null
            }.getOrNull()
        }
    }

    private companion object {
        // Getters for the level's day time, under the names the different mappings give it.
        val NAMES = listOf("getDayTime", "getDefaultClockTime", "method_8532", "func_72820_D")

        // Getters for the level's game rules, under the different mappings.
        val RULES_GETTERS = listOf("getGameRules", "method_8450", "func_82736_K")

        // GameRules.getBoolean("doDaylightCycle"): the string-keyed read.
        val BOOL_BY_STRING = listOf("getBoolean", "func_82766_b", "getGameRuleBooleanValue")

        // GameRules.getBoolean(<key>): the keyed read. Distinguished from the string form by the
        // parameter not being a String.
        val BOOL_BY_KEY = listOf("getBoolean", "method_8355", "func_223586_b")

        // The daylight rule's name as a plain string.
        const val RULE_LEGACY = "doDaylightCycle"

        // Ids that name the daylight rule on the GameRule-based API.
        val RULE_IDS = setOf(RULE_LEGACY, "advanceTime")

        // Getters for the level's dimension type, under the different mappings.
        val DIMENSION_TYPE_GETTERS = listOf("dimensionType", "method_8597")

        // DimensionType.hasFixedTime, under the different mappings.
        val FIXED_TIME_GETTERS = listOf("hasFixedTime", "method_29960")
    }
}
