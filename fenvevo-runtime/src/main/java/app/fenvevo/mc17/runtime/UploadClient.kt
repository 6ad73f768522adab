/*
 * Uploads data to a fixed HTTPS base with POST and holds one server-sent event stream open at a
 * time, sending both through a Wire that is either the reflectively loaded java.net.http client
 * (Modern) or HttpsURLConnection (Legacy), chosen once at construction. Every request gets a Call,
 * a cancellation token that collects actions which unblock it, such as disconnecting or closing a
 * pipe or body. A single scheduled timer cancels calls at their deadline or after stream silence,
 * and close() cancels every active call before shutting the timer and wire down. The protocol
 * callback fires only when the negotiated version changes.
 */
package app.fenvevo.mc17.runtime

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
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import javax.net.ssl.HttpsURLConnection

/**
 * authorization and runtimeReport are read again for every request, and an empty string means the
 * header is left out; modern only takes part in choosing the wire.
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
    // Tracks every in-flight call so close() can cancel them all.
    private val active = Collections.newSetFromMap(ConcurrentHashMap<Call, Boolean>())
    private val stopped = AtomicBoolean()
    // Holds the current stream's call so stopStream() can reach it from another thread.
    private val streamCall = AtomicReference<Call?>()
    // Caps concurrent posts at eight; post() fails at once instead of waiting for a free slot.
    private val slots = Semaphore(8)
    // One daemon thread runs both post deadlines and stream watchdogs, so a slow task here delays
    // the other timeouts.
    private val timer = Executors.newSingleThreadScheduledExecutor(daemon("fenvevo-http-deadline"))
    private val lastProtocol = AtomicReference<String?>()
    // Fixed for the client's lifetime; Modern is used only when modern is true and java.net.http
    // is present.
    private val wire: Wire = if (modern && available()) Modern() else Legacy()

    fun post(route: String, type: String, write: (DataOutputStream) -> Unit): ByteArray {
        check(!stopped.get()) { "HTTP client is closed" }
        require(!route.startsWith('/') && ':' !in route && ".." !in route)
        if (!slots.tryAcquire()) throw IOException("HTTP upload capacity exhausted")
        // Rechecking stopped after adding closes the gap where close() runs between the check
        // above and the add and would miss this call.
        val call = Call().also { active.add(it); if (stopped.get()) it.cancel() }
        var timeout: ScheduledFuture<*>? = null
        return try {
            // When the deadline fires, cancel() runs the wire's registered actions, which unblock
            // a write or read stuck on the network.
            timeout = timer.schedule({ call.cancel() }, timeoutMillis, TimeUnit.MILLISECONDS)
            wire.post(URI("${base.trimEnd('/')}/$route"), type, call, write)
        } catch (error: Exception) {
            // Runs any registered actions so a failed request still releases its connection or
            // pipe.
            call.cancel()
            throw error
        } finally {
            timeout?.cancel(false)
            // finish() drops the actions and makes any later cancel() a no-op, so a timer that
            // fires late cannot touch a completed call.
            call.finish()
            active.remove(call)
            slots.release()
        }
    }

    fun stopStream() {
        streamCall.get()?.cancel()
    }

    fun stream(id: String, accept: (UploadRequest) -> Unit) {
        // Allows 1 to 63 lowercase letters, digits or hyphens, not starting with a hyphen, so the
        // id is a single safe path segment.
        require(Regex("[a-z0-9][a-z0-9-]{0,62}").matches(id))
        check(!stopped.get()) { "HTTP client is closed" }
        val call = Call().also { active.add(it); if (stopped.get()) it.cancel() }
        streamCall.set(call)
        val lastEvent = AtomicLong(System.nanoTime())
        var watchdog: ScheduledFuture<*>? = null
        try {
            // Drop the stream when no event has arrived for 45 seconds.
            watchdog = timer.scheduleAtFixedRate({
                if (System.nanoTime() - lastEvent.get() > TimeUnit.SECONDS.toNanos(45)) {
                    call.cancel()
                }
            }, 5, 5, TimeUnit.SECONDS)
            wire.get(URI("${base.trimEnd('/')}/stream/$id"), call) { stream ->
                readEvents(stream, {
                    // The callback handed to readEvents refreshes the watchdog clock and throws
                    // once the call is cancelled.
                    lastEvent.set(System.nanoTime())
                    call.check()
                }, updateAvailable, mapUrl, accept)
            }
        } finally {
            watchdog?.cancel(false)
            // compareAndSet leaves a newer stream's call in place if another stream() has already
            // replaced this one.
            streamCall.compareAndSet(call, null)
            // cancel() rather than finish() is used so the wire's actions still close the
            // connection or body when the stream ends normally.
            call.cancel()
            active.remove(call)
        }
    }

    override fun close() {
        // Only the first close() does any work; later calls return at once.
        if (!stopped.compareAndSet(false, true)) return
        active.forEach(Call::cancel)
        // shutdownNow also discards pending deadlines and watchdogs, since the active calls were
        // just cancelled.
        timer.shutdownNow()
        wire.close()
    }

    private fun negotiated(value: String) {
        // getAndSet reports each change once: "HTTP_2", then "HTTP_2" again, then "HTTP_1_1"
        // notifies twice in all.
        if (lastProtocol.getAndSet(value) != value) protocol(value)
    }

    private fun answer(input: InputStream): ByteArray = input.use {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val count = it.read(buffer)
            if (count < 0) break
            // The limit is checked before writing, so a body of exactly 65,536 bytes passes and
            // one more byte throws; input.use closes the stream either way.
            if (out.size() + count > 65_536) throw IOException("HTTP response exceeds 64 KiB")
            out.write(buffer, 0, count)
        }
        out.toByteArray()
    }

    // Cancellation token for one request; actions registered before cancel() run once when it is
    // called, and all state changes hold the object's lock.
    private class Call {
        private val actions = ArrayList<() -> Unit>()
        private var finished = false
        @Volatile var cancelled = false
            private set

        @Synchronized fun onCancel(action: () -> Unit) {
            // An action registered after cancellation runs at once, and one registered after
            // finish() is dropped.
            if (cancelled) action() else if (!finished) actions.add(action)
        }

        @Synchronized fun finish() {
            finished = true
            actions.clear()
        }

        @Synchronized fun cancel() {
            if (finished || cancelled) return
            cancelled = true
            // Actions run while the lock is held; exceptions are swallowed so one failing action
            // cannot skip the rest.
            actions.forEach {
                try {
                    it()
                } catch (_: Exception) {
                }
            }
            actions.clear()
        }

        fun check() {
            // An interrupted thread counts as cancelled too, so a caller interrupt surfaces as
            // InterruptedIOException.
            if (cancelled || Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("HTTP request cancelled or timed out")
            }
        }
    }

    private interface Wire : Closeable {
        fun get(uri: URI, call: Call, read: (InputStream) -> Unit)
        fun post(uri: URI, type: String, call: Call, write: (DataOutputStream) -> Unit): ByteArray
    }

    private inner class Legacy : Wire {
        /**
         * The legacy stream reports HTTP_1_1 before handing the body to the reader.
         */
        override fun get(uri: URI, call: Call, read: (InputStream) -> Unit) = legacyEventStream(
            uri, call::onCancel, call::check, authorization(), runtimeReport(), mapUrl,
        ) { negotiated("HTTP_1_1"); read(it) }

        override fun post(uri: URI, type: String, call: Call, write: (DataOutputStream) -> Unit): ByteArray {
            // The cast needs an https base; a plain http URL gives a connection that is not
            // HttpsURLConnection and throws.
            val connection = URL(uri.toString()).openConnection() as HttpsURLConnection
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            // Connect and read timeouts cap at 10 and 20 seconds, or timeoutMillis if smaller:
            // with 5,000 both become 5,000.
            connection.connectTimeout = minOf(10_000L, timeoutMillis).toInt()
            connection.readTimeout = minOf(20_000L, timeoutMillis).toInt()
            connection.doOutput = true
            // Chunked mode sends the body while it is written instead of buffering it whole to
            // find its length.
            connection.setChunkedStreamingMode(64 * 1024)
            connection.setRequestProperty("Content-Type", type)
            authorization().takeIf(String::isNotEmpty)?.let { connection.setRequestProperty("Authorization", it) }
            // Disconnecting from the timer thread breaks a blocked write or read on the caller's
            // thread.
            call.onCancel { connection.disconnect() }
            call.check()
            DataOutputStream(connection.outputStream).use(write)
            val status = connection.responseCode
            negotiated("HTTP_1_1")
            if (status !in 200..299) throw IOException("HTTPS upload refused ($status)")
            // Checking after reading turns a deadline that fired mid-read into
            // InterruptedIOException instead of a partial answer.
            return answer(connection.inputStream).also { call.check() }
        }
        override fun close() = Unit
    }

    private inner class Modern : Wire {
        /**
         * Every java.net.http type is looked up by name, so this class compiles and loads without
         * that module.
         */
        private val clientType = Class.forName("java.net.http.HttpClient")
        private val clientBuilder = Class.forName("java.net.http.HttpClient\$Builder")
        private val requestType = Class.forName("java.net.http.HttpRequest")
        private val requestBuilder = Class.forName("java.net.http.HttpRequest\$Builder")
        private val publisherType = Class.forName("java.net.http.HttpRequest\$BodyPublisher")
        private val handlerType = Class.forName("java.net.http.HttpResponse\$BodyHandler")
        private val responseType: Class<*> = Class.forName("java.net.http.HttpResponse")
        /**
         * Eight threads match the eight upload slots; they run the client's async work and the
         * pipe reads.
         */
        private val executor: ExecutorService = Executors.newFixedThreadPool(8, daemon("fenvevo-http"))
        @Volatile private var client: Any? = makeClient()

        private fun makeClient(): Any {
            val builder = invoke(clientType, "newBuilder", null)
            val version = Class.forName("java.net.http.HttpClient\$Version")
            val redirect = Class.forName("java.net.http.HttpClient\$Redirect")
            // Asks for HTTP_2, which the client may downgrade; redirects are never followed.
            invoke(clientBuilder, "version", builder, arrayOf(version), arrayOf(version.enumConstants.single { it.toString() == "HTTP_2" }))
            invoke(clientBuilder, "followRedirects", builder, arrayOf(redirect), arrayOf(redirect.enumConstants.single { it.toString() == "NEVER" }))
            invoke(clientBuilder, "connectTimeout", builder, arrayOf(Duration::class.java), arrayOf(Duration.ofMillis(minOf(10_000L, timeoutMillis))))
            invoke(clientBuilder, "executor", builder, arrayOf(Executor::class.java), arrayOf(executor))
            return invoke(clientBuilder, "build", builder)
        }

        override fun get(uri: URI, call: Call, read: (InputStream) -> Unit) {
            // client is null after close(), so requests started afterwards fail here.
            val shared = client ?: throw IOException("HTTP client is closed")
            var builder = invoke(requestType, "newBuilder", null, arrayOf(URI::class.java), arrayOf(uri))
            builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("Accept", "text/event-stream"))
            builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("X-Fenvevo-Updates", "1"))
            runtimeReport().takeIf(String::isNotEmpty)?.let {
                builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("X-Fenvevo-Runtime", it))
            }
            authorization().takeIf(String::isNotEmpty)?.let {
                builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("Authorization", it))
            }
            val request = invoke(requestBuilder, "build", builder)
            val handlerFactory = Class.forName("java.net.http.HttpResponse\$BodyHandlers")
            val handler = invoke(handlerFactory, "ofInputStream", null)
            call.check()
            @Suppress("UNCHECKED_CAST") val future = invoke(clientType, "sendAsync", shared, arrayOf(requestType, handlerType), arrayOf(request, handler)) as CompletableFuture<Any?>
            val openedBody = AtomicReference<InputStream?>()
            // Cancelling aborts the pending exchange and closes the body if it has already
            // arrived.
            call.onCancel {
                future.cancel(true)
                openedBody.get()?.close()
            }
            // Covers a response that completes after cancellation: its body is recorded and closed
            // at once rather than left open.
            future.whenComplete { opened, _ -> opened?.let {
                val responseBody = invoke(responseType, "body", it) as InputStream
                openedBody.set(responseBody)
                if (call.cancelled) responseBody.close()
            } }
            try {
                // Waits at most 15 seconds for the response headers; the body is then read without
                // this limit.
                val response = future.get(15, TimeUnit.SECONDS)!!
                val body = invoke(responseType, "body", response) as InputStream
                openedBody.set(body)
                call.check()
                val headers = invoke(responseType, "headers", response)
                val headersType = Class.forName("java.net.http.HttpHeaders")
                val content = invoke(headersType, "firstValue", headers, arrayOf(String::class.java), arrayOf("content-type")) as Optional<*>
                // A missing content-type turns into the text "null", which fails the prefix test
                // just like a wrong type.
                if (invoke(responseType, "statusCode", response) != 200 || !content.orElse(null).toString().startsWith("text/event-stream")) {
                    throw IOException("SSE refused")
                }
                val map = invoke(headersType, "firstValue", headers, arrayOf(String::class.java), arrayOf("x-fenvevo-map-url")) as Optional<*>
                // Passes null when the map-URL header is absent.
                mapUrl(map.orElse(null) as? String)
                negotiated(invoke(responseType, "version", response).toString())
                body.use(read)
            } finally {
                // Cancelling here runs the actions above even on success, so the future and body
                // are always released.
                call.cancel()
                openedBody.get()?.close()
            }
        }

        override fun post(uri: URI, type: String, call: Call, write: (DataOutputStream) -> Unit): ByteArray {
            val shared = client ?: throw IOException("HTTP client is closed")
            // The caller's writer fills the pipe on this thread while the client drains it on its
            // executor; a full 64 KiB buffer blocks the writer.
            val input = PipedInputStream(64 * 1024)
            val output = PipedOutputStream(input)
            val openedBody = AtomicReference<InputStream?>()
            val pendingResponse = AtomicReference<CompletableFuture<Any?>?>()
            // Cancelling aborts the response and closes both pipe ends, so a writer blocked on a
            // full pipe or a reader waiting for data is woken.
            call.onCancel { pendingResponse.get()?.cancel(true); try { output.close() } finally { input.close() }; openedBody.get()?.close() }
            return try {
                // The request body is read from the pipe, handed out only once.
                val once = AtomicBoolean()
                val publishers = Class.forName("java.net.http.HttpRequest\$BodyPublishers")
                // A publisher may ask for its stream more than once; only the first request gets
                // the pipe, and later ones get null.
                val publisher = invoke(publishers, "ofInputStream", null, arrayOf(Supplier::class.java), arrayOf(Supplier<InputStream?> { if (once.compareAndSet(false, true)) input else null }))
                var builder = invoke(requestType, "newBuilder", null, arrayOf(URI::class.java), arrayOf(uri))
                builder = invoke(requestBuilder, "timeout", builder, arrayOf(Duration::class.java), arrayOf(Duration.ofMillis(timeoutMillis)))
                builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("Content-Type", type))
                authorization().takeIf(String::isNotEmpty)?.let {
                    builder = invoke(requestBuilder, "header", builder, arrayOf(String::class.java, String::class.java), arrayOf("Authorization", it))
                }
                builder = invoke(requestBuilder, "POST", builder, arrayOf(publisherType), arrayOf(publisher))
                val request = invoke(requestBuilder, "build", builder)
                val handlerFactory = Class.forName("java.net.http.HttpResponse\$BodyHandlers")
                val handler = invoke(handlerFactory, "ofInputStream", null)
                call.check()
                @Suppress("UNCHECKED_CAST") val future = invoke(clientType, "sendAsync", shared, arrayOf(requestType, handlerType), arrayOf(request, handler)) as CompletableFuture<Any?>
                pendingResponse.set(future)
                // Covers a cancel that ran before pendingResponse was set, when the action above
                // had no future to cancel.
                if (call.cancelled) future.cancel(true)
                future.whenComplete { opened, error ->
                    opened?.let {
                        val responseBody = invoke(responseType, "body", it) as InputStream
                        openedBody.set(responseBody)
                        if (call.cancelled) responseBody.close()
                    }
                    // Unblock the writer when the request failed or was refused.
                    if (error != null || (opened != null && invoke(responseType, "statusCode", opened) as Int !in 200..299)) {
                        try {
                            input.close()
                        } catch (_: IOException) {
                        }
                    }
                }
                // Closing the stream ends the request body, which lets the server answer.
                DataOutputStream(output).use(write)
                call.check()
                // The wait has its own full timeoutMillis limit on top of the write time; the call
                // deadline in post() still bounds the total.
                val response = future.get(timeoutMillis, TimeUnit.MILLISECONDS)!!
                val body = invoke(responseType, "body", response) as InputStream
                openedBody.set(body)
                call.check()
                negotiated(invoke(responseType, "version", response).toString())
                val status = invoke(responseType, "statusCode", response) as Int
                if (status !in 200..299) throw IOException("HTTPS upload refused ($status)")
                answer(body).also { call.check() }
            } finally {
                // Closing both pipe ends and any body on every path frees resources the client may
                // still hold.
                output.close()
                input.close()
                openedBody.get()?.close()
            }
        }

        override fun close() {
            val previous = client
            // Clearing client first makes new requests fail before the executor goes away.
            client = null
            try {
                // The method is called reflectively, and where HttpClient has no shutdownNow the
                // missing method is ignored.
                previous?.let { clientType.getMethod("shutdownNow").invoke(it) }
            } catch (_: NoSuchMethodException) {
            }
            executor.shutdownNow()
        }
    }

    companion object {
        /**
         * Detects whether java.net.http can be loaded, which decides if Modern can be used.
         */
        private fun available() = try {
            Class.forName("java.net.http.HttpClient")
            true
        } catch (_: ClassNotFoundException) {
            false
        }

        /**
         * Daemon threads never keep the JVM alive, and the system class loader is set as their
         * context loader.
         */
        private fun daemon(name: String) = ThreadFactory {
            Thread(it, name).apply {
                isDaemon = true
                contextClassLoader = ClassLoader.getSystemClassLoader()
            }
        }

        private fun invoke(
            type: Class<*>,
            name: String,
            target: Any?,
            types: Array<Class<*>> = emptyArray(),
            args: Array<Any?> = emptyArray(),
        ): Any = try {
            // getMethod matches public methods by exact parameter types, which is why callers pass
            // interface types such as BodyPublisher rather than runtime classes.
            type.getMethod(name, *types).invoke(target, *args)
        } catch (error: InvocationTargetException) {
            // Unwrapping hands callers the method's own exception, for example an IOException,
            // instead of the reflection wrapper.
            throw error.cause ?: error
        }
    }
}
