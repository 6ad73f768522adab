package app.fenvevo.paper

import app.fenvevo.api.map.Fenvevo
import app.fenvevo.bootstrap.Install
import app.fenvevo.bootstrap.withProperty
import app.fenvevo.stubs.paperhost.HostPlayer
import app.fenvevo.stubs.paperhost.HostServer
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

class FenvevoPluginTest {
    @TempDir lateinit var dir: File

    @Test
    fun `load, enable runs the embedded runtime and fenvevo, disable closes it and again does nothing, beside a real dynmap`() =
        withProperty(Install.RELEASES_PROPERTY, "off") {
            withProperty("fenvevo.uploads", "http://127.0.0.1:1/api/runtime/") {
                val lines = CopyOnWriteArrayList<String>()
                val server = HostServer(dir, lines::add)
                // An empty JavaPlugin named dynmap is enough for Fenvevo to report dynmap as
                // installed.
                server.pluginManager.add(object : JavaPlugin() {}, description("name: dynmap\nmain: org.dynmap.Plugin\n"))
                val plugin = fenvevo(server)
                logging(lines) {
                    plugin.onLoad()
                    assertTrue(lines.any { "fenvevo: dynmap is installed (dynmap)" in it })
                    plugin.onEnable()
                    // Enabling claims the server for the paper platform through a system property,
                    // and disabling clears it.
                    assertEquals("paper", System.getProperty(Install.CLAIM))
                    assertTrue(Fenvevo.running())
                    val said = CopyOnWriteArrayList<String>()
                    // A bare fenvevo from an operator gets exactly one message, and it mentions
                    // the auth subcommand.
                    server.dispatch(player(server, "Ops", true, said), "fenvevo")
                    assertTrue(said.single().contains("/fenvevo auth"))
                    // The real dynmap keeps its plug-ins: Fenvevo offers no marker API of its own.
                    assertNull(plugin.markerAPI)

                    plugin.onDisable()
                    // The second onDisable must change nothing: the checks below hold just as they
                    // would after one call.
                    plugin.onDisable()
                    assertNull(System.getProperty(Install.CLAIM))
                    assertFalse(Fenvevo.running())
                }
            }
        }
}

/** Fenvevo as the server makes it from plugin.yml: one of [server]'s plug-ins. */
fun fenvevo(server: HostServer): FenvevoPlugin =
    FenvevoPlugin().also { server.pluginManager.add(it, FenvevoPlugin::class.java.getResourceAsStream("/plugin.yml")!!.use(::PluginDescriptionFile)) }

fun description(yml: String) = PluginDescriptionFile(yml.byteInputStream())

/** An online-to-be player at the world's spawn; what they are sent goes to [said]. */
fun player(server: HostServer, name: String, op: Boolean, said: MutableList<String> = CopyOnWriteArrayList(), vararg granted: String) =
    HostPlayer(name, op, granted.toSet(), Location(server.world("world"), 1.5, 70.0, -2.5), GameMode.SURVIVAL, false, said::add)

/** Takes every plug-in's log lines (they log by name, under the root logger) into [lines]. */
class LogLines(private val lines: MutableList<String>) : Handler() {
    // Keeps the raw message and drops level and logger, so tests can match the fenvevo-prefixed
    // text directly.
    override fun publish(record: LogRecord) { lines += record.message }
    override fun flush() {}
    override fun close() {}
}

/** Every plug-in's log lines go to [lines] while [block] runs. */
fun <T> logging(lines: MutableList<String>, block: () -> T): T {
    val handler = LogLines(lines)
    // Added to the root logger, so it receives records from every named logger that passes them
    // up.
    Logger.getLogger("").addHandler(handler)
    try {
        return block()
    } finally {
        // Removed in finally, so a failing block does not leave the handler feeding this list
        // during other tests.
        Logger.getLogger("").removeHandler(handler)
    }
}
