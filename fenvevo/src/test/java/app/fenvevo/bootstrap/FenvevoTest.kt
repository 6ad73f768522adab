/*
 * Drives the Fenvevo bootstrap end to end in temporary folders. Each test builds runtime jars with
 * runtimeJar, seeds a RuntimeCache or a signed Releases folder, opens a Fenvevo with settings()
 * and checks which runtime version ends up running. The tests cover the start order (the cached
 * choice, else the embedded copy), RuntimeHost's checks on a jar's manifest and entries, the
 * update cycle's refusals and live swap, a swap deferred to the next start, and the fallback to
 * the last runtime that settled. Log lines are read back through TestContext.saw, so several
 * asserts depend on the exact message text.
 */
package app.fenvevo.bootstrap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.io.IOException

class FenvevoTest {
    /**
     * JUnit gives a fresh folder per test; folder() numbers subfolders inside it so each context
     * or release store in a test has its own directory.
     */
    @TempDir lateinit var temp: File

    private val loader = javaClass.classLoader
    private var folders = 0
    /**
     * Each call gives a new name (1, 2, 3...) but does not create the folder; the caller or the
     * code under test makes it.
     */
    private fun folder() = File(temp, "${++folders}")

    @Test
    fun `start runs the cached choice, else the embedded copy once its hash checks`() {
        // Version 1 and then 2 go into the cache, and start with no release store (settings(null))
        // is expected to run 2.
        val cached = TestContext(folder()).also { RuntimeCache(it.dir).apply { put(1); put(2) } }
        Fenvevo(cached, loader, settings(null)).use { it.start(); assertEquals(2L, it.version()) }

        // The embedded copy is read through the bootstrap's own classloader, on which test-classes comes first.
        val embedded = File(File(javaClass.protectionDomain.codeSource.location.toURI()), "app/fenvevo/bootstrap/embedded")
        // The jar and its properties are written into the test-classes folder so the bootstrap
        // finds them as resources; the finally removes them so later tests find no embedded copy.
        val jar = runtimeJar(7)
        try {
            embedded.mkdirs()
            File(embedded, "fenvevo-runtime.jar").writeBytes(jar)
            val fresh = TestContext(folder())
            // First the properties name a digest other than the jar's: start must throw
            // IllegalStateException and log that the embedded runtime will not unpack.
            File(embedded, "runtime.properties").writeText("version=7\nsha256=${"0".repeat(64)}\n")
            assertThrows<IllegalStateException> { Fenvevo(fresh, loader, settings(null)).use { it.start() } }
            assertTrue(fresh.saw("the runtime inside this jar will not unpack"))
            // With the jar's real digest the same fresh folder starts version 7, and its log shows
            // a null handoff because nothing ran before it.
            File(embedded, "runtime.properties").writeText("version=7\nsha256=${Signing.sha256(jar)}\n")
            Fenvevo(fresh, loader, settings(null)).use { it.start(); assertEquals(7L, it.version()) }
            assertTrue(fresh.saw("test runtime 7 started, handed null"))
        } finally {
            embedded.deleteRecursively()
        }
    }

    @Test
    fun `the host refuses a jar without its attributes, for another api, or carrying netty or the boundary`() {
        val context = TestContext(folder())
        // The host is driven directly, without Fenvevo; each bad jar must throw
        // RuntimeLoadException whose message holds the reason paired with it.
        val host = RuntimeHost(context, loader, context::log)
        mapOf(
            runtimeJar(1, attributes = emptyMap()) to "does not name a Fenvevo-Runtime-Class",
            runtimeJar(1, attributes = RUNTIME + ("Fenvevo-Api-Version" to "2")) to "speaks boundary api 2",
            runtimeJar(1, extra = "io/netty/Shaded.class") to "carries its own netty",
            runtimeJar(1, extra = "app/fenvevo/api/Copy.class") to "its own copy of the boundary",
        ).forEach { (jar, why) ->
            val file = File(folder().apply { mkdirs() }, "runtime.jar").apply { writeBytes(jar) }
            assertTrue(why in assertThrows<RuntimeLoadException> { host.start(file, 1) }.message!!)
        }
        // After four refused jars nothing is running, which version() reports as 0.
        assertEquals(0L, host.version())
    }

