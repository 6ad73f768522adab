/*
 * Tests how ServerJar picks and reads a server jar in a folder, and what Main prints when nothing
 * fits. jar writes a jar of the given entries into the temp folder. flat makes a minimal jar
 * holding a MinecraftServer class and a version.json. withProperty sets a system property for one
 * block, then restores it, or clears it if it was unset. The tests cover pinning through
 * ServerJar.PROPERTY, ranking among candidates, bundler jars unpacked into a repo folder with
 * SHA-256 checks, and the refusal text.
 */
package app.fenvevo.launcher

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.security.MessageDigest
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream

class ServerJarTest {

    @TempDir
    lateinit var dir: File

    private fun jar(name: String, vararg entries: Pair<String, ByteArray>): File =
        File(dir, name).also { file ->
            JarOutputStream(file.outputStream()).use { out ->
                for ((path, bytes) in entries) {
                    out.putNextEntry(JarEntry(path))
                    out.write(bytes)
                }
            }
        }

    private fun flat(name: String) = jar(
        name,
        "net/minecraft/server/MinecraftServer.class" to ByteArray(1),
        "version.json" to """{"id": "1.21.4"}""".toByteArray(),
    )

    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, the form the bundler list lines
     * carry here.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun <T> withProperty(key: String, value: String, body: () -> T): T {
        val old = System.getProperty(key)
        System.setProperty(key, value)
        try {
            return body()
        } finally {
            // Runs even when body throws, so a failed assertion does not leave the property set
            // for later tests.
            if (old == null) System.clearProperty(key) else System.setProperty(key, old)
        }
    }

    @Test
    fun `finds the pinned jar, else the best-ranked jar that is not itself`() {
        // The jar passed as self is never chosen, even though it is a valid flat jar.
        val self = flat("vanilla.jar")
        flat("server.jar")
        flat("aaa.jar")
        // Has a server-like name but no server class; it is the jar pinned and rejected below.
        jar("minecraft_server.1.21.jar", "readme.txt" to ByteArray(1))

        // With no pin, server.jar is chosen over aaa.jar, although aaa.jar sorts first by name, so
        // ranking is not alphabetical.
        val found = ServerJar.find(dir, self) as ServerJar.Result.Found
        assertEquals("server.jar", found.game.jar.name)
        assertEquals("flat", found.game.shape)
        assertEquals("1.21.4", found.game.version)
        // For a flat jar the main class is the MinecraftServer class it holds, in dotted form.
        assertEquals("net.minecraft.server.MinecraftServer", found.game.mainClass)

        withProperty(ServerJar.PROPERTY, "aaa.jar") {
            assertEquals("aaa.jar", (ServerJar.find(dir, self) as ServerJar.Result.Found).game.jar.name)
        }
        // A pin that does not work is refused rather than swapped for another jar.
        withProperty(ServerJar.PROPERTY, "missing.jar") {
            // The reason begins with the property as a user would type it on the command line.
            val missing = ServerJar.find(dir, self) as ServerJar.Result.Missing
            assertTrue(missing.why.startsWith("-Dfenvevo.server names"), missing.why)
        }
        withProperty(ServerJar.PROPERTY, "minecraft_server.1.21.jar") {
            val rejected = ServerJar.find(dir, self) as ServerJar.Result.Rejected
            // A pin to a jar that exists but holds no server gives Rejected, with that jar as the
            // only candidate.
            assertEquals("holds no Minecraft server", rejected.candidates.single().reason)
        }
    }

    @Test
    fun `unpacks a bundler jar with its hashes checked`() {
        val server = "server classes".toByteArray()
        val library = "a library".toByteArray()
        fun bundler(name: String, libraryHash: String) = jar(
            name,
            "META-INF/versions.list" to "${sha256(server)}\t1.21.4\t1.21.4/server-1.21.4.jar\n".toByteArray(),
            "META-INF/libraries.list" to "$libraryHash\tnet.example:lib:1\tnet/example/lib-1.jar\n".toByteArray(),
            "META-INF/main-class" to "net.minecraft.server.Main\n".toByteArray(),
            "META-INF/versions/1.21.4/server-1.21.4.jar" to server,
            "META-INF/libraries/net/example/lib-1.jar" to library,
        )
        val repo = File(dir, "repo")
        // bundlerRepoDir sets where classify unpacks to, so the test can inspect the files it
        // wrote.
        withProperty("bundlerRepoDir", repo.path) {
            val game = ServerJar.classify(bundler("server.jar", sha256(library)))!!
            assertEquals("bundler", game.shape)
            assertEquals("1.21.4", game.version)
            assertEquals("net.minecraft.server.Main", game.mainClass)
            // The class path lists the server jar first, then each library, at its listed path
            // under the repo.
            assertEquals(
                listOf(File(repo, "versions/1.21.4/server-1.21.4.jar"), File(repo, "libraries/net/example/lib-1.jar")),
                game.classpath,
            )
            assertEquals("a library", game.classpath[1].readText())

            // A library that does not hash to what the jar lists is not put on any class path.
            File(repo, "libraries").deleteRecursively()
            assertEquals(null, ServerJar.classify(bundler("other.jar", sha256("something else".toByteArray()))))
            assertFalse(File(repo, "libraries/net/example/lib-1.jar").exists())
            // No partly written file is left under the .fenvevo-part name either.
            assertFalse(File(repo, "libraries/net/example/lib-1.jar.fenvevo-part").exists())
        }
    }

    @Test
    fun `refuses with the help text and a reason for each jar`() {
        // Runs Main with user.dir set to the temp folder and returns whatever it printed to
        // standard out.
        fun refusal(): String {
            val out = ByteArrayOutputStream()
            val stdout = System.out
            System.setOut(PrintStream(out, true))
            try {
                withProperty("user.dir", dir.path) { Main.main(emptyArray()) }
            } finally {
                System.setOut(stdout)
            }
            return out.toString()
        }

        // While the folder holds no jar at all, the refusal names the folder itself.
        assertTrue(refusal().contains("fenvevo: there is no other .jar in ${dir.absolutePath}"))

        jar("paper.jar", "org/bukkit/Bukkit.class" to ByteArray(1))
        jar("notes.jar", "readme.txt" to ByteArray(1))
        val said = refusal()
        assertTrue(said.contains("nothing beside it is a Minecraft server jar"), said)
        assertTrue(said.contains("notes.jar — holds no Minecraft server"), said)
        assertTrue(said.contains("paper.jar — looks like Paper, Spigot or Bukkit"), said)
        // The help text shows how to pin a jar by name.
        assertTrue(said.contains("java -Dfenvevo.server=my-server.jar -jar fenvevo.jar"), said)
    }
}
