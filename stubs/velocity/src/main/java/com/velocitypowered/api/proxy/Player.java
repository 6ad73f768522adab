// Stands in for Velocity's Player: a connected player, who is also a command source.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.UUID;

public interface Player extends CommandSource {
    String getUsername();

    UUID getUniqueId();
}
