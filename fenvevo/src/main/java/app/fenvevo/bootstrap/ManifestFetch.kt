package app.fenvevo.bootstrap

/**
 * A release manifest as a [ReleaseStore] served it: the raw [body], its detached [signature], and the [etag] that asks
 * the store for it again only once it has changed (null when the store gave none).
 */
class ManifestFetch(
    val body: ByteArray,
    val signature: ByteArray,
    val etag: String?,
)
