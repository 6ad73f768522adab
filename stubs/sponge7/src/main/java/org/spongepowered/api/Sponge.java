// Stands in for Sponge 7's Sponge: the static way in to the running game's server, plug-ins and
// commands.
// The host program reports the server starting and stopping, as the real engine does.
package org.spongepowered.api;

import org.spongepowered.api.command.CommandManager;
import org.spongepowered.api.plugin.PluginManager;

public final class Sponge {
    private static final PluginManager PLUGINS = new PluginManager();
    private static final CommandManager COMMANDS = new CommandManager();
    private static volatile Object server;

    private Sponge() {
    }

    /** The running server; there is none before it starts or after it stops, and asking then throws. */
    public static Object getServer() {
        Object running = server;
        if (running == null) throw new IllegalStateException("the server is not running");
        return running;
    }

    public static PluginManager getPluginManager() {
        return PLUGINS;
    }

    public static CommandManager getCommandManager() {
        return COMMANDS;
    }

    /** The host's: the server is starting. */
    public static void serverStarting(Object running) {
        server = running;
    }

    /** The host's: the server has stopped. */
    public static void serverStopped() {
        server = null;
    }
}
