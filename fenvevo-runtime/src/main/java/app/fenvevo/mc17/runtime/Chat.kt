package app.fenvevo.mc17.runtime

/**
 * Section-coded chat line: a bold "Lw" tag whose colour marks the message's severity, then grey
 * body copy. [bright] is kept for the occasional single term that must draw the eye.
 */
internal object Chat {
    private const val S = '§'
    private val FORMATS = setOf('k', 'l', 'm', 'n', 'o') // active until a colour or §r
    private val TRAILING = setOf('.', ',', ';', ':', '!', '?', ')') // prose around a URL, not in it

    private fun tagged(
        colour: Char,
        body: String,
    ) = "$S$colour${S}lLw ${S}7$body"

    fun info(body: String) = tagged('b', body)

    fun success(body: String) = tagged('a', body)

    /** Yellow tag. */
    fun warn(body: String) = tagged('e', body)

    fun error(body: String) = tagged('c', body)

    /** Continuation line under a headline: grey body, no tag. */
    fun detail(body: String) = "  ${S}7$body"

    /**
     * Switches to white for the term, then back to the grey body colour.
     */
    fun bright(text: String) = "$S" + "f" + text + "$S" + "7"

    /**
     * Split a section-coded [message] into colour-carrying runs, extracting each http(s):// URL
     * as a clickable token prefixed with the active colour and formats.
     */
    fun segments(message: String): List<Segment> {
        val out = mutableListOf<Segment>()
        var colour = ""
        val formats = LinkedHashSet<Char>()
        val run = StringBuilder()
        fun flush() {
            // Empty runs are dropped, so adjacent links or a leading link add no blank segments.
            if (run.isNotEmpty()) out.add(Segment(run.toString(), null))
            run.setLength(0)
        }
        var i = 0
        while (i < message.length) {
            val here = message[i]
            // A lone § at the very end is not a code; it falls through and is kept as text.
            if (here == S && i + 1 < message.length) {
                val code = message[i + 1].lowercaseChar()
                if (code == 'r') {
                    colour = ""
                    formats.clear()
                } else if (code in FORMATS) {
                    formats.add(code)
                } else {
                    // Any other code character, known or not, is treated as a colour.
                    colour = "$S$code" // a colour resets accumulated formats
                    formats.clear()
                }
                // Codes stay in the plain run so its text renders with them.
                run.append(here).append(message[i + 1])
                i += 2
                continue
            }
            val link = urlAt(message, i)
            if (link != null) {
                flush()
                // The link is split from the run holding the codes, so it carries the active
                // colour and formats as a prefix.
                out.add(Segment(active(colour, formats) + link, link))
                i += link.length
            } else {
                run.append(here)
                i++
            }
        }
        flush()
        // An empty message yields one empty segment rather than an empty list.
        return out.ifEmpty { listOf(Segment(message, null)) }
    }

    /** The cleaned URL starting at [at] ending at §, whitespace, a quote, or angle, or null. */
    private fun urlAt(
        message: String,
        at: Int,
    ): String? {
        val scheme = if (message.startsWith("https://", at)) 8 else if (message.startsWith("http://", at)) 7 else return null
        var end = at + scheme
        while (end < message.length && message[end] != S && message[end] != ' ' &&
            message[end] != '\t' && message[end] != '\n' &&
            message[end] != '"' && message[end] != '<' && message[end] != '>'
        ) {
            end++
        }
        // Trailing prose punctuation is trimmed, so a URL followed by ")." loses both characters;
        // a bare scheme gives null.
        while (end > at + scheme && message[end - 1] in TRAILING) end--
        return if (end > at + scheme) message.substring(at, end) else null
    }

    /** Strip every §code. */
    fun plain(text: String): String {
        if ('§' !in text) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Skips § and the character after it; a § in last place simply ends the loop.
            if (text[i] == '§') i += 2 else out.append(text[i++])
        }
        return out.toString()
    }

    private fun active(
        colour: String,
        formats: Set<Char>,
    ): String = buildString {
        append(colour)
        for (code in formats) append('§').append(code)
    }

    /** One run of a colour-coded chat line; [url] is non-null on the clickable link tokens. */
    class Segment(
        val text: String,
        val url: String?,
    )
}
