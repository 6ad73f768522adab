/*
 * Turns release manifest JSON into a checked ReleaseManifest and back into JSON bytes. parse
 * decodes the bytes as UTF-8, requires a JSON object, and reads every field into a manifest. Only
 * after that does it reject the manifest unless its schema, version, size, hash and path all pass.
 * keyIdOf reads the keyId alone and runs none of those checks. render writes the same ten fields
 * back through Json.
 */
package app.fenvevo.bootstrap

/**
 * The signed description of one runtime release. The JAR's own bytes are authenticated by [sha256] inside it.
 */
class ReleaseManifest(
  val schema: Int,
  val version: Long,
  val name: String,
  val apiVersion: Int,
  val path: String,
  val size: Long,
  val sha256: String,
  val keyId: String,
  val releasedAt: String,
  val minBootstrapVersion: Int,
) {
  override fun toString(): String = "$name (version $version, api $apiVersion)"

  companion object {
    const val SCHEMA: Int = 1

    /** The largest runtime JAR a manifest may announce. */
    const val MAX_JAR_BYTES: Long = 32L * 1024 * 1024

    /**
     * Matches exactly 64 lowercase hex digits. parse lowercases sha256 first, so an uppercase hash
     * still passes.
     */
    private val HEX64 = Regex("^[0-9a-f]{64}$")
    /**
     * Allows 1 to 121 characters: a letter or digit first, then letters, digits, dot, underscore,
     * slash or hyphen. A leading slash or dot is refused.
     */
    private val PATH = Regex("^[A-Za-z0-9][A-Za-z0-9._/-]{0,120}$")

    /** Reads a manifest and rejects one whose schema, version, size, hash or path is not plausible. */
    fun parse(bytes: ByteArray): ReleaseManifest {
      @Suppress("UNCHECKED_CAST")
      val root =
        Json.parse(String(bytes, Charsets.UTF_8)) as? Map<String, Any?>
          ?: throw JsonException("a manifest is a JSON object")
      val manifest =
        ReleaseManifest(
          schema = root.int("schema"),
          version = root.long("version"),
          name = root.str("name"),
          apiVersion = root.int("apiVersion"),
          path = root.str("path"),
          size = root.long("size"),
          sha256 = root.str("sha256").lowercase(),
          keyId = root.str("keyId"),
          releasedAt = root.str("releasedAt"),
          minBootstrapVersion = root.int("minBootstrapVersion"),
        )

      if (manifest.schema != SCHEMA) throw JsonException("manifest schema ${manifest.schema} is not $SCHEMA")
      if (manifest.version <= 0) throw JsonException("version must be positive")
      // The size must be between 1 and 33554432 bytes (32 MiB). Zero, negatives and 33554433 all
      // fail.
      if (manifest.size !in 1..MAX_JAR_BYTES) throw JsonException("implausible jar size")
      if (!manifest.sha256.matches(HEX64)) throw JsonException("sha256 is not 64 hex characters")
      // PATH accepts dots and slashes, so ".." and "//" are barred separately. For example,
      // "a/../b" matches PATH but is rejected here.
      if (!(manifest.path.matches(PATH) && ".." !in manifest.path && "//" !in manifest.path)) {
        throw JsonException("'${manifest.path}' is not a release path")
      }
      return manifest
    }

    /**
     * The [keyId] a [bytes] manifest names, read without any of the checks [parse] applies.
     */
    fun keyIdOf(bytes: ByteArray): String {
      @Suppress("UNCHECKED_CAST")
      val root =
        Json.parse(String(bytes, Charsets.UTF_8)) as? Map<String, Any?>
          ?: throw JsonException("a manifest is a JSON object")
      return root.str("keyId")
    }

    /**
     * The Int fields are widened to Long before writing. sha256 is written as stored, which is
     * lowercase when the manifest came from parse.
     */
    fun render(manifest: ReleaseManifest): ByteArray =
      Json
        .write(
          mapOf(
            "schema" to manifest.schema.toLong(),
            "version" to manifest.version,
            "name" to manifest.name,
            "apiVersion" to manifest.apiVersion.toLong(),
            "path" to manifest.path,
            "size" to manifest.size,
            "sha256" to manifest.sha256,
            "keyId" to manifest.keyId,
            "releasedAt" to manifest.releasedAt,
            "minBootstrapVersion" to manifest.minBootstrapVersion.toLong(),
          ),
        ).toByteArray(Charsets.UTF_8)
  }
}
