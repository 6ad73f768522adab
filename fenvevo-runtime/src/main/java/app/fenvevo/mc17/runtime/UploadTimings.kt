/*
 * Validates client-measured durations and turns them into upload request headers.
 */
package app.fenvevo.mc17.runtime

/** Client-measured timings sent as upload headers. */
data class UploadTimings(
    val queueMillis: Long,
    val regionPrepareMillis: Long? = null,
) {
    /**
     * Each value must be from zero to one day in milliseconds, and a null prepare time drops its
     * header.
     */
    init {
        require(queueMillis in 0..86_400_000L)
        require(regionPrepareMillis == null || regionPrepareMillis in 0..86_400_000L)
    }

    fun headers(): Map<String, String> = buildMap {
        put("X-Fenvevo-Upload-Queue-Ms", queueMillis.toString())
        regionPrepareMillis?.let { put("X-Fenvevo-Region-Prepare-Ms", it.toString()) }
    }
}
