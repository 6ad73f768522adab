package app.fenvevo.bootstrap

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties

/**
 * What is on disk, and which of it a runtime may be handed.
 *
 * Every JAR is checked against the hash its manifest promised before it is stored, [choose] picks the version to
 * launch, and [accept] raises a floor that [rollsBack] compares against.
 */
class RuntimeCache(dataDirectory: File) {
  val root = File(dataDirectory, "runtime").apply { mkdirs() }
  private val stateFile = File(root, "state.properties")
  private val keep = 2
  private val lock = Any()

  fun jar(version: Long): File? = jarPath(version).takeIf { it.isFile }

  /**
   * Non-numeric directories and versions without a jar are skipped. The list is newest first.
   */
  fun installed(): List<Long> =
    root.listFiles()
      ?.filter { it.isDirectory }
      ?.mapNotNull { it.name.toLongOrNull() }
      ?.filter { jarPath(it).isFile }
      ?.sortedDescending()
      ?: emptyList()

  /**
   * The version to launch: the newest one that is not one we have *booted but not settled*, so an update that crashes
   * before ever doing work walks back to what worked. If nothing else is left, the newest installed one is taken.
   */
  fun choose(): Long? {
    val installed = installed()
    if (installed.isEmpty()) return null
    val state = read()
    // Only an attempted version that never settled is dropped. With installed [5, 4, 3], attempted
    // 5 and lastGood 4, this gives [4, 3] and 4 is chosen.
    val trusted = installed.filterNot { it == state.attempted && it != state.lastGood }
    // If the attempted version is the only one installed, it is still returned.
    return trusted.firstOrNull() ?: installed.first()
  }

  /** Stores [bytes] under [version] only if they hash to what the signed manifest promised. Never half-writes a jar. */
  fun install(version: Long, bytes: ByteArray, sha256: String): File {
    val actual = Signing.sha256(bytes)
    if (!actual.equals(sha256, ignoreCase = true)) {
      throw VerificationException(
        "runtime $version hashes to $actual, not the $sha256 its manifest promised",
      )
    }
    val target = jarPath(version)
    // An identical jar already in place is reused without being rewritten.
    if (target.isFile && Signing.sha256(target.readBytes()).equals(sha256, ignoreCase = true)) {
      return target
    }
    target.parentFile?.mkdirs()
    // The temp file sits in the target's directory, so the move stays on one filesystem, which
    // ATOMIC_MOVE needs.
    val tmp = File(target.parentFile, "fenvevo-runtime.jar.part")
    tmp.writeBytes(bytes)
    // Hash what landed on disk, not what we handed over.
    val landed = Signing.sha256(tmp.readBytes())
    if (!landed.equals(sha256, ignoreCase = true)) {
      tmp.delete()
      throw VerificationException("runtime $version did not survive being written to disk")
    }
    try {
      Files.move(
        tmp.toPath(),
        target.toPath(),
        StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE,
      )
    } catch (_: IOException) {
      // This runs when an atomic move is unsupported. The replacement may then not be atomic.
      Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
    return target
  }

  /** Whether [version] is older than the highest version already accepted or settled. */
  fun rollsBack(version: Long): Boolean = version < read().highest

  fun accept(version: Long) = update { it.highest = maxOf(it.highest, version) }

  fun rememberEtag(etag: String?) = update { it.etag = etag }

  /** A runtime is about to be launched. Recorded *before* it runs, so if it dies mid-start we know who it was. */
  fun attempting(version: Long) = update { it.attempted = version }

  /** Records [version] as the last good runtime and prunes what is no longer needed. */
  fun settled(version: Long) =
    update {
      // Settling also raises the floor, so rollsBack refuses anything older than a settled
      // version.
      it.lastGood = version
      it.highest = maxOf(it.highest, version)
    }
    .also { prune(version) }

  fun lastGood(): Long = read().lastGood

  fun etag(): String? = read().etag

  /** Forgets the remembered `ETag` and nothing else. */
  fun forgetEtag() = rememberEtag(null)

  /**
   * Deletes every installed version except the newest [keep], the running one and the last good one.
   */
  private fun prune(running: Long) {
    val state = read()
    // With installed [6, 5, 4, 3], running 6 and lastGood 3, only 4 is deleted.
    val survivors = (installed().take(keep) + running + state.lastGood).toSet()
    installed().filterNot { it in survivors }.forEach { version ->
      File(root, version.toString()).deleteRecursively()
    }
  }

  private fun jarPath(version: Long) = File(File(root, version.toString()), "fenvevo-runtime.jar")

  private class State {
    var lastGood = 0L
    var attempted = 0L
    var highest = 0L
    var etag: String? = null
  }

  private fun read(): State =
    synchronized(lock) {
      val state = State()
      // A missing or unreadable file reads as all zeros and no ETag. A highest of 0 makes
      // rollsBack false for every positive version.
      if (!stateFile.isFile) return state
      val props = Properties()
      try {
        stateFile.inputStream().use { s -> props.load(s) }
      } catch (_: Exception) {
        return state
      }
      state.lastGood = props.getProperty("lastGood")?.toLongOrNull() ?: 0L
      state.attempted = props.getProperty("attempted")?.toLongOrNull() ?: 0L
      state.highest = props.getProperty("highest")?.toLongOrNull() ?: 0L
      state.etag = props.getProperty("etag")?.takeIf { it.isNotEmpty() }
      return state
    }

  private fun update(change: (State) -> Unit) {
    synchronized(lock) {
      // The read and the write share one lock, so concurrent updates on this instance never drop
      // each other's fields. Nested synchronized on the same lock is reentrant.
      val state = read().also(change)
      val props = Properties().also {
        it.setProperty("lastGood", state.lastGood.toString())
        it.setProperty("attempted", state.attempted.toString())
        it.setProperty("highest", state.highest.toString())
        // A null ETag is stored as an empty string, which read maps back to null.
        it.setProperty("etag", state.etag.orEmpty())
      }
      try {
        root.mkdirs()
        // A write failure is ignored and the change is lost.
        stateFile.outputStream().use { s -> props.store(s, "fenvevo runtime cache") }
      } catch (_: Exception) {
      }
    }
  }
}
