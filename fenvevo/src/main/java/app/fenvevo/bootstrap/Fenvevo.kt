/*
 * Chooses a runtime jar, runs it and keeps it current. start takes a version from RuntimeCache,
 * falling back to the copy embedded in the jar, has RuntimeHost load it and arms the inner
 * Updater. The Updater's daemon thread wakes about once a second, records the running version as
 * known-good once the settle time has passed, and calls pollOnce every poll interval. pollOnce
 * uses check to fetch, verify and filter the signed manifest and download the jar, then swaps it
 * in live or leaves it for the next start. A manifest's ETag is committed only when its runtime
 * has been dealt with, so an interrupted step is retried on a later poll.
 */
package app.fenvevo.bootstrap

import app.fenvevo.api.BootstrapContext
import app.fenvevo.api.Boundary
import java.io.Closeable
import java.io.File
import java.lang.System.currentTimeMillis
import java.lang.Thread.currentThread
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The bootstrap's whole job: pick the newest verified runtime from the
 * local store, hand it the platform services, start it, and keep looking
 * for newer runtimes in the background.
 */
class Fenvevo(
    private val context: BootstrapContext,

    /** The classloader runtimes are loaded on top of. */
    private val parent: ClassLoader,

    private val settings: BootstrapSettings,
) : Closeable {

    companion object {
        const val BOOTSTRAP_VERSION: Int = 1

        /** Where a successor is downloaded by hand. */
        const val DOWNLOAD_PAGE: String = "https://vendor.example"

        /**
         * The longest the tick thread sleeps, which bounds how late a settle is recorded or a due
         * poll starts.
         */
        private const val TICK_MILLIS = 1_000L
        /**
         * The most end waits for the tick thread before returning anyway.
         */
        private const val THREAD_JOIN_MILLIS = 5_000L

        /**
         * The data directory [name] under [parent], created if it is
         * missing.
         */
        fun dataDirectory(parent: File, name: String = "Fenvevo"): File =
            File(parent, name).also { it.mkdirs() }
    }

    /**
     * Context logging as a plain function, so it can be handed to RuntimeHost and to debug.
     */
    private val log: (String) -> Unit = { context.log(it) }

    private val cache = RuntimeCache(context.dataDirectory())

    /**
     * Loads, swaps and stops runtimes on top of parent and answers which version is serving.
     */
    private val host = RuntimeHost(context, parent, log)

    /**
     * Everything Fenvevo does without being asked: looking for runtimes,
     * swapping a new one in (or leaving it for the next start), and
     * settling the running one.
     */
    private val updater = Updater()

    /**
     * The ETag of the last fetched manifest whose runtime has not been
     * dealt with yet; remembered in the cache by [dealtWith].
     */
    @Volatile private var pendingEtag: String? = null

    /** The version serving now. */
    fun version(): Long = host.version()

    fun cache(): RuntimeCache = cache

    /**
     * Starts serving the cached runtime, or the copy embedded in this jar
     * when nothing is cached, and begins looking for updates afterwards.
     */
    fun start() {
        // A null store means updating was switched off or the configured store was unusable.
        val updates = settings.store != null

        // Tried in order: the version the cache picks, then the embedded copy, then error. Error
        // throws IllegalStateException, which Install.start catches and logs.
        val version = cache.choose() ?: unpackEmbedded()

        ?: error("this bootstrap has no runtime to run: no cache, no embedded copy")

        val jar = cache.jar(version)
            ?: error("runtime $version is in the cache index but not on disk")

        // Recorded before host.start, so the cache holds the attempt even if starting throws.
        cache.attempting(version)
        host.start(jar, version)

        // A notify-only build forgets its ETag at start, so the first check
        // reads the manifest again and can announce a release once more.
        if (updates && settings.updateAtStart && settings.notifyOnly) {
            cache.forgetEtag()
        }

        // The running runtime is recorded as known-good only once it has
        // survived the settle time.
        updater.settleAfter(version, settings.settleMillis)
        // With updates off the thread still runs, to settle the running version; its loop never
        // polls because the store is null.
        updater.begin(updates && settings.updateAtStart)
    }

    override fun close() {
        // The updater stops first, so no poll or swap can start while the host is shutting down.
        updater.end()
        host.stop()
    }

    /**
     * Asks for a runtime newer than the one running and, if one arrives,
     * verifies and installs it in the cache. Returns the version that is
     * ready, or null when there is nothing for it.
     *
     * Throws when the store is reachable and lying (a manifest that does
     * not verify, bytes that do not match the promise).
     */
    fun check(): Long? {
        val store = settings.store ?: return null

        // The cached ETag goes to the store; a null result ends the check with nothing new.
        val fetched = store.manifest(cache.etag()) ?: return null
        // Cleared at once, so an ETag left pending by an earlier check cannot be committed for
        // this newer manifest.
        pendingEtag = null

        // The signature is checked on the raw body, with the key id read from it, before anything
        // is parsed.
        if (!Signing.verify(settings.keys, ReleaseManifest.keyIdOf(fetched.body), fetched.body, fetched.signature)) {
            throw VerificationException("the release manifest's signature is not valid")
        }

        val manifest = ReleaseManifest.parse(fetched.body)

        if (manifest.minBootstrapVersion > settings.bootstrapVersion) {
            // Not an error: the current runtime serves on.
            log(
                "fenvevo: runtime $manifest needs a newer bootstrap than this one " +
                    "(${settings.bootstrapVersion}); download the current jar to keep updating",
            )

            // Each refusal below remembers the ETag, so the next poll sends it to the store
            // instead of repeating this work and its log line.
            cache.rememberEtag(fetched.etag)

            return null
        }

        if (cache.rollsBack(manifest.version)) {
            log("fenvevo: refusing runtime $manifest: this server has already run something newer")

            cache.rememberEtag(fetched.etag)

            return null
        }

        // Reached only by manifests that passed the signature, bootstrap and rollback checks,
        // including ones the steps below still turn down.
        cache.accept(manifest.version)

        /*
         * A notify-only build is done before anything is fetched: it only
         * remembers the manifest and announces a newer runtime.
         */
        if (settings.notifyOnly) {
            cache.rememberEtag(fetched.etag)

            // For example, with version 5 serving, a manifest for 7 is announced, while one for 5
            // only updates the ETag.
            if (manifest.version > host.version()) {
                log(
                    "fenvevo: runtime $manifest is out, and this build never updates itself; " +
                        "download the current jar at $DOWNLOAD_PAGE",
                )
            }

            return null
        }

        /*
         * A manifest naming another contract version is a runtime this
         * bootstrap cannot start: it is refused before any of its bytes
         * move.
         */
        if (manifest.apiVersion != Boundary.VERSION) {
            log(
                "fenvevo: runtime $manifest was built for a different bootstrap contract " +
                    "(${manifest.apiVersion} rather than ${Boundary.VERSION}); " +
                    "it needs a newer download, not a swap",
            )

            cache.rememberEtag(fetched.etag)

            return null
        }

        // An equal or older version has nothing to install. For example, with 7 serving, a
        // manifest for 7 ends here.
        if (manifest.version <= host.version()) {
            cache.rememberEtag(fetched.etag)

            return null
        }

        /*
         * Remembered only once the new runtime has been dealt with, so a
         * failure in between leaves the poller asking again.
         */
        pendingEtag = fetched.etag

        // A jar already on disk is returned without downloading; the pending ETag stays for
        // pollOnce to commit.
        if (cache.jar(manifest.version) != null) return manifest.version // Already cached.

        val bytes = store.fetch(manifest.path, manifest.size)

        // The length is checked again here, whatever fetch did with the promised size.
        if (bytes.size.toLong() != manifest.size) {
            throw VerificationException("runtime ${manifest.version} is ${bytes.size} bytes, not the ${manifest.size} its manifest promised")
        }

        // The manifest's hash is handed to install along with the bytes.
        cache.install(manifest.version, bytes, manifest.sha256)

        debug(log, "fenvevo: downloaded and verified runtime $manifest")

        return manifest.version
    }

    /**
     * The runtime from the last [check] has been handled: its manifest's
     * ETag is remembered so it is not fetched again.
     */
    private fun dealtWith() {
        // The pending value is cleared before it is written to the cache, so it is committed at
        // most once.
        pendingEtag?.let {
            pendingEtag = null
            cache.rememberEtag(it)
        }
    }

    /**
     * Runs one poll cycle right now, outside the updater's own schedule.
     */
    internal fun pollNow() = updater.pollOnce()

    /**
     * Installs the runtime embedded in this jar into the cache; null when
     * there is none or it will not install.
     */
    private fun unpackEmbedded(): Long? {
        val found = Embedded.load(javaClass.classLoader) ?: return null

        return try {
            // The embedded jar goes through the same install as a download, hash included.
            cache.install(found.version, found.bytes, found.sha256)

            debug(log, "fenvevo: no cached runtime; using the copy inside this jar")

            found.version
        } catch (e: Throwable) {
            log("fenvevo: the runtime inside this jar will not unpack ($e)")

            null
        }
    }

    /**
     * The background half: a short tick that settles the running runtime
     * and, on its own cadence, polls for and swaps in new ones.
     */
    private inner class Updater : Runnable {
        /**
         * Volatile because begin and end run on caller threads while run reads the flags on the
         * tick thread.
         */
        @Volatile private var thread: Thread? = null
        @Volatile private var stopped = false

        private val lock = ReentrantLock()
        private val wake = lock.newCondition()

        /**
         * Guarded by lock. A settleAt of 0 means nothing is waiting to settle.
         */
        private var settleAt = 0L
        private var settleVersion = 0L

        @Volatile private var nextPollAt = 0L

        /**
         * Failure flags so each kind of failure is logged once at normal level, then only at debug
         * level until a success resets it.
         */
        private var failing = false
        private var swapFailing = false

        /**
         * Starts the tick thread; [checkNow] makes the first poll happen
         * at once rather than after one poll interval.
         */
        fun begin(checkNow: Boolean) {
            // 0 is always in the past, so the first tick polls. Otherwise, with a 900000 interval,
            // the first poll comes fifteen minutes after begin.
            nextPollAt = if (checkNow) 0 else currentTimeMillis() + settings.pollIntervalMillis

            thread = Thread(this, "fenvevo-bootstrap").apply {
                // A daemon thread never keeps the JVM alive on its own.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
            }.also { it.start() }
        }

        fun settleAfter(version: Long, millis: Long) =
            lock.withLock {
                settleVersion = version
                settleAt = currentTimeMillis() + millis
            }

        /**
         * Stops the tick and waits a bounded time for the thread to end.
         */
        fun end() {
            // Set before signalling, so the woken thread sees it at its check right after the
            // wait.
            stopped = true

            val running = thread ?: return

            thread = null

            // The signal cuts the tick's wait short; the interrupt below reaches the thread when
            // it is busy elsewhere, for example inside a poll.
            lock.withLock { wake.signalAll() }

            running.interrupt()

            try {
                running.join(THREAD_JOIN_MILLIS)
            } catch (e: InterruptedException) {
                // Restores the caller's interrupt status after giving up the wait.
                currentThread().interrupt()
            }
        }

        override fun run() {
            // Read once; from here on the schedule lives in this local, so pollNow calls do not
            // shift it.
            var nextPoll = nextPollAt

            while (!stopped) {
                try {
                    lock.withLock { wake.await(TICK_MILLIS, TimeUnit.MILLISECONDS) }
                } catch (e: InterruptedException) {
                    currentThread().interrupt()

                    stopped = true
                }

                if (stopped) return

                val now = currentTimeMillis()

                settle(now)

                // nextPoll moves forward before polling, so a failing poll is not retried until a
                // full interval later. For example, a poll at time 1000 with a 900000 interval
                // makes the next one due at 901000.
                if (settings.store != null && now >= nextPoll) {
                    nextPoll = now + settings.pollIntervalMillis

                    try {
                        pollOnce()
                    } catch (e: Throwable) {
                        // The last line of defence: an exception escaping
                        // here would end the loop and with it all updating.
                        debug(log, "fenvevo: the update poll threw ($e)")
                    }
                }
            }
        }

        /**
         * A runtime still running at the settle time is recorded as
         * known-good; anything else earns nothing.
         */
        private fun settle(now: Long) {
            val version = lock.withLock {
                // The return leaves settle itself, since withLock is inline. Zeroing settleAt
                // under the lock means each armed settle is handled once.
                if (settleAt == 0L || now < settleAt) return

                settleAt = 0

                settleVersion
            }

            // Recorded only if the host confirms this exact version is the one it is running.
            if (!host.healthy(version)) {
                log("fenvevo: runtime $version is not the one running now; not recording it as known-good")

                return
            }

            cache.settled(version)
        }

        /**
         * Fetches whatever is new and swaps it in, or leaves it for the
         * next start. A failure is logged once and then only at debug
         * level until a check succeeds again. A poll asked for while
         * another runs waits for it, so two never overlap.
         */
        @Synchronized fun pollOnce() {
            // Any completed check, even one returning null, ends the failing streak.
            val version = try {
                check()
                    .also { failing = false }
            } catch (e: Throwable) {
                if (!failing) {
                    failing = true

                    log("fenvevo: update check failed ($e); this server keeps serving with the runtime it has")
                } else {
                    debug(log, "fenvevo: update check failed again ($e)")
                }

                return
            }

            version ?: return

            // No jar on disk for the version means there is nothing to hand the host.
            val jar = cache.jar(version) ?: return

            if (!settings.liveSwap) {
                debug(log, "fenvevo: runtime $version is ready and will be used at the next server start")

                // The runtime counts as dealt with once it is on disk, so its manifest is not
                // fetched again.
                dealtWith()

                return
            }

            // Read before the swap. The lambda offers the host this last-good jar and version
            // while it is still on disk, or null otherwise.
            val lastGood = cache.lastGood()

            val swapped = try {
                host.swap(jar, version) {
                    cache.jar(lastGood)?.let { it to lastGood }
                }
            } catch (e: Throwable) {
                if (!swapFailing) {
                    swapFailing = true

                    log("fenvevo: runtime $version could not be swapped in ($e); this server keeps serving with what it has")
                } else {
                    debug(log, "fenvevo: runtime $version could not be swapped in again ($e)")
                }

                return
            }

            swapFailing = false

            // When swap returns false nothing is committed, and the cache's ETag stays as it was.
            if (swapped) {
                // The new version gets the same attempt record and settle period that start gives
                // a runtime.
                cache.attempting(version)

                settleAfter(version, settings.settleMillis)

                dealtWith()
            }
        }
    }
}
