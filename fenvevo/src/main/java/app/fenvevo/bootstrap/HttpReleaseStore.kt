package app.fenvevo.bootstrap

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The [ReleaseStore] over HTTPS, with `HttpURLConnection`.
 *
 * - **HTTPS only**, apart from a store on `http://localhost`.
 * - **Bounded bodies.** The manifest is read up to 64 KiB, its signature up to 1 KiB, anything else up to
 *   the limit the caller gives.
 *
 * Checking the signature and the runtime it names is left to the caller.
 */
internal class HttpReleaseStore(
    baseUrl: String,
    private val connectTimeoutMillis: Int = 10_000,
    private val readTimeoutMillis: Int = 30_000,
) : ReleaseStore {

    private val base = baseUrl.trimEnd('/')

    init {
        require(
            base.startsWith("https://") ||
                // plain http only for a store on this machine
                base.startsWith("http://localhost"),
        ) { "a release store must be https" }
    }

    override fun manifest(etag: String?): ManifestFetch? {
        val connection = open("$base/$MANIFEST")
        // Sent only with a saved tag, so the first call always gets a full body.
        if (etag != null) connection.setRequestProperty("If-None-Match", etag)
        connection.connect()

        // A 304 means the saved tag still holds. Neither the manifest body nor the signature is
        // read.
        if (connection.responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) return null
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("release store answered ${connection.responseCode} for $MANIFEST")
        }
        // 64 KiB, which is 65,536 bytes.
        val bytes = connection.inputStream.use { read(it, 64L * 1024) }

        // The signature is fetched right after the manifest it signs.
        val signature = fetch(SIGNATURE, MAX_SIGNATURE_BYTES)

        // The tag comes from the manifest response, not the signature's. It is null when the
        // server sends no ETag, which makes the next call unconditional.
        return ManifestFetch(bytes, signature, connection.getHeaderField("ETag"))
    }

    override fun fetch(path: String, maxBytes: Long): ByteArray {
        val connection = open("$base/$path")
        connection.connect()
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("release store answered ${connection.responseCode} for $path")
        }
        // Content-Length when the server gives it, but ALSO over the actual copy below: a server can lie
        // about a length, and it can also not give one at all (chunked), and this must hold in both.
        val declared = connection.contentLengthLong
        // `contentLengthLong` is -1 when the length is unknown, which passes here. The bounded
        // read below then carries the limit.
        if (declared > maxBytes) {
            throw IOException("$path claims $declared bytes, over the limit")
        }
        return connection.inputStream.use { read(it, maxBytes) }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = connectTimeoutMillis
        connection.readTimeout = readTimeoutMillis
        connection.requestMethod = "GET"
        // `HttpURLConnection` does not follow a redirect that changes protocol, such as https to
        // http.
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", USER_AGENT)
        return connection
    }

    private companion object {
        /** The most a detached signature may take. */
        const val MAX_SIGNATURE_BYTES = 1024L

        const val MANIFEST = "runtime/p256/latest.json"
        const val SIGNATURE = "runtime/p256/latest.json.sig"

        /** Names the project to the store, and nothing about the server. */
        const val USER_AGENT = "fenvevo-bootstrap"
    }
}
