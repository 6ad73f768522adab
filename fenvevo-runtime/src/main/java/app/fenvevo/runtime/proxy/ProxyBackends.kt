package app.fenvevo.runtime.proxy

import app.fenvevo.protocol.BackendInfo
import app.fenvevo.protocol.BackendSource
import app.fenvevo.protocol.Protocol
import app.fenvevo.protocol.validBackendName

import java.net.InetSocketAddress
import java.util.Collections
import java.util.HashSet

import kotlin.text.Charsets

/**
 * Reads a fronting proxy's registered backends.
 *
 * A proxy already *has* the map: Velocity's `getAllServers()`, and
 * BungeeCord's `getServers()`. So a proxy-side Fenvevo need not be
 * configured for every server behind it. The names come from the
 * proxy itself.
 *
 * Everything here is reflective, and the two proxies differ — one keeps
 * a map, the other a list — so the differences are read at [platform]
 * rather than discovered per call. A method that cannot be read fails
 * at the call that wanted it, loudly, instead of downgrading a map
 * that was there.
 */
class ProxyBackends(
    /** [Proxies.VELOCITY] or [Proxies.BUNGEE]. Anything else has no
     *  proxy to read, and is a crash. */
    private val platform: String,
    private val proxy: Any,
    private val logger: (String) -> Unit,
) : BackendSource {
    /**
     * Names already complained about, so each bad backend is logged once however often backends()
     * runs. Synchronized so concurrent calls can share it.
     */
    private val said = Collections.synchronizedSet(HashSet<String>())

    /** One proxy's view of its servers: each as its name and the thing
     *  that holds its address. */
    private val listBackends: () -> List<Pair<String, Any>> = when (platform) {
        Proxies.VELOCITY -> {
            {
                // call() turns any failure into null, so a missing or unreadable server list is
                // raised here instead of reading as a proxy with no backends.
                val servers = Proxies.call(proxy, "getAllServers") as? Collection<*>
                    ?: error("this Velocity proxy did not answer getAllServers()")
                servers.mapNotNull { server ->
                    server?.let { Proxies.call(it, "getServerInfo")?.named() }
                }
            }
        }
        Proxies.BUNGEE -> {
            {
                val servers = Proxies.call(proxy, "getServers") as? Map<*, *>
                    ?: error("this BungeeCord proxy did not answer getServers()")
                // The ServerInfo's own name wins; the map key is used only when getName() cannot
                // be read.
                servers.mapNotNull { (key, info) ->
                    info ?: return@mapNotNull null
                    info.named() ?: (key as? String)?.let { it to info }
                }
            }
        }
        else -> error("'$platform' is not a proxy this runtime can read")
    }

    /** One named backend's holder of an address. */
    private val lookupBackend: (String) -> Any? = when (platform) {
        Proxies.VELOCITY -> {
            { name ->
                val server = Proxies.callOrThrow(proxy, "getServer", name).let(Proxies::unwrap)
                server?.let { Proxies.callOrThrow(it, "getServerInfo") }
            }
        }
        Proxies.BUNGEE -> {
            { name -> Proxies.callOrThrow(proxy, "getServerInfo", name) }
        }
        else -> error("'$platform' is not a proxy this runtime can read")
    }

    override fun backends(): List<BackendInfo> {
        val found = mutableListOf<BackendInfo>()
        for ((name, info) in listBackends()) {
            if (!validBackendName(name)) {
                complain(
                    name,
                    "fenvevo: this proxy has a backend called '$name', which Fenvevo " +
                        "cannot map: a backend's name travels inside a Minecraft " +
                        "handshake, so it must be 1-64 printable characters with no " +
                        "space. Rename it in your proxy configuration to put it on the map."
                )
                continue
            }
            val address = info.address() ?: run {
                complain(
                    name,
                    "fenvevo: this proxy's backend '$name' is not at a host and port " +
                        "Fenvevo can dial, so it cannot be mapped"
                )
                continue
            }
            // The limit counts UTF-8 bytes, not characters: a host character outside ASCII takes 2
            // to 4 bytes.
            if (address.overLong()) {
                complain(
                    name,
                    "fenvevo: this proxy's backend '$name' is at '$address', which is " +
                        "longer than the 255 bytes a backend address may travel in, so " +
                        "it cannot be mapped. Give it a shorter host name or an IP " +
                        "address."
                )
                continue
            }
            found += BackendInfo(name = name, address = address)
        }
        return found
    }

    override fun addressOf(name: String): String? {
        // A name the map refuses is never looked up.
        if (!validBackendName(name)) return null
        // Null for an unmappable name, an unknown backend, an unusable address or an over-long
        // one, the same rules backends() applies.
        return lookupBackend(name)?.address()?.takeUnless { it.overLong() }
    }

    /** Whether the address is longer than the 255 bytes it may travel in. */
    private fun String.overLong(): Boolean =
        toByteArray(Charsets.UTF_8).size > Protocol.MAX_BACKEND_ADDRESS_LEN

    /** The name inside a `ServerInfo`, when there is one. */
    private fun Any.named(): Pair<String, Any>? =
        (Proxies.call(this, "getName") as? String)?.let { it to this }

    /** `host:port` of a `ServerInfo`, read from whichever shape it has. */
    private fun Any.address(): String? {
        // Whichever of the two getters answers first is used; an address that is not an
        // InetSocketAddress cannot be dialed and gives null.
        val socket = Proxies.call(this, "getAddress")
            ?: Proxies.call(this, "getSocketAddress")
        val inet = socket as? InetSocketAddress ?: return null
        // hostString returns the name or literal as given, without a reverse lookup.
        val host = inet.hostString ?: return null
        if (host.isEmpty()) return null
        val port = inet.port
        if (port !in 1..65535) return null
        return "$host:$port"
    }

    private fun complain(name: String, message: String) {
        if (said.add(name)) logger(message)
    }
}
