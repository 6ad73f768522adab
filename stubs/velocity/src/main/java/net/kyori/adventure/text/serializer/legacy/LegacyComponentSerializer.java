// Stands in for Adventure's legacy serializer: text with colour codes to components and back.
package net.kyori.adventure.text.serializer.legacy;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LegacyComponentSerializer {
    /** Colours (a colour clears the decorations), then decorations, then the reset. */
    private static final String CODES = "0123456789abcdefklmnor";
    private static final Pattern URL = Pattern.compile("https?://\\S+");

    private final char character;
    private final boolean extractUrls;

    private LegacyComponentSerializer(char character, boolean extractUrls) {
        this.character = character;
        this.extractUrls = extractUrls;
    }

    public static LegacyComponentSerializer legacySection() {
        return new LegacyComponentSerializer('\u00A7', false);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** One child per run of text in one style; with URL extraction each address is its own, clickable, child. */
    public TextComponent deserialize(String input) {
        List<Component> parts = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        String style = "";
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            int code = c == character && i + 1 < input.length() ? CODES.indexOf(Character.toLowerCase(input.charAt(i + 1))) : -1;
            if (code < 0) {
                text.append(c);
                continue;
            }
            add(parts, text, style);
            char letter = CODES.charAt(code);
            style = code < 16 ? String.valueOf(letter) : letter == 'r' ? "" : style + letter;
            i++;
        }
        add(parts, text, style);
        return new TextComponent("", "", null, parts);
    }

    public String serialize(Component component) {
        StringBuilder out = new StringBuilder();
        if (component instanceof TextComponent text && !text.content().isEmpty()) {
            for (char letter : text.style().toCharArray()) out.append(character).append(letter);
            out.append(text.content());
        }
        for (Component child : component.children()) {
            String part = serialize(child);
            if (out.length() > 0 && !part.isEmpty() && part.charAt(0) != character) out.append(character).append('r');
            out.append(part);
        }
        return out.toString();
    }

    private void add(List<Component> parts, StringBuilder text, String style) {
        Matcher url = URL.matcher(text);
        int at = 0;
        while (extractUrls && url.find()) {
            if (url.start() > at) parts.add(new TextComponent(text.substring(at, url.start()), style, null, List.of()));
            parts.add(new TextComponent(url.group(), style, url.group(), List.of()));
            at = url.end();
        }
        if (at < text.length()) parts.add(new TextComponent(text.substring(at), style, null, List.of()));
        text.setLength(0);
    }

    public static final class Builder {
        private char character = '\u00A7';
        private boolean extractUrls;

        public Builder character(char character) {
            this.character = character;
            return this;
        }

        public Builder extractUrls() {
            extractUrls = true;
            return this;
        }

        public LegacyComponentSerializer build() {
            return new LegacyComponentSerializer(character, extractUrls);
        }
    }
}
