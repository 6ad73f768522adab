// Stands in for Sponge 8's console: it holds every permission, and what it is sent goes to
// standard output.
package org.spongepowered.common;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.service.permission.Subject;

public final class SpongeConsole implements Subject, Audience {
    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println(Chat.plain(message));
    }
}
