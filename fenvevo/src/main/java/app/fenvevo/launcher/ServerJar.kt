package app.fenvevo.launcher

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.jar.JarFile

/**
 * Finds the server jar and learns what it is, from the jar and nothing else.
 *
 * Two shapes of server, and they are not interchangeable.
 *
 * A BUNDLER jar carries its real server inside it, under /META-INF/versions and /META-INF/libraries,
 * and running it means unpacking that into a folder and building a classpath out of what comes out.
 *
 * A FLAT jar has the server's own classes, and net.minecraft.server.MinecraftServer in it, and java
 * runs it.
 *
 * A jar that is neither is rejected, and the reason names the server loader it carries, if any: a
 * server with a loader does not need the launcher. Put fenvevo.jar in its plugins or mods folder.
 */
object ServerJar {

    /**
     * System property naming the jar to run, absolute or relative to the folder searched. When set,
     * no other jar is looked at.
     */
    const val PROPERTY = "fenvevo.server"

    /**
     * System property naming the folder a bundler jar is unpacked into; unset means the working
     * directory.
     */
    private const val REPO_PROPERTY = "bundlerRepoDir"

    class Game(
        val jar: File,
        val mainClass: String,
        val classpath: List<File>,
        val version: String?,
        val shape: String,
    )

    sealed class Result {
        class Found(val game: Game) : Result()
        class Missing(val why: String) : Result()

        /** No jar looked at runs a server; each one comes with the reason it was passed over. */
        class Rejected(val candidates: List<NotTheGame>) : Result()
    }

    /** Looks in [directory] for the server jar; [self], the launcher's own file, is left out. */
    fun find(directory: File, self: File?): Result {
        System.getProperty(PROPERTY)?.let {
            // A relative pin resolves against the searched folder: "x.jar" becomes
            // directory/x.jar.
            val jar = File(it).let { f -> if (f.isAbsolute) f else File(directory, it) }
            if (!jar.isFile) return Result.Missing("-Dfenvevo.server names ${jar.absolutePath}, which is not a file")
            // A pin that does not work is not a reason to swap in a different one. Say so.
            return classify(jar)?.let { Result.Found(it) }
                ?: Result.Rejected(listOf(reject(jar)))
        }

        // listFiles gives null for a folder that cannot be read, which then reads as no jars
        // found.
        val candidates = (directory.listFiles { f ->
            f.isFile && f.name.endsWith(".jar")
        } ?: emptyArray())
            .filterNot { it.absoluteFile == self?.absoluteFile }
            .sortedWith(compareBy({ rank(it.name) }, { it.name }))

        if (candidates.isEmpty()) {
            return Result.Missing("there is no other .jar in ${directory.absolutePath}")
        }

        // Give back the first jar that is a game; every one passed over gets a reason.
        val rejected = mutableListOf<NotTheGame>()
        for (candidate in candidates) {
            val game = classify(candidate)
            if (game != null) return Result.Found(game)
            rejected += reject(candidate)
        }
        return Result.Rejected(rejected)
    }

    /** Not a game, and why, in words a person can read. */
    class NotTheGame(val jar: File, val reason: String)

    /** Lower sorts first: the names a server jar usually goes by come before the rest. */
    private fun rank(name: String): Int = when {
        name.equals("vanilla.jar", true) -> 0
        name.equals("server.jar", true) -> 1
        name.startsWith("minecraft_server", true) -> 2
        name.startsWith("server-", true) -> 3
        else -> 4
    }

    /** One line of why it is not the game, before anyone is asked to guess. */
    private fun reject(jar: File): NotTheGame {
        // An unreadable jar yields no loader and so the plain reason. The first matching marker
        // names the loader.
        val loader = runCatching {
            JarFile(jar).use { archive ->
                LOADER_MARKERS.firstOrNull { archive.getEntry(it.first) != null }?.second
            }
        }.getOrNull()

        val reason = unpackFailures.remove(jar)?.let { "holds a server that would not unpack: $it" }
            ?: if (loader != null) {
            "looks like $loader, not a Mojang server jar. A server with a loader does not need the " +
            "launcher: put fenvevo.jar in its plugins or mods folder instead"
        } else {
            "holds no Minecraft server"
        }
        return NotTheGame(jar, reason)
    }

    /** Why a bundler jar would not unpack, kept for [reject] to say. */
    private val unpackFailures = HashMap<File, String>()

    /** null is not a server jar, and we say nothing about why. reject is why. */
    fun classify(jar: File): Game? = runCatching {
        JarFile(jar).use { archive ->
            val manifestMain = archive.manifest?.mainAttributes?.getValue("Main-Class")

            when {
                // Checked before the class test, so a jar holding both is run as a bundler.
                archive.getEntry("META-INF/versions.list") != null ->
                    runCatching { bundler(jar, archive) }
                        .onFailure { unpackFailures[jar] = it.message?.removePrefix("fenvevo: ") ?: "$it" }
                        .getOrThrow()

                // The manifest's Main-Class wins; the server class is the fallback.
                archive.getEntry("net/minecraft/server/MinecraftServer.class") != null ->
                    Game(
                        jar = jar,
                        mainClass = manifestMain ?: "net.minecraft.server.MinecraftServer",
                        classpath = listOf(jar),
                        version = versionOf(archive),
                        shape = "flat",
                    )

                else -> null
            }
        }
    }.getOrNull()

