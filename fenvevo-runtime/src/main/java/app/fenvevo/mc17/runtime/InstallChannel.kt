package app.fenvevo.mc17.runtime

import java.util.Properties

// The install's release channel, read from a bundled resource. Absent or
// malformed values yield the empty string.
internal object InstallChannel {
    /**
     * Read once on first access and cached for the life of the class.
     */
    val name: String by lazy { from(InstallChannel::class.java.classLoader) }

    // Never throws: a missing resource or any read failure yields "".
    internal fun from(loader: ClassLoader?): String = try {
        // Accepted only if the trimmed value is 1 to 32 lowercase ASCII letters; "Beta" or "rc-1"
        // yields "".
        loader?.getResourceAsStream(CHANNEL_RESOURCE)?.use { stream ->
            Properties().apply { load(stream) }
                .getProperty("channel")?.trim()
                ?.takeIf { it.length in 1..MAX_LENGTH && it.all { c -> c in 'a'..'z' } }
        } ?: ""
    } catch (_: Throwable) {
        ""
    }

    const val CHANNEL_RESOURCE =
        "app/fenvevo/bootstrap/embedded/channel.properties"
    private const val MAX_LENGTH = 32
}
