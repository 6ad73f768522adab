package app.fenvevo.runtime.proxy

import java.util.LinkedHashSet

/**
 * Talking to a proxy's objects by method name, searched by walking the
 * runtime class and every interface it implements, and short for it —
 * a proxy's interesting methods take nothing or one string.
 */
object Proxies {
    const val VELOCITY = "velocity"
    const val BUNGEE = "bungee"

    /** Whether [platform] is one this runtime knows how to read. */
    fun known(platform: String): Boolean =
        platform == VELOCITY || platform == BUNGEE

    /** Calls [method] with an optional string argument, or null. */
    fun call(target: Any, method: String, argument: String? = null): Any? =
        try {
            callOrThrow(target, method, argument)
        } catch (_: Throwable) {
            null
        }

    /** Like [call], but raises when the method cannot be read here —
     *  for the calls where silence is the wrong answer. */
    fun callOrThrow(target: Any, method: String, argument: String? = null): Any? {
        // A null argument selects the no-argument overload, so there is no way to pass a null
        // string to a one-string method.
        val parameter = argument?.let { String::class.java }
        val candidates = methodsOf(target.javaClass, method, parameter)
        if (candidates.isEmpty())
            error("${target.javaClass.name} has no $method() this runtime can call")
        var last: Throwable? = null
        for (attempt in candidates) {
            try {
                // getMethod can return a method declared by a non-public class, which fails to
                // invoke; the same method found through a public interface is the next candidate.
                attempt.isAccessible = true
                return if (argument == null) attempt.invoke(target)
                else attempt.invoke(target, argument)
            } catch (e: java.lang.reflect.InvocationTargetException) {
                // The method ran and threw, so another candidate would only run it again; the
                // proxy's own exception is passed on as the cause.
                throw IllegalStateException(
                    "$method() threw inside this proxy: ${e.targetException}",
                    e.targetException,
                )
            } catch (e: Throwable) {
                last = e
            }
        }
        error("could not call $method() on ${target.javaClass.name}: $last")
    }

    private fun methodsOf(
        type: Class<*>, name: String, parameter: Class<*>?,
    ): List<java.lang.reflect.Method> {
        // The same Method can be found through several types; the set keeps one copy, and class
        // matches stay ahead of interface matches.
        val found = LinkedHashSet<java.lang.reflect.Method>()
        var current: Class<*>? = type
        // The walk stops before Object. getMethod still returns public methods a type inherits.
        while (current != null && current !== Any::class.java) {
            declared(current, name, parameter)?.let(found::add)
            for (iface in current.interfaces)
                declared(iface, name, parameter)?.let(found::add)
            current = current.superclass
        }
        return found.toList()
    }

    private fun declared(
        type: Class<*>, name: String, parameter: Class<*>?,
    ): java.lang.reflect.Method? = try {
        if (parameter == null) type.getMethod(name)
        else type.getMethod(name, parameter)
    } catch (_: Throwable) {
        null
    }

    /** A Velocity `Optional` is not the value; an absent one is nothing. */
    fun unwrap(value: Any?): Any? = when (value) {
        null -> null
        is java.util.Optional<*> -> value.orElse(null)
        else -> value
    }
}
