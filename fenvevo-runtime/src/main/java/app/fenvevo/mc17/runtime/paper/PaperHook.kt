/*
 * Registers a dynamic proxy as Paper's channel-initialise listener, so each new network channel is
 * handed to the injector's injectChild. The Paper and Adventure types are loaded by name only.
 * install returns a Closeable that removes the listener by the same key. It returns null when a
 * class or addListener is missing, or when any reflective step throws.
 */
package app.fenvevo.mc17.runtime.paper

import app.fenvevo.mc17.inject.PipelineInjector
import java.io.Closeable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import net.minecraft.util.io.netty.channel.Channel

/**
 * Attaches through Paper's channel-initialise listener, found entirely
 * by reflection. Returns null when the API is missing or refuses the
 * listener, so the caller can fall back to reflecting on its own.
 */
internal object PaperHook {
    private const val HOLDER = "io.papermc.paper.network.ChannelInitializeListenerHolder"
    private const val LISTENER = "io.papermc.paper.network.ChannelInitializeListener"
    private const val KEY = "net.kyori.adventure.key.Key"

    fun install(injector: PipelineInjector, logger: (String) -> Unit): Closeable? {
        val holder = load(HOLDER) ?: return null
        val listenerType = load(LISTENER) ?: return null
        val keyType = load(KEY) ?: return null
        return try {
            // The static Key.key(namespace, value) builds the one key passed to both addListener
            // and removeListener, so removal targets exactly this registration.
            val key = keyType.getMethod("key", String::class.java, String::class.java)
                .invoke(null, "fenvevo", "injector")
            val addListener = holder.methods.firstOrNull {
                it.name == "addListener" && it.parameterTypes.size == 2
            } ?: return null
            val removeListener = holder.methods.firstOrNull {
                it.name == "removeListener" && it.parameterTypes.size == 1
            }
            val callback: (Channel) -> Unit = { channel -> injector.injectChild(channel) }
            val handler = InvocationHandler { proxy, method, args ->
                when {
                    // Any single-argument method whose parameter accepts a Channel counts as the
                    // callback, whatever its name. equals, hashCode and toString are answered by
                    // proxy identity and a fixed name.
                    method.parameterTypes.size == 1 &&
                        Channel::class.java.isAssignableFrom(method.parameterTypes[0]) -> {
                        (args?.get(0) as? Channel)?.let(callback)
                        null
                    }
                    method.name == "equals" -> proxy === args?.get(0)
                    method.name == "hashCode" -> System.identityHashCode(proxy)
                    method.name == "toString" -> "fenvevo"
                    else -> null
                }
            }
            val listener = Proxy.newProxyInstance(
                listenerType.classLoader,
                arrayOf(listenerType),
                handler,
            )
            // Both holder methods are invoked statically, hence the null receiver.
            addListener.invoke(null, key, listener)
            // Closing removes the listener again, when the holder offers a way to.
            Closeable {
                try {
                    removeListener?.invoke(null, key)
                } catch (e: Throwable) {
                    logger("fenvevo: could not unregister the channel listener: $e")
                }
            }
        } catch (e: Throwable) {
            logger("fenvevo: Paper's channel listener is here but would not take a listener ($e); reflecting instead")
            null
        }
    }

    /**
     * Catching Throwable treats linkage errors during loading as absence too, not just
     * ClassNotFoundException.
     */
    private fun load(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }
}
