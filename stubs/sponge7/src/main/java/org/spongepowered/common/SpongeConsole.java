// Stands in for Sponge 7's console as a command source: it holds every permission, and what it is
// sent goes to standard output.
package org.spongepowered.common;

import org.spongepowered.api.command.CommandSource;
import org.spongepowered.api.text.Text;

public final class SpongeConsole implements CommandSource {
    @Override
    public String getName() {
        return "Server";
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Text message) {
        System.out.println(message.toPlain());
    }
}
