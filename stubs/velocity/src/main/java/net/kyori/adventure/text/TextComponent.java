// Stands in for Adventure's TextComponent: text in a legacy style (its '§' code letters), maybe a link to open.
package net.kyori.adventure.text;

import java.util.List;

public final class TextComponent implements Component {
    private final String content;
    private final String style;
    private final String clickUrl;
    private final List<Component> children;

    public TextComponent(String content, String style, String clickUrl, List<Component> children) {
        this.content = content;
        this.style = style;
        this.clickUrl = clickUrl;
        this.children = List.copyOf(children);
    }

    public String content() {
        return content;
    }

    public String style() {
        return style;
    }

    /** The address a click opens, or null. */
    public String clickUrl() {
        return clickUrl;
    }

    @Override
    public List<Component> children() {
        return children;
    }
}
