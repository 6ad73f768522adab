package app.fenvevo.mc17.runtime.proxy

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Optional

/** The two proxies this runtime reaches for, and the one way it reaches either. */
internal object Proxies {
    const val VELOCITY = "velocity"
    const val BUNGEE = "bungee"

    /**
     * The match is exact and case-sensitive, so "Velocity" or "BUNGEE" is not a known platform.
     */
    fun known(platform: String): Boolean = platform == VELOCITY || platform == BUNGEE

    /**
     * Call a method on the proxy we are hosted inside, returning null instead of failing.
     *
     * They are called reflectively so one jar can sit beside Velocity and BungeeCord without
     * linking either one.
     */
    fun call(target: Any, method: String, argument: String? = null): Any? {
        return try {
            callOrThrow(target, method, argument)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * The same call, throwing instead of returning null.
     *
     * A missing method and a method that threw both arrive as an `IllegalStateException`.
     */
    @Suppress("ReturnCount")
    fun callOrThrow(target: Any, method: String, argument: String? = null): Any? {
        // A call with an argument only finds overloads taking exactly one String, and a call
        // without one only finds the no-argument method.
        val parameter: Class<*>? = argument?.let { String::class.java }
        val candidates = methodsOf(target.javaClass, method, parameter)
        check(candidates.isNotEmpty()) {
            "${target.javaClass.name} has no $method() this runtime can call"
        }

        // Holds the last reflection failure, which is reported only if no candidate answers.
        var unreachable: Throwable? = null
        for (candidate in candidates) {
            try {
                // A public method declared on a non-public implementation class can refuse
                // reflective invoke until it is made accessible.
                candidate.isAccessible = true
                return if (argument == null) candidate.invoke(target) else candidate.invoke(target, argument)
            } catch (thrown: InvocationTargetException) {
                // The proxy's own code threw. That is an answer, and retrying another overload of
                // the same name could only hide it.
                throw IllegalStateException(
                    "$method() threw inside this proxy: ${thrown.targetException}",
                    thrown.targetException,
                )
            } catch (thrown: Throwable) {
                // Reflection failure of some other shape: an access change, a null target.
                // Another declaration of the name may still answer.
                unreachable = thrown
            }
        }
        throw IllegalStateException("could not call $method() on ${target.javaClass.name}: $unreachable")
    }

    /**
     * The method on the class, on each of its superclasses and on every interface they implement.
     */
    private fun methodsOf(type: Class<*>, name: String, parameter: Class<*>?): List<Method> {
        // getMethod on a subclass and on its superclass can return the same inherited method, so
        // the set keeps one of each, most-derived class first.
        val found = LinkedHashSet<Method>()
        var current: Class<*>? = type
        // Object itself is never searched.
        while (current != null && current != Any::class.java) {
            declared(current, name, parameter)?.let(found::add)
            for (iface in current.interfaces) declared(iface, name, parameter)?.let(found::add)
            current = current.superclass
        }
        return found.toList()
    }

    private fun declared(type: Class<*>, name: String, parameter: Class<*>?) = runCatching {
        if (parameter == null) type.getMethod(name) else type.getMethod(name, parameter)
    }.getOrNull()

    /**
     * A Java `Optional` unwrapped to what it holds; anything else is returned as it is.
     */
    fun unwrap(value: Any?): Any? = when (value) {
        null -> null
        is Optional<*> -> value.orElse(null)
        else -> value
    }
}
