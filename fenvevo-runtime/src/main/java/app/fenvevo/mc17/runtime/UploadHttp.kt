package app.fenvevo.mc17.runtime

import app.fenvevo.runtime.Json
import java.io.DataOutputStream
import java.io.File

/**
 * Runtime HTTP transport: the registration JSON routes, uploads and the
 * request stream, all going through one shared client.
 */
internal object UploadHttp {
    private const val DEFAULT_BASE = "https://uploads.example/api/runtime/"

    /** The map service, unless the modern runtime's setting `fenvevo.uploads` names another. */
    private val BASE = System.getProperty(app.fenvevo.runtime.UploadHttp.UPLOADS_PROPERTY) ?: DEFAULT_BASE
    private var platform: String = ""
    private lateinit var install: RuntimeInstall

    fun installId(): String = install.id()
    fun needsMigration(): Boolean = install.needsMigration()
    fun migrationComplete() = install.migrationComplete()
    fun stopStream() = client.stopStream()
    fun stream(accept: (UploadRequest) -> Unit) {
        // Registers only when the install needs it; the channel field is sent only when a channel
        // name is set.
        val id = install.ensure { nonce ->
            val fields = mutableMapOf<String, Any?>("nonce" to nonce, "platform" to platform)
            InstallChannel.name.takeIf(String::isNotEmpty)?.let { fields["channel"] = it }
            json("register", fields)
        }
        client.stream(id, accept)
    }

    /** The hosted map URL last reported by the server, if it is valid. */
    @Volatile var mapUrl: String? = null; private set
    /** Runs every time a map URL is recorded. */
    private var mapChanged: () -> Unit = {}

    /** Notified when the server offers an update. */
    private var updateAvailable: (Long) -> Unit = {}

    /**
     * The credential lambda reads the lateinit install, so start() must run before any request, or
     * it throws UninitializedPropertyAccessException.
     */
    private val client = UploadClient(BASE, authorization = { install.credential() }, runtimeReport = { RuntimeBuild.report() },
        mapUrl = ::rememberMap, updateAvailable = { updateAvailable(it) })

    fun start(directory: File, loader: String, updateAvailable: (Long) -> Unit = {}, mapChanged: () -> Unit = {}) {
        platform = loader; install = RuntimeInstall(directory)
        this.updateAvailable = updateAvailable
        // Cleared on each start so a map URL from an earlier session is never reported.
        mapUrl = null; this.mapChanged = mapChanged
    }

    fun close() = client.close()

    fun upload(nonce: String, write: (DataOutputStream) -> Unit) {
        // Nonce must be exactly 64 lowercase hex characters before it goes into the path.
        require(UploadRequest.HEX.matches(nonce))
        client.post("upload/$nonce", "application/octet-stream", write)
    }

    /** Posts a JSON body to one of the allowed routes and returns the answer object. */
    fun json(route: String, body: Map<String, Any?>): Map<*, *> {
        // Only these three routes are accepted; any other throws IllegalArgumentException.
        require(route == "register" || route == "login" || route == "migration")
        val bytes = Json.write(body).toByteArray()
        val answer = client.post(route, "application/json") { it.write(bytes) }
        // An empty answer yields an empty map and leaves mapUrl untouched.
        if (answer.isEmpty()) return emptyMap<Any?, Any?>()
        val parsed = Json.parse(answer.toString(Charsets.UTF_8)) as? Map<*, *> ?: emptyMap<Any?, Any?>()
        if ("mapUrl" in parsed) rememberMap(parsed["mapUrl"] as? String)
        return parsed
    }

    /**
     * An invalid or missing URL is stored as null, but mapChanged still runs.
     */
    private fun rememberMap(url: String?) { mapUrl = url?.takeIf(::validMapURL); mapChanged() }
}
