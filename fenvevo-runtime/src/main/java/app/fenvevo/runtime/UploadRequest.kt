/*
 * Turns one JSON object from the work stream into a checked instruction, reading every field once
 * at construction. Absent optional strings become empty and absent integers become zero, so later
 * checks compare against those defaults. The init block then applies cross-field rules, and any
 * failed check throws during construction, so an existing instance has passed them all. The bulk
 * flag and routed copy are read by other runtime code after parsing.
 */
package app.fenvevo.runtime

import app.fenvevo.protocol.Protocol

/** A server instruction received on the work stream. */
class UploadRequest(val fields: Map<String, Any?>) {
    val operation = string("operation", 16)
    /** Upload nonce. Console work sends its token in `challenge` instead. */
    val nonce = optional("nonce", 64)
    val backend = optional("backend", Protocol.MAX_BACKEND_NAME_LEN)
    val backendHint = optional("backendHint", Protocol.MAX_BACKEND_NAME_LEN)
    val serverId = optional("serverId", 64)
    val dimension = optional("dimension", 256)
    val regionX = integer("regionX")
    val regionZ = integer("regionZ")
    val have = optional("have", 64)
    val challenge = optional("challenge", 64)
    val url = optional("url", 128)
    val withDigest = fields["withDigest"] == true
    /**
     * A missing or non-list coords value gives an empty list; each entry must be a two-element
     * list, e.g. [[3, -2]] becomes (3 to -2).
     */
    val coords = (fields["coords"] as? List<*> ?: emptyList<Any?>()).map {
        val value = it as? List<*> ?: error("invalid coordinates")
        require(value.size == 2)
        int(value[0]) to int(value[1])
    }
    val namespaces = (fields["namespaces"] as? List<*> ?: emptyList<Any?>()).map {
        val name = it as? String ?: error("invalid namespace")
        require(name.length in 1..Protocol.MAX_ASSET_NAMESPACE_LEN && name.matches(Regex("[a-z0-9_.-]+")))
        name
    }

    init {
        require(operation in OPERATIONS)
        // An absent token is read as empty, which fails HEX, so the token field for the operation
        // is mandatory.
        require((if (operation == "console") challenge else nonce).matches(HEX))
        require(operation != "console" || validConsoleURL(url))
        require(backend.all { it.code in 33..126 })
        require(backendHint.all { it.code in 33..126 })
        // The allowed batch size depends on withDigest: Protocol.MAX_STAT_DIGEST_BATCH with it,
        // 256 without.
        require(coords.size <= if (withDigest) Protocol.MAX_STAT_DIGEST_BATCH else 256)
        require(namespaces.size <= 128)
        require((operation != "region" && operation != "stats") || dimension.isNotEmpty())
    }

    /**
     * UploadWorkers checks this to send work to its region pool; stats count as bulk only with
     * digests.
     */
    val bulk: Boolean
        get() = operation == "region" || operation == "assets" ||
            (operation == "stats" && withDigest)

    private fun string(key: String, max: Int) =
        (fields[key] as? String)?.also { require(it.length <= max) } ?: error("missing $key")
    /**
     * A present value that is not a string still fails, with the "missing" message from string.
     */
    private fun optional(key: String, max: Int) = if (fields[key] == null) "" else string(key, max)
    private fun integer(key: String) = if (fields[key] == null) 0 else int(fields[key])

    /** Copy of this request with the backend routing field cleared. */
    fun routed() = UploadRequest(fields + ("backend" to ""))

    companion object {
        val HEX = Regex("[0-9a-f]{64}")
        private val OPERATIONS = setOf(
            "region", "stats", "dimensions", "players", "time", "luminance",
            "markers", "inventory", "assets", "backends", "console", "migration",
        )
        // Only Long values are accepted, and they must fit in an Int, so 3000000000 is rejected.
        private fun int(v: Any?) = ((v as? Long) ?: error("integer required"))
            .also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()
        fun parse(bytes: ByteArray) = bytes.let {
            // Only bodies from 1 to 4096 bytes are parsed.
            require(it.size in 1 until 0x1001)
            UploadRequest(Json.parse(String(it)) as? Map<String, Any?> ?: error("object required"))
        }
    }
}
