@file:JvmName("ListenChannels")

package app.fenvevo.mc17.inject

import app.fenvevo.core.debug
import net.minecraft.util.io.netty.channel.Channel
import net.minecraft.util.io.netty.channel.ChannelFuture
import net.minecraft.util.io.netty.channel.ServerChannel
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

/** How deep [findListenChannels] searches a server by default. */
internal const val SERVER_DEPTH = 3

/** Largest number of entries read from any one collection, map or array on the way. */
private const val MAX_ENTRIES = 256

/**
 * Walks [root]'s object graph, breadth first and at most [maxSteps] references
 * away, to the open listening netty [ServerChannel]s it holds: as a channel, as
 * the channel of a [ChannelFuture], or either of those inside a collection, map
 * or array.
 *
 * The walk reads instance fields. Without [fields] it only steps into the
 * server's own objects (classes from the same code as [root]) and into
 * containers; with it, into every object a field holds that is not part of the
 * JDK, as a proxy keeps its listeners behind other libraries' types. Fields that
 * cannot be read are passed over. Each channel appears once, in the order found.
 */
internal fun findListenChannels(
    root: Any,
    maxSteps: Int = SERVER_DEPTH,
    fields: Boolean = false,
    logger: (String) -> Unit = {},
): List<Channel> {
    val found = LinkedHashSet<Channel>()
    val seen = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    val home = family(root.javaClass.name)
    var level = listOf(root)
    seen += root
    for (step in 0..maxSteps) {
        val next = ArrayList<Any>()
        for (holder in level) {
            for (value in contents(holder)) {
                when (value) {
                    is Channel -> if (value is ServerChannel && value.isOpen) found += value
                    is ChannelFuture -> value.channel().let { if (it is ServerChannel && it.isOpen) found += it }
                    // Steps beyond the last are not taken; what is already in hand was still looked at.
                    else -> if (step < maxSteps && follow(value, home, fields) && seen.add(value)) next += value
                }
            }
        }
        level = next
    }
    debug(logger, "fenvevo: found ${found.size} listening channel(s) in ${root.javaClass.name}")
    return found.toList()
}

/** What [holder] refers to: a container's entries, or an object's instance fields. */
private fun contents(holder: Any): List<Any> = when (holder) {
    is Map<*, *> -> runCatching { holder.values.take(MAX_ENTRIES).filterNotNull() }.getOrDefault(emptyList())
    is Iterable<*> -> runCatching { holder.take(MAX_ENTRIES).filterNotNull() }.getOrDefault(emptyList())
    is Array<*> -> holder.take(MAX_ENTRIES).filterNotNull()
    else -> if (jdk(holder.javaClass.name)) emptyList() else instanceFields(holder.javaClass).mapNotNull { field ->
        try {
            field.isAccessible = true
            field.get(holder)
        } catch (_: Throwable) {
            null
        }
    }
}

/** Every non-static, non-primitive field of [type] and its superclasses below the JDK. */
private fun instanceFields(type: Class<*>): List<Field> {
    val out = ArrayList<Field>()
    var current: Class<*>? = type
    while (current != null && !jdk(current.name)) {
        current.declaredFields.filterTo(out) { !Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
        current = current.superclass
    }
    return out
}

/** Whether the walk steps into [value]: always for containers, otherwise by [fields] or by family. */
private fun follow(value: Any, home: String, fields: Boolean): Boolean = when {
    value is Map<*, *> || value is Iterable<*> || value is Array<*> -> true
    jdk(value.javaClass.name) -> false
    else -> fields || family(value.javaClass.name) == home
}

/** The first two segments of a class name, e.g. `net.minecraft` for a Minecraft class. */
private fun family(name: String): String = name.split('.').take(2).joinToString(".")

private fun jdk(name: String): Boolean =
    name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") ||
        name.startsWith("sun.") || name.startsWith("kotlin.") || name.startsWith("[")
