/*
 * Sends each request to one of three fixed-size daemon pools, chosen by its operation. execute
 * reports a full pool as false rather than throwing, and close stops every pool.
 */
package app.fenvevo.runtime

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Operation-specific upload queues, so small work cannot starve region capture. */
class UploadWorkers : Closeable {
    /**
     * Core and maximum sizes match, and the queue holds size tasks, so bulk runs 4, queues 4 and
     * rejects a ninth.
     */
    private fun pool(size: Int, name: String) = ThreadPoolExecutor(
        size, size, 0, TimeUnit.SECONDS, ArrayBlockingQueue(size),
        ThreadFactory { Thread(it, name).apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
    private val bulk = pool(4, "fenvevo-upload-region")
    private val metadata = pool(2, "fenvevo-upload-metadata")
    /** Player updates get their own single-thread pool. */
    private val players = pool(1, "fenvevo-upload-players")

    fun execute(request: UploadRequest, action: () -> Unit): Boolean = try {
        when {
            // Players are checked first, so they never reach the bulk or metadata pools.
            request.operation == "players" -> players
            request.bulk -> bulk
            else -> metadata
        }.execute { action() }
        true
    } catch (e: RejectedExecutionException) { false }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; waiting up to 5 seconds per
     * pool, close can block about 15 seconds.
     */
    override fun close() {
        bulk.shutdownNow(); metadata.shutdownNow(); players.shutdownNow()
        bulk.awaitTermination(5, TimeUnit.SECONDS)
        metadata.awaitTermination(5, TimeUnit.SECONDS)
        players.awaitTermination(5, TimeUnit.SECONDS)
    }
}
