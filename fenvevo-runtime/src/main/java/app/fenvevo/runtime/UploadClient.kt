/*
 * Sends uploads and holds open a server-sent event stream over HTTPS, choosing once, at
 * construction, between `java.net.http` reached by reflection and `HttpsURLConnection`. The public
 * `post` and `stream` methods each register a `Call` in `active`, arm a deadline or a stall
 * watchdog on the shared `timer`, and hand the work to `wire`. The transport registers cancel
 * actions on that `Call` that tear down its connection or body. `close` sets `stopped` once,
 * cancels every active call, stops the timer and closes the transport, after which new requests
 * fail. Protocol versions are reported through `negotiated`, and upload answers are read through
 * `answer`.
 */
package app.fenvevo.runtime

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.time.Duration
import java.util.Collections
import java.util.Optional
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import javax.net.ssl.HttpsURLConnection

/**
 * HTTP client that uses `java.net.http` through reflection when it is available and falls back
 * to `HttpsURLConnection` otherwise. Both paths apply a deadline, a bounded number of concurrent
 * uploads, request cancellation, one idempotent close, and the same 64 KiB answer cap.
 */
class UploadClient(
    private val base: String,
    modern: Boolean = true,
    private val timeoutMillis: Long = 55_000,
    private val authorization: () -> String = { "" },
    private val runtimeReport: () -> String = { "" },
    private val mapUrl: (String?) -> Unit = {},
    private val updateAvailable: (Long) -> Unit = {},
    private val protocol: (String) -> Unit = {},
) : Closeable {
    // Cancellation token shared by a request thread and the timer thread. A cancel action
    // registered after cancellation runs at once on the registering thread, and one registered
    // after `finish` is dropped. So a deadline that fires after `finish` does nothing.
    private class Call {
        private val actions = mutableListOf<() -> Unit>()
        private var finished = false
        /**
         * Volatile so `check` and the transports can read it without taking the lock.
         */
        @Volatile var cancelled = false
            private set
        @Synchronized fun onCancel(action: () -> Unit) {
            if (cancelled) action() else if (!finished) actions.add(action)
        }
        @Synchronized fun finish() {
            finished = true
            actions.clear()
        }
        /**
         * Runs each queued action at most once; exceptions from one action are swallowed so the
         * rest still run.
         */
        @Synchronized fun cancel() {
            if (finished || cancelled) return
            cancelled = true
            actions.forEach {
                try { it() } catch (ignored: Exception) {}
            }
            actions.clear()
        }
        /**
         * A thread interrupt counts as cancellation too. Either case surfaces as
         * `InterruptedIOException`.
         */
        fun check() {
            if (cancelled || Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("HTTP request cancelled or timed out")
            }
        }
    }

    // `get` gives the open response body to `read` and returns once it is done. `post` lets
    // `write` fill the request body and returns the answer bytes. Both honour `call` through
    // `check` and `onCancel`.
    private interface Wire : Closeable {
        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            InterruptedException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        fun get(uri: URI, call: Call, read: (InputStream) -> Unit)
        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            InterruptedException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        fun post(
            uri: URI,
            contentType: String,
            call: Call,
            write: (DataOutputStream) -> Unit,
        ): ByteArray
    }

    // Concurrent set, so `close` can iterate it while requests add and remove themselves.
    private val active = Collections.newSetFromMap<Call>(ConcurrentHashMap())
    private val stopped = AtomicBoolean()
    // The stream `stopStream` targets. The guarded reset in `stream` keeps a newer stream from
    // being cleared by an older one ending.
    private val streamCall = AtomicReference<Call?>()
    // At most 8 uploads at once. `tryAcquire` fails fast instead of waiting, and streams take no
    // slot.
    private val slots = Semaphore(8)
    /** Schedules request deadlines and stream watchdogs; shut down on [close]. */
    private val timer = Executors.newSingleThreadScheduledExecutor(daemon("fenvevo-http-deadline"))
    // Last reported protocol, so the `protocol` callback fires only on a change.
    private val lastProtocol = AtomicReference<String>()
    // Passing `modern = false` forces the `HttpsURLConnection` path even when `java.net.http`
    // exists.
    private val wire: Wire = if (modern && available()) Modern() else Legacy()

    fun post(route: String, type: String, write: (DataOutputStream) -> Unit): ByteArray {
        check(!stopped.get()) { "HTTP client is closed" }
        require(!route.startsWith('/') && !route.contains(":") && !route.contains(".."))
        if (!slots.tryAcquire()) throw IOException("HTTP upload capacity exhausted")
        val call = Call().also { active += it }
        // Covers a `close` that ran between the check above and the add to `active`. The call
        // starts cancelled, so the transport's first `check` throws.
        if (stopped.get()) call.cancel()
        var guard: ScheduledFuture<*>? = null
        return try {
            // Scheduled inside `try`: if the timer is already shut down, the rejection still
            // passes through the `finally` that releases the slot.
            guard = timer.schedule(call::cancel, timeoutMillis, TimeUnit.MILLISECONDS)
            wire.post(URI(base.trimEnd('/') + '/' + route), type, call, write)
        } catch (t: Exception) {
            // Runs the transport's cancel actions, such as disconnecting, before `finish` discards
            // them.
            call.cancel()
            throw t
        } finally {
            // The guard is cancelled first, and `finish` then makes any deadline still firing a
            // no-op. The slot is released last.
            guard?.cancel(false); call.finish(); active -= call; slots.release()
        }
    }

    /** Stop the live event stream without closing uploads or the shared client. */
    fun stopStream() { streamCall.get()?.cancel() }

    // Blocks the caller until the stream ends. The id is 1 to 63 lowercase letters, digits or
    // hyphens and cannot start with a hyphen.
    fun stream(id: String, accept: (UploadRequest) -> Unit) {
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,62}")))
        check(!stopped.get()) { "HTTP client is closed" }
        val call = Call().also { active += it }
        if (stopped.get()) call.cancel()
        // Replaces any earlier stream without cancelling it; `stopStream` then reaches only this
        // one.
        streamCall.set(call)
        // Refreshed by the per-event callback handed to `readEvents`.
        val lastMessage = AtomicLong(System.nanoTime())
        var stall: ScheduledFuture<*>? = null
        try {
            // Cancel the stream once no event has arrived for 45 seconds.
            stall = timer.scheduleAtFixedRate({
                // Checked every 5 seconds, so a silent stream is cancelled between 45 and about 50
                // seconds after its last event.
                if (System.nanoTime() - lastMessage.get() > TimeUnit.SECONDS.toNanos(45)) call.cancel()
            }, 5, 5, TimeUnit.SECONDS)
            wire.get(URI(base.trimEnd('/') + "/stream/" + id), call) { input ->
                readEvents(input, { lastMessage.set(System.nanoTime()); call.check() },
                    updateAvailable, mapUrl, accept)
            }
        } finally {
            stall?.cancel(false)
            // Uses `cancel` rather than `finish`, so any actions the transport left registered
            // still run on the way out.
            streamCall.compareAndSet(call, null); call.cancel(); active -= call
        }
    }

    // The compare-and-set makes a second `close` return at once. Shutting the timer down also
    // drops pending deadlines and watchdogs.
    override fun close() {
        if (!stopped.compareAndSet(false, true)) return
        active.forEach(Call::cancel)
        timer.shutdownNow()
        wire.close()
    }

    private inner class Legacy : Wire {
        @Throws(IOException::class)
        override fun get(uri: URI, call: Call, read: (InputStream) -> Unit) {
            // The authorization and runtime values are read once, when the stream opens.
            legacyEventStream(uri, call::onCancel, call::check, authorization(), runtimeReport(),
                mapUrl) {
                negotiated("HTTP_1_1")
                read(it)
            }
        }

        @Throws(IOException::class)
        override fun post(
            uri: URI,
            contentType: String,
            call: Call,
            write: (DataOutputStream) -> Unit,
        ): ByteArray {
            val connection = URL(uri.toString()).openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            // The connect timeout is the smaller of 10 s and the overall timeout. With
            // `timeoutMillis = 5000`, both the connect and the read timeout are 5000 ms.
            connection.connectTimeout = minOf(10_000L, timeoutMillis).toInt()
            connection.readTimeout = minOf(20_000L, timeoutMillis).toInt()
            connection.doOutput = true
            // Stream the request body in 64 KiB chunks instead of buffering it whole.
            connection.setChunkedStreamingMode(65_536)
            connection.setRequestProperty("Content-Type", contentType)
            authorization().takeIf(String::isNotEmpty)?.let {
                connection.setRequestProperty("Authorization", it)
            }
            // A deadline firing on the timer thread disconnects the connection, which breaks a
            // blocked write or read.
            call.onCancel(connection::disconnect)
            // Checked after registering: a cancel that came earlier has already run the disconnect
            // through `onCancel`.
            call.check()
            DataOutputStream(connection.outputStream).use(write)
            // Reading the status completes the request and waits for the server's reply.
            val value = connection.responseCode
            negotiated("HTTP_1_1")
            // The exception reaches `post`, whose cancel disconnects the connection.
            if (value !in 200..299) throw IOException("HTTPS upload refused ($value)")
            // A deadline that fired while the answer was read still fails the upload, even if the
            // read itself completed.
            return answer(connection.inputStream).also { call.check() }
        }

        override fun close() = Unit
    }

    private inner class Modern : Wire {
        /**
         * The classes are resolved when `Modern` is built, which happens only after `available`
         * has found `HttpClient`.
         */
        private val clientClass = Class.forName("java.net.http.HttpClient")
        private val clientBuilder = Class.forName("java.net.http.HttpClient\$Builder")
        private val requestClass = Class.forName("java.net.http.HttpRequest")
        private val requestBuilder = Class.forName("java.net.http.HttpRequest\$Builder")
        private val publisherClass = Class.forName("java.net.http.HttpRequest\$BodyPublisher")
        private val handlerClass = Class.forName("java.net.http.HttpResponse\$BodyHandler")
        private val responseClass = Class.forName("java.net.http.HttpResponse")
        private val executor = Executors.newFixedThreadPool(8, daemon("fenvevo-http"))
        /**
         * Set to null by `close`, so later requests fail with `IOException` instead of using a
         * shut-down client.
         */
        @Volatile private var client: Any? = makeClient()

        /**
         * Builds the client with HTTP/2 preferred, redirects never followed, and the same capped
         * connect timeout as `Legacy`, running on `executor`. `single` throws unless exactly one
         * enum constant matches.
         */
        private fun makeClient(): Any {
            val builder = invoke(clientClass, "newBuilder", null)
            val version = Class.forName("java.net.http.HttpClient\$Version")
            val redirect = Class.forName("java.net.http.HttpClient\$Redirect")
            invoke(
                clientBuilder,
                "version",
                builder,
                arrayOf(version),
                arrayOf(version.enumConstants.single { it.toString() == "HTTP_2" }),
            )
            invoke(
                clientBuilder,
                "followRedirects",
                builder,
                arrayOf(redirect),
                arrayOf(redirect.enumConstants.single { it.toString() == "NEVER" }),
            )
            invoke(
                clientBuilder,
                "connectTimeout",
                builder,
                arrayOf(Duration::class.java),
                arrayOf(Duration.ofMillis(minOf(10_000L, timeoutMillis))),
            )
            invoke(
                clientBuilder,
                "executor",
                builder,
                arrayOf(Executor::class.java),
                arrayOf(executor),
            )
            return invoke(clientBuilder, "build", builder)
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            InterruptedException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        /**
         * No request timeout is set here, unlike `post`; the stream's lifetime is bounded by the
         * stall watchdog in `stream`.
         */
        override fun get(uri: URI, call: Call, read: (InputStream) -> Unit) {
            val shared = client ?: throw IOException("HTTP client is closed")
            val builder = invoke(requestClass, "newBuilder", null, arrayOf(URI::class.java), arrayOf(uri))
            invoke(
                requestBuilder,
                "header",
                builder,
                arrayOf(String::class.java, String::class.java),
                arrayOf("Accept", "text/event-stream"),
            )
            invoke(
                requestBuilder,
                "header",
                builder,
                arrayOf(String::class.java, String::class.java),
                arrayOf("X-Fenvevo-Updates", "1"),
            )
            runtimeReport().takeIf(String::isNotEmpty)?.let {
                invoke(
                    requestBuilder,
                    "header",
                    builder,
                    arrayOf(String::class.java, String::class.java),
                    arrayOf("X-Fenvevo-Runtime", it),
                )
            }
            authorization().takeIf(String::isNotEmpty)?.let {
                invoke(
                    requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java),
                    arrayOf("Authorization", it),
                )
            }
            val request = invoke(requestBuilder, "build", builder)
            val handlers = Class.forName("java.net.http.HttpResponse\$BodyHandlers")
            val asStream = invoke(handlers, "ofInputStream", null)
            call.check()
            val future = invoke(
                clientClass,
                "sendAsync",
                shared,
                arrayOf(requestClass, handlerClass),
                arrayOf(request, asStream),
            ) as CompletableFuture<*>
            val body = AtomicReference<InputStream?>()
            // The body reference may still be empty when this runs. The completion hook below
            // closes a body that arrives after cancellation.
            call.onCancel { future.cancel(true); body.get()?.close() }
            // Catches a response that completes after the cancel action has already run and found
            // no body.
            future.whenComplete { response: Any?, _: Throwable? ->
                if (response != null) invoke(responseClass, "body", response).let { stream ->
                    stream as InputStream
                    body.set(stream)
                    if (call.cancelled) stream.close()
                }
            }
            try {
                // Waits at most 15 seconds for the response headers. A `TimeoutException`
                // propagates, and the `finally` cancels the call.
                val response = future.get(15, TimeUnit.SECONDS)!!
                val stream = invoke(responseClass, "body", response) as InputStream
                body.set(stream)
                call.check()
                val headers = invoke(responseClass, "headers", response)
                val contentType = invoke(
                    Class.forName("java.net.http.HttpHeaders"), "firstValue", headers,
                    arrayOf(String::class.java), arrayOf("content-type"),
                ) as Optional<*>
                // Needs status exactly 200 and an event-stream content type. A missing header
                // becomes the string "null" and is refused.
                if (invoke(responseClass, "statusCode", response) != 200 ||
                    contentType.orElse(null).toString().startsWith("text/event-stream").not()
                ) throw IOException("SSE refused")
                val map = invoke(
                    Class.forName("java.net.http.HttpHeaders"), "firstValue", headers,
                    arrayOf(String::class.java), arrayOf("x-fenvevo-map-url"),
                ) as Optional<*>
                // Passes the header value, or null when the response has none.
                mapUrl(map.orElse(null) as? String)
                negotiated(invoke(responseClass, "version", response).toString())
                stream.use(read)
            } finally { call.cancel(); body.get()?.close() }
        }

        @Throws(
            IOException::class,
            ClassNotFoundException::class,
            InterruptedException::class,
            ExecutionException::class,
            TimeoutException::class,
        )
        /**
         * The body is streamed through a pipe. `write` fills it on the calling thread while the
         * client reads it on an `executor` thread.
         */
        override fun post(
            uri: URI,
            contentType: String,
            call: Call,
            write: (DataOutputStream) -> Unit,
        ): ByteArray {
            val shared = client ?: throw IOException("HTTP client is closed")
            // The writer blocks once 65,536 bytes are written and not yet read by the client.
            val pipeIn = PipedInputStream(65_536)
            val pipeOut = PipedOutputStream(pipeIn)
            val body = AtomicReference<InputStream?>()
            val future = AtomicReference<CompletableFuture<*>?>()
            // Closes both pipe ends, and the `finally` closes `pipeIn` even if closing `pipeOut`
            // throws. This unblocks a writer stuck on a full pipe.
            call.onCancel {
                future.get()?.cancel(true)
                try { pipeOut.close() } finally { pipeIn.close() }
                body.get()?.close()
            }
            try {
                // The supplier hands out the pipe only once; any later call gets null.
                val suppliedOnce = AtomicBoolean()
                val publishers = Class.forName("java.net.http.HttpRequest\$BodyPublishers")
                val publisher = invoke(
                    publishers,
                    "ofInputStream",
                    null,
                    arrayOf(Supplier::class.java),
                    arrayOf(Supplier<InputStream?> { if (suppliedOnce.compareAndSet(false, true)) pipeIn else null }),
                )
                val builder = invoke(
                    requestClass, "newBuilder", null, arrayOf(URI::class.java), arrayOf(uri),
                )
                // Unlike `get`, the whole exchange is bounded by the overall timeout.
                invoke(
                    requestBuilder,
                    "timeout",
                    builder,
                    arrayOf(Duration::class.java),
                    arrayOf(Duration.ofMillis(timeoutMillis)),
                )
                invoke(
                    requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java),
                    arrayOf("Content-Type", contentType),
                )
                authorization().takeIf(String::isNotEmpty)?.let {
                    invoke(
                        requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java),
                        arrayOf("Authorization", it),
                    )
                }
                invoke(requestBuilder, "POST", builder, arrayOf(publisherClass), arrayOf(publisher))
                val request = invoke(requestBuilder, "build", builder)
                val handlers = Class.forName("java.net.http.HttpResponse\$BodyHandlers")
                val asStream = invoke(handlers, "ofInputStream", null)
                call.check()
                val pending = invoke(
                    clientClass,
                    "sendAsync",
                    shared,
                    arrayOf(requestClass, handlerClass),
                    arrayOf(request, asStream),
                ) as CompletableFuture<*>
                future.set(pending)
                // A cancel that ran before the future was stored found nothing to cancel, so the
                // flag is checked again here.
                if (call.cancelled) pending.cancel(true)
                pending.whenComplete { response: Any?, error: Throwable? ->
                    if (response != null) invoke(responseClass, "body", response).let { stream ->
                        stream as InputStream
                        body.set(stream)
                        if (call.cancelled) stream.close()
                    }
                    // A failed request may never read the body; close the pipe so the writer
                    // does not block on it.
                    if (error != null ||
                        response != null && invoke(responseClass, "statusCode", response) as Int !in 200..299
                    ) {
                        try { pipeIn.close() } catch (ignored: IOException) {}
                    }
                }
                // Closing `pipeOut` through `use` marks the end of the request body.
                DataOutputStream(pipeOut).use(write)
                call.check()
                val response =
                    pending.get(timeoutMillis, TimeUnit.MILLISECONDS)!!
                val stream = invoke(responseClass, "body", response) as InputStream
                body.set(stream)
                call.check()
                negotiated(invoke(responseClass, "version", response).toString())
                val code = invoke(responseClass, "statusCode", response) as Int
                if (code !in 200..299) throw IOException("HTTPS upload refused ($code)")
                return answer(stream).also { call.check() }
            } finally { pipeOut.close(); pipeIn.close(); body.get()?.close() }
        }

        /**
         * The client is cleared first, so requests that start later fail fast. `shutdownNow` is
         * called only when `HttpClient` declares it.
         */
        override fun close() {
            val value = client
            client = null
            value?.let {
                try {
                    clientClass.getMethod("shutdownNow").invoke(it)
                } catch (ignored: NoSuchMethodException) {
                }
            }
            executor.shutdownNow()
        }
    }

    // `getAndSet` returns the previous value. For example, "HTTP_2" then "HTTP_2" reports once,
    // and a later "HTTP_1_1" reports again.
    private fun negotiated(value: String) {
        if (lastProtocol.getAndSet(value) != value) protocol(value)
    }

    // Reads in 4 KiB chunks and throws as soon as the total would pass 65,536 bytes. A body of
    // exactly 65,536 bytes is accepted, and the input is closed either way.
    private fun answer(input: InputStream): ByteArray =
        input.use {
            val answer = ByteArrayOutputStream()
            val buffer = ByteArray(4096)
            while (true) {
                val count = it.read(buffer)
                if (count < 0) break
                if (answer.size() + count > 65_536) throw IOException("HTTP response exceeds 64 KiB")
                answer.write(buffer, 0, count)
            }
            answer.toByteArray()
        }

    companion object {
        /**
         * Probes only whether the class can be loaded; `Modern` resolves the rest when it is
         * built.
         */
        private fun available(): Boolean =
            try {
                Class.forName("java.net.http.HttpClient")
                true
            } catch (_: ClassNotFoundException) {
                false
            }

        /**
         * All threads from one factory share the name. As daemons they do not keep the JVM
         * running.
         */
        private fun daemon(name: String) = ThreadFactory { run ->
            Thread(run, name).apply {
                isDaemon = true
                // Workers use the system class loader instead of inheriting the caller's.
                contextClassLoader = ClassLoader.getSystemClassLoader()
            }
        }

        /**
         * Looks up a public method by name and exact parameter types. The target's own exception
         * is rethrown unwrapped, so callers see the real `IOException` or cancellation instead of
         * the reflection wrapper.
         */
        private fun invoke(
            type: Class<*>,
            name: String,
            target: Any?,
            types: Array<Class<*>> = emptyArray(),
            values: Array<Any?> = emptyArray(),
        ): Any =
            try {
                type.getMethod(name, *types).invoke(target, *values)
            } catch (failure: InvocationTargetException) {
                throw failure.cause ?: failure
            }
    }
}
