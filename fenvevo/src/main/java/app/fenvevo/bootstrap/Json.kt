/*
 * Converts between JSON text and plain Kotlin values. parse runs a private Reader cursor once
 * through the text by recursive descent; each reading method starts on its value's first character
 * and leaves `at` just past its end. write recurses over maps and collections into one shared
 * StringBuilder, and quote escapes every string and key. The extension functions at the end read
 * typed fields from a parsed object and throw JsonException when a field is missing or has the
 * wrong type.
 */
package app.fenvevo.bootstrap

/** Text that is not the JSON its reader expected. */
class JsonException(message: String) : Exception(message)

/**
 * Just enough JSON for release manifests. Objects read as ordered `Map<String, Any?>`, arrays as `List<Any?>`, whole
 * numbers as `Long`, fractions as `Double`; then `String`, `Boolean` and `null`.
 */
object Json {

    /** Reads one JSON value filling the whole of [text]; throws [JsonException] on anything malformed. */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        // Anything but white space after the first value is rejected, so "1 2" reads 1 and then
        // fails at index 2.
        if (reader.at < text.length) throw JsonException("unexpected '${text[reader.at]}' at ${reader.at}")
        return value
    }

    /** Writes maps, collections, strings, numbers, booleans and null as compact JSON. */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> quote(value, out)
            is Boolean, is Long, is Int, is Short, is Byte -> out.append(value)
            is Number -> {
                val d = value.toDouble()
                if (d.isNaN() || d.isInfinite()) throw JsonException("$value has no JSON form")
                out.append(d)
            }
            is Map<*, *> -> {
                out.append('{')
                // Entries are written in the map's iteration order, so a map from parse keeps its
                // key order when written again.
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    quote(k as? String ?: throw JsonException("a JSON key is a string, not $k"), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Collection<*> -> {
                out.append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(v, out)
                }
                out.append(']')
            }
            else -> throw JsonException("a ${value.javaClass.name} has no JSON form")
        }
    }

    private fun quote(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                // Other control characters are the ones JSON forbids raw.
                else -> if (c < ' ') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        /**
         * The cursor into text, shared by every reading method. parse compares it with text.length
         * to find trailing input.
         */
        var at = 0

        fun space() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun fail(what: String): Nothing = throw JsonException("$what at $at")

        fun value(): Any? {
            space()
            if (at >= text.length) fail("unexpected end")
            // Any character not matched here, including '-' and digits, goes to number, and number
            // raises the error for stray characters.
            return when (text[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun word(word: String, value: Any?): Any? {
            // Only the whole literal matches, so "tru" fails. "trueX" reads true and leaves X for
            // the caller to reject.
            if (!text.startsWith(word, at)) fail("unknown word")
            at += word.length
            return value
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            // Steps over the '{' that value already saw.
            at++
            space()
            if (text.startsWith("}", at)) return map.also { at++ }
            while (true) {
                space()
                // After a ',' a key must follow, so a trailing comma as in {"a":1,} fails here.
                if (!text.startsWith("\"", at)) fail("expected a key")
                val key = string()
                space()
                if (!text.startsWith(":", at)) fail("expected ':'")
                at++
                map[key] = value()
                space()
                when {
                    text.startsWith(",", at) -> at++
                    text.startsWith("}", at) -> return map.also { at++ }
                    else -> fail("expected ',' or '}'")
                }
            }
        }

        private fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            at++
            space()
            if (text.startsWith("]", at)) return list.also { at++ }
            while (true) {
                // [1,] fails because value sees ']', sends it to number, and number rejects it.
                list += value()
                space()
                when {
                    text.startsWith(",", at) -> at++
                    text.startsWith("]", at) -> return list.also { at++ }
                    else -> fail("expected ',' or ']'")
                }
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                if (at >= text.length) fail("unterminated string")
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    // JSON forbids raw control characters inside strings, so a literal tab between
                    // quotes fails.
                    c < ' ' -> fail("raw control character in a string")
                    c != '\\' -> out.append(c)
                    // A backslash as the last character of the text is reported as an unterminated
                    // string, not an index error.
                    at >= text.length -> fail("unterminated string")
                    else -> when (val e = text[at++]) {
                        '"', '\\', '/' -> out.append(e)
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(at, minOf(at + 4, text.length))
                            out.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("bad \\u escape"))
                            at += 4
                        }
                        else -> fail("bad escape '\\$e'")
                    }
                }
            }
        }

        private fun number(): Any {
            // matchAt anchors the match at the cursor, so only a number starting exactly here is
            // accepted.
            val match = NUMBER.matchAt(text, at) ?: fail("unexpected '${text[at]}'")
            at = match.range.last + 1
            val s = match.value
            // A whole number too big for a Long reads as a Double.
            return if (s.any { it in ".eE" }) s.toDouble() else s.toLongOrNull() ?: s.toDouble()
        }
    }

    /**
     * The number has an optional minus, no leading zeros, and digits required after '.' and in the
     * exponent. "01" matches only "0", so [01] then fails at '1', and "1." matches "1" and leaves
     * the '.' behind.
     */
    private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}

/** The string at [key]; [JsonException] when it is missing or not a string. */
fun Map<String, Any?>.str(key: String): String =
    this[key] as? String ?: throw JsonException("'$key' is missing or not a string")

/** The whole number at [key]; [JsonException] when it is missing or not a whole number. */
fun Map<String, Any?>.long(key: String): Long =
    this[key] as? Long ?: throw JsonException("'$key' is missing or not a whole number")

/** The whole number at [key] as an Int; [JsonException] also when it does not fit one. */
fun Map<String, Any?>.int(key: String): Int =
    long(key).let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else throw JsonException("'$key' is out of range") }
