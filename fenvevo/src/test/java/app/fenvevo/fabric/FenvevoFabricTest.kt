/*
 * Starts the host program on the fabric loader in a temp game folder and checks from its output
 * that the cached EntryRuntime started under the game's fenvevo folder with FabricLoader as
 * handle, and stopped only after the server began stopping.
 */
package app.fenvevo.fabric

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FenvevoFabricTest {
    @TempDir lateinit var temp: File

    @Test
    fun `the server entrypoint of fabric_mod_json starts Fenvevo on fabric in the game folder and stops it at shutdown`() {
        val game = Hosted.game(temp)
        val out = Hosted.run("fabric", game)
        assertTrue("entry runtime: started on fabric in ${File(game, "fenvevo")} for net.fabricmc.loader.api.FabricLoader" in out, out)
        assertTrue(out.indexOf("entry runtime: stopped on fabric") > out.indexOf("Stopping server"), out)
    }
}
