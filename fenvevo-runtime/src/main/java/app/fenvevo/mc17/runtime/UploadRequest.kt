/*
 * Reads and checks one request object from the stream: every field is read once, with a length
 * cap, as the instance is built, and init then checks rules that span several fields. A bad
 * request therefore throws, IllegalArgumentException from require or IllegalStateException from
 * error, instead of producing an instance. parse caps the raw bytes and needs a JSON object, and
 * routed and bulk are worked out from fields that have already passed these checks.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.mc17.protocol.Protocol
import app.fenvevo.runtime.Json

class UploadRequest(val fields: Map<String, Any?>) {
    /**
     * operation is the only string that must be present; if it is absent or not a string, string
     * throws "missing operation".
     */
    val operation: String = string("operation", 16)
    val nonce: String = optional("nonce", 64)
    val backend: String = optional("backend", Protocol.MAX_BACKEND_NAME_LEN)
    val backendHint: String = optional("backendHint", Protocol.MAX_BACKEND_NAME_LEN)
    val serverId: String = optional("serverId", 64)
    val dimension: String = optional("dimension", 256)
    val regionX: Int = integer("regionX")
    val regionZ: Int = integer("regionZ")
    val have: String = optional("have", 64)
    val challenge: String = optional("challenge", 64)
    val url: String = optional("url", 128)
    /**
     * Only a JSON true sets this; an absent value or the string "true" leaves it false.
     */
    val withDigest: Boolean = fields["withDigest"] == true
    val coords: List<Pair<Int, Int>>
    val namespaces: List<String>

    init {
        // A coords value that is absent or not a list gives an empty list; each entry must be a
        // two-element list of integers that fit in Int, so [3, -2] becomes (3, -2).
        coords = (fields["coords"] as? List<*> ?: emptyList<Any>()).map { value ->
            val pair = value as? List<*> ?: error("invalid coordinates")
            require(pair.size == 2)
            pair[0].asInt() to pair[1].asInt()
        }

        namespaces = (fields["namespaces"] as? List<*> ?: emptyList<Any>()).map { entry ->
            val namespace = entry as? String ?: error("invalid namespace")
            require(namespace.length in 1..Protocol.MAX_ASSET_NAMESPACE_LEN && namespace.matches(Regex("[a-z0-9_.-]+")))
            namespace
        }
        require(operation in OPERATIONS)
        // Console requests are keyed by challenge and every other operation by nonce, so a nonce
        // read as "" because it was absent fails here.
        require(if (operation == "console") challenge.matches(HEX) else nonce.matches(HEX))
        require(operation != "console" || validConsoleURL(url))
        require(backend.all { it.code in 33..126 })
        require(backendHint.all { it.code in 33..126 })
        // Digest batches use the protocol limit, and other requests may carry up to 256 pairs.
        require(coords.size <= if (withDigest) Protocol.MAX_STAT_DIGEST_BATCH else 256)
        require(namespaces.size <= 128)
        require((operation != "region" && operation != "stats") || dimension.isNotEmpty())
    }

    /**
     * Built through the constructor, so the copy with a blank backend passes every check again.
     */
    fun routed(): UploadRequest = UploadRequest(fields + ("backend" to ""))

    val bulk: Boolean
        get() = operation == "region" || operation == "assets" ||
            operation == "stats" && withDigest

    private fun string(key: String, max: Int): String =
        (fields[key] as? String ?: error("missing $key")).also { require(it.length <= max) }

    private fun optional(key: String, max: Int): String =
        if (fields[key] == null) "" else string(key, max)

    private fun integer(key: String): Int = if (fields[key] == null) 0 else (fields[key]).asInt()

    companion object {
        val HEX = Regex("[0-9a-f]{64}")
        private val OPERATIONS = setOf("region", "stats", "dimensions", "players", "time", "luminance", "markers", "inventory", "assets", "backends", "console", "migration")

        private fun Any?.asInt(): Int {
            // Only a Long passes, and its range is checked, so 3000000000 is rejected rather than
            // wrapped.
            val value = this as? Long ?: error("integer required")
            require(value >= Int.MIN_VALUE && value <= Int.MAX_VALUE)
            return value.toInt()
        }

        @Suppress("UNCHECKED_CAST")
        fun parse(bytes: ByteArray): UploadRequest {
            // An empty body, or one over 4096 bytes, is rejected before any parsing.
            require(bytes.size in 1..4096)
            val fields = Json.parse(bytes.toString(Charsets.UTF_8)) as? Map<String, Any?>
                ?: error("object required")
            return UploadRequest(fields)
        }
    }
}
