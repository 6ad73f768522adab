package app.fenvevo.fabric

import app.fenvevo.bootstrap.Install
import app.fenvevo.bootstrap.RuntimeCache
import app.fenvevo.bootstrap.Signing
import app.fenvevo.stubs.modhost.ModHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.concurrent.thread

/** The mod as built here run by the host program of the loaders' stand-ins, in a game folder of its own. */
object Hosted {
    fun where(type: Class<*>): String = File(type.protectionDomain.codeSource.location.toURI()).path

    /** A game folder whose server listens on a free port, with [EntryRuntime] in Fenvevo's cache under `fenvevo/` unless [real]. */
    fun game(root: File, real: Boolean = false): File = root.apply {
        mkdirs()
        File(this, "server.properties").writeText("server-port=0\n")
        if (real) return@apply
        val manifest = Manifest().apply {
            mainAttributes.putValue("Manifest-Version", "1.0")
            mainAttributes.putValue("Fenvevo-Runtime-Class", EntryRuntime::class.java.name)
            mainAttributes.putValue("Fenvevo-Api-Version", "1")
        }
        val jar = ByteArrayOutputStream().also { out ->
            JarOutputStream(out, manifest).use {
                it.putNextEntry(JarEntry("app/fenvevo/fabric/EntryRuntime.class"))
                it.write(EntryRuntime::class.java.getResourceAsStream("EntryRuntime.class")!!.readBytes())
            }
        }.toByteArray()
        RuntimeCache(File(this, "fenvevo")).install(1, jar, Signing.sha256(jar))
    }

    /** Runs the host on [loader] in [game] and ends its input at once (which stops the server); what it printed. */
    fun run(loader: String, game: File): String = start(loader, game).end()

    /** The host on [loader] in [game], with the mod as built here (its classes and the Kotlin it is shaded with). */
    fun start(loader: String, game: File, vararg settings: String): Program {
        val mod = listOf(where(Install::class.java), where(Unit::class.java)).joinToString(File.pathSeparator)
        return Program(game, "-Dfenvevo.releases=off", *settings, "-cp", where(ModHost::class.java), ModHost::class.java.name, loader, mod)
    }

    /** A Java program started in [folder], whose printed lines are gathered as they come. */
    class Program(folder: File, vararg arguments: String) {
        private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, *arguments)
            .directory(folder).redirectErrorStream(true).start()
        private val input = process.outputStream.bufferedWriter()
        val lines: MutableList<String> = CopyOnWriteArrayList()
        private val reader = thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }

        fun type(vararg typed: String) = typed.forEach { input.write(it + "\n"); input.flush() }

        /** Waits (at most 30 s) until [count] lines hold [part]. */
        fun await(part: String, count: Int = 1) {
            val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
            while (lines.count { part in it } < count) {
                check(System.nanoTime() < end && process.isAlive) { "no '$part' (x$count) in:\n" + lines.joinToString("\n") }
                Thread.sleep(50)
            }
        }

        /** Stops it at once. */
        fun kill() {
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
        }

        /** Ends its input and waits for it to stop; all it printed. */
        fun end(): String {
            input.close()
            check(process.waitFor(60, TimeUnit.SECONDS)) { process.destroyForcibly(); "it did not stop:\n" + lines.joinToString("\n") }
            reader.join(5_000)
            return lines.joinToString("\n")
        }
    }
}
