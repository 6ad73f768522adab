/*
 * Polls the migration endpoint on a daemon thread, first after 5 seconds and then 30 seconds after
 * each poll ends, sending a serverId and backend taken from the old identity file or from later
 * request hints. A response with complete true marks migration complete through UploadHttp, runs
 * the callback and closes this object. status answers migration requests either by writing an
 * opening to a backend socket or by uploading the runtime ID. After close, the stopped flag turns
 * every entry point into a no-op.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.runtime.Json
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class RuntimeMigration(
    directory: File,
    private val platform: Platform,
    private val complete: () -> Unit,
) : Closeable {
    /**
     * polling keeps two attempts from running at once.
     */
    private val stopped = AtomicBoolean(); private val polling = AtomicBoolean()
    private val executor = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "fenvevo-migration").apply { isDaemon = true; contextClassLoader = ClassLoader.getSystemClassLoader() }
    }
    @Volatile private var serverId = ""
    @Volatile private var backend = ""
    private var scans = 0
    /**
     * Set when the identity file supplied a serverId; hints carrying a different ID are then
     * ignored.
     */
    private var fixedHint = false

    init {
        val old = File(directory, "identity")
        if (old.isFile) try {
            val identity = Json.parse(old.readText()) as? Map<*, *>
            serverId = identity?.get("serverId") as? String ?: ""
            fixedHint = serverId.isNotEmpty(); backend = identity?.get("backend") as? String ?: ""
        } catch (_: Exception) {}
        executor.scheduleWithFixedDelay({ attempt() }, 5, 30, TimeUnit.SECONDS)
    }

    fun hint(request: UploadRequest) {
        if (stopped.get() || request.serverId.isEmpty()) return
        synchronized(this) {
            if (!fixedHint || serverId == request.serverId) {
                serverId = request.serverId
                // Backend hints are used only when the platform has no backend source of its own.
                if (platform.backends == null) backend = request.backendHint
            }
        }
    }

    private fun attempt() {
        if (stopped.get() || UploadHttp.installId().isEmpty() || !polling.compareAndSet(false, true)) return
        try {
            // With no serverId, post-increment lets scans 0, 1 and 2 through, so three polls go
            // out; after that, polls are skipped until a hint sets a serverId.
            if (serverId.isEmpty() && scans++ >= 3) return
            val response = UploadHttp.json("migration", mapOf("serverId" to serverId, "backend" to backend))
            if (response["complete"] == true) { UploadHttp.migrationComplete(); complete(); close() }
        } catch (_: Exception) { } finally { polling.set(false) }
    }

    @Throws(IOException::class)
    fun status(request: UploadRequest) {
        require(request.operation == "migration"); if (stopped.get()) return
        if (request.backend.isNotEmpty()) {
            val address = platform.backends?.addressOf(request.backend) ?: return
            // Splits on the last colon, so "[::1]:25565" gives host "::1" and port 25565.
            val split = address.lastIndexOf(':'); require(split > 0)
            val host = address.substring(0, split).removePrefix("[").removeSuffix("]")
            val port = address.substring(split + 1).toInt(); require(port in 1..65535)
            // The connect timeout and the read timeout are both 3 seconds.
            Socket().use { socket -> socket.connect(InetSocketAddress(host, port), 3000)
                socket.soTimeout = 3000; socket.getOutputStream().write(UploadRequest.migrationOpening(host, port, request.routed())); socket.getOutputStream().flush() }
            return
        }
        // Nothing is sent until the install has a registered ID.
        val id = UploadHttp.installId(); if (id.isEmpty()) return
        val bytes = Json.write(mapOf("runtimeId" to id)).toByteArray()
        UploadHttp.upload(request.nonce) { it.write(bytes) }
    }

    override fun close() { stopped.set(true); executor.shutdownNow() }
}
