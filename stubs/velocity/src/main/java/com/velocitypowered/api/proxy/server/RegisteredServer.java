// Stands in for Velocity's RegisteredServer: a backend server the proxy knows.
package com.velocitypowered.api.proxy.server;

public interface RegisteredServer {
    ServerInfo getServerInfo();
}
