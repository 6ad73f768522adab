package app.fenvevo.runtime

import java.io.DataOutputStream
import java.io.File
import java.io.IOException

/**
 * Runtime API calls: registration, the work stream, JSON endpoints and raw uploads.
 */
object UploadHttp {

    /** The map service, unless [UPLOADS_PROPERTY] names another. */
    private const val DEFAULT_BASE = "https://uploads.example/api/runtime/"

    /**
     * Where the map service is reached instead of [DEFAULT_BASE], e.g.
     * `http://127.0.0.1:8080/api/runtime/` for a service on this machine.
     */
    const val UPLOADS_PROPERTY = "fenvevo.uploads"

    /**
     * Every route is appended to this base, so the upload nonce check below decides what can
     * follow it.
     */
    private val BASE = System.getProperty(UPLOADS_PROPERTY) ?: DEFAULT_BASE
    private lateinit var install: RuntimeInstall
    /** The loader, sent in registration. */
    private var platform = ""
    fun needsMigration(): Boolean = install.needsMigration()

    @Volatile
    var mapUrl: String? = null
        private set

    private var mapChanged: () -> Unit = {}

    /** Keeps only a valid map address, then notifies the listener. */
    private fun rememberMap(url: String?) {
        // An address that fails validMapURL is stored as null. The listener runs on every call,
        // even when the value is unchanged or was rejected.
        mapUrl = url?.takeIf { validMapURL(it) }
        mapChanged()
    }

    fun start(directory: File, loader: String, updateAvailable: (Long) -> Unit = {}, mapChanged: () -> Unit = {}) {
        this.platform = loader
        install = RuntimeInstall(directory)
        this.updateAvailable = updateAvailable
        // This reset bypasses rememberMap, so the listener is not told about it.
        mapUrl = null
        this.mapChanged = mapChanged
    }
    fun migrationComplete() = install.migrationComplete()

    /**
     * Registers if needed, then holds the work stream open and hands each request to [accept].
     */
    fun stream(accept: (UploadRequest) -> Unit) {
        val id = install.ensure {
            json("register", buildMap {
                put("nonce", it); put("platform", platform)
                // The channel key is sent only when the name is non-empty.
                InstallChannel.name.takeIf(String::isNotEmpty)?.let { value -> put("channel", value) }
            })
        }
        client.stream(id, accept)
    }

    fun stopStream() = client.stopStream()

    private var updateAvailable: (Long) -> Unit = {}

    /**
     * POST a raw binary body for a given upload nonce.
     */
    fun upload(nonce: String, write: (DataOutputStream) -> Unit) {
        // The nonce must be exactly 64 lowercase hex characters, so it cannot add path segments or
        // query text to the URL.
        require(UploadRequest.HEX.matches(nonce))
        client.post("upload/$nonce", "application/octet-stream", write)
    }

    /** POST a JSON body to an endpoint and parse a JSON response. */
    fun json(route: String, body: Map<String, Any?>): Map<*, *> {
        // Only these three routes are accepted. Any other route throws before a request is sent.
        require(route == "register" || route == "login" || route == "migration")
        val request = Json.write(body).toByteArray()
        val answer = client.post(route, "application/json") { it.write(request) }
        if (answer.isEmpty()) return emptyMap<Any?, Any?>()
        // An empty body, or a JSON value that is not an object, both come back as an empty map.
        val result = Json.parse(String(answer)) as? Map<*, *> ?: emptyMap<Any?, Any?>()
        // The map address changes only when the key is present. A null or non-string value clears
        // it.
        if ("mapUrl" in result) rememberMap(result["mapUrl"] as? String)
        return result
    }

    fun installId(): String = install.id()

    /**
     * These lambdas read install and updateAvailable when they are called. start must therefore
     * run first, and later start calls replace the update callback.
     */
    private val client = UploadClient(BASE,
        authorization = { install.credential() },
        runtimeReport = { RuntimeBuild.report() },
        mapUrl = ::rememberMap,
        updateAvailable = { updateAvailable(it) },
    )

    @Throws(IOException::class)
    fun close() = client.close()
}
