package app.fenvevo.mc17.runtime.vanilla

import java.lang.reflect.Modifier

/**
 * Extracts namespaced ids from Mojang `ResourceKey` objects without a mapping table.
 *
 * `ResourceKey#toString` renders as `ResourceKey[minecraft:dimension_type / minecraft:overworld]`,
 * so the id is the `"<prefix><id>]"` slice. This relies on the toString format rather than on
 * deobfuscated accessor names like `location()`/`key()`/`identifier()`.
 *
 * The discovery helpers below follow the same idea: rather than reconstruct vanilla type
 * names/shapes, they scan for nodes whose `toString` *is* a ResourceKey and read the id straight
 * off it. A node either renders as a ResourceKey of the wanted registry or it isn't one.
 */
object ResourceKeys {

    /** ResourceKey toString prefix for the dimension registry. */
    const val DIMENSION = "ResourceKey[minecraft:dimension / "

    /** ResourceKey toString prefix for the dimension-type registry. */
    const val DIMENSION_TYPE = "ResourceKey[minecraft:dimension_type / "

    /** The namespaced id in a `ResourceKey`'s toString, or null when it isn't one of [prefix]. */
    fun of(node: Any, prefix: String): String? {
        // A toString that throws is treated as "not a key".
        val s = runCatching { node.toString() }.getOrNull() ?: return null
        if (!s.startsWith(prefix) || !s.endsWith("]")) return null
        // With DIMENSION_TYPE, "ResourceKey[minecraft:dimension_type / minecraft:overworld]"
        // yields "minecraft:overworld".
        val id = s.substring(prefix.length, s.length - 1).trim()
        // An empty id, or one still containing a space, means the string only resembled the
        // format.
        return id.takeIf { it.isNotEmpty() && ' ' !in it }
    }

    /**
     * [of], but only for a receiver that could *be* a `ResourceKey` — a two-field object (the id +
     * the registry key) whose instance fields share one non-primitive type.
     *
     * A `Registry` can render its own key as a ResourceKey, so the plain [of] could misread such an
     * object as a resource key. A ResourceKey is printed from exactly two fields; a `Registry`
     * carries far more, so it is rejected here structurally. Receivers whose type is already known
     * to be `ResourceKey` — e.g. [eachKeyedEntry]'s map keys — keep the plain [of].
     */
    fun ofShaped(node: Any, prefix: String): String? =
        node.takeIf(::looksLikeAKey)?.let { of(it, prefix) }

    /** True for an object shaped like a two-field (non-primitive) `ResourceKey`. */
    private fun looksLikeAKey(node: Any): Boolean {
        val c = node.javaClass
        if (Reflect.skip(c)) return false
        val fields = runCatching { c.declaredFields }.getOrElse { return false }
        var n = 0
        var t: Class<*>? = null
        for (f in fields) {
            if (Modifier.isStatic(f.modifiers)) continue
            // A primitive instance field rules the object out at once.
            if (f.type.isPrimitive) return false
            // A third instance field rules it out, which is how a Registry is rejected.
            if (++n > 2) return false
            if (t == null) t = f.type else if (f.type != t) return false
        }
        // Exactly two instance fields of one shared type. One field alone does not qualify.
        return n == 2
    }

    /**
     * Walks [root]'s reference graph (bounded) and calls [onEntry] for each `Map` entry whose key is
     * a matching `ResourceKey` and whose value is non-null, found anywhere. [onEntry] returns true to
     * keep (false to skip) — it lets the caller apply a sanity predicate so an unrelated map with
     * key-shaped entries isn't mistaken for the wanted one.
     *
     * The walk callback reports whether any entry has been kept so far.
     */
    fun eachKeyedEntry(root: Any, prefix: String, onEntry: (String, Any) -> Boolean) {
        var kept = false
        // Depth 2 and 512 visits bound the walk over an arbitrary object graph.
        Reflect.walk(root, maxDepth = 2, maxVisited = 512) walk@{ node ->
            if (node !is Map<*, *> || node.isEmpty()) return@walk false
            // The entries are copied while holding the map's monitor. If copying fails, that map
            // is skipped rather than aborting the walk.
            val entries = runCatching { synchronized(node) { node.entries.toList() } }.getOrNull()
                ?: return@walk false
            for ((key, value) in entries) {
                if (key == null || value == null) continue
                val id = of(key, prefix) ?: continue
                if (onEntry(id, value)) kept = true
            }
            // This is cumulative. Once any entry has been kept, every later callback returns true.
            kept
        }
    }
}
