package app.fenvevo.fabric

import app.fenvevo.stubs.mapservice.MapService
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket

/**
 * The runtime inside the mod, on each loader's host at once, against the map-service stand-in: an operator `op_<x>` and a
 * guest `guest_<x>` join each, and each server is asked for its players, dimensions and time.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ModdedServersTest {
    /** Each loader, the short name its players go by, and the route its join nudge takes. */
    private val loaders = listOf(
        Triple("fabric", "fabric", "their own command source"),
        Triple("forge", "forge", "their own command source"),
        Triple("neoforge", "neoforge", "their own command source"),
        Triple("forge-legacy", "legacy", "this era's ICommandSender"),
        Triple("sponge", "sponge", "Sponge's own Subject and Audience"),
        Triple("sponge7", "sponge7", "Sponge 7's own Subject and MessageReceiver"),
    )
    /**
     * Set in run only when the embedded runtime is present, so stop checks isInitialized before
     * killing it.
     */
    private lateinit var service: Hosted.Program
    /**
     * Keyed by the first element of each loaders triple; holds only the hosts that were actually
     * started.
     */
    private val hosts = HashMap<String, Hosted.Program>()
    /**
     * Each host's output as end returns it, taken only after every upload is in, so the tests
     * never read a live process.
     */
    private val printed = HashMap<String, String>()

    @BeforeAll
    fun run(@TempDir temp: File) {
        // Without the embedded runtime every test in the class is skipped rather than failed.
        assumeTrue(javaClass.getResource("/app/fenvevo/bootstrap/embedded/fenvevo-runtime.jar") != null, "no runtime is embedded in this build")
        val port = ServerSocket(0).use { it.localPort }
        service = Hosted.Program(temp, "-cp", Hosted.where(MapService::class.java), MapService::class.java.name, "$port")
        service.await("map service stand-in at")
        val uploads = "-Dfenvevo.uploads=http://127.0.0.1:$port/api/runtime/"
        for ((loader, _) in loaders) hosts[loader] = Hosted.start(loader, Hosted.game(File(temp, loader), real = true), uploads, "-Dfenvevo.debug=on")
        for ((loader, _) in loaders) hosts.getValue(loader).run {
            await("/fenvevo auth is available to this server's operators")
            type("fenvevo auth")
        }
        // One link request at a time: the operator's waits for the console's.
        for ((loader, short) in loaders) hosts.getValue(loader).run {
            await("— treat this link as a password")
            // The operator joins with 4 and the guest with 0, then the guest runs setup before the
            // operator does, so the guest's reply can be told apart.
            type("join op_$short 4", "join guest_$short 0", "as guest_$short fenvevo setup", "as op_$short fenvevo setup")
        }
        for ((loader, short) in loaders) hosts.getValue(loader).await("-> op_$short: ", 3)
        // Each server's roster is read once a second: both players are in it by now.
        Thread.sleep(1_500)
        service.await("stream open for", loaders.size)
        service.type("players", "dimensions", "time")
        // Waits for each operation's upload from every loader, so the counts in the first test are
        // complete when read.
        for (operation in listOf("players", "dimensions", "time")) service.await("upload $operation from", loaders.size)
        for ((loader, _) in loaders) printed[loader] = hosts.getValue(loader).end()
    }

    @AfterAll
    fun stop() {
        // Kills whatever was started, even when run stopped partway through.
        hosts.values.forEach { it.kill() }
        if (::service.isInitialized) service.kill()
    }

    private fun served() = service.lines.joinToString("\n")

    @Test
    fun `Game finds each loader's server and game folder, and players, dimensions and time answer from them`() {
        for ((loader, short) in loaders) {
            val out = printed.getValue(loader)
            assertTrue("fenvevo: serving 3 dimensions: minecraft:overworld, minecraft:the_nether, minecraft:the_end" in out, out)
            assertTrue("fenvevo: matched 3 live level(s) to dimensions" in out, out)
            assertTrue("name=\"op_$short\" uuid=" in served() && "name=\"guest_$short\" uuid=" in served(), served())
        }
        // Exactly one players=[2] line per loader: both joined players are in each roster, and no
        // server is counted twice.
        assertEquals(loaders.size, service.lines.count { "players=[2]" in it }, served())
        assertEquals(loaders.size, service.lines.count { "dimensions=[3]" in it }, served())
        assertEquals(loaders.size, service.lines.count { "times=[3]" in it }, served())
    }

    @Test
    fun `fenvevo auth and setup run on each loader's commands, for the console and operators only`() {
        for ((loader, short) in loaders) {
            val out = printed.getValue(loader)
            assertTrue(Regex("fenvevo: https://\\S+/auth/\\S+ — treat this link as a password").containsMatchIn(out), out)
            assertTrue(Regex("-> op_$short: .*https://\\S+/auth/\\S+\\?setup=1").containsMatchIn(out), out)
            assertTrue(out.lines().none { it.startsWith("-> guest_$short: ") && "auth/" in it }, out)
        }
        // Two login links per loader, the console's auth and the operator's setup; a link for the
        // guest would push the count above this.
        assertEquals(loaders.size * 2, service.lines.count { it.startsWith("login link ") }, served())
    }

    @Test
    fun `an operator joining while setup is needed is nudged through the loader's own route, a guest is not`() {
        for ((loader, short, route) in loaders) {
            val out = printed.getValue(loader)
            // The route comes from the third element of the loader's triple, so each loader must
            // report its own.
            assertTrue("fenvevo: the join nudge will reach this server's players by $route" in out, out)
            assertTrue(Regex("-> op_$short: .*Run /fenvevo setup to finish setting up your map").containsMatchIn(out), out)
            assertTrue(out.lines().none { it.startsWith("-> guest_$short: ") && "Run /fenvevo setup" in it }, out)
        }
    }
}
