/*
 * Converts between JSON text and plain Kotlin values. Parsing uses a recursive-descent Reader with
 * one cursor, `at`, that each method moves past whatever it consumed. value() picks a branch from
 * the first non-space character, and obj() and array() call value() again for their items, so
 * nesting depth is limited only by the call stack. Writing recurses through write, list and string
 * into one shared StringBuilder. A Reader holds state, so each parse builds its own.
 */
package app.fenvevo.runtime

/**
 * The JSON the runtime exchanges with the map service: objects as maps (keys in
 * document order), arrays as lists, whole numbers as [Long] (which
 * [UploadRequest] requires), other numbers as [Double], strings, booleans and
 * null. Malformed text fails with [IllegalArgumentException].
 */
object Json {
    /** Reads one JSON value; anything but whitespace after it is refused. */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        // Whitespace after the value is skipped first, so "1 " parses but "1 2" fails with at = 2.
        require(reader.at == text.length) { "trailing JSON at ${reader.at}" }
        return value
    }

    /** Writes maps, collections, arrays, strings, numbers, booleans and null; other values as their string. */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value)
            is Number -> {
                val number = value.toDouble()
                // NaN and the infinities have no JSON form. The double is used only for this
                // check, and the original value is what gets appended.
                require(number.isFinite()) { "JSON has no $number" }
                out.append(value)
            }
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    // Keys of any type are written as their toString in quotes, so the key 1
                    // becomes "1".
                    string(key.toString(), out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> list(value.toList(), out)
            is Array<*> -> list(value.asList(), out)
            else -> string(value.toString(), out)
        }
    }

    private fun list(items: List<*>, out: StringBuilder) {
        out.append('[')
        items.forEachIndexed { index, item ->
            if (index > 0) out.append(',')
            write(item, out)
        }
        out.append(']')
    }

    private fun string(text: String, out: StringBuilder) {
        out.append('"')
        for (c in text) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c == '\n' -> out.append("\\n")
                c == '\r' -> out.append("\\r")
                c == '\t' -> out.append("\\t")
                c < ' ' -> out.append("\\u%04x".format(c.code))
                else -> out.append(c)
            }
        }
        out.append('"')
    }

    private class Reader(private val text: String) {
        /**
         * Index of the next unread character. After value() returns, it sits just past that value.
         */
        var at = 0

        fun space() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun value(): Any? {
            space()
            require(at < text.length) { "JSON ends early" }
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

        private fun obj(): Map<String, Any?> {
            val out = LinkedHashMap<String, Any?>()
            at++
            space()
            // An empty object returns here. Otherwise every comma must be followed by another key,
            // so {"a":1,} fails with "JSON key expected".
            if (take('}')) return out
            do {
                space()
                require(at < text.length && text[at] == '"') { "JSON key expected at $at" }
                val key = string()
                space()
                require(take(':')) { "':' expected at $at" }
                // A repeated key overwrites the earlier value but keeps the first key's position
                // in the LinkedHashMap.
                out[key] = value()
                space()
            } while (take(','))
            require(take('}')) { "'}' expected at $at" }
            return out
        }

        private fun array(): List<Any?> {
            val out = ArrayList<Any?>()
            at++
            space()
            if (take(']')) return out
            do {
                // value() skips its own leading space. In [1,] it sees ']' and falls through to
                // number(), which fails.
                out += value()
                space()
            } while (take(','))
            require(take(']')) { "']' expected at $at" }
            return out
        }

        private fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                require(at < text.length) { "unterminated JSON string" }
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        require(at < text.length) { "unterminated JSON string" }
                        when (val escape = text[at++]) {
                            '"', '\\', '/' -> out.append(escape)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // Exactly four hex digits are read, so "00e9" gives 233. A
                                // surrogate pair arrives as two escapes, and each half is appended
                                // on its own.
                                require(at + 4 <= text.length) { "short \\u escape" }
                                out.append(text.substring(at, at + 4).toIntOrNull(16)?.toChar()
                                    ?: throw IllegalArgumentException("bad \\u escape"))
                                at += 4
                            }
                            else -> throw IllegalArgumentException("bad escape \\$escape")
                        }
                    }
                    // Raw characters below space must arrive escaped.
                    c < ' ' -> throw IllegalArgumentException("control character in JSON string")
                    else -> out.append(c)
                }
            }
        }

        private fun number(): Any {
            val match = NUMBER.matchAt(text, at) ?: throw IllegalArgumentException("JSON value expected at $at")
            // matchAt anchors the match at the cursor. For "-0.5e3", group 1 is ".5" and group 2
            // is "e3", so the result is the Double -500.0.
            at = match.range.last + 1
            // Whole numbers stay exact as Long; one too large for a Long is refused rather than rounded.
            return if (match.groupValues[1].isEmpty() && match.groupValues[2].isEmpty()) {
                match.value.toLongOrNull() ?: throw IllegalArgumentException("JSON integer out of range")
            } else {
                match.value.toDouble()
            }
        }

        private fun word(word: String, value: Any?): Any? {
            // Only the prefix is checked, so in "truex" the stray letters are refused by whatever
            // reads next, such as the trailing check in parse.
            require(text.startsWith(word, at)) { "JSON value expected at $at" }
            at += word.length
            return value
        }

        /**
         * The cursor moves only when the expected character is present.
         */
        private fun take(c: Char): Boolean = (at < text.length && text[at] == c).also { if (it) at++ }
    }

    /**
     * A leading zero matches alone, so in "01" only the 0 is read and the 1 is refused by the next
     * check.
     */
    private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
