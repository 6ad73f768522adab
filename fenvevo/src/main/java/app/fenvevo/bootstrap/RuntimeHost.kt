package app.fenvevo.bootstrap

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Boundary
import app.fenvevo.api.Handoff
import app.fenvevo.api.FenvevoRuntime
import io.netty.channel.Channel
import io.netty.util.concurrent.EventExecutor
import io.netty.util.concurrent.Future
import java.io.File
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile

/**
 * Keeps at most one [LoadedRuntime] running.
 *
 * [swap] loads the new runtime first, prepares the old one's handoff second, and only then starts the new one: a runtime that
 * cannot load, or cannot prepare its handoff, leaves the old runtime running.
 *
 * The old runtime's event loops are barriered before it is stopped, and again before its classloader closes.
 */
class RuntimeHost(
    private val context: BootstrapContext,
    private val parent: ClassLoader,
    private val log: (String) -> Unit,
) {
    @Volatile private var current: LoadedRuntime? = null

    fun version(): Long = current?.version ?: 0L
    fun running(): Boolean = current != null

    /** The classloader of the running runtime, if any. */
    internal fun loader(): RuntimeClassLoader? =
        current?.loader

    /**
     * True when [version] is the running runtime and it still reports a non-empty version of its own.
     */
    fun healthy(version: Long): Boolean {
        val running = current ?: return false
        if (running.version != version) return false
        // A runtime whose version() throws or returns null or empty counts as unhealthy.
        return runCatching { !running.runtime.version().isNullOrEmpty() }.getOrDefault(false)
    }

    fun start(jar: File, version: Long) {
        check(current == null) { "a runtime is already running" }
        val loaded = build(jar, version)
        try {
            loaded.runtime.start(context, null)
        } catch (t: Throwable) {
            // current is still null here, so start can be called again after this failure.
            discard(loaded)
            throw RuntimeLoadException("runtime $version would not start", t)
        }
        current = loaded
        log("fenvevo: Fenvevo says ${GREETINGS.random()}! (${loaded.runtime.version()})")
    }

    /**
     * Replace the running runtime with the one in [jar]; true when the new runtime took over.
     *
     * [fallback] is consulted only when the old runtime has already been retired and the new one died in its start; whatever it
     * returns is started in their place.
     */
    fun swap(jar: File, version: Long, fallback: (() -> Pair<File, Long>?)? = null): Boolean {
        val old = current ?: error("nothing is running to swap out")

        val loaded = try {
            build(jar, version)
        } catch (t: Throwable) {
            log("fenvevo: runtime $version will not load ($t); staying on ${old.version}")
            return false
        }

        val handoff = try {
            old.runtime.prepareHandoff()
        } catch (t: Throwable) {
            log("fenvevo: runtime ${old.version} failed to prepare a handoff ($t); staying on it")
            discard(loaded)
            return false
        }

        // Loops are collected before the new runtime starts, so they are known even if that start
        // fails and the old runtime must be retired anyway.
        val loops = eventLoops(handoff)
        try {
            loaded.runtime.start(context, handoff)
        } catch (t: Throwable) {
            log("fenvevo: runtime $version failed to take over ($t)")
            discard(loaded)
            // The old runtime has already prepared its handoff, so it is retired rather than
            // resumed.
            retire(old, loops)
            // Cleared before the fallback runs, because start refuses to run while current is set.
            current = null
            val recovery = fallback?.invoke()
            if (recovery == null) {
                log("fenvevo: nothing left to fall back to; this server is not serving Fenvevo until it restarts")
                return false
            }
            log("fenvevo: falling back to runtime ${recovery.second}")
            // This may throw RuntimeLoadException out of swap; even a successful fallback returns
            // false.
            start(recovery.first, recovery.second)
            return false
        }

        // Published before retiring the old runtime, so version, healthy and loader report the new
        // one during the barrier waits.
        current = loaded
        retire(old, loops)
        debug(log, "fenvevo: swapped runtime ${old.version} out for ${loaded.runtime.version()} without a restart")
        return true
    }

    fun stop() {
        val running = current ?: return
        // Cleared first so callers stop seeing the runtime while it shuts down; with no handoff
        // there are no loops to barrier.
        current = null
        retire(running, emptyList())
    }

    /**
     * The distinct event loops of the channels in the handoff. Channels that fail to report a loop are skipped.
     */
    private fun eventLoops(handoff: Handoff?): List<EventExecutor> {
        if (handoff == null) return emptyList()
        // Executors are compared by identity, so two equal-but-distinct loops are both barriered.
        val seen = Collections.newSetFromMap(IdentityHashMap<EventExecutor, Boolean>())
        val loops = ArrayList<EventExecutor>()
        for (channel in channelsOf(handoff)) {
            val loop = runCatching { channel.eventLoop() }.getOrNull() ?: continue
            if (seen.add(loop)) loops.add(loop)
        }
        return loops
    }

    private fun channelsOf(handoff: Handoff): Collection<Channel> =
        runCatching { handoff.channels() }.getOrNull().orEmpty()

    /**
     * Stop a runtime that has left service, and only close its classloader once its event loops have cycled through.
     *
     * [loops] are barriered once before [FenvevoRuntime.stop] and once more before [RuntimeClassLoader.close]. Failures in either
     * step are logged, not thrown.
     */
    private fun retire(runtime: LoadedRuntime, loops: List<EventExecutor>) {
        barrier(loops)
        // A failing stop still lets the classloader be closed below.
        runCatching { runtime.runtime.stop() }
            .onFailure { log("fenvevo: runtime ${runtime.version} threw on the way out ($it); letting go of it anyway") }
        // Second pass lets any tasks stop queued on these loops run before the classloader closes.
        barrier(loops)
        runCatching { runtime.loader.close() }
            .onFailure { log("fenvevo: could not close the classloader for runtime ${runtime.version} ($it)") }
    }

    /**
     * Wait, up to [BARRIER_MILLIS] per loop, until everything these event loops had queued before now has run.
     *
     * Loops that are shutting down, or that this thread is itself running on, are skipped.
     */
    private fun barrier(loops: List<EventExecutor>) {
        if (loops.isEmpty()) return
        val marks = ArrayList<Future<*>>(loops.size)
        for (loop in loops) {
            runCatching {
                // Waiting on the loop this thread runs would block it until the timeout, since the
                // mark could not run until this thread returns.
                if (!loop.isShuttingDown && !loop.inEventLoop()) marks += loop.submit(Runnable {})
            }
        }
        for (mark in marks) {
            try {
                // The timed-out result is ignored; a slow loop costs at most BARRIER_MILLIS and is
                // then passed over.
                mark.await(BARRIER_MILLIS, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag and leaves the remaining loops unwaited.
                Thread.currentThread().interrupt()
                return
            } catch (_: Throwable) {
                // A loop that fails or times out is not waited on any further.
            }
        }
    }

    private fun discard(loaded: LoadedRuntime) {
        runCatching { loaded.loader.close() }
    }

    private fun build(jar: File, version: Long): LoadedRuntime {
        val (entryClass, api) = inspect(jar)
        // Only api 1 is accepted; newer and older jars alike are refused before a classloader is
        // made.
        if (api != Boundary.VERSION) {
            throw RuntimeLoadException("runtime $version speaks boundary api $api; this bootstrap speaks ${Boundary.VERSION}")
        }
        val loader = RuntimeClassLoader(jar, parent)
        try {
            // An entry class that is not a FenvevoRuntime makes the cast yield null, which throws
            // inside this try so the loader is still closed.
            val runtime = Class.forName(entryClass, true, loader)
                .getDeclaredConstructor().newInstance() as? FenvevoRuntime
                ?: throw RuntimeLoadException("$entryClass is not a FenvevoRuntime")
            return LoadedRuntime(version, loader, runtime)
        } catch (t: Throwable) {
            runCatching { loader.close() }
            // Load errors keep their own message instead of being wrapped a second time.
            if (t is RuntimeLoadException) throw t
            throw RuntimeLoadException("runtime $version would not load", t)
        }
    }

    /**
     * Reads the entry class and boundary api version from the jar's manifest, refusing jars that bundle netty or the boundary.
     */
    private fun inspect(jar: File): Pair<String, Int> = JarFile(jar).use { file ->
        for (entry in file.entries()) {
            // Only .class entries are checked; resources under these paths pass.
            if (!entry.name.endsWith(".class")) continue
            if (entry.name.startsWith("io/netty/")) {
                throw RuntimeLoadException("this runtime jar carries its own netty (${entry.name}); netty is never shaded")
            }
            if (entry.name.startsWith("app/fenvevo/api/")) {
                throw RuntimeLoadException("this runtime jar carries its own copy of the boundary (${entry.name})")
            }
        }
        val manifest = file.manifest?.mainAttributes
            ?: throw RuntimeLoadException("this runtime jar has no manifest")
        // The manifest is read only after every entry has passed the scan above.
        val entryClass = manifest.getValue(Boundary.RUNTIME_CLASS_ATTRIBUTE)
            ?: throw RuntimeLoadException("this runtime jar does not name a Fenvevo-Runtime-Class")
        val api = manifest.getValue(Boundary.RUNTIME_API_ATTRIBUTE)?.toIntOrNull()
            ?: throw RuntimeLoadException("this runtime jar does not name a Fenvevo-Api-Version")
        entryClass to api
    }

    private companion object {
        /** How long [barrier] waits on each event loop. */
        const val BARRIER_MILLIS = 5_000L

        val GREETINGS = listOf("hello", "bonjour", "hola", "ciao", "hallo", "hej", "salut", "ahoj", "howdy", "aloha")
    }
}
