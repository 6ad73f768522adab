/*
 * Builds and checks a two-step signed pairing exchange: offer() produces a signed offer, answer()
 * lets a holder of one of the shared keys turn it into a signed answer naming a backend id, and
 * verifyAnswer() confirms that answer against the original offer and returns the id. Both proofs
 * are HMAC-SHA256 over the same newline-joined fields, separated by a role word and, for answers,
 * the backend id, so the two proofs differ for identical fields. Parsed payloads must be 1 to 2048
 * bytes, and any exception inside answer or verifyAnswer becomes null.
 */
package app.fenvevo.runtime

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object NetworkProof {
    private val id = Regex("[a-z0-9][a-z0-9-]{0,62}")
    private val name = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")

    fun offer(ticket: String, proxy: String, backend: String, expires: Long, key: ByteArray): ByteArray {
        // A linked map keeps this insertion order in the written JSON, and "proof" is appended
        // only after signing.
        val fields = linkedMapOf("ticket" to ticket, "proxyId" to proxy, "name" to backend, "expires" to expires)
        // Invalid input throws IllegalArgumentException here, unlike answer and verifyAnswer,
        // which return null.
        require(valid(fields))
        fields["proof"] = sign(key, "offer", fields)
        return Json.write(fields).toByteArray(Charsets.UTF_8)
    }

    fun answer(bytes: ByteArray, backendId: String, keys: List<ByteArray>, now: Long): ByteArray? = safely {
        val fields = parse(bytes)
        if (!valid(fields) || !id.matches(backendId)) return null
        val expires = (fields["expires"] as Number).toLong()
        // Offers must still be live and expire no more than three minutes ahead.
        if (expires <= now || expires - now > 180_000L) return null
        // Keys are tried in list order, and the first whose offer proof matches also signs the
        // answer, so several keys can be accepted at once; an empty list rejects every offer.
        val key = keys.firstOrNull { matches(fields["proof"], sign(it, "offer", fields)) } ?: return null
        Json.write(mapOf("ticket" to fields["ticket"], "backendId" to backendId, "proof" to sign(key, "answer", fields, backendId)))
            .toByteArray(Charsets.UTF_8)
    }

    fun verifyAnswer(offer: ByteArray, answer: ByteArray, key: ByteArray): String? = safely {
        val fields = parse(offer)
        val response = parse(answer)
        val backendId = response["backendId"] as? String ?: return null
        if (!valid(fields) || !id.matches(backendId) ||
            response["ticket"] != fields["ticket"] ||
            !matches(response["proof"], sign(key, "answer", fields, backendId))
        ) return null
        backendId
    }

    /**
     * Throws rather than returning null when the payload is malformed or has no string ticket.
     */
    fun ticket(bytes: ByteArray): String = parse(bytes)["ticket"] as String

    private fun parse(bytes: ByteArray): Map<*, *> {
        require(bytes.size in 1..2048)
        return Json.parse(String(bytes, Charsets.UTF_8)) as? Map<*, *> ?: error("invalid pairing")
    }

    private fun valid(fields: Map<*, *>) =
        (fields["ticket"] as? String)?.matches(UploadRequest.HEX) == true &&
            (fields["proxyId"] as? String)?.matches(id) == true &&
            (fields["name"] as? String)?.matches(name) == true &&
            fields["expires"] is Number

    /**
     * Answer proofs add the backend id as the final line, and keys shorter than 12 bytes are
     * refused.
     */
    private fun sign(key: ByteArray, role: String, fields: Map<*, *>, backendId: String = ""): String {
        require(key.size >= 12)
        return arrayOf("fenvevo-network-v1", role, fields["ticket"], fields["proxyId"], fields["name"],
            (fields["expires"] as Number).toLong(), backendId).joinToString("\n")
            .let { Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(it.toByteArray(Charsets.UTF_8)) }
            .toHex()
    }

    /**
     * Requires hex format first, then compares in constant time with MessageDigest.isEqual.
     */
    private fun matches(value: Any?, expected: String) =
        value is String && value.matches(UploadRequest.HEX) &&
            MessageDigest.isEqual(value.toByteArray(Charsets.US_ASCII), expected.toByteArray(Charsets.US_ASCII))

    /**
     * Because it is inline, the lambdas can return null non-locally; only Exception is caught, so
     * Errors still propagate.
     */
    private inline fun <T> safely(block: () -> T): T? = try { block() } catch (_: Exception) { null }
}
