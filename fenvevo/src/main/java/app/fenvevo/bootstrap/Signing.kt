package app.fenvevo.bootstrap

import app.fenvevo.crypto.P256
import java.security.MessageDigest
import java.util.Base64

internal object Signing {

    fun available(): Boolean = true

    /**
     * Checks [signature] over [message] with the pinned key named [keyId]. Throws [VerificationException] when that key is not
     * pinned or is not valid Base64.
     */
    fun verify(keys: List<TrustedKey>, keyId: String, message: ByteArray, signature: ByteArray): Boolean {
        // With duplicate ids, the first matching key in the list is used.
        val key = keys.firstOrNull { it.id == keyId } ?: throw VerificationException(
            "this release was signed by '$keyId', which is not a key this mod trusts",
        )
        val publicKey = try {
            // Bad Base64 surfaces as VerificationException, keeping one failure type for callers.
            Base64.getDecoder().decode(key.publicKey)
        } catch (_: IllegalArgumentException) {
            throw VerificationException("pinned key '$keyId' is not valid Base64")
        }
        // A signature that does not check out gives false here.
        return P256.verify(publicKey, message, signature)
    }

    fun sha256(bytes: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private const val DIGITS = "0123456789abcdef"

    fun hex(bytes: ByteArray): String {
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking undoes sign extension: byte -1 becomes 255 and prints as "ff", and 0x0a
            // prints as "0a".
            val v = b.toInt() and 0xff
            // Two lowercase hex digits per byte, high nibble first.
            out.append(DIGITS[v ushr 4]).append(DIGITS[v and 0x0f])
        }
        return out.toString()
    }
}
