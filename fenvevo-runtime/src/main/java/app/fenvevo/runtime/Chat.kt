package app.fenvevo.runtime

/** Builds Fenvevo's in-game chat: a coloured bold "Lw" prefix, quiet detail, and bright values. */
object Chat {
    private const val S = '\u00A7'

    /** A bold "Lw" tag in the given colour, followed by a grey body. */
    private fun tagged(colour: Char, body: String) = "${S}$colour${S}lLw ${S}7$body"

    /** Primary status lines. */
    fun info(body: String) = tagged('b', body)

    /** Positive outcomes. */
    fun success(body: String) = tagged('a', body)

    /** Attention without failure. */
    fun warn(body: String) = tagged('e', body)

    /** Failures. */
    fun error(body: String) = tagged('c', body)

    /** An indented, entirely grey secondary line. */
    fun detail(body: String) = "  ${S}7$body"

    /** Shading that lifts a player name or chosen tag, then restores the quiet base. */
    fun bright(text: String) = "${S}f$text${S}7"

    /**
     * Splits a server message into runs of text, formatting codes included, and URL segments.
     * Each URL segment is prefixed with the colour and formats in effect where it starts.
     */
    fun segments(message: String): List<Segment> {
        val out = mutableListOf<Segment>()
        var colour = ""
        val formats = mutableSetOf<Char>()
        val run = StringBuilder()
        var i = 0
        /** The colour and format codes currently in effect. */
        fun active() = colour + formats.joinToString("") { "$S$it" }
        /** Moves the accumulated text run into [out]. */
        fun flush() {
            if (run.isNotEmpty()) out += Segment(run.toString(), null)
            run.setLength(0)
        }
        while (i < message.length) {
            val code = message[i]
            // A '§' at the very end has no code character, so it stays as plain text.
            if (code == S && i + 1 < message.length) {
                val key = message[i + 1].lowercaseChar()
                // A colour, 'r', or any unrecognised key clears stacked formats. Format keys add
                // to the current colour.
                when {
                    key == 'r' -> { colour = ""; formats.clear() }
                    key in FORMATS -> formats += key
                    else -> { colour = "$S$key"; formats.clear() }
                }
                // The code pair stays in the text run, so that run still renders with its styling.
                run.append(code).append(message[i + 1]); i += 2; continue
            }
            val url = urlAt(message, i)
            // The url field keeps the bare address. The text carries the active codes so the link
            // keeps its styling when shown alone.
            if (url != null) { flush(); out += Segment(active() + url, url); i += url.length; continue }
            run.append(code); i++
        }
        flush()
        // The list is empty only for an empty message, which then becomes one empty segment.
        return out.ifEmpty { listOf(Segment(message, null)) }
    }

    /** The http(s) URL opening at [at], trimmed of the punctuation that closes a sentence. */
    private fun urlAt(message: String, at: Int): String? {
        val scheme = when {
            message.startsWith("https://", at) -> 8
            message.startsWith("http://", at) -> 7
            else -> return null
        }
        var end = at + scheme
        while (end < message.length && message[end] !in "\t\n \"<>§") end++
        while (end > at + scheme && message[end - 1] in TRAILING) end--
        return message.substring(at, end).takeIf { it.length > at + scheme - at }
    }

    /** Format codes that stack on the current colour instead of resetting it. */
    private val FORMATS = setOf('k', 'l', 'm', 'n', 'o')

    /** Sentence punctuation trimmed from the end of a URL. */
    private val TRAILING = setOf('.', ',', ';', ':', '!', '?', ')')

    /** One stretch of a chat message, with its URL when it is a link. */
    class Segment(val text: String, val url: String?)

    /** The plain text of [text], with every formatting code removed; returned untouched when it has none. */
    fun plain(text: String): String {
        if (text.indexOf(S) < 0) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Skips '§' and the character after it. A trailing '§' just ends the loop.
            if (text[i] == S) { i += 2; continue }
            out.append(text[i]); i++
        }
        return out.toString()
    }
}
