// Stands in for Adventure's Component: a piece of chat, with the pieces that follow it.
package net.kyori.adventure.text;

import java.util.List;

public interface Component {
    static TextComponent text(String content) {
        return new TextComponent(content, "", null, List.of());
    }

    List<Component> children();
}
