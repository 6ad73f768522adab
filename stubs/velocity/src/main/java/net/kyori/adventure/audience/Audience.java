// Stands in for Adventure's Audience: someone who can be sent chat.
package net.kyori.adventure.audience;

import net.kyori.adventure.text.Component;

public interface Audience {
    void sendMessage(Component message);
}
