package app.fenvevo.fabric

import app.fenvevo.bootstrap.Install
import app.fenvevo.bootstrap.RuntimeCache
import app.fenvevo.bootstrap.Signing
import app.fenvevo.stubs.modhost.ModHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

/** The mod as built here run by the host program of the loaders' stand-ins, in a game folder of its own. */
object Hosted {
    private fun where(type: Class<*>) = File(type.protectionDomain.codeSource.location.toURI()).path

    /** A game folder whose server listens on a free port, with [EntryRuntime] in Fenvevo's cache under `fenvevo/`. */
    fun game(root: File): File = root.apply {
        mkdirs()
        File(this, "server.properties").writeText("server-port=0\n")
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

    /** Runs the host on [loader] in [game], types [lines] and ends its input (which stops the server); what it printed. */
    fun run(loader: String, game: File, vararg lines: String): String = output(start(loader, game, *lines))

    /** The host started as [run] does, left running. */
    fun start(loader: String, game: File, vararg lines: String): Process {
        val mod = listOf(where(Install::class.java), where(Unit::class.java)).joinToString(File.pathSeparator)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-Dfenvevo.releases=off", "-cp", where(ModHost::class.java), ModHost::class.java.name, loader, mod)
            .directory(game).redirectErrorStream(true).start()
        process.outputStream.bufferedWriter().use { input -> lines.forEach { input.write(it + "\n") } }
        return process
    }

    /** What the host [process] printed until it ended. */
    fun output(process: Process): String {
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS)) { "the host did not stop:\n$output" }
        return output
    }
}
