/*
 * Boots the Sponge 7 host through Hosted in a temporary game folder and checks that the plug-in is
 * constructed and the runtime starts in the fenvevo folder. It also checks that the runtime's stop
 * line comes after "Stopping server".
 */
package app.fenvevo.sponge7

import app.fenvevo.fabric.Hosted
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class FenvevoSponge7Test {
    @TempDir lateinit var temp: File

    @Test
    fun `Sponge 7 finds the @Plugin class and it starts Fenvevo on sponge7 until shutdown`() {
        val game = Hosted.game(temp)
        val out = Hosted.run("sponge7", game)
        assertTrue("modhost: sponge7 constructs ${FenvevoSponge7::class.java.name} (fenvevo)" in out, out)
        assertTrue("entry runtime: started on sponge7 in ${File(game, "fenvevo")} for ${FenvevoSponge7::class.java.name}" in out, out)
        assertTrue(out.indexOf("entry runtime: stopped on sponge7") > out.indexOf("Stopping server"), out)
    }
}
