package app.fenvevo.launcher

import java.net.JarURLConnection
import java.net.URL
import java.net.URLClassLoader
import java.security.CodeSource
import java.security.cert.Certificate

/**
 * Loads the game's class path, parent first, passing MinecraftServer's bytes through [instrument]
 * on the way. When instrumenting fails the original bytes load, so the server starts either way.
 */
class GameClassLoader(
    jars: Array<URL>,
    parent: ClassLoader?,
    private val instrument: (ByteArray) -> ByteArray,
) : URLClassLoader(jars, parent) {

    override fun findClass(name: String): Class<*> {
        if (name != SERVER) return super.findClass(name)
        val resource = findResource(name.replace('.', '/') + ".class") ?: throw ClassNotFoundException(name)
        val original = resource.openStream().use { it.readBytes() }
        val bytes = try {
            instrument(original)
        } catch (_: Throwable) {
            // Main has already said, at preflight, that this server runs without the map.
            original
        }
        // The class keeps the code source of the jar it came from, as the other game classes do.
        val location = (resource.openConnection() as? JarURLConnection)?.jarFileURL ?: resource
        return defineClass(name, bytes, 0, bytes.size, CodeSource(location, null as Array<Certificate>?))
    }

    private companion object {
        const val SERVER = "net.minecraft.server.MinecraftServer"
    }
}
