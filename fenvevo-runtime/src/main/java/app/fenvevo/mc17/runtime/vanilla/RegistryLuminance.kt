/*
 * Reads light-emission levels from the running server's block registry by reflection and turns
 * them into a sorted list of LuminanceEntry values. luminance() checks the volatile cache, then
 * checks again under a lock, runs scan() once and caches the result, so each instance walks the
 * registry at most once. scan() resolves each reflective Method from the first block or state it
 * meets and reuses it for all later ones. stateSuffix() renders a state's property values as a
 * bracketed suffix on the block's key.
 */
package app.fenvevo.mc17.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.mc17.protocol.LuminanceEntry
import app.fenvevo.mc17.protocol.LuminanceSource
import java.lang.reflect.Method
import java.util.stream.Collectors
import java.util.stream.Stream

class RegistryLuminance(
    private val logger: (String) -> Unit = {},
) : LuminanceSource {

    // Volatile so that the first, unlocked read in luminance() sees a list stored by another
    // thread.
    @Volatile
    private var cached: List<LuminanceEntry>? = null

    override fun luminance(): List<LuminanceEntry> {
        cached?.let { return it }
        synchronized(this) {
            // The second check inside the lock keeps two racing callers from both scanning.
            cached?.let { return it }
            val read = runCatching { scan() }
                .getOrElse {
                    logger.debug(
                        "fenvevo: could not read this server's block registry for light " +
                            "emission ($it); the map lights vanilla blocks from its own table",
                    )
                    // A failed scan caches this empty list too, so the failure is not retried.
                    emptyList()
                }
            if (read.isNotEmpty()) {
                logger.debug(
                    "fenvevo: read ${read.size} light-emission entries from the block registry",
                )
            }
            return read.also { cached = it }
        }
    }

    private fun scan(): List<LuminanceEntry> {
        // initialize = false: pure reflection over an already-booted server; the lookup must not
        // trigger a vanilla class's static initializer.
        val loader = javaClass.classLoader
        val registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, loader)
        val registry = registries.getField("BLOCK").get(null)
        val getKey = registry.javaClass.methodNamed("getKey", 1)
        val result = ArrayList<LuminanceEntry>()
        var getStateDefinition: Method? = null
        var getPossibleStates: Method? = null
        var getLightEmission: Method? = null
        var getValues: Method? = null

        @Suppress("UNCHECKED_CAST")
        for (block in registry as Iterable<Any?>) {
            block ?: continue
            // Later blocks are invoked through the method found on the first block's class.
            if (getStateDefinition == null) {
                getStateDefinition = block.javaClass.getMethod("getStateDefinition")
            }
            val definition = getStateDefinition.invoke(block)!!
            if (getPossibleStates == null) {
                getPossibleStates = definition.javaClass.getMethod("getPossibleStates")
            }
            val states = getPossibleStates.invoke(definition) as List<Any>
            // A block with no states adds no entry.
            if (states.isEmpty()) continue
            if (getLightEmission == null) {
                getLightEmission = states[0].javaClass.getMethod("getLightEmission")
            }
            // One int read per state decides the block; the levels are kept because a mixed
            // block needs them again for the per-state entries below.
            val levels = IntArray(states.size)
            // Example: levels 5,5 leave uniform true with first 5, while levels 0,0,7 set uniform
            // false.
            var uniform = true
            var first = -1
            for (i in states.indices) {
                val level = getLightEmission.invoke(states[i]) as Int
                levels[i] = level
                if (first == -1) first = level
                if (level != first) uniform = false
            }
            if (uniform && first == 0) continue // the common case: nothing to adopt
            val name = getKey.invoke(registry, block).toString()
            if (uniform) {
                // A block that emits the same level in every state gets one entry; coerceIn keeps
                // the level within 1..15, so 20 becomes 15.
                result.add(LuminanceEntry(name, first.coerceIn(1, 15)))
                continue
            }
            // Mixed: the emitting states (and only those) become the exception entries; zero-level
            // states are the implicit unlisted default.
            for (i in states.indices) {
                // Example: a block at 15 when lit=true and 0 when lit=false yields only
                // "name[lit=true]" with level 15.
                if (levels[i] == 0) continue
                val state = states[i]
                if (getValues == null) getValues = state.javaClass.getMethod("getValues")
                val suffix = stateSuffix(getValues.invoke(state))
                result.add(
                    LuminanceEntry(
                        "$name$suffix",
                        levels[i].coerceIn(1, 15),
                    ),
                )
            }
        }
        // Sorting by key makes the output order independent of the registry's iteration order.
        result.sortBy { it.key }
        return result
    }

    /** `[axis=y]` for a BlockState's values, properties sorted by name. [values] is either a
     *  `Map<Property, Comparable>` or a `Stream` of `PropertyValue` wrappers; both walk to the
     *  same `name=value` pairs. */
    private fun stateSuffix(values: Any?): String {
        val pairs = ArrayList<Pair<String, String>>()
        when (values) {
            is Map<*, *> -> for ((property, value) in values) {
                property ?: continue
                value ?: continue
                val getName = property.javaClass.methodNamed("getName", 0)
                // In this branch the value's text comes from the property's one-argument getName
                // overload.
                val valueName = property.javaClass.methodNamed("getName", 1)
                pairs.add(getName.invoke(property).toString() to valueName.invoke(property, value).toString())
            }

            is Stream<*> -> for (entry in values.collect(Collectors.toList())) {
                entry ?: continue
                val property = entry.javaClass.getMethod("property").invoke(entry)!!
                val valueName = entry.javaClass.getMethod("valueName").invoke(entry).toString()
                pairs.add(property.javaClass.methodNamed("getName", 0).invoke(property).toString() to valueName)
            }

            else -> error("getValues() returned ${values?.javaClass?.name}")
        }
        // A state with no properties adds no suffix, so its key is the bare block name.
        if (pairs.isEmpty()) return ""
        // Sorting by property name makes the suffix stable, for example "[facing=north,lit=true]".
        if (pairs.size > 1) pairs.sortBy { it.first }
        return pairs.joinToString(prefix = "[", postfix = "]", separator = ",") { "${it.first}=${it.second}" }
    }

    // Takes the first public method, including inherited ones, that matches the name and parameter
    // count. It sets isAccessible so invoke still works when the declaring class is not public.
    private fun Class<*>.methodNamed(name: String, params: Int): Method =
        (methods.firstOrNull { it.name == name && it.parameterCount == params }
            ?: throw NoSuchMethodException("${this.name}.$name/$params"))
            .apply { isAccessible = true }
}
