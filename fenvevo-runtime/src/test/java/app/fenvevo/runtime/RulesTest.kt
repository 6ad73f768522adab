/*
 * Checks small rules the runtime depends on: that Json keeps whole numbers as Long, round-trips
 * and rejects malformed text; that Admission accepts a nonce once; that Summary logs a failure
 * kind on first sight and later with a count; when AuthCommand asks for setup; how both marker
 * codecs keep and flag layer counts; and that an update notice to an older bootstrap does not
 * throw.
 */
package app.fenvevo.runtime

import app.fenvevo.api.BootstrapContext
import app.fenvevo.core.Summary
import app.fenvevo.protocol.MarkerLayerInfo
import app.fenvevo.protocol.MarkerSetInfo
import app.fenvevo.protocol.decodeMarkers
import app.fenvevo.protocol.encodeMarkers
import app.fenvevo.mc17.protocol.MarkerLayerInfo as Mc17Layer
import app.fenvevo.mc17.protocol.MarkerSetInfo as Mc17Set
import app.fenvevo.mc17.protocol.decodeMarkers as decodeMc17Markers
import app.fenvevo.mc17.protocol.encodeMarkers as encodeMc17Markers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The rules the runtime's jobs rest on. */
class RulesTest {
    @Test
    fun `json keeps whole numbers as Long and refuses malformed text`() {
        // The list mixes a decimal, an escaped string, a boolean and null, while regionX is a
        // negative whole number.
        val text = """{"operation":"region","regionX":-3,"dimension":"minecraft:overworld","nonce":"${"a".repeat(64)}","x":[2.5,"\u00e9\n\"",true,null]}"""
        val parsed = Json.parse(text) as Map<*, *>
        assertEquals(-3L, parsed["regionX"])
        assertEquals(listOf(2.5, "\u00e9\n\"", true, null), parsed["x"])
        // Writing the parsed value and parsing it again must give an equal map.
        assertEquals(parsed, Json.parse(Json.write(parsed)))
        // UploadRequest takes its integers only as Long.
        assertEquals(-3, UploadRequest.parse(text.toByteArray()).regionX)
        // In order these are: an unclosed object, a trailing comma, a leading zero, two values, a
        // missing colon, an unknown escape, and a whole number past the Long range, which must be
        // refused rather than widened.
        for (bad in listOf("{", "[1,]", "01", "1 2", "{\"a\" 1}", "\"\\x\"", "99999999999999999999")) {
            assertThrows(IllegalArgumentException::class.java) { Json.parse(bad) }
        }
    }

    @Test
    fun `admission lets a nonce in once, summary logs a kind once and then counts`() {
        val admission = Admission()
        val request = UploadRequest(mapOf("operation" to "players", "nonce" to "b".repeat(64)))
        assertTrue(admission.accept(request))
        // A new request built from the same fields still carries the same nonce, so it is refused.
        assertFalse(admission.accept(UploadRequest(request.fields)))
        assertTrue(admission.accept(UploadRequest(mapOf("operation" to "players", "nonce" to "c".repeat(64)))))

        val lines = mutableListOf<String>()
        val summary = Summary { lines += it }
        // Twelve identical failures give two lines, the first one and the one at the tenth with
        // its count; the eleventh and twelfth add nothing.
        repeat(12) { summary.add("region upload failed", "IOException") }
        // A new kind is logged on its first occurrence, whatever the earlier kind's count.
        summary.add("players upload failed", "IllegalStateException")
        assertEquals(listOf(
            "fenvevo: region upload failed (IOException)",
            "fenvevo: region upload failed (IOException); 10 times so far",
            "fenvevo: players upload failed (IllegalStateException)",
        ), lines)
    }

    @Test
    fun `setup is needed while the map has its default address, and an absent address is said`() {
        // Runnable::run runs the command's work inline, and the address comes from the lambda, so
        // each case needs no server.
        fun command(url: String?) = AuthCommand({}, Runnable::run, mapUrl = { url })
        // An address of the map-<hex> form needs setup, a named address does not, and no address
        // does not either.
        assertTrue(command("https://map-0123456789abcdef.lodeway.app/").needsSetup())
        assertFalse(command("https://castle.lodeway.app/").needsSetup())
        assertFalse(command(null).needsSetup())
        assertTrue(command(null).overview().contains("Map address is not available yet."))
    }

    @Test
    fun `a markers reply keeps every layer of a set clipped upstream, and is flagged when cut to the layer cap`() {
        // Encodes a set with the given flag and layer count, decodes it, and returns the decoded
        // truncated flag with the layer count.
        fun modern(truncated: Boolean, layers: Int) = decodeMarkers(encodeMarkers(MarkerSetInfo(1, false, truncated,
            (1..layers).map { MarkerLayerInfo("l$it", "", 0, emptyList()) }))).let { it.truncated to it.layers.size }
        fun mc17(truncated: Boolean, layers: Int) = decodeMc17Markers(encodeMc17Markers(Mc17Set(1, false, truncated,
            (1..layers).map { Mc17Layer("l$it", "", 0, emptyList()) }))).let { it.truncated to it.layers.size }
        // The same three cases run against the modern and the mc17 codec.
        for (codec in listOf(::modern, ::mc17)) {
            // A flag already set upstream survives even with few layers.
            assertEquals(true to 3, codec(true, 3))
            assertEquals(false to 256, codec(false, 256))
            // 257 layers come back as 256, with the flag set by the cut.
            assertEquals(true to 256, codec(false, 257))
        }
    }

    @Test
    fun `an older bootstrap without runtimeUpdateAvailable is passed over`() {
        val old = object : BootstrapContext {
            override fun dataDirectory() = File(".")
            override fun platform() = "bungee"
            override fun platformHandle(): Any = this
            override fun log(message: String) {}
            // Throwing NoSuchMethodError here stands for an interface that lacks this method at
            // run time.
            override fun runtimeUpdateAvailable(version: Long) = throw NoSuchMethodError("runtimeUpdateAvailable")
        }
        // There is no assertion: the test passes as long as notifyRuntimeUpdate does not let the
        // error out.
        notifyRuntimeUpdate(old, 7)
    }
}
