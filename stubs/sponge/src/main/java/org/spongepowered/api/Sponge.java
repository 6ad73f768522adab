// Stands in for Sponge 8's Sponge: the static way in to the running game's server, plug-ins and
// events. The host program reports the server starting and stopping, as the real engine does;
// while it starts, the server builds its commands, and plug-ins hear RegisterCommandEvent.
package org.spongepowered.api;

import org.spongepowered.api.command.manager.CommandManager;
import org.spongepowered.api.event.EventManager;
import org.spongepowered.api.event.lifecycle.RegisterCommandEvent;
import org.spongepowered.api.plugin.PluginManager;

public final class Sponge {
    private static final PluginManager PLUGINS = new PluginManager();
    private static final EventManager EVENTS = new EventManager();
    private static final CommandManager COMMANDS = new CommandManager();
    private static volatile Object server;

    private Sponge() {
    }

    /** The running server; there is none before it starts or after it stops, and asking then throws. */
    public static Object server() {
        Object running = server;
        if (running == null) throw new IllegalStateException("the server is not running");
        return running;
    }

    public static PluginManager pluginManager() {
        return PLUGINS;
    }

    public static EventManager eventManager() {
        return EVENTS;
    }

    /** The host's: the commands of the running server. */
    public static CommandManager commandManager() {
        return COMMANDS;
    }

    /** The host's: the server is starting. */
    public static void serverStarting(Object running) {
        server = running;
        EVENTS.post(new RegisterCommandEvent<>(COMMANDS));
    }

    /** The host's: the server has stopped. */
    public static void serverStopped() {
        server = null;
    }
}
