package app.fenvevo.runtime.vanilla

import java.lang.reflect.Modifier

/**
 * Recovers a registry ResourceKey's string name off a retained vanilla object without a compiled
 * reference to ResourceKey. A ResourceKey's toString() is
 * `ResourceKey[minecraft:<registry> / minecraft:<id>]`, so the name is read out of that string
 * rather than through class- or field-name-specific paths.
 */
internal object ResourceKeys {

    /**
     * "ResourceKey[minecraft:dimension / minecraft:the_nether]" -> "minecraft:the_nether"
     * (under [DIMENSION]), or null if node isn't that registry's key.
     */
    fun of(node: Any, prefix: String): String? {
        val s = try { node.toString() } catch (_: Throwable) { return null }
        if (!s.startsWith(prefix) || !s.endsWith("]")) return null
        // With DIMENSION, "ResourceKey[minecraft:dimension / minecraft:the_nether]" keeps
        // "minecraft:the_nether".
        val id = s.substring(prefix.length, s.length - 1).trim()
        return id.takeIf { it.isNotEmpty() && ' ' !in it }
    }

    /**
     * [of] gated to a node whose type is key-shaped (exactly two non-static, non-primitive fields
     * of the same type), so a key's toString is only trusted off a key-shaped type.
     */
    fun ofShaped(node: Any, prefix: String): String? =
        if (looksLikeAKey(node)) of(node, prefix) else null

    /**
     * Hands every entry keyed by a registry [prefix] key (DIMENSION or DIMENSION_TYPE), in the maps
     * reachable under [root], to [onEntry].
     */
    fun eachKeyedEntry(root: Any, prefix: String, onEntry: (key: String, value: Any) -> Boolean) {
        var kept = false
        Reflect.walk(root, 2, 512) {
            if (it is Map<*, *> && it.isNotEmpty()) {
                // Entries are copied under the map's monitor, and a map that fails to copy is
                // skipped.
                val entries = try { synchronized(it) { it.entries.toList() } } catch (_: Throwable) { return@walk false }
                for (e in entries) {
                    val k = e.key
                    val v = e.value
                    if (k != null && v != null) {
                        val key = of(k, prefix) ?: continue
                        if (onEntry(key, v)) kept = true
                    }
                }
                // kept is never reset, so once one entry is accepted every later map also returns
                // true.
                kept
            } else false
        }
    }

    /**
     * True only for exactly two non-static fields, both non-primitive and of one type; a primitive
     * field, a third field or a second type rules it out.
     */
    private fun looksLikeAKey(node: Any): Boolean {
        val cls = node.javaClass
        if (Reflect.skip(cls)) return false
        var count = 0
        var ref: Class<*>? = null
        val fields = try { cls.declaredFields } catch (_: Throwable) { return false }
        for (f in fields) {
            if (Modifier.isStatic(f.modifiers)) continue
            if (f.type.isPrimitive) return false
            count++
            if (count > 2) return false
            if (ref == null) ref = f.type else if (f.type != ref) return false
        }
        return count == 2
    }

    const val DIMENSION = "ResourceKey[minecraft:dimension / "
    const val DIMENSION_TYPE = "ResourceKey[minecraft:dimension_type / "
}
