package app.fenvevo.runtime.paper

import app.fenvevo.inject.PipelineInjector
import io.netty.channel.Channel
import java.io.Closeable
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/**
 * Registers a listener with Paper's channel initialize listener holder through reflection, so every new channel is
 * handed to the [PipelineInjector]. When this is not possible, [PaperPlatform] looks for the listen sockets itself.
 */
internal object PaperHook {
    private const val HOLDER = "io.papermc.paper.network.ChannelInitializeListenerHolder"
    private const val LISTENER = "io.papermc.paper.network.ChannelInitializeListener"
    private const val KEY = "net.kyori.adventure.key.Key"

    /**
     * Registers the listener; the returned [Closeable] removes it again. Null means the API is missing or it would
     * not take the listener.
     */
    fun install(injector: PipelineInjector, logger: (String) -> Unit): Closeable? {
        val holder = load(HOLDER) ?: return null
        val listenerType = load(LISTENER) ?: return null
        val keyType = load(KEY) ?: return null
        return try {
            val key = keyType.getMethod("key", String::class.java, String::class.java).invoke(null, "fenvevo", "injector")
            val add: Method = holder.methods.firstOrNull { it.name == "addListener" && it.parameterTypes.size == 2 } ?: return null
            val remove: Method? = holder.methods.firstOrNull { it.name == "removeListener" && it.parameterTypes.size == 1 }
            val listener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { proxy, method, args ->
                if (method.parameterTypes.size == 1 && Channel::class.java.isAssignableFrom(method.parameterTypes[0])) {
                    (args?.get(0) as? Channel)?.let { injector.injectChild(it) }
                    null
                } else when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    "toString" -> "fenvevo"
                    else -> null
                }
            }
            add.invoke(null, key, listener)
            Closeable {
                runCatching { remove?.invoke(null, key) }
                    .onFailure { logger("fenvevo: could not unregister the channel listener: $it") }
            }
        } catch (failure: Throwable) {
            logger("fenvevo: Paper's channel listener is here but would not take a listener ($failure); reflecting instead")
            null
        }
    }

    private fun load(name: String): Class<*>? = runCatching { Class.forName(name) }.getOrNull()
}
