/*
 * Builds and checks a two-step HMAC-SHA256 pairing handshake between a proxy and a backend. offer
 * serializes ticket, proxy id, backend name and expiry, then adds a proof signed under the role
 * "offer". answer parses that offer, checks its shape and expiry window, finds which of several
 * keys produced the proof, and returns a reply that binds the backend id under the role "answer".
 * verifyAnswer lets the offering side recheck that reply against the original offer bytes.
 */
package app.fenvevo.mc17.runtime

import app.fenvevo.runtime.Json
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object NetworkProof {
    private val id = Regex("[a-z0-9][a-z0-9-]{0,62}")
    private val name = Regex("[A-Za-z0-9][A-Za-z0-9_-]{0,63}")

    fun offer(ticket: String, proxy: String, backend: String, expires: Long, key: ByteArray): ByteArray {
        val fields = linkedMapOf<String, Any>("ticket" to ticket, "proxyId" to proxy, "name" to backend, "expires" to expires)
        require(valid(fields))
        // sign reads only the four named fields, so the proof is never part of its own message.
        fields["proof"] = sign(key, "offer", fields)
        return Json.write(fields).toByteArray()
    }
    /**
     * safely turns any exception from size checks, JSON parsing or casts into null.
     */
    fun answer(bytes: ByteArray, backendId: String, keys: List<ByteArray>, now: Long): ByteArray? = safely {
        val fields = parse(bytes)
        if (!valid(fields) || !backendId.matches(id)) return null
        val expiry = (fields["expires"] as Number).toLong()
        // Accepts only expiries strictly after now and at most 180000 ms ahead; with now=1000,
        // expires=181000 passes and 181001 fails.
        if (expiry <= now || expiry - now > 180_000L) return null
        // Keys are tried in order, and the first whose offer proof matches is reused to sign the
        // answer.
        val key = keys.firstOrNull { matches(fields["proof"], sign(it, "offer", fields)) } ?: return null
        Json.write(mapOf("ticket" to fields["ticket"], "backendId" to backendId, "proof" to sign(key, "answer", fields, backendId)))
            .toByteArray()
    }
    fun verifyAnswer(offer: ByteArray, answer: ByteArray, key: ByteArray): String? = safely {
        val fields = parse(offer)
        val response = parse(answer)
        val backendId = response["backendId"] as? String ?: return null
        // The ticket equality ties the answer to this exact offer.
        if (valid(fields) && backendId.matches(id) && response["ticket"] == fields["ticket"] &&
            matches(response["proof"], sign(key, "answer", fields, backendId))) backendId else null
    }
    /**
     * Not wrapped in safely, so malformed input throws instead of returning null.
     */
    fun ticket(bytes: ByteArray): String = parse(bytes)["ticket"] as String

    private fun parse(bytes: ByteArray): Map<*, *> {
        // Empty input or input over 2048 bytes fails require.
        require(bytes.size in 1..2048)
        return Json.parse(String(bytes)) as? Map<*, *> ?: error("invalid pairing")
    }

    private fun valid(fields: Map<*, *>): Boolean {
        val ticket = fields["ticket"] as? String; val proxyId = fields["proxyId"] as? String
        val backend = fields["name"] as? String
        return ticket != null && ticket.matches(UploadRequest.HEX) &&
            proxyId != null && proxyId.matches(id) && backend != null && backend.matches(name) &&
            fields["expires"] is Number
    }

    private fun sign(key: ByteArray, role: String, fields: Map<*, *>, backendId: String = ""): String {
        // Keys shorter than 12 bytes are rejected.
        require(key.size >= 12)
        // The fixed prefix and the role make offer and answer proofs over the same fields differ;
        // an offer signs an empty backendId.
        val message = listOf("fenvevo-network-v1", role, fields["ticket"], fields["proxyId"],
            fields["name"], (fields["expires"] as Number).toLong(), backendId).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message.toByteArray()).toHex()
    }
    /**
     * MessageDigest.isEqual compares the bytes without stopping at the first mismatch.
     */
    private fun matches(value: Any?, expected: String): Boolean = value is String &&
        value.matches(UploadRequest.HEX) &&
        MessageDigest.isEqual(value.toByteArray(Charsets.US_ASCII), expected.toByteArray(Charsets.US_ASCII))
    private inline fun <T> safely(block: () -> T): T? = try { block() } catch (_: Exception) { null }
}
