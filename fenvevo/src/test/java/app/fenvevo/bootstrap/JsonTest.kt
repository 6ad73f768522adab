/*
 * Round-trips a JSON document through Json.parse and Json.write, checking that integers come back
 * as Long, other numbers as Double, object keys in source order, and that the typed getters refuse
 * what does not fit.
 */
package app.fenvevo.bootstrap

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JsonTest {
    @Test
    fun `reads and writes JSON, refusing malformed text and missing or mistyped fields`() {
        val text = """{"b":[1,-2.5,1e2,true,null],"a":"q\"\\\u00e9\n","n":{}}"""
        val value = Json.parse(" $text ")
        assertEquals(mapOf("b" to listOf(1L, -2.5, 100.0, true, null), "a" to "q\"\\é\n", "n" to emptyMap<String, Any?>()), value)
        assertEquals(listOf("b", "a", "n"), (value as Map<*, *>).keys.toList())
        assertEquals(value, Json.parse(Json.write(value)))

        // Each text is malformed in one way: empty, unclosed, trailing comma, missing colon,
        // leading zero, bad escape, cut-off literal, trailing data, raw newline inside a string.
        listOf("", "{", "[1,]", "{\"a\" 1}", "01", "\"\\x\"", "tru", "{} x", "\"a\nb\"").forEach {
            assertThrows<JsonException>(it) { Json.parse(it) }
        }
        val map = mapOf("s" to "x", "n" to 3L, "big" to (1L shl 40))
        assertEquals(3, map.int("n"))
        // The getters throw for a wrong type, a missing key, or a Long beyond Int range (1 shl 40
        // is 1,099,511,627,776).
        listOf({ map.str("n") }, { map.long("s") }, { map.long("missing") }, { map.int("big") }).forEach {
            assertThrows<JsonException> { it() }
        }
    }
}
