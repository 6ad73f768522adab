// Stands in for Sponge 8's RegisterCommandEvent: posted while the server builds its commands, for
// plug-ins to register theirs with the command manager.
package org.spongepowered.api.event.lifecycle;

import org.spongepowered.api.command.manager.CommandManager;
import org.spongepowered.plugin.PluginContainer;

public final class RegisterCommandEvent<C> {
    private final CommandManager manager;

    public RegisterCommandEvent(CommandManager manager) {
        this.manager = manager;
    }

    public void register(PluginContainer container, C command, String alias, String... aliases) {
        manager.register(container, command, alias, aliases);
    }
}
