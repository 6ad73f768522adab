package app.fenvevo.compat.dynmap;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** dynmap marker descriptions are HTML; {@code api.map} stores plain multi-line text. */
final class Html {

    /** Tags that end a line, where they open as where they close. */
    private static final Set<String> BLOCKS = Set.of(
            "p", "div", "li", "ul", "ol", "dl", "dt", "dd", "tr", "table", "hr", "pre", "blockquote",
            "h1", "h2", "h3", "h4", "h5", "h6");

    private static final Map<String, String> ENTITIES = Map.of(
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ");

    private Html() { }

    /**
     * The text of an HTML description: a line break for each {@code <br>} and at each block's
     * edge, every other tag dropped, runs of white space as one space, entities decoded. Text
     * without tags is plain text and stays as it is, bar its entities; null gives "".
     */
    static String toText(String html) {
        if (html == null) return "";
        boolean markup = hasTag(html);
        if (!markup && html.indexOf('&') < 0) return html;
        StringBuilder out = new StringBuilder(html.length());
        boolean space = false; // a run of white space waits to be written as one space
        int i = 0;
        while (i < html.length()) {
            char c = html.charAt(i);
            if (markup && c == '<' && tagAt(html, i)) {
                boolean comment = html.startsWith("<!--", i);
                int end = comment ? html.indexOf("-->", i + 4) : html.indexOf('>', i);
                if (end < 0) end = html.length();
                String name = name(html, i + 1, end);
                if (name.equals("br")) {
                    out.append('\n');
                    space = false;
                } else if (BLOCKS.contains(name)) {
                    if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
                    space = false;
                }
                i = comment ? Math.min(end + 3, html.length()) : end + 1;
                continue;
            }
            if (markup && Character.isWhitespace(c)) {
                space = true;
                i++;
                continue;
            }
            // A space is written only before text, and never at the start of a line.
            if (space && out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append(' ');
            space = false;
            if (c == '&') {
                int semi = html.indexOf(';', i);
                String decoded = semi > i + 1 && semi - i <= 10 ? entity(html.substring(i + 1, semi)) : null;
                if (decoded != null) {
                    out.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        if (!markup) return out.toString();
        // Line breaks from the first or last tags leave no empty lines at either end.
        int start = 0;
        int end = out.length();
        while (start < end && out.charAt(start) == '\n') start++;
        while (end > start && out.charAt(end - 1) == '\n') end--;
        return out.substring(start, end);
    }

    /** Whether the text holds a tag: {@code <} before a letter, {@code /} or {@code !}, closed by {@code >}. */
    private static boolean hasTag(String text) {
        for (int i = text.indexOf('<'); i >= 0; i = text.indexOf('<', i + 1)) {
            if (tagAt(text, i) && text.indexOf('>', i) > 0) return true;
        }
        return false;
    }

    private static boolean tagAt(String text, int at) {
        if (at + 1 >= text.length()) return false;
        char next = text.charAt(at + 1);
        return Character.isLetter(next) || next == '/' || next == '!';
    }

    /** The lower-case name of the tag between {@code from} (just past {@code <}) and {@code end}. */
    private static String name(String text, int from, int end) {
        int i = from;
        if (i < end && text.charAt(i) == '/') i++;
        int start = i;
        while (i < end && Character.isLetterOrDigit(text.charAt(i))) i++;
        return text.substring(start, i).toLowerCase(Locale.ROOT);
    }

    /** The text of an entity's body (between {@code &} and {@code ;}), or null when it is none. */
    private static String entity(String body) {
        if (body.charAt(0) != '#') return ENTITIES.get(body);
        try {
            boolean hex = body.length() > 1 && (body.charAt(1) == 'x' || body.charAt(1) == 'X');
            int code = Integer.parseInt(body.substring(hex ? 2 : 1), hex ? 16 : 10);
            return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
