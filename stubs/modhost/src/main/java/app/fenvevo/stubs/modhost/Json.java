// Part of the stand-in mod loaders' host program: reads the JSON descriptors a loader reads
// (fabric.mod.json, mcmod.info, META-INF/sponge_plugins.json) into maps, lists, strings, numbers,
// booleans and nulls.
package app.fenvevo.stubs.modhost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String text;
    private int at;

    private Json(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.space();
        if (json.at != text.length()) throw json.error("text after the value");
        return value;
    }

    private Object value() {
        space();
        if (at >= text.length()) throw error("a value");
        char c = text.charAt(at);
        switch (c) {
            case '{': {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next('}')) return map;
                do {
                    space();
                    if (at >= text.length() || text.charAt(at) != '"') throw error("a name");
                    String name = string();
                    if (!next(':')) throw error("':'");
                    map.put(name, value());
                } while (next(','));
                if (!next('}')) throw error("'}'");
                return map;
            }
            case '[': {
                List<Object> list = new ArrayList<>();
                at++;
                if (next(']')) return list;
                do list.add(value()); while (next(','));
                if (!next(']')) throw error("']'");
                return list;
            }
            case '"':
                return string();
            default:
                for (String word : new String[] {"true", "false", "null"}) {
                    if (text.startsWith(word, at)) {
                        at += word.length();
                        return word.equals("null") ? null : Boolean.valueOf(word);
                    }
                }
                // Takes any run of these characters, so "+1" and "01", which JSON refuses, parse
                // too; each number is a Double, and a run such as "1e" throws
                // NumberFormatException.
                int start = at;
                while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
                if (start == at) throw error("a value");
                return Double.valueOf(text.substring(start, at));
        }
    }

    private String string() {
        StringBuilder out = new StringBuilder();
        at++;
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == '"') return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = text.charAt(at++);
            switch (e) {
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'u' -> {
                    out.append((char) Integer.parseInt(text.substring(at, at + 4), 16));
                    at += 4;
                }
                // Any other escaped character stands for itself, so "\q" gives q where JSON
                // refuses it.
                default -> out.append(e);
            }
        }
        throw error("the end of a string");
    }

    private boolean next(char c) {
        space();
        if (at < text.length() && text.charAt(at) == c) {
            at++;
            return true;
        }
        return false;
    }

    /**
     * Skips all Java whitespace, more than JSON's four characters.
     */
    private void space() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private IllegalArgumentException error(String expected) {
        return new IllegalArgumentException("expected " + expected + " at character " + at);
    }
}
