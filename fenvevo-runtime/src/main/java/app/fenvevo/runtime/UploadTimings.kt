/*
 * Checks at construction that each timing lies between zero and one day (86,400,000 ms), then
 * turns them into header values, leaving out the region header when it is null.
 */
package app.fenvevo.runtime

// Optional upload worker timings in milliseconds, sent as request headers.
// Queue is the time from submission to the start of the worker task.
data class UploadTimings(val queueMillis: Long, val regionPrepareMillis: Long? = null) {
    init {
        require(queueMillis in 0..86_400_000L)
        regionPrepareMillis?.let { require(it in 0..86_400_000L) }
    }

    fun headers(): Map<String, String> = buildMap {
        put("X-Fenvevo-Upload-Queue-Ms", "$queueMillis")
        regionPrepareMillis?.let { put("X-Fenvevo-Region-Prepare-Ms", "$it") }
    }
}
