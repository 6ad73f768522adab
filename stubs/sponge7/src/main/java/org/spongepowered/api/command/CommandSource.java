// Stands in for Sponge 7's CommandSource: who runs a command (the console, or a player); holds
// permissions and is sent the replies.
package org.spongepowered.api.command;

import org.spongepowered.api.service.permission.Subject;
import org.spongepowered.api.text.channel.MessageReceiver;

public interface CommandSource extends Subject, MessageReceiver {
    String getName();
}
