/*
 * Starts one Fenvevo per JVM for whichever platform entry point runs first, and stops it again.
 * start takes a JVM-wide claim in the system properties, then builds a Fenvevo through the
 * replaceable build lambda. That lambda combines the inner Context adapter with BootstrapSettings
 * worked out from system properties and the embedded channel resource. Both close and a failed
 * start give the claim back, but only when this instance took it. startUntilShutdown is start plus
 * a JVM shutdown hook that calls close.
 */
package app.fenvevo.bootstrap

import app.fenvevo.api.BootstrapContext
import java.io.Closeable
import java.io.File
import java.util.Properties

/**
 * The wiring shared by the platform entry points: builds a
 * [BootstrapContext] from what the platform hands over, works out the
 * release store and timings from the system properties, reads whether the
 * embedded channel says this jar never updates itself, and hands all of
 * that to a [Fenvevo].
 */
class Install(
    private val platform: String,
    private val handle: Any,
    private val dataDirectory: File,
    private val logger: (String) -> Unit,
    private val bundleLoader: ClassLoader,
) : Closeable {

    /**
     * The running instance. It is null before start, after a failed start and after close, which
     * is what startUntilShutdown and close test.
     */
    private var fenvevo: Fenvevo? = null
    /**
     * True only while this instance holds CLAIM, so release never removes a claim taken by another
     * entry point that this one stood down for.
     */
    private var claimed = false

    /**
     * The extension point: the default builds the real thing; a test can
     * substitute its own.
     */
    internal var build: () -> Fenvevo = {
        Fenvevo(Context(), bundleLoader, settings(logger))
    }

    /**
     * Claims this server for this entry point and starts the runtime; a
     * failure is logged rather than thrown.
     */
    fun start() {
        // putIfAbsent on the properties map either stores the claim or returns the value already
        // held. A losing entry point gets the winner's platform name back for its message.
        val claim = System.getProperties().putIfAbsent(CLAIM, platform)
        if (claim != null) {
            logger(
                "fenvevo: already running on this server as '$claim'; " +
                    "this $platform entry point is standing down " +
                    "(one server, one Fenvevo)",
            )
            return
        }
        // Set before build runs, so the catch below releases the claim whichever step throws.
        claimed = true
        try {
            // Stored before its start runs; if that start throws, the catch drops the reference
            // again.
            val instance = build()
            fenvevo = instance
            instance.start()
        } catch (e: Throwable) {
            // Deliberately Throwable: a failed start must not take the
            // server down, and the claim above is released so it does not
            // stay held by a runtime that never came up.
            logger("fenvevo: could not start ($e); this server will not serve maps")
            fenvevo = null
            release()
        }
    }

    /**
     * Starts the runtime and, if it came up, registers a shutdown hook
     * that closes it when the JVM exits.
     */
    fun startUntilShutdown() {
        start()
        // Null here means start stood down or failed, so no hook is registered for a runtime that
        // is not running.
        if (fenvevo == null) return

        try {
            Runtime.getRuntime().addShutdownHook(
                Thread({ close() }, "fenvevo-shutdown"),
            )
        } catch (e: Throwable) {
            // Deliberately Throwable, as in [start]: the JVM can refuse a
            // hook while a shutdown is already under way.
        }
    }

    /**
     * Stops the runtime. Safe to call when [start] never ran, and safe
     * to call twice.
     */
    override fun close() {
        // Taking and clearing the field first means a second close finds null, skips the runtime
        // and logs nothing. Its release is then a no-op.
        val instance = fenvevo
        fenvevo = null
        try {
            instance?.close()
        } catch (e: Throwable) {
            // Throwable for the same reason as in [start].
            logger("fenvevo: did not shut down cleanly ($e)")
        }
        // Only reported when a runtime was actually running.
        if (instance != null) debug(
            logger,
            "fenvevo: detached; this server's connections are ordinary Minecraft connections again",
        )
        // Frees the claim so a later start, on this or another entry point, can take it.
        release()
    }

    private fun release() {
        if (!claimed) return
        claimed = false
        System.getProperties().remove(CLAIM)
    }

    /**
     * Presents this Install's constructor arguments as the BootstrapContext handed to Fenvevo and,
     * through it, to the runtime.
     */
    private inner class Context : BootstrapContext {
        override fun dataDirectory(): File {
            // Created on every request, so callers get a directory that exists even if it was
            // removed since the last call.
            dataDirectory.mkdirs()
            return dataDirectory
        }
        override fun platform(): String = platform
        override fun platformHandle(): Any = handle
        override fun log(message: String) = logger(message)
        // The runtime heard of a newer release: the store is asked at once rather than at the next poll.
        override fun runtimeUpdateAvailable(version: Long) { fenvevo?.pollNow() }
    }

    companion object {
        /**
         * The claim's key, as a JVM-wide system property rather than a
         * static field, so copies of this class in different classloaders
         * see the same claim.
         */
        const val CLAIM = "fenvevo.installed"

        /**
         * Where runtimes are fetched from: an `http://` or `https://`
         * release-store URL, or otherwise a path on disk (optionally
         * prefixed with `file:`). `off` pins the server to whatever
         * runtime it already has.
         */
        const val RELEASES_PROPERTY = "fenvevo.releases"

        /** How often a running server asks for a new runtime, in seconds. */
        const val POLL_PROPERTY = "fenvevo.poll.seconds"
        /**
         * Fifteen minutes between polls.
         */
        private const val DEFAULT_POLL_SECONDS = 900L

        /**
         * How long a fresh Fenvevo watches its new runtime before
         * calling it known-good and making it the rollback target.
         */
        const val SETTLE_PROPERTY = "fenvevo.settle.seconds"
        /**
         * Two minutes before a runtime counts as known-good.
         */
        private const val DEFAULT_SETTLE_SECONDS = 120L

        /**
         * `false` means a downloaded runtime is used at the next server
         * start rather than swapped in while the server runs.
         */
        const val LIVE_SWAP_PROPERTY = "fenvevo.liveswap"

        /**
         * The default release store. Set `-Dfenvevo.releases=off` to
         * disable updating.
         */
        const val DEFAULT_RELEASES = "https://releases.vendor.example"

        /**
         * Where a build keeps its distribution channel, read at boot from
         * this class's own classloader. A missing or unreadable resource
         * means a self-updating build.
         */
        const val CHANNEL_RESOURCE = "app/fenvevo/bootstrap/embedded/channel.properties"

        /**
         * The `fenvevo` directory under the working directory (or `.` when
         * `user.dir` is not set), as an absolute path.
         */
        fun modDataDirectory(): File {
            val gameDir = System.getProperty("user.dir") ?: "."
            // For example, a user.dir of /srv/game gives /srv/game/fenvevo. absoluteFile resolves
            // the "." fallback against the working directory.
            return File(File(gameDir), "fenvevo").absoluteFile
        }

        fun consoleLogger(): (String) -> Unit = { message -> println(message) }

        /**
         * The update settings, worked out from the system properties and
         * this jar's own embedded channel, the same at every entry point.
         */
        fun settings(logger: (String) -> Unit): BootstrapSettings = BootstrapSettings(
            store = releaseStore(logger),
            pollIntervalMillis = seconds(POLL_PROPERTY, DEFAULT_POLL_SECONDS),
            settleMillis = seconds(SETTLE_PROPERTY, DEFAULT_SETTLE_SECONDS),
            liveSwap = System.getProperty(LIVE_SWAP_PROPERTY) != "false",
            notifyOnly = notifyOnly(logger),
        )

        /**
         * Whether this jar only announces releases rather than taking them,
         * as said by the `updates` key of [CHANNEL_RESOURCE].
         */
        private fun notifyOnly(logger: (String) -> Unit): Boolean {
            // An absent resource returns false before anything is read, so a build without the
            // file self-updates.
            val stream = Install::class.java.classLoader.getResourceAsStream(CHANNEL_RESOURCE)
                ?: return false

            return try {
                val properties = Properties()
                stream.use { properties.load(it) }

                // A missing updates key gives null, and Kotlin's nullable equals then yields
                // false, so only an explicit "notify" in any letter case turns updating into
                // announcing.
                val notify = properties.getProperty("updates").equals("notify", ignoreCase = true)
                if (notify) {
                    // The channel name is used only in this log line.
                    val channel = properties.getProperty("channel") ?: "marketplace"
                    logger(
                        "fenvevo: this is the $channel build, which never updates itself; " +
                            "new releases are announced in this log with a download link",
                    )
                }
                notify
            } catch (e: Throwable) {
                // An unreadable channel resource is treated as a
                // self-updating build.
                false
            }
        }

        /**
         * The configured store, or null when there is none: updating is
         * disabled, or the property names something that cannot be a
         * store.
         */
        private fun releaseStore(logger: (String) -> Unit): ReleaseStore? {
            // An unset property means the default store, so updating is on unless it is switched
            // off explicitly.
            val setting = System.getProperty(RELEASES_PROPERTY) ?: DEFAULT_RELEASES

            // The comparison ignores case, so "OFF" and "Off" disable updating too.
            if (setting.equals("off", ignoreCase = true)) {
                logger("fenvevo: -D${RELEASES_PROPERTY}=off; this server will run the runtime it already has")
                return null
            }

            return try {
                if (setting.startsWith("http://") || setting.startsWith("https://")) {
                    HttpReleaseStore(setting)
                } else {
                    FileReleaseStore(File(setting.removePrefix("file:")))
                }
            } catch (e: Throwable) {
                // A store constructor that throws leaves the server running with no store, which
                // start treats as updating off.
                logger("fenvevo: '$setting' is not a release store ($e); not updating")
                null
            }
        }

        /**
         * Reads a number of seconds and returns it in milliseconds, falling
         * back to the default for an absent or malformed value and raising
         * anything below one second to one second.
         */
        private fun seconds(property: String, fallback: Long): Long {
            // For example, "30" gives 30000, while "0" or "-5" give 1000. A non-numeric value like
            // "abc" falls back, so the poll interval becomes 900000.
            val seconds = System.getProperty(property)?.toLongOrNull() ?: fallback

            return seconds.coerceAtLeast(1) * 1000
        }
    }
}
