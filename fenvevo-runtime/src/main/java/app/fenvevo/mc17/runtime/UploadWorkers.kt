/*
 * Runs request actions on three fixed-size daemon pools picked by request kind: players requests
 * get one thread, bulk requests four, and all others two. Each queue holds as many tasks as its
 * pool has threads, and AbortPolicy rejects work once both are full, which execute turns into
 * false instead of an exception. close interrupts running tasks first, then waits up to five
 * seconds for each pool.
 */
package app.fenvevo.mc17.runtime

import java.io.Closeable
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class UploadWorkers : Closeable {
    private val bulk = pool(4, "fenvevo-upload-region")
    private val metadata = pool(2, "fenvevo-upload-metadata")
    private val players = pool(1, "fenvevo-upload-players")

    fun execute(request: UploadRequest, action: () -> Unit): Boolean = try {
        val executor = if (request.operation == "players") players else if (request.bulk) bulk else metadata
        executor.execute { action() }; true
    } catch (e: RejectedExecutionException) { false }

    override fun close() {
        bulk.shutdownNow(); metadata.shutdownNow(); players.shutdownNow()
        bulk.awaitTermination(5, TimeUnit.SECONDS)
        metadata.awaitTermination(5, TimeUnit.SECONDS)
        players.awaitTermination(5, TimeUnit.SECONDS)
    }

    /**
     * With size 4, four tasks run and four wait, so a ninth concurrent submit is rejected.
     */
    private fun pool(size: Int, name: String) = ThreadPoolExecutor(
        size, size, 0, TimeUnit.SECONDS, ArrayBlockingQueue(size),
        { Thread(it, name).apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
}
