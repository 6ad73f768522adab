package app.fenvevo.forge17

import app.fenvevo.bootstrap.Install
import app.fenvevo.bootstrap.Json
import app.fenvevo.fabric.Hosted
import app.fenvevo.stubs.mapservice.MapService
import cpw.mods.fml.common.Mod
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket

/** The mod on Forge for Minecraft 1.7: what the loader reads off it, the platform it starts Fenvevo as, and its command on a 1.7 server. */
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

    @Test
    fun `on a 1_7 server the mod registers as forge-legacy and answers fenvevo through the legacy command manager`(@TempDir temp: File) {
        assumeTrue(javaClass.getResource("/app/fenvevo/bootstrap/embedded/fenvevo-runtime.jar") != null, "no runtime is embedded in this build")
        val port = ServerSocket(0).use { it.localPort }
        val service = Hosted.Program(temp, "-cp", Hosted.where(MapService::class.java), MapService::class.java.name, "$port")
        try {
            service.await("map service stand-in at")
            // The 1.7 server's netty is net.minecraft.util.io.netty alone, so the runtime runs its mc17 engine.
            val host = Hosted.start("forge17", Hosted.game(File(temp, "forge17"), real = true), "-Dfenvevo.uploads=http://127.0.0.1:$port/api/runtime/", "-Dfenvevo.debug=on")
            try {
                host.await("/fenvevo auth is available to this server's operators")
                host.type("fenvevo auth")
                host.await("— treat this link as a password")
                host.type("join op 4", "join guest 0", "as guest fenvevo auth", "as op fenvevo auth")
                host.await("-> op: ", 3)
                val out = host.end()
                val served = service.lines.joinToString("\n")
                assertTrue("\"platform\":\"forge-legacy\"" in served, served)
                assertTrue(Regex("-> op: .*https://\\S+/auth/\\S+").containsMatchIn(out), out)
                assertTrue("-> guest: You do not have permission to use this command." in out, out)
            } finally {
                host.kill()
            }
        } finally {
            service.kill()
        }
    }
}
