package app.fenvevo.runtime.vanilla

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Reflection over an in-memory object graph: reading declared fields, a bounded breadth-first walk,
 * and recognising three-`double` vector shapes.
 */
internal object Reflect {
    /** Package prefixes the walk does not descend into. */
    private val SKIP = arrayOf(
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "io.netty.",
        "it.unimi.dsi.", "com.google.common.", "org.apache.",
    )

    /**
     * `node`'s non-null reference field values, including inherited ones, topmost ancestor first.
     * Primitive and static fields are left out; classes or fields that cannot be read are skipped.
     */
    fun fields(node: Any): List<Any> {
        val chain = ArrayList<Class<*>>(8)
        var c: Class<*>? = node.javaClass
        while (c != null && c !== Any::class.java) {
            chain.add(c)
            c = c.superclass
        }
        chain.reverse()
        val out = ArrayList<Any>()
        for (klass in chain) {
            // A class whose fields cannot be listed is skipped; its subclasses' fields are still
            // read.
            val declared = runCatching { klass.declaredFields }.getOrElse { continue }
            for (f in declared) {
                // Boxed values such as Integer are reference fields and are kept.
                if (Modifier.isStatic(f.modifiers) || f.type.isPrimitive) continue
                val v = runCatching { f.isAccessible = true; f.get(node) }.getOrElse { continue }
                if (v != null) out.add(v)
            }
        }
        return out
    }

    /**
     * Breadth-first over references from [root], handing each node other than [root] to [visit]
     * until it returns true, to the depth cap, or past [maxVisited]. A node is visited once by
     * identity, so object cycles cannot loop the walk.
     */
    fun walk(root: Any, maxDepth: Int, maxVisited: Int = 4096, visit: (Any) -> Boolean) {
        // Identity, not equals, so distinct but equal objects are each walked and a throwing
        // hashCode cannot break the set.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        var level = ArrayDeque<Any>().apply { add(root); seen.add(root) }
        var visited = 0
        // Depth 0 is the root; maxDepth 2 reaches children and grandchildren.
        for (depth in 0..maxDepth) {
            val next = ArrayDeque<Any>()
            while (level.isNotEmpty()) {
                val node = level.poll()
                // The root counts, so at most maxVisited nodes besides the root reach visit.
                if (visited++ > maxVisited) return
                // The root is never visited, but its children are still queued.
                if (node !== root && visit(node)) return
                // Marking seen on enqueue keeps a node reachable twice from being queued twice.
                if (depth < maxDepth) for (child in children(node)) if (seen.add(child)) next.add(child)
            }
            level = next
        }
    }

    private fun children(node: Any): List<Any> {
        val type = node.javaClass
        if (type.isArray) {
            if (type.componentType.isPrimitive) return emptyList()
            @Suppress("UNCHECKED_CAST")
            return (node as Array<Any?>).filterNotNull()
        }
        // Maps yield only their values; collections are checked before skip so java.util
        // containers are still entered.
        if (node is Map<*, *>) return snapshot(node.values)
        if (node is Collection<*>) return snapshot(node)
        if (skip(type)) return emptyList()
        return fields(node)
    }

    /** The non-null elements of a possibly live collection, or empty when reading it fails. */
    fun snapshot(values: Collection<*>): List<Any> = runCatching { synchronized(values) { values.filterNotNull() } }.getOrElse { emptyList() }

    /**
     * Enum constants are leaves; their fields are never walked.
     */
    fun skip(type: Class<*>): Boolean =
        type.isEnum || SKIP.any { type.name.startsWith(it) }

    /**
     * The three `double` fields a vector is made of, in declaration order, or null when [value] is
     * not exactly that shape. The shape is strict: more or fewer instance fields than three, or any
     * non-double field, fails.
     */
    fun vector(value: Any): DoubleArray? {
        val type = value.javaClass
        if (skip(type)) return null
        // Only the class's own fields count; a subclass adding none has zero and fails.
        val fields = runCatching { type.declaredFields.filterNot { Modifier.isStatic(it.modifiers) } }
            .getOrElse { return null }
        if (fields.any { it.type != Double::class.javaPrimitiveType }) return null
        if (fields.size != 3) return null
        return runCatching {
            DoubleArray(3) { i -> fields[i].apply { isAccessible = true }.getDouble(value) }
        }.getOrNull()
    }

    /**
     * The first three consecutive instance `double` fields declared on [node]'s topmost class below
     * `Object`, or null when there is no such run. Unlike [vector], other fields may surround the run.
     */
    fun looseDoubles(node: Any): DoubleArray? {
        var c: Class<*>? = node.javaClass
        var klass: Class<*>? = null
        while (c != null && c !== Any::class.java) {
            klass = c
            c = c.superclass
        }
        val fields = klass?.let { runCatching { it.declaredFields }.getOrNull() } ?: return null
        /** The first three consecutive instance fields all typed `double`, with no break between. */
        val run = ArrayList<Field>(3)
        for (f in fields) {
            if (Modifier.isStatic(f.modifiers)) continue
            // Static fields neither extend nor break a run; any other instance field resets it,
            // e.g. double, int, double, double, double yields the last three.
            if (f.type == Double::class.javaPrimitiveType) {
                run.add(f)
                if (run.size < 3) continue
                break
            }
            if (run.size >= 3) break
            run.clear()
        }
        if (run.size < 3) return null
        return runCatching {
            DoubleArray(3) { i -> run[i].apply { isAccessible = true }.getDouble(node) }
        }.getOrNull()
    }
}
