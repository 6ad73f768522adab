// Stands in for Velocity's ProxyServer: the members Fenvevo reads from a Velocity proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;
import java.util.Optional;

public interface ProxyServer {
    Collection<RegisteredServer> getAllServers();

    Optional<RegisteredServer> getServer(String name);

    Collection<Player> getAllPlayers();

    CommandManager getCommandManager();
}
