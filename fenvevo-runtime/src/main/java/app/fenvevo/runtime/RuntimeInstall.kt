/*
 * Loads this node's identity from a properties file, or creates one with a 32-byte random nonce
 * and records whether older runtime data sits beside it. The nonce is checked on every load, and
 * any stored credential is checked against the server ID and key patterns. ensure registers at
 * most once, passing the nonce, then stores the returned ID and key; credential() formats them as
 * a bearer token. ensure and migrationComplete put the in-memory values back if saving fails, so
 * memory never gets ahead of the file.
 */
package app.fenvevo.runtime

import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.Properties

/**
 * This node's install identity, kept in `runtime-install.properties`: a random
 * nonce and, once registered, the server ID and key. A fresh install next to
 * older runtime data is flagged as needing migration.
 */
internal class RuntimeInstall(private val directory: File) {
    private val file = File(directory, "runtime-install.properties")
    private val values = Properties()

    init {
        directory.mkdirs()
        if (file.exists()) FileInputStream(file).use(values::load)
        else {
            val nonce = ByteArray(32).also { SecureRandom().nextBytes(it) }
            values.setProperty("nonce", nonce.toHex())
            // Directory names that do not parse as numbers become Long.MAX_VALUE and never count;
            // a missing runtime directory makes listFiles return null, which compares as false.
            val existing = File(directory, "identity").exists() || File(directory, "runtime").listFiles()?.any {
                it.isDirectory && (it.name.toLongOrNull() ?: Long.MAX_VALUE) < 1_267L
            } == true
            if (existing) values.setProperty("migrationPending", "true")
            save()
        }
        // Runs for loaded files too, so a file with a corrupted nonce makes construction throw.
        require(UploadRequest.HEX.matches(values.getProperty("nonce", ""))) { "invalid install identity" }
        if (values.containsKey("serverId") || values.containsKey("key")) {
            validate(values.getProperty("serverId", ""), values.getProperty("key", ""))
        }
    }

    @Synchronized fun credential(): String = if (!values.containsKey("serverId")) "" else {
        "Bearer ${values.getProperty("serverId")}:${values.getProperty("key")}"
    }

    @Synchronized fun id(): String = values.getProperty("serverId", "")

    @Synchronized fun ensure(register: (nonce: String) -> Map<*, *>): String {
        // Once an ID is stored, register is never called again.
        if (id().length > 0) return id()
        val data = register(values.getProperty("nonce"))
        val id = data["serverId"] as? String ?: error("missing server ID")
        val key = data["key"] as? String ?: error("missing install key")
        validate(id, key)
        values.setProperty("serverId", id)
        values.setProperty("key", key)
        // Dropping the unsaved credential keeps id() empty, so a later ensure retries the
        // registration.
        try {
            save()
        } catch (e: Exception) {
            values.remove("serverId")
            values.remove("key")
            throw e
        }
        return id
    }

    @Synchronized fun needsMigration(): Boolean = values.getProperty("migrationPending") == "true"

    @Synchronized fun migrationComplete() {
        values.remove("migrationPending")
        try {
            save()
        } catch (e: Exception) {
            values.setProperty("migrationPending", "true")
            throw e
        }
    }

    private fun validate(id: String, key: String) {
        require(id.matches(Regex("[a-z0-9][a-z0-9-]{0,62}")) && UploadRequest.HEX.matches(key)) { "invalid install credential" }
    }

    private fun save() {
        // The temp file is owner-only where POSIX attributes are supported; elsewhere it gets
        // default permissions.
        val temp = try {
            Files.createTempFile(directory.toPath(), ".runtime-install-", ".tmp", PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")))
        } catch (e: UnsupportedOperationException) {
            Files.createTempFile(directory.toPath(), ".runtime-install-", ".tmp")
        }
        try {
            temp.toFile().outputStream().use {
                values.store(it, "Fenvevo install credential: keep private")
                it.fd.sync()
            }
            // Syncing and then atomically renaming means the real file is always either the old
            // version or the complete new one. After a successful move the temp path is gone, and
            // finally removes it only when the write or move failed.
            Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
