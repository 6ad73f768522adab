// Stands in for Velocity's CommandSource: whoever runs a command, who can be spoken to.
package com.velocitypowered.api.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSource extends Audience {
    boolean hasPermission(String permission);
}
