package app.fenvevo.api.map;

/// Shared cleanup rules for marker text, colors, widths and
/// coordinates: one cap / trim / clamp per kind of value.
final class Text {
    static final int MAX_ID    = 128;
    static final int MAX_LABEL = 256;
    static final int MAX_WORLD = 256;
    static final int MAX_ICON  = 64;
    /// Cap for multiline detail text.
    static final int MAX_DETAIL = 4096;

    private Text() { /* static */ }

    static String id(String raw)    { return oneLine(raw, MAX_ID); }
    static String label(String raw) { return oneLine(raw, MAX_LABEL); }
    static String world(String raw) { return oneLine(raw, MAX_WORLD); }
    static String icon(String raw)  { return oneLine(raw, MAX_ICON); }

    /// Multiline text: CR and CRLF become LF, tabs become spaces,
    /// other control characters are dropped, and trailing spaces and
    /// newlines are trimmed. Truncation happens while building, so
    /// the output never exceeds `MAX_DETAIL` characters.
    static String detail(String raw) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(Math.min(raw.length(), MAX_DETAIL));
        // The cap is checked before each append, so the builder never passes the cap and a long
        // input is read only until it fills.
        for (int i = 0; i < raw.length() && out.length() < MAX_DETAIL; i++) {
            char c = raw.charAt(i);
            if (c == '\n') {
                out.append(c);
            } else if (c == '\r') {
                // A lone CR becomes LF. A CR followed by LF is dropped and the LF is kept, so
                // "a\r\nb" yields a single newline.
                if (i + 1 >= raw.length() || raw.charAt(i + 1) != '\n') out.append('\n');
            } else if (c == '\t') {
                out.append(' ');
            } else if (!isControl(c)) {
                out.append(c);
            }
        }
        return trimTrailing(out);
    }

    /// Lower-case `#rrggbb` or `#rrggbbaa` (3/4-digit forms expanded),
    /// or null when the input is absent or not a hex color.
    static String color(String raw) {
        if (raw == null) return null;
        String body = raw.trim();
        if (body.startsWith("#")) body = body.substring(1);
        int n = body.length();
        if (n != 3 && n != 4 && n != 6 && n != 8) return null;
        StringBuilder out = new StringBuilder(9).append('#');
        for (int i = 0; i < n; i++) {
            char c = Character.toLowerCase(body.charAt(i));
            if (Character.digit(c, 16) < 0) return null;
            out.append(c);
            // Short forms double each digit: "#F0a" becomes "#ff00aa".
            if (n <= 4) out.append(c);
        }
        return out.toString();
    }

    /// An RGB value with an opacity in the same canonical
    /// `#rrggbb[aa]` form as `color` (opaque emits no alpha digits).
    static String colorFromRgb(int rgb, double opacity) {
        // Bits above the low 24 are ignored: 0xFF336699 gives "#336699".
        int value = rgb & 0xFFFFFF;
        double clamped = opacity < 0.0 ? 0.0 : (opacity > 1.0 ? 1.0 : opacity);
        // An opacity of 0.5 gives round(127.5) = 128, emitted as "80". NaN fails both comparisons
        // and rounds to alpha 0.
        int alpha = (int) Math.round(clamped * 255.0);
        StringBuilder out = new StringBuilder(9).append('#');
        appendByte(out, (value >> 16) & 0xFF);
        appendByte(out, (value >> 8) & 0xFF);
        appendByte(out, value & 0xFF);
        if (alpha != 255) appendByte(out, alpha);
        return out.toString();
    }

    /**
     * Negative widths become 0, and widths above 32 become 32.
     */
    static int width(int raw) {
        if (raw < 0) return 0;
        return Math.min(raw, 32);
    }

    /// Non-finite coordinates become 0; finite ones are clamped to
    /// +/-30,000,000.
    static double coordinate(double raw) {
        if (Double.isNaN(raw) || Double.isInfinite(raw)) return 0.0;
        if (raw > 30_000_000.0) return 30_000_000.0;
        if (raw < -30_000_000.0) return -30_000_000.0;
        return raw;
    }

    private static void appendByte(StringBuilder out, int value) {
        out.append(Character.forDigit((value >> 4) & 0xF, 16));
        out.append(Character.forDigit(value & 0xF, 16));
    }

    private static String oneLine(String raw, int cap) {
        if (raw == null) return "";
        StringBuilder out = new StringBuilder(Math.min(raw.length(), cap));
        for (int i = 0; i < raw.length() && out.length() < cap; i++) {
            char c = raw.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t') out.append(' ');
            else if (!isControl(c)) out.append(c);
        }
        // Trimming runs after the cap, so converted line breaks at either end disappear and the
        // result may be shorter than the cap.
        return out.toString().trim();
    }

    private static boolean isControl(char c) {
        // Only C0 controls and DEL count. Characters from 0x80 up, including C1 controls, are
        // kept.
        return c < 0x20 || c == 0x7F;
    }

    private static String trimTrailing(StringBuilder out) {
        int end = out.length();
        while (end > 0 && (out.charAt(end - 1) == '\n' || out.charAt(end - 1) == ' ')) {
            end--;
        }
        return out.substring(0, end);
    }
}
