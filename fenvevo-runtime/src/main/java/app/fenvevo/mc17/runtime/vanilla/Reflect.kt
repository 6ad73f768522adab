package app.fenvevo.mc17.runtime.vanilla

import java.lang.reflect.Modifier
import java.util.ArrayDeque
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Breadth-first walking of an object graph and reflective reads of double fields.
 *
 * The walk does not look inside enums or classes from the packages in [SKIP].
 */
object Reflect {
    /** Package prefixes whose classes the walk does not look inside. */
    private val SKIP = arrayOf(
        "java.",
        "javax.",
        "jdk.",
        "sun.",
        "com.sun.",
        "kotlin.",
        "net.minecraft.util.io.netty.",
        "it.unimi.dsi.",
        "com.google.common.",
        "org.apache.",
    )

    /** Every object reference held by [node], superclass fields first. */
    fun fields(node: Any): List<Any> {
        // Collected from the node's class upward, then reversed so superclass fields come first.
        val chain = ArrayList<Class<*>>(8)
        var c: Class<*>? = node.javaClass
        while (c != null && c != Any::class.java) {
            chain += c
            c = c.superclass
        }
        val out = ArrayList<Any>()
        for (current in chain.reversed()) {
            val declared = try {
                current.declaredFields
            } catch (_: Throwable) {
                // A class whose fields cannot be listed adds nothing, but the rest of the chain is
                // still read.
                continue
            }
            for (field in declared) {
                if (Modifier.isStatic(field.modifiers) || field.type.isPrimitive) {
                    continue
                }
                val value = try {
                    field.apply { isAccessible = true }.get(node)
                } catch (_: Throwable) {
                    continue
                }
                if (value != null) {
                    out += value
                }
            }
        }
        return out
    }

    /**
     * Visit every node within [maxDepth] levels of [root], at most once each.
     *
     * [visit] returns true to stop the walk; the root itself is not visited.
     * Children are array elements, map values, collection elements, or the
     * reference fields of any class that is not skipped. The walk also stops once
     * more than [maxVisited] nodes have been taken.
     */
    fun walk(
        root: Any,
        maxDepth: Int,
        maxVisited: Int = 4096,
        visit: (Any) -> Boolean,
    ) {
        // Uses identity, not equals, so distinct but equal objects are each visited and cycles
        // still end.
        val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
        var level = ArrayDeque<Any>().also { it += root }
        seen += root
        var visited = 0
        // Depth 0 is the root alone. Children are expanded only below maxDepth, so maxDepth 1
        // reaches the root's direct children.
        for (depth in 0..maxDepth) {
            val next = ArrayDeque<Any>()
            while (level.isNotEmpty()) {
                val node = level.poll() ?: break
                // The root is counted, and the test reads the count before the increment. With the
                // default 4096, 4097 nodes are handled and the next one ends the walk.
                if (visited++ > maxVisited) {
                    return
                }
                // The root is never passed to visit, but its children are still queued.
                if (node !== root && visit(node)) {
                    return
                }
                if (depth < maxDepth) {
                    for (child in children(node)) {
                        // A node is marked seen when queued, so one reachable by several paths is
                        // queued once, at its shallowest depth.
                        if (seen.add(child)) {
                            next += child
                        }
                    }
                }
            }
            level = next
        }
    }

    private fun children(node: Any): List<Any> {
        val type = node.javaClass
        // Arrays are checked first, because primitive arrays hold no references to walk.
        if (type.isArray) {
            return if (type.componentType.isPrimitive) {
                emptyList()
            } else {
                @Suppress("UNCHECKED_CAST")
                (node as Array<Any?>).filterNotNull()
            }
        }
        // Only map values are walked, not keys. Maps and collections are opened before the skip
        // check, so java.util containers are still walked.
        when (node) {
            is Map<*, *> -> return snapshot(node.values)

            is Collection<*> -> return snapshot(node)
        }
        if (skip(type)) {
            return emptyList()
        }
        return fields(node)
    }

    /**
     * The non-null elements of a collection another thread may still be writing,
     * or an empty list when reading it fails.
     */
    fun snapshot(values: Collection<*>): List<Any> =
        try {
            // Iteration happens under the collection's own monitor, which is what synchronized
            // wrappers lock on. A concurrent modification is caught and gives an empty list.
            synchronized(values) { values.filterNotNull() }
        } catch (_: Throwable) {
            emptyList()
        }

    fun skip(type: Class<*>): Boolean {
        if (type.isEnum) {
            return true
        }
        val name = type.name
        return SKIP.any { name.startsWith(it) }
    }

    /**
     * The three doubles of [value] when its own class declares exactly three
     * instance fields and all of them are doubles; null otherwise.
     */
    fun vector(value: Any): DoubleArray? {
        val type = value.javaClass
        // Only the value's own class counts, and inherited fields are ignored. Any instance field
        // that is not a primitive double rejects the value at once.
        if (skip(type)) {
            return null
        }
        val declared = try {
            type.declaredFields
        } catch (_: Throwable) {
            return null
        }
        val fields = ArrayList<java.lang.reflect.Field>(3)
        for (field in declared) {
            if (Modifier.isStatic(field.modifiers)) {
                continue
            }
            if (field.type != Double::class.javaPrimitiveType) {
                return null
            }
            fields += field
        }
        if (fields.size != 3) {
            return null
        }
        return try {
            DoubleArray(3) { index -> fields[index].apply { isAccessible = true }.getDouble(value) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The first three consecutive instance double fields, in declaration order,
     * of the topmost superclass of [node] below Object; other fields may sit
     * before or after the run. Null when there is no such run.
     */
    fun looseDoubles(node: Any): DoubleArray? {
        var c: Class<*>? = node.javaClass
        var topmost = c
        while (c != null && c != Any::class.java) {
            topmost = c
            c = c.superclass
        }
        val declared = try {
            (topmost ?: return null).declaredFields
        } catch (_: Throwable) {
            return null
        } ?: return null
        var x: java.lang.reflect.Field? = null
        var y: java.lang.reflect.Field? = null
        var z: java.lang.reflect.Field? = null
        for (field in declared) {
            if (Modifier.isStatic(field.modifiers)) {
                continue
            }
            // A non-double instance field breaks the run, but static fields are skipped and do
            // not. For fields double a, int b, double x, y, z the result is x, y, z.
            val runs = when {
                field.type.isPrimitive -> field.type == Double::class.javaPrimitiveType

                else -> false
            }
            when {
                x == null && runs -> x = field

                x != null && y == null && runs -> y = field

                x != null && y != null && runs -> {
                    z = field
                    break
                }
                else -> {
                    x = null
                    y = null
                    z = null
                }
            }
        }
        // A run shorter than three leaves x, y or z null. The forced read then throws and is
        // caught as null.
        return try {
            doubleArrayOf(x!!.apply { isAccessible = true }.getDouble(node), y!!.apply { isAccessible = true }.getDouble(node), z!!.apply { isAccessible = true }.getDouble(node))
        } catch (_: Throwable) {
            null
        }
    }
}
