// Stands in for Sponge 8's CommandManager: the commands registered through RegisterCommandEvent by
// alias (an alias taken already is not given again), and a line run as the command its first word
// names, by a cause that may execute it.
package org.spongepowered.api.command.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.spongepowered.api.command.Command;
import org.spongepowered.api.command.CommandCause;
import org.spongepowered.plugin.PluginContainer;

public final class CommandManager {
    private final Map<String, Command.Raw> commands = new ConcurrentHashMap<>();

    public void register(PluginContainer container, Object command, String alias, String... aliases) {
        if (!(command instanceof Command.Raw raw)) throw new IllegalArgumentException(container + " registered no raw command");
        commands.putIfAbsent(alias.toLowerCase(), raw);
        for (String other : aliases) commands.putIfAbsent(other.toLowerCase(), raw);
    }

    public boolean containsAlias(String alias) {
        return commands.containsKey(alias.toLowerCase());
    }

    /** Runs [line] for [cause]: its first word names the command, the rest are its arguments. */
    public void process(CommandCause cause, String line) {
        String[] parts = line.trim().split(" +", 2);
        Command.Raw command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            cause.audience().sendMessage(Component.text("Unknown command: " + parts[0]));
        } else if (!command.canExecute(cause)) {
            cause.audience().sendMessage(Component.text("You do not have permission to use this command!"));
        } else {
            String arguments = parts.length > 1 ? parts[1] : "";
            command.process(cause, () -> arguments);
        }
    }
}
