/*
 * Turns the server's block registry into a sorted list of light-emission entries that is computed
 * once and then shared by every caller. luminance() guards a single call to scan(). scan() walks
 * each block's possible states through reflected methods and emits either one entry per block or
 * one entry per lit state. stateSuffix() renders a state's properties into a bracketed key suffix,
 * and methodNamed() finds methods by name and arity. Any exception from these reaches luminance(),
 * which then caches an empty list.
 */
package app.fenvevo.runtime.vanilla

import app.fenvevo.core.debug
import app.fenvevo.protocol.LuminanceEntry
import app.fenvevo.protocol.LuminanceSource
import java.lang.reflect.Method
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * Reads this server's block registry (BuiltInRegistries.BLOCK, enumerated by reflection) and
 * reports the light emission of every block that glows in at least one state. The result is cached
 * after the first call. Any failure returns empty; the map then lights blocks from its own table.
 */
internal class RegistryLuminance(private val logger: (String) -> Unit = {}) : LuminanceSource {

    // Volatile so the unlocked read in luminance() sees a list published by another thread. Null
    // means no scan has finished yet. An empty list means a scan finished, including a failed one,
    // so a failure is not retried.
    @Volatile private var cached: List<LuminanceEntry>? = null

    override fun luminance(): List<LuminanceEntry> {
        cached?.let { return it }
        synchronized(this) {
            // Checked again under the lock so that a thread which waited while another one scanned
            // returns that result instead of scanning a second time.
            cached?.let { return it }
            val scanned = try {
                scan()
            } catch (t: Throwable) {
                debug(logger, "fenvevo: could not read this server's block registry for light emission ($t); the map lights vanilla blocks from its own table")
                emptyList()
            }
            if (scanned.isNotEmpty()) debug(logger, "fenvevo: read ${scanned.size} light-emission entries from the block registry")
            cached = scanned
            return scanned
        }
    }

    private fun scan(): List<LuminanceEntry> {
        val cl = javaClass.classLoader
        // Loaded with initialize set to false, so finding the class here does not run its static
        // initializer.
        val registries = Class.forName("net.minecraft.core.registries.BuiltInRegistries", false, cl)
        val blockRegistry = registries.getField("BLOCK").get(null)!!
        val getKey = methodNamed(blockRegistry.javaClass, "getKey", 1)
        val out = ArrayList<LuminanceEntry>()

        var getStateDefinition: Method? = null
        var getPossibleStates: Method? = null
        var getLightEmission: Method? = null
        var getValues: Method? = null

        for (block in blockRegistry as Iterable<*>) {
            if (block == null) continue

            // Each reflected Method is looked up once, from the first block or state that reaches
            // this point, and is reused for every later one.
            if (getStateDefinition == null) getStateDefinition = block.javaClass.getMethod("getStateDefinition")
            val definition = getStateDefinition.invoke(block)!!
            if (getPossibleStates == null) getPossibleStates = definition.javaClass.getMethod("getPossibleStates")
            val states = getPossibleStates.invoke(definition) as List<*>
            if (states.isEmpty()) continue

            if (getLightEmission == null) getLightEmission = states[0]!!.javaClass.getMethod("getLightEmission")
            // For example, levels [0, 15] across two states set uniform to false with first at 0,
            // so only the second state gets an entry. Levels [7, 7] give one unsuffixed entry at
            // level 7.
            var uniform = true
            var first = -1
            val levels = IntArray(states.size)
            for (i in states.indices) {
                val lvl = getLightEmission.invoke(states[i]) as Int
                levels[i] = lvl
                if (first == -1) first = lvl
                if (lvl != first) uniform = false
            }
            if (uniform && first == 0) continue // emits nothing in any state — leave it to the map
            val key = getKey.invoke(blockRegistry, block).toString()
            if (uniform) {
                // The level is clamped into 1..15, so a reported 20 becomes 15; a uniform zero
                // never gets this far.
                out.add(LuminanceEntry(key, first.coerceIn(1, 15)))
            } else {
                // State-varying: one entry per lit state, keyed by key[props].
                for (i in states.indices) if (levels[i] != 0) {
                    val state = states[i]!!
                    if (getValues == null) getValues = state.javaClass.getMethod("getValues")
                    out.add(LuminanceEntry("$key${stateSuffix(getValues.invoke(state))}", levels[i].coerceIn(1, 15)))
                }
            }
        }
        // Sorting by key makes the output order independent of the registry's iteration order.
        if (out.size > 1) out.sortBy { it.key }
        return out
    }

    // Property-brackets fragment, sorted by property name: "[axis=x,lit=true]".
    private fun stateSuffix(values: Any?): String {
        val pairs = ArrayList<Pair<String, String>>()
        // getValues() may return a map of property to value, or a stream of entries that expose
        // property() and valueName(). Both forms are reduced to name/value pairs.
        when (values) {
            is Map<*, *> -> for ((propertyKey, raw) in values) {
                // Pairs with a null key or value are dropped rather than rendered.
                if (propertyKey == null || raw == null) continue
                val getName = methodNamed(propertyKey.javaClass, "getName", 0)
                val getNameValue = methodNamed(propertyKey.javaClass, "getName", 1)
                pairs.add(getName.invoke(propertyKey).toString() to getNameValue.invoke(propertyKey, raw).toString())
            }
            is Stream<*> -> for (entry in values.collect(Collectors.toList())) {
                if (entry == null) continue
                val property = entry.javaClass.getMethod("property").invoke(entry)!!
                val getName = methodNamed(property.javaClass, "getName", 0)
                pairs.add(getName.invoke(property).toString() to entry.javaClass.getMethod("valueName").invoke(entry).toString())
            }
            else -> error("getValues() returned ${values?.javaClass?.name}")
        }
        // A state with no properties gets no suffix, which leaves just the block key.
        if (pairs.isEmpty()) return ""
        // Sorting by property name makes the suffix independent of the map or stream order.
        if (pairs.size > 1) pairs.sortBy { it.first }
        return pairs.joinToString(",", "[", "]") { it.first + '=' + it.second }
    }

    // Returns the first public method with this name and parameter count, inherited methods
    // included, so overloads of the same arity are not told apart. If none matches, it throws
    // NoSuchMethodException.
    private fun methodNamed(cls: Class<*>, name: String, params: Int): Method =
        cls.methods.firstOrNull { it.name == name && it.parameterCount == params }?.also { it.isAccessible = true }
            ?: throw NoSuchMethodException("${cls.name}.$name/$params")
}
