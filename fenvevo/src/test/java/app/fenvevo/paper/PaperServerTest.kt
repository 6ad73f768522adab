package app.fenvevo.paper

import app.fenvevo.bootstrap.Install
import app.fenvevo.stubs.paperhost.HostServer
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.logging.Logger

/**
 * Fenvevo on a Paper server (the host stand-in's) behind a proxy, with the two example plug-ins in
 * its plugins folder, its runtime talking to [Service].
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class PaperServerTest {
    private val service = Service()
    private val dir: File = Files.createTempDirectory("fenvevo-paper").toFile()
    private val lines = CopyOnWriteArrayList<String>()
    private val server = HostServer(dir, lines::add)
    private val plugins = server.pluginManager
    private val log = LogLines(lines)
    /**
     * Sets each property at construction and keeps its old value, null if it was unset. The values
     * are in place before any plug-in loads, and stop uses the old ones to restore or clear each
     * property.
     */
    private val saved = mapOf(Install.RELEASES_PROPERTY to "off", "fenvevo.uploads" to service.base)
        .mapValues { (key, value) -> System.getProperty(key).also { System.setProperty(key, value) } }

    @BeforeAll
    fun start() {
        // bungeecord: true puts the server behind a proxy, which is what makes the first setup ask
        // about a network.
        File(dir, "spigot.yml").writeText("settings:\n  bungeecord: true\n")
        jar("map-example.jar", MapExamplePlugin::class.java, "depend: [Fenvevo]")
        jar("dynmap-example.jar", DynmapExamplePlugin::class.java, "depend: [dynmap]")
        // Fenvevo is registered before loadPlugins, so it is already present when the jars'
        // plug-ins, which depend on it or on dynmap, are loaded.
        fenvevo(server)
        Logger.getLogger("").addHandler(log)
        // As the server starts: every jar loads (the dynmap one is refused), each plug-in's onLoad, then each is enabled.
        plugins.loadPlugins()
        // Reads size on each pass, so a plug-in added to the list during an onLoad gets its onLoad
        // too.
        var i = 0
        while (i < plugins.plugins.size) plugins.plugins[i++].onLoad()
        plugins.plugins.forEach(plugins::enablePlugin)
        // start returns only after Fenvevo has logged its setup reminder, so every test begins
        // with the runtime running.
        until("the reminder about setup") { "fenvevo: Run /fenvevo setup to finish setting up your map" in lines }
    }

    @AfterAll
    fun stop() {
        // Reverse order disables each plug-in before the ones that were loaded ahead of it.
        plugins.plugins.reversed().forEach(plugins::disablePlugin)
        Logger.getLogger("").removeHandler(log)
        service.close()
        // A null old value means the property was unset before the class ran, so it is cleared.
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
        dir.deleteRecursively()
    }

    @Test @Order(1)
    fun `fenvevo, auth and setup need fenvevo admin, setup warns once behind a proxy, completion`() {
        val admin = CopyOnWriteArrayList<String>()
        val guest = CopyOnWriteArrayList<String>()
        // Alex is not an operator but holds fenvevo.admin; Steve holds no permission.
        val alex = player(server, "Alex", false, admin, "fenvevo.admin")
        val steve = player(server, "Steve", false, guest)
        server.dispatch(alex, "fenvevo")
        assertTrue(admin.single().contains("Map is at ${Service.MAP}"))
        server.dispatch(steve, "fenvevo auth")
        assertEquals(listOf("You do not have permission to use /fenvevo."), guest)
        // Completion offers only the subcommands that match the typed prefix, and none to a player
        // without the permission.
        assertEquals(listOf("setup"), server.complete(alex, "fenvevo s"))
        assertEquals(listOf("auth", "setup"), server.complete(alex, "fenvevo "))
        assertEquals(listOf<String>(), server.complete(steve, "fenvevo "))

        server.dispatch(alex, "fenvevo setup")
        // The first setup only asks about a network; the second goes through and sends the link.
        assertTrue(admin.last().contains("Are you running this server as part of a network?"))
        server.dispatch(alex, "fenvevo setup")
        until("the setup link") { admin.last().contains(Service.LINK) }
        server.dispatch(alex, "fenvevo auth")
        until("the auth link") { service.logins.size == 2 }
        // The service sees two logins in order: setup from the second setup command, then auth.
        assertEquals(listOf("""{"mode":"setup"}""", """{"mode":"auth"}"""), service.logins)
    }

    @Test @Order(2)
    fun `an operator joining while setup is needed is nudged, a guest is not`() {
        val op = CopyOnWriteArrayList<String>()
        val guest = CopyOnWriteArrayList<String>()
        server.join(player(server, "Olivia", true, op))
        server.join(player(server, "Gary", false, guest))
        // The nudge arrives over server ticks; 25 is enough here for it to reach the operator.
        repeat(25) { server.tick() }
        assertTrue(op.single().contains("Run /fenvevo setup to finish setting up your map."))
        assertEquals(listOf<String>(), guest)
    }

    @Test @Order(3)
    fun `the example plug-in's layer is in the markers upload until that plug-in is disabled`() {
        val markers = service.request("markers")
        assertTrue(listOf("example:spawn", "Spawn point", "Safe zone").all { it in markers })
        // Disabling MapExample must take its layer out of the next markers upload.
        plugins.disablePlugin(plugins.getPlugin("MapExample") as JavaPlugin)
        assertFalse("example:spawn" in service.request("markers"))
    }

    @Test @Order(4)
    fun `the plug-in written for dynmap is loaded, its marker is uploaded and the player it hid is left out`() {
        // With no dynmap plug-in on this server, the plug-in that depends on dynmap is loaded
        // through Fenvevo.
        assertTrue("fenvevo: loaded DynmapExample, which needs dynmap; Fenvevo stands in for it" in lines)
        val markers = service.request("markers")
        assertTrue("example.shops" in markers && "Bakery" in markers)
        server.join(player(server, "Herobrine", false))
        server.join(player(server, "Hanna", false))
        repeat(20) { server.tick() }
        val players = service.request("players")
        assertTrue("Hanna" in players)
        // Herobrine was hidden through assertPlayerInvisibility, so he is left out of the players
        // upload although he joined.
        assertFalse("Herobrine" in players)
    }

    /** A plug-in jar in the plugins folder: [main]'s class and a plugin.yml naming it, with [more] lines. */
    private fun jar(name: String, main: Class<out JavaPlugin>, more: String) {
        // The class file's path inside the jar, taken from the binary name.
        val path = main.name.replace('.', '/') + ".class"
        JarOutputStream(File(dir, "plugins").apply { mkdirs() }.resolve(name).outputStream()).use { jar ->
            jar.putNextEntry(JarEntry("plugin.yml"))
            // The plug-in's name is the class name without Plugin, so MapExamplePlugin becomes
            // MapExample, the name the third test looks up.
            jar.write("name: ${main.simpleName.removeSuffix("Plugin")}\nversion: 1\nmain: ${main.name}\n$more\n".toByteArray())
            jar.putNextEntry(JarEntry(path))
            // Copies the compiled class from the test class path into the jar, so the server loads
            // it from this jar.
            jar.write(main.classLoader.getResourceAsStream(path)!!.readBytes())
        }
    }
}
