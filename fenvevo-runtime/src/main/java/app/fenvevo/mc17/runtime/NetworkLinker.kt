package app.fenvevo.mc17.runtime

import java.io.Closeable
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal class NetworkLinker(
    private val platform: Platform,
    private val logger: (String) -> Unit,
) : Closeable {
    private val clock: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "fenvevo-network").apply { isDaemon = true }
    }
    private val accepts = ThreadPoolExecutor(
        1, 1, 0, TimeUnit.SECONDS,
        ArrayBlockingQueue(8),
        {
            Thread(
                it, "fenvevo-network-accept",
            ).apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )

    private data class Pending(
        val ticket: String,
        val backendId: String,
        val expires: Long,
        val address: String,
    )

    // Owned by the scheduler; receive() does not mutate shared state.
    private val pending = HashMap<String, Pending>()
    private val confirmed =
        HashMap<String, Pair<String, Long>>()

    @Volatile
    private var keys: List<ByteArray> = emptyList()
    private var warned = false
    private var cursor = 0

    fun start() {
        clock.scheduleWithFixedDelay(::tick, 2, 15, TimeUnit.SECONDS)
    }

    fun receive(bytes: ByteArray): ByteArray? {
        if (platform.backends != null ||
            UploadHttp.installId().isEmpty()
        ) {
            return null
        }
        val answer = NetworkProof.answer(
            bytes, UploadHttp.installId(), keys,
            System.currentTimeMillis(),
        ) ?: return null
        val ticket = NetworkProof.ticket(bytes)
        try {
            accepts.execute {
                try {
                    UploadHttp.json(
                        "network/accept",
                        mapOf("ticket" to ticket),
                    )
                } catch (_: Exception) {
                }
            }
            return answer
        } catch (_: RejectedExecutionException) {
            return null
        }
    }

    private fun tick() {
        try {
            keys = platform.networkKeys()
                .filter { it.size >= 12 }
                .take(16)
            val roster = platform.backends ?: return
            if (UploadHttp.installId().isEmpty()) return
            val candidates = roster.backends().take(128)
            UploadHttp.json(
                "network/roster",
                mapOf(
                    "names" to candidates.map { it.name },
                    "ready" to keys.isNotEmpty(),
                ),
            )
            if (keys.isEmpty()) {
                if (!warned) {
                    logger("fenvevo: automatic network linking needs Velocity modern forwarding or BungeeGuard with its existing shared secret configured on the backends")
                }
                warned = true
                return
            }
            warned = false

            val names = candidates.map { it.name }.toSet()
            pending.keys.retainAll(names)
            confirmed.keys.retainAll(names)
            val now = System.currentTimeMillis()
            pending.entries.removeAll { it.value.expires <= now }

            val rotated = if (candidates.isEmpty()) candidates
            else candidates.drop(cursor % candidates.size) +
                candidates.take(cursor % candidates.size)
            cursor += 6
            val work = (
                candidates.filter { pending.containsKey(it.name) } +
                    rotated
                ).distinctBy { it.name }
                .filter { row ->
                    confirmed[row.name]?.let { (address, expires) ->
                        address != row.address || expires <= now
                    } ?: true
                }
                .take(6)

            for (row in work) {
                if (Thread.currentThread().isInterrupted) return
                try {
                    val existing = confirmed[row.name]
                    if (existing != null &&
                        existing.first == row.address &&
                        existing.second >
                        System.currentTimeMillis()
                    ) continue

                    val reusable = pending[row.name]
                    if (
                        reusable != null &&
                        reusable.expires >
                        System.currentTimeMillis() &&
                        reusable.address == row.address
                    ) {
                        confirm(reusable)
                        pending.remove(row.name)
                        confirmed[row.name] =
                            row.address to
                            (System.currentTimeMillis() +
                                5 * 60_000L)
                        continue
                    }
                    pending.remove(row.name)

                    val offer = UploadHttp.json(
                        "network/offer",
                        mapOf("name" to row.name),
                    )
                    val ticket = offer["ticket"] as? String
                        ?: continue
                    val expires =
                        (offer["expires"] as? Number)
                            ?.toLong() ?: continue
                    val key = keys.first()
                    val message = NetworkProof.offer(
                        ticket, UploadHttp.installId(), row.name,
                        expires, key,
                    )
                    val separator = row.address.lastIndexOf(':')
                    if (separator <= 0) continue
                    val host = row.address.substring(0, separator)
                        .removePrefix("[").removeSuffix("]")
                    val port = row.address.substring(separator + 1)
                        .toInt()
                    if (port !in 1..65535) continue
                    val response = Socket().use { socket ->
                        socket.connect(
                            InetSocketAddress(host, port), 3000,
                        )
                        socket.soTimeout = 3000
                        socket.getOutputStream().write(
                            markedOpening(host, port, "", message),
                        )
                        socket.getOutputStream().flush()
                        val input = DataInputStream(
                            socket.getInputStream(),
                        )
                        val length = input.readUnsignedShort()
                        require(length in 1..2048)
                        ByteArray(length).also(input::readFully)
                    }
                    val backendId = NetworkProof.verifyAnswer(
                        message, response, key,
                    ) ?: continue
                    val created = Pending(
                        ticket, backendId, expires, row.address,
                    )
                    pending[row.name] = created
                    confirm(created)
                    pending.remove(row.name)
                    confirmed[row.name] =
                        row.address to
                        (System.currentTimeMillis() +
                            5 * 60_000L)
                } catch (_: Exception) {
                    // Unreachable or incompatible backends are skipped.
                }
            }
        } catch (_: Exception) {
            // Failures are ignored; the next scheduled tick tries again.
        }
    }

    private fun confirm(pair: Pending) {
        UploadHttp.json(
            "network/confirm",
            mapOf(
                "ticket" to pair.ticket,
                "backendId" to pair.backendId,
            ),
        )
    }

    override fun close() {
        clock.shutdownNow()
        accepts.shutdownNow()
    }
}
