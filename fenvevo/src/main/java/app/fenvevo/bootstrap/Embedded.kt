package app.fenvevo.bootstrap

import java.util.Properties

/**
 * The runtime carried inside this bootstrap's jar: its version, its SHA-256 and its bytes.
 */
internal class Embedded(
    val version: Long,
    val sha256: String,
    val bytes: ByteArray,
) {
    companion object {
        private const val PROPERTIES = "app/fenvevo/bootstrap/embedded/runtime.properties"
        private const val JAR = "app/fenvevo/bootstrap/embedded/fenvevo-runtime.jar"

        /**
         * Reads the embedded runtime through [loader], which has to see this bootstrap's own resources.
         *
         * @return null when the properties, their version or digest, or the jar itself is missing.
         */
        fun load(loader: ClassLoader): Embedded? {
            val properties = Properties()
            // `use` closes the stream. Only a missing resource returns null here, since `load`
            // yields Unit.
            loader.getResourceAsStream(PROPERTIES)?.use { properties.load(it) } ?: return null
            // A version that is not a whole number counts as missing.
            val version = properties.getProperty("version")?.toLongOrNull() ?: return null
            val sha = properties.getProperty("sha256") ?: return null
            // The jar is bounded at 32 MiB, which is 33,554,432 bytes.
            val bytes = loader.getResourceAsStream(JAR)?.use { read(it, ReleaseManifest.MAX_JAR_BYTES) } ?: return null
            return Embedded(version, sha, bytes)
        }
    }
}
