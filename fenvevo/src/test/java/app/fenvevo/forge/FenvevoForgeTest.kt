/*
 * Starts forge, forge-legacy and neoforge hosts side by side on fresh game folders, then checks
 * each one's output. The loader must construct the expected entry class, and the runtime must
 * start in the game folder's fenvevo directory and stop only after the server does. Both forge
 * loaders use FenvevoForge; neoforge uses FenvevoNeoForge.
 */
package app.fenvevo.forge

import app.fenvevo.fabric.Hosted
import app.fenvevo.neoforge.FenvevoNeoForge
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FenvevoForgeTest {
    @TempDir lateinit var temp: File

    @Test
    fun `the @Mod classes of mods_toml, neoforge_mods_toml and mcmod_info start Fenvevo, on forge or forge-legacy by the @Mod present`() {
        // The loader, and the platform the entry point names; the same FenvevoForge on either @Mod. Run side by side.
        val runs = listOf("forge" to FenvevoForge::class.java, "forge-legacy" to FenvevoForge::class.java, "neoforge" to FenvevoNeoForge::class.java)
            .map { (loader, entry) -> Triple(loader, entry, Hosted.game(File(temp, loader))) }
            .map { run -> run to Hosted.start(run.first, run.third) }
        // All three processes were started before the first end, so the servers run at the same
        // time.
        for ((run, process) in runs) {
            val (loader, entry, game) = run
            val out = process.end()
            assertTrue("modhost: $loader constructs ${entry.name} (fenvevo)" in out, out)
            assertTrue("entry runtime: started on $loader in ${File(game, "fenvevo")} for ${entry.name}" in out, out)
            // Compares positions, so the stop line must come after the server's own Stopping
            // server line.
            assertTrue(out.indexOf("entry runtime: stopped on $loader") > out.indexOf("Stopping server"), out)
        }
    }
}
