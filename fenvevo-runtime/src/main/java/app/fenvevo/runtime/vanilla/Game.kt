package app.fenvevo.runtime.vanilla

import app.fenvevo.runtime.Json
import java.io.File
import java.nio.file.Path

/**
 * The game a vanilla-family platform runs in: which platform names are games, the running server,
 * the game folder and the Minecraft version. Each loader is reached by name, by reflection, through
 * this runtime's class loader, so nothing here compiles against any of them.
 */
object Game {
    private const val HOOK = "app.fenvevo.launcher.Hook"
    private const val FABRIC = "net.fabricmc.loader.api.FabricLoader"
    private const val FORGE = "net.minecraftforge.server.ServerLifecycleHooks"
    private const val NEOFORGE = "net.neoforged.neoforge.server.ServerLifecycleHooks"
    private const val FML = "net.minecraftforge.fml.common.FMLCommonHandler"
    private const val FML_17 = "cpw.mods.fml.common.FMLCommonHandler"
    private const val SPONGE = "org.spongepowered.api.Sponge"

    private val GAMES = setOf("vanilla", "fabric", "forge", "forge-legacy", "neoforge", "sponge", "sponge7")

    /** Whether [platform] is a Minecraft server this runtime reads as a game. */
    fun known(platform: String): Boolean = platform in GAMES

    /**
     * The running Minecraft server, or null until it exists. Sponge throws while it has none, and
     * that, like any failure to reach the loader, reads as no server yet.
     */
    fun server(platform: String): Any? =
        try {
            when (platform) {
                "vanilla" -> hook()?.getMethod("server")?.invoke(null)
                "fabric" -> classOrNull(FABRIC)?.let { it.getMethod("getGameInstance").invoke(it.getMethod("getInstance").invoke(null)) }
                "forge" -> classOrNull(FORGE)?.getMethod("getCurrentServer")?.invoke(null)
                "neoforge" -> classOrNull(NEOFORGE)?.getMethod("getCurrentServer")?.invoke(null)
                "forge-legacy" -> (classOrNull(FML) ?: classOrNull(FML_17))?.let {
                    it.getMethod("getMinecraftServerInstance").invoke(it.getMethod("instance").invoke(null))
                }
                "sponge" -> classOrNull(SPONGE)?.getMethod("server")?.invoke(null)
                "sponge7" -> classOrNull(SPONGE)?.getMethod("getServer")?.invoke(null)
                else -> null
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * The game folder: Fabric's game directory, otherwise the working directory the server runs
     * in, as the bootstrap's entry points take it. Never throws.
     */
    fun directory(platform: String): File {
        if (platform == "fabric") {
            try {
                classOrNull(FABRIC)?.let {
                    val dir = it.getMethod("getGameDir").invoke(it.getMethod("getInstance").invoke(null)) as Path
                    return dir.toFile().absoluteFile
                }
            } catch (_: Throwable) {
                // Falls through to the working directory.
            }
        }
        return File(System.getProperty("user.dir") ?: ".").absoluteFile
    }

    /**
     * The `id` in the game jar's own `version.json`, as the launcher reads it, or null where the
     * game carries none (before 1.14) or it cannot be read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun minecraftVersion(platform: String): String? =
        try {
            Game::class.java.classLoader.getResourceAsStream("version.json")?.use { stream ->
                (Json.parse(String(stream.readBytes(), Charsets.UTF_8)) as? Map<*, *>)?.get("id") as? String
            }
        } catch (_: Throwable) {
            null
        }

    /** The launcher's Hook, by name, through this runtime's loader and then each parent in turn. */
    private fun hook(): Class<*>? {
        var loader: ClassLoader? = Game::class.java.classLoader
        while (loader != null) {
            runCatching { Class.forName(HOOK, false, loader) }.getOrNull()?.let { return it }
            loader = loader.parent
        }
        return null
    }

    private fun classOrNull(name: String): Class<*>? =
        runCatching { Class.forName(name, false, Game::class.java.classLoader) }.getOrNull()
}