    // -- The bundler --

    /**
     * One line of a jar's own index of what is in it, under META-INF/versions.list and
     * META-INF/libraries.list: hash, id and path, separated by tabs.
     */
    private class Row(val sha256: String, val id: String, val path: String)

    private fun bundler(jar: File, archive: JarFile): Game? {
        val versions = rows(archive, "META-INF/versions.list")
        // Only the first row of versions.list is the server; an empty list means this is not a
        // game.
        val server = versions.firstOrNull() ?: return null
        val libraries = rows(archive, "META-INF/libraries.list")
        // Without META-INF/main-class there is nothing to run, so the jar is not a game.
        val mainClass = text(archive, "META-INF/main-class")?.trim() ?: return null

        val repo = File(System.getProperty(REPO_PROPERTY, "")).absoluteFile

        // The server comes first, then the libraries in the order the jar lists them.
        val serverJar = unpack(archive, repo, "versions", server)
        // The extra slot is for the server, which stays first.
        val classpath = ArrayList<File>(libraries.size + 1).apply {
            add(serverJar)
            for (row in libraries) add(unpack(archive, repo, "libraries", row))
        }

        return Game(
            jar = jar,
            mainClass = mainClass,
            classpath = classpath,
            version = server.id,
            shape = "bundler",
        )
    }

    /** Write one of the jar's internal jars into the repository, and verify what was written. */
    private fun unpack(archive: JarFile, repo: File, kind: String, row: Row): File {
        val base = File(repo, kind)
        val target = File(base, row.path)
        // A listed path must resolve inside its kind folder and not be that folder itself; a path
        // that climbs out with ".." stops the unpack here.
        if (!target.canonicalFile.toPath().startsWith(base.canonicalFile.toPath()) ||
            target.canonicalFile == base.canonicalFile
        ) {
            error("fenvevo: ${archive.name} lists ${row.path}, which lies outside ${base.absolutePath}")
        }
        // A file already there with the listed hash is reused, so a second start does not unpack
        // again.
        if (target.isFile && sha256(target).equals(row.sha256, ignoreCase = true)) return target

        val entry = "META-INF/$kind/${row.path}"
        val source = archive.getEntry(entry)
            ?: error("fenvevo: ${archive.name} does not contain ${row.path}")

        target.parentFile?.mkdirs()

        // Write it, then read it back. The jar states the hash; an unpacked file that does not
        // match it is not something to put a server's classpath in.
        val partial = File(target.parentFile, "${target.name}.fenvevo-part")
        archive.getInputStream(source).use { input ->
            partial.outputStream().use { output -> input.copyTo(output) }
        }
        val got = sha256(partial)
        if (!got.equals(row.sha256, ignoreCase = true)) {
            partial.delete()
            error("fenvevo: ${row.path} unpacked from ${archive.name} hashes to $got, not ${row.sha256}")
        }
        // renameTo can fail, for example when the target already exists on some platforms; copying
        // over it and removing the side file ends in the same state.
        if (!partial.renameTo(target)) {
            partial.copyTo(target, overwrite = true)
            partial.delete()
        }
        return target
    }

    /** Blank lines and lines with fewer than three tab-separated fields are skipped. */
    private fun rows(archive: JarFile, path: String): List<Row> =
        (text(archive, path) ?: "")
            .lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .mapNotNull {
                val c = it.split('\t')
                // Fields past the third are ignored: "h\ti\tp\tx" gives path p.
                if (c.size < 3) null else Row(c[0], c[1], c[2])
            }
            .toList()

    private fun text(archive: JarFile, path: String): String? {
        val entry = archive.getEntry(path) ?: return null
        return archive.getInputStream(entry).use { it.reader().readText() }
    }

    private fun versionOf(archive: JarFile): String? {
        val versionJson = text(archive, "version.json") ?: return null
        // Not a JSON parse: the first quoted string after the "id" key is taken.
        val key = "\"id\""
        val at = versionJson.indexOf(key).takeIf { it >= 0 } ?: return null
        // For {"id": "abc"} this finds the quote after the colon, and the next quote closes it,
        // giving abc.
        val from = versionJson.indexOf('"', versionJson.indexOf(':', at) + 1)
        val to = versionJson.indexOf('"', from + 1)
        // A missing opening quote leaves from at -1, so nothing is returned.
        return if (from > 0 && to > from) versionJson.substring(from + 1, to) else null
    }

    private val LOADER_MARKERS = listOf(
        "org/bukkit/Bukkit.class" to "Paper, Spigot or Bukkit",
        "net/fabricmc/loader/impl/launch/knot/KnotServer.class" to "a Fabric server launcher",
        "net/minecraftforge/fml/loading/FMLLoader.class" to "MinecraftForge",
        "net/neoforged/fml/loading/FMLLoader.class" to "NeoForge",
        "org/spongepowered/vanilla/applaunch/Main.class" to "SpongeVanilla",
        "com/velocitypowered/proxy/Velocity.class" to "Velocity",
        "net/md_5/bungee/BungeeCord.class" to "BungeeCord or Waterfall",
    )

    private fun sha256(file: File): String = file.inputStream().use { sha256(it) }

    private fun sha256(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Lowercase hex; the listed hashes are compared without regard to case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
