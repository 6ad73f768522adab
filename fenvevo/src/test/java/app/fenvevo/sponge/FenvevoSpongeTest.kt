/*
 * Boots the Sponge 8 host through Hosted in a temporary game folder and checks its output. The
 * plug-in class must be constructed, the runtime must start in the game's fenvevo folder, and it
 * must stop only after "Stopping server" is printed.
 */
package app.fenvevo.sponge

import app.fenvevo.fabric.Hosted
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FenvevoSpongeTest {
    @TempDir lateinit var temp: File

    @Test
    fun `Sponge 8 builds plug-in fenvevo from sponge_plugins_json by its @Plugin and it starts Fenvevo on sponge until shutdown`() {
        val game = Hosted.game(temp)
        val out = Hosted.run("sponge", game)
        assertTrue("modhost: sponge constructs ${FenvevoSponge::class.java.name} (fenvevo)" in out, out)
        assertTrue("entry runtime: started on sponge in ${File(game, "fenvevo")} for ${FenvevoSponge::class.java.name}" in out, out)
        assertTrue(out.indexOf("entry runtime: stopped on sponge") > out.indexOf("Stopping server"), out)
    }
}