    @Test
    fun `the update cycle refuses what it must and swaps the rest in live`() {
        // Runtime 1 is cached and started; publishing 1 then gives check() nothing newer, so it
        // returns null.
        val context = TestContext(folder()).also { RuntimeCache(it.dir).put(1) }
        val releases = Releases(folder())
        Fenvevo(context, loader, settings(releases.store, listOf(releases.key))).use { f ->
            f.start()
            releases.publish(1)
            assertNull(f.check())
            // Each of these refusals is a null from check() plus a log line, not an exception: a
            // higher minimum bootstrap, another api number, and a version not above the one that
            // already ran.
            listOf(
                { releases.publish(2, minBootstrap = 2) } to "needs a newer bootstrap",
                { releases.publish(2, api = 2) } to "built for a different bootstrap contract",
                { releases.publish(1) } to "has already run something newer",
            ).forEach { (publish, line) -> publish(); assertNull(f.check()); assertTrue(context.saw(line), line) }
            // A bad signature, an unknown key id and a wrong digest throw VerificationException; a
            // declared size of 10 bytes, far below the jar's length, throws IOException instead.
            releases.publish(3, badSignature = true)
            assertThrows<VerificationException> { f.check() }
            releases.publish(3, keyId = "someone-else")
            assertThrows<VerificationException> { f.check() }
            releases.publish(3, sha = "0".repeat(64))
            assertThrows<VerificationException> { f.check() }
            releases.publish(3, size = 10)
            assertThrows<IOException> { f.check() }

            // check() downloads version 3 and returns it but leaves the stored etag alone; only
            // pollNow, which swaps runtime 3 in live and hands it runtime 1, moves the etag on.
            val etag = f.cache().etag()
            releases.publish(3)
            assertEquals(3L, f.check())
            assertEquals(etag, f.cache().etag())
            f.pollNow()
            assertEquals(3L, f.version())
            assertTrue(context.saw("test runtime 3 started, handed runtime 1"))
            assertNotEquals(etag, f.cache().etag())
        }

        val notifying = TestContext(folder())
        // A notifyOnly bootstrap against the same store only logs that version 3 is out; check
        // returns null and nothing lands in its cache.
        assertNull(Fenvevo(notifying, loader, settings(releases.store, listOf(releases.key), notifyOnly = true)).check())
        assertTrue(notifying.saw("runtime test (version 3, api 1) is out, and this build never updates itself"))
        assertNull(RuntimeCache(notifying.dir).jar(3))
    }

    @Test
    fun `with liveswap off a download waits for the next start`() {
        val context = TestContext(folder()).also { RuntimeCache(it.dir).put(1) }
        val releases = Releases(folder()).apply { publish(2) }
        // The flag is read through Install.settings while the system property says false, so the
        // property's parsing is covered as well.
        val liveSwap = withProperty(Install.LIVE_SWAP_PROPERTY, "false") { Install.settings {}.liveSwap }
        Fenvevo(context, loader, settings(releases.store, listOf(releases.key), liveSwap = liveSwap)).use { f ->
            f.start()
            // The poll downloads version 2 (the etag is now set), yet with liveswap off version 1
            // keeps running.
            f.pollNow()
            assertEquals(1L, f.version())
            assertNotNull(f.cache().etag())
        }
        // A later start with no release store runs the version the poll downloaded.
        Fenvevo(context, loader, settings(null)).use { it.start(); assertEquals(2L, it.version()) }
    }

    @Test
    fun `a settled runtime is the fallback, and an attempt that never settled is skipped`() {
        val context = TestContext(folder()).also { RuntimeCache(it.dir).put(1) }
        // Version 2's jar throws in start; settle = 0 lets runtime 1 count as settled without
        // waiting an hour.
        val releases = Releases(folder()).apply { publish(2, runtimeJar(2, fail = true)) }
        Fenvevo(context, loader, settings(releases.store, listOf(releases.key), settle = 0)).use { f ->
            f.start()
            // lastGood may be recorded after start returns, so the test polls for up to five
            // seconds rather than asserting at once.
            val deadline = System.currentTimeMillis() + 5_000
            while (f.cache().lastGood() != 1L && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertEquals(1L, f.cache().lastGood())

            // The poll fetches version 2, its start throws, and the bootstrap falls back to the
            // settled runtime 1.
            f.pollNow()
            assertTrue(context.saw("falling back to runtime 1"))
            assertEquals(1L, f.version())
        }
        // A start of the broken runtime dies before it settles; the next start passes it over.
        assertThrows<RuntimeLoadException> { Fenvevo(context, loader, settings(null)).use { it.start() } }
        Fenvevo(context, loader, settings(null)).use { it.start(); assertEquals(1L, it.version()) }
    }
}
