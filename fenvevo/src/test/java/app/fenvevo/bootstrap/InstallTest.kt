/*
 * Runs Install the way each platform entry point would, logging each line with the thread it came
 * from. The first test checks the JVM-wide claim kept in a system property: a second Install on
 * another platform stands down while the first runs, and the claim is freed on close and after a
 * runtime that fails to start. The second checks that calling runtimeUpdateAvailable on the
 * context a runtime received runs a release poll on the calling thread.
 */
package app.fenvevo.bootstrap

import app.fenvevo.api.BootstrapContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class InstallTest {
    @TempDir lateinit var temp: File

    /** Each line as `thread|message`. */
    private val lines = CopyOnWriteArrayList<String>()
    private fun saw(part: String) = lines.any { part in it }
    /**
     * The handle reaches the runtime as platformHandle, so a collection passed here receives the
     * context TestRuntime is started with.
     */
    private fun install(platform: String, dir: File, handle: Any = Any()) =
        Install(platform, handle, dir, { lines += "${Thread.currentThread().name}|$it" }, javaClass.classLoader)

    @Test
    fun `one Fenvevo per JVM, the claim given back on close and on a failed start`() = withProperty(Install.RELEASES_PROPERTY, "off") {
        val dir = File(temp, "ok").also { RuntimeCache(it).put(1) }
        val first = install("paper", dir)
        val second = install("velocity", dir)
        first.start()
        second.start()
        assertEquals("paper", System.getProperty(Install.CLAIM))
        assertTrue(saw("test runtime 1 started"))
        assertTrue(saw("already running on this server as 'paper'; this velocity entry point is standing down"))
        second.close()
        first.close()
        // A second close must neither throw nor leave the claim set.
        first.close()
        assertNull(System.getProperty(Install.CLAIM))

        // The fabric install logs the start failure instead of throwing, and leaves the claim
        // free.
        install("fabric", File(temp, "failing").also { RuntimeCache(it).put(1, fail = true) }).start()
        assertTrue(saw("fenvevo: could not start (app.fenvevo.bootstrap.RuntimeLoadException: runtime 1 would not start)"))
        assertNull(System.getProperty(Install.CLAIM))
    }

    @Test
    fun `an update announced to the context polls the release store at once`() {
        val releases = Releases(File(temp, "releases")).apply { publish(2) }
        val contexts = CopyOnWriteArrayList<BootstrapContext>()
        val install = install("paper", File(temp, "data").also { RuntimeCache(it).put(1) }, contexts)
        withProperty(Install.RELEASES_PROPERTY, releases.root.path) { install.start() }
        try {
            // Debug on, so the line shows even if the updater's own first poll failed just before.
            withProperty(Debug.PROPERTY, "on") { Debug.reread(); contexts.single().runtimeUpdateAvailable(2) }
            // Rereads with the property restored, so debug is off again for later tests.
            Debug.reread()
            // The installed bootstrap trusts only PinnedKeys, so the poll on this thread ends at the test key.
            val here = "${Thread.currentThread().name}|fenvevo: update check failed"
            assertTrue(lines.any { it.startsWith(here) && "signed by 'test-key', which is not a key this mod trusts" in it })
        } finally {
            install.close()
        }
    }
}
