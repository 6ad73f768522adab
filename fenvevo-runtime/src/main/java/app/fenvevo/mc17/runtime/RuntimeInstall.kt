/*
 * Keeps a per-directory install identity in runtime-install.properties: a random nonce created on
 * first run, and a serverId and key credential obtained once through a caller-supplied register
 * function. The constructor loads or creates the file and validates it, ensure registers and
 * persists the credential, and credential turns it into a Bearer header. Public methods
 * synchronize on the instance, and every write goes through a synced temp file that is atomically
 * moved into place.
 */
package app.fenvevo.mc17.runtime

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Properties

class RuntimeInstall(private val directory: File) {
    private val file = File(directory, "runtime-install.properties")
    private val values = Properties()

    init {
        directory.mkdirs()
        if (file.exists()) {
            FileInputStream(file).use { values.load(it) }
        } else {
            // 32 random bytes, hex-encoded to 64 characters.
            val nonce = ByteArray(32).also(SecureRandom()::nextBytes).toHex()
            values.setProperty("nonce", nonce)
            // Only a new install can be marked for migration: an old identity file, or a runtime
            // subdirectory whose numeric name is below 1267. Non-numeric names become
            // Long.MAX_VALUE and never match, and a missing runtime directory gives null, which
            // fails the == true test.
            if (File(directory, "identity").exists() ||
                File(directory, "runtime").listFiles()?.any {
                    it.isDirectory && (it.name.toLongOrNull() ?: Long.MAX_VALUE) < 1267
                } == true) values.setProperty("migrationPending", "true")
            save()
        }
        require(UploadRequest.HEX.matches(values.getProperty("nonce", ""))) { "invalid install identity" }
        // If either value is present, both are validated, so a serverId saved without a key fails
        // construction.
        if (values.containsKey("serverId") || values.containsKey("key"))
            validate(values.getProperty("serverId", ""), values.getProperty("key", ""))
    }

    @Synchronized fun credential(): String =
        if (values.containsKey("serverId")) "Bearer ${values.getProperty("serverId")}:${values.getProperty("key")}" else ""
    @Synchronized fun id(): String = values.getProperty("serverId", "")
    @Synchronized fun ensure(register: (String) -> Map<*, *>): String {
        if (id().isNotEmpty()) return id()
        val result = register(values.getProperty("nonce"))
        val id = result["serverId"] as? String ?: error("missing server ID")
        val key = result["key"] as? String ?: error("missing install key")
        validate(id, key)
        values.setProperty("serverId", id); values.setProperty("key", key)
        // Rolls back the in-memory credential so that a failed save leaves the instance
        // unregistered, and the next ensure calls register again.
        try { save() } catch (e: Exception) { values.remove("serverId"); values.remove("key"); throw e }
        return id
    }

    @Synchronized fun needsMigration(): Boolean = values.getProperty("migrationPending") == "true"
    @Synchronized fun migrationComplete() {
        values.remove("migrationPending")
        // Restores the flag on a failed save, so memory matches the file that is still on disk.
        try { save() } catch (e: Exception) { values.setProperty("migrationPending", "true"); throw e }
    }

    private fun validate(id: String, key: String) {
        // The ID must start with a lowercase letter or digit, followed by up to 62 lowercase
        // letters, digits or hyphens, for at most 63 characters.
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,62}")) && UploadRequest.HEX.matches(key)) { "invalid install credential" }
    }

    private fun save() {
        val dir = directory.toPath(); val temp = try {
            // Creates the temp file with owner-only permissions where POSIX attributes are
            // supported, and falls back to default permissions otherwise.
            Files.createTempFile(dir, ".runtime-install-", ".tmp", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } catch (_: UnsupportedOperationException) { Files.createTempFile(directory.toPath(), ".runtime-install-", ".tmp") }
        try {
            // Syncing before the move means the renamed file is already complete on disk.
            FileOutputStream(temp.toFile()).use { values.store(it, "Fenvevo install credential: keep private"); it.fd.sync() }
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temp) }
    }
}
