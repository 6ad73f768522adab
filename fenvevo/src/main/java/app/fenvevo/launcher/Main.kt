package app.fenvevo.launcher

import app.fenvevo.bootstrap.Install
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.MalformedURLException
import java.util.jar.JarFile

/**
 * The vanilla launcher: find the Minecraft server jar that sits beside this one,
 * hook its game loop, and run it.
 */
object Main {

    /**
     * Find the server jar beside this one and start it, or explain why it cannot.
     */
    @JvmStatic
    @Throws(MalformedURLException::class)
    fun main(args: Array<String>) {
        val log = Install.consoleLogger()
        // Falls back to "." and is made absolute, so the refusal message shows a full path.
        val directory = File(System.getProperty("user.dir") ?: ".").absoluteFile

        // This jar is passed along so the search can skip it.
        val game = when (val found = ServerJar.find(directory, self())) {
            is ServerJar.Result.Found -> found.game

            is ServerJar.Result.Missing -> return refuse(log, found.why, directory)

            is ServerJar.Result.Rejected ->
                return refuse(
                    log,
                    "nothing beside it is a Minecraft server jar:\n" +
                        found.candidates.joinToString("\n") { "  ${it.jar.name} — ${it.reason}" },
                    directory,
                )
        }

        log.debug("fenvevo: starting ${described(game)} from ${game.jar.name} (${game.shape})")
        Hook.found(game.version)

        // Check that the server class can be hooked before the game thread exists.
        val hooked = preflight(game, log)

        // The loader's transform is Patch.instrument, which preflight has already run once on
        // MinecraftServer.
        val loader = GameClassLoader(
            jars = game.classpath.map { it.toURI().toURL() }.toTypedArray(),
            parent = Main::class.java.classLoader,
            instrument = { original -> Patch.instrument(original).bytes },
        )

        // Fenvevo itself only starts on a server it could hook.
        if (hooked) {
            // The game loader serves both as the loader and as the class loader for Fenvevo.
            Install(PLATFORM, loader, File(directory, "fenvevo"), log, loader)
                .startUntilShutdown()
        }

        // The server starts whether or not it was hooked.
        start(game, loader, args, log)
    }

    /**
     * Trial-instruments the server class and reports the hooks found.
     *
     * A failure is logged and the server then starts without the map rather than
     * not at all.
     */
    private fun preflight(game: ServerJar.Game, log: (String) -> Unit): Boolean {
        // Only the first classpath jar holding the class is read.
        val target = classBytes(game, "net/minecraft/server/MinecraftServer.class")

        if (target == null) {
            log("fenvevo: ${game.jar.name} has no net/minecraft/server/MinecraftServer; starting it unmapped")
            return false
        }

        return try {
            val report = Patch.instrument(target)
            // Hooks are listed only when Debug is on.
            report.hooks.forEach { hook -> log.debug("fenvevo: hooked $hook") }
            true
        } catch (error: Throwable) {
            log(
                "fenvevo: cannot hook ${described(game)} (${error.message}). " +
                    "The server will start normally, with no map. Please report this version at fenvevo.app so it can be added.",
            )
            false
        }
    }

    private fun described(game: ServerJar.Game): String =
        game.version?.let { "Minecraft $it" } ?: "Minecraft"

    /** Reads [path] from the first classpath jar that carries it; unreadable jars are skipped. */
    private fun classBytes(game: ServerJar.Game, path: String): ByteArray? {
        for (entry in game.classpath) {
            try {
                // The return inside use leaves classBytes directly, and use still closes the jar.
                JarFile(entry).use { jar ->
                    jar.getEntry(path)?.let { entry ->
                        return jar.getInputStream(entry).use { stream -> stream.readBytes() }
                    }
                }
            } catch (_: Throwable) {
                // Catching Throwable also skips files that are not valid jars.
                continue
            }
        }
        return null
    }

    /**
     * Run the game's own entry point on a thread named ServerMain whose context
     * classloader is the game's.
     */
    private fun start(game: ServerJar.Game, loader: ClassLoader, args: Array<String>, log: (String) -> Unit) {
        val thread = Thread({
            try {
                val entry = Class.forName(game.mainClass, true, loader)
                // The receiver is null because main is static. Without a spread, args goes in as
                // main's single String[] parameter.
                entry.getMethod("main", Array<String>::class.java).invoke(null, args)
            } catch (e: InvocationTargetException) {
                // Surface the server's own failure rather than the reflection wrapper.
                throw e.cause ?: e
            }
        }, "ServerMain")

        // Set before start, so game code asking for the context loader finds game classes.
        thread.contextClassLoader = loader
        thread.start()
    }

    /** This jar, so it is never mistaken for the server it is starting. */
    private fun self(): File? =
        try {
            // Null when the code source location cannot be turned into a file.
            File(Main::class.java.protectionDomain.codeSource.location.toURI())
        } catch (_: Throwable) {
            null
        }

    private fun refuse(log: (String) -> Unit, why: String, directory: File) {
        log(
            """
            |fenvevo: $why
            |
            |  The launcher starts your Minecraft server for you, so it has to be able to
            |  find it. Put fenvevo.jar in the same folder as your server jar, or name the
            |  jar yourself:
            |
            |      java -Dfenvevo.server=my-server.jar -jar fenvevo.jar
            |
            |  Looked in: ${directory.absolutePath}
            |  If your server already runs Paper, Fabric, Forge, NeoForge or Sponge, you do
            |  not need the launcher at all — put fenvevo.jar in its plugins or mods folder.
            """.trimMargin(),
        )
    }

    /** The platform name this launcher reports. */
    const val PLATFORM = "vanilla"
}
