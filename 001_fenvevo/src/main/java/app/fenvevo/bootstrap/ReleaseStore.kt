package app.fenvevo.bootstrap

/** Where runtime releases live. */
interface ReleaseStore {
  /**
   * [etag] is null when none is remembered. The result may itself be null.
   */
  fun manifest(etag: String?): ManifestFetch?

  fun fetch(path: String, maxBytes: Long): ByteArray
}
