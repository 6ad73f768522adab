package app.fenvevo.launcher

/**
 * Where the hooked game meets Fenvevo.
 *
 * The patched MinecraftServer constructor hands each server it builds to [constructed], and the
 * runtime, which cannot link against this class, asks [server] for it by reflection. Everything is
 * public and static for that reason.
 */
object Hook {

    @Volatile
    private var running: Any? = null

    @Volatile
    private var version: String? = null

    /** The Minecraft version of the jar the launcher found, before the game is started. */
    @JvmStatic
    fun found(version: String?) {
        this.version = version
    }

    /** Called by every patched MinecraftServer constructor; the latest server wins. */
    @JvmStatic
    fun constructed(server: Any) {
        running = server
    }

    /** The running server, or null until the game has built one. */
    @JvmStatic
    fun server(): Any? = running

    /** The version [found] was given, or null when the jar did not say. */
    @JvmStatic
    fun version(): String? = version
}
