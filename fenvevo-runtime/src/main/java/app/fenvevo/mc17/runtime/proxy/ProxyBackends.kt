package app.fenvevo.mc17.runtime.proxy

import app.fenvevo.protocol.BackendInfo
import app.fenvevo.protocol.BackendSource
import app.fenvevo.mc17.protocol.Protocol
import app.fenvevo.mc17.protocol.validBackendName
import java.net.InetSocketAddress
import java.util.Collections

/**
 * Read a proxy's backend list off the proxy itself.
 *
 * The calls are reflective for the whole of this file, for the reason on [Proxies].
 */
internal class ProxyBackends(
    private val platform: String,
    private val proxy: Any,
    private val logger: (String) -> Unit,
) : BackendSource {

    // A backend we have already complained about is complained about once, so a backend that
    // cannot be mapped does not reprint its warning every time the list is read.
    private val said: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    // How this platform's proxy lists its backends and looks one up by name.
    private val listBackends: () -> List<Pair<String, Any>>
    private val lookupBackend: (String) -> Any?

    init {
        // A platform other than the two known ones fails construction with an
        // IllegalStateException.
        when (platform) {
            Proxies.VELOCITY -> {
                // An entry whose getServerInfo or getName fails is dropped without a word, but a
                // failed or non-Collection getAllServers fails the whole read.
                listBackends = {
                    val servers = Proxies.call(proxy, "getAllServers") as? Collection<*>
                        ?: error("this Velocity proxy did not answer getAllServers()")
                    servers.mapNotNull { rawEntry ->
                        (rawEntry?.let { Proxies.call(it, "getServerInfo") })?.let { named(it) }
                    }
                }
                // Failures here propagate to the caller of addressOf, not null. An empty Optional
                // unwraps to null and ends the chain with null.
                lookupBackend = { name ->
                    Proxies.callOrThrow(proxy, "getServer", name)
                        ?.let { Proxies.unwrap(it) }
                        ?.let { Proxies.callOrThrow(it, "getServerInfo") }
                }
            }

            Proxies.BUNGEE -> {
                listBackends = {
                    val servers = Proxies.call(proxy, "getServers") as? Map<*, *>
                        ?: error("this BungeeCord proxy did not answer getServers()")
                    servers.entries.mapNotNull { (key, info) ->
                        if (info == null) {
                            null
                        } else {
                            // When getName gives no String, the map key stands in as the name.
                            named(info) ?: (key as? String)?.let { it to info }
                        }
                    }
                }
                lookupBackend = { name -> Proxies.callOrThrow(proxy, "getServerInfo", name) }
            }

            else ->
                error("'$platform' is not a proxy this runtime can read")
        }
    }

    override fun backends(): List<BackendInfo> = buildList {
        for ((name, info) in listBackends()) {
            // Names are checked before the entry is probed for an address.
            if (!validBackendName(name)) {
                complain(name,
                    "fenvevo: this proxy has a backend called '$name', which Fenvevo cannot map: a " +
                        "backend's name travels inside a Minecraft handshake, so it must be 1-64 printable " +
                        "characters with no space. Rename it in your proxy configuration to put it on the map.")
                continue
            }
            val address = address(info)
            if (address == null) {
                complain(name,
                    "fenvevo: this proxy's backend '$name' is not at a host and port Fenvevo can dial, " +
                        "so it cannot be mapped")
                continue
            }
            if (overLongAddress(address)) {
                complain(name,
                    "fenvevo: this proxy's backend '$name' is at '$address', which is longer than the " +
                        "255 bytes a backend address may travel in, so it cannot " +
                        "be mapped. Give it a shorter host name or an IP address.")
                continue
            }
            add(BackendInfo(name = name, address = address))
        }
    }

    override fun addressOf(name: String): String? {
        // An invalid name returns null without asking the proxy.
        if (!validBackendName(name)) return null
        val info = lookupBackend(name) ?: return null
        val address = address(info) ?: return null
        // An address too long to travel is no answer at all.
        return address.takeUnless { overLongAddress(it) }
    }

    /** True when the address takes more than 255 bytes in UTF-8. */
    private fun overLongAddress(address: String) = address.toByteArray().size > Protocol.MAX_BACKEND_ADDRESS_LEN

    /** The name inside one of the proxy's backend entries, paired with the entry. */
    private fun named(info: Any): Pair<String, Any>? =
        (Proxies.call(info, "getName") as? String)?.let { it to info }

    /**
     * A backend entry as a dialable `host:port`.
     *
     * Anything that is not an `InetSocketAddress` is something we cannot dial, not something to use
     * anyway.
     */
    private fun address(info: Any): String? {
        // getAddress is tried first and getSocketAddress only when it gives null. Anything else,
        // such as a Unix domain socket address, yields null.
        val socket = (Proxies.call(info, "getAddress") ?: Proxies.call(info, "getSocketAddress"))
            as? InetSocketAddress ?: return null
        val host = socket.hostString ?: return null
        // Port 0 is rejected.
        if (host.isEmpty() || socket.port !in 1..65535) return null
        return "$host:${socket.port}"
    }

    /**
     * The set is synchronized because the list may be read from several threads. A name is
     * remembered for this object's lifetime, so a backend that is fixed and breaks again is not
     * warned about again.
     */
    private fun complain(name: String, message: String) {
        // `add` is true exactly once per name, so each backend is warned about only once.
        if (said.add(name)) logger(message)
    }
}
