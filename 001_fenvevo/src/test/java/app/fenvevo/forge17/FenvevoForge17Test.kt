package app.fenvevo.forge17

import app.fenvevo.bootstrap.Install
import app.fenvevo.bootstrap.Json
import cpw.mods.fml.common.Mod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** The mod on Forge for Minecraft 1.7: what the loader reads off it, and the platform it starts Fenvevo as. */
class FenvevoForge17Test {

    @Test
    fun `the loader finds the mod by its metadata, and it starts Fenvevo as forge-legacy`() {
        val mod = FenvevoForge17::class.java.getAnnotation(Mod::class.java)
        assertTrue(mod.useMetadata)
        // useMetadata takes name and version from the mcmod.info entry of the same modid.
        val info = Json.parse(javaClass.getResource("/mcmod.info")!!.readText()) as List<*>
        assertEquals(listOf(mod.modid), info.map { (it as Map<*, *>)["modid"] })

        // Another entry point holds this server, so this one stands down, saying which platform it is.
        val saved = System.getProperty(Install.CLAIM)
        val out = System.out
        val said = ByteArrayOutputStream()
        System.setProperty(Install.CLAIM, "paper")
        try {
            System.setOut(PrintStream(said, true))
            FenvevoForge17()
        } finally {
            System.setOut(out)
            if (saved == null) System.clearProperty(Install.CLAIM) else System.setProperty(Install.CLAIM, saved)
        }
        assertTrue("as 'paper'; this forge-legacy entry point is standing down" in said.toString())
    }
}
