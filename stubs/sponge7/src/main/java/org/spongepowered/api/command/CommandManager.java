// Stands in for Sponge 7's CommandManager: commands registered by plug-ins under their aliases (an
// alias taken already is not given again), and a line run as the command its first word names.
package org.spongepowered.api.command;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.api.text.Text;

public final class CommandManager {
    private final Map<String, CommandCallable> commands = new ConcurrentHashMap<>();

    /** Registers [callable] for [plugin] under the aliases still free; the first alias it got, or empty when it got none. */
    public Optional<String> register(Object plugin, CommandCallable callable, String... aliases) {
        if (plugin == null) throw new IllegalArgumentException("a command belongs to a plug-in");
        String primary = null;
        for (String alias : aliases) {
            if (commands.putIfAbsent(alias.toLowerCase(), callable) == null && primary == null) primary = alias;
        }
        return Optional.ofNullable(primary);
    }

    public boolean containsAlias(String alias) {
        return commands.containsKey(alias.toLowerCase());
    }

    /** Runs [line] for [source]: its first word names the command, the rest are its arguments. */
    public CommandResult process(CommandSource source, String line) {
        String[] parts = line.trim().split(" +", 2);
        CommandCallable command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            source.sendMessage(Text.of("Unknown command: " + parts[0]));
            return CommandResult.empty();
        }
        if (!command.testPermission(source)) {
            source.sendMessage(Text.of("You do not have permission to use this command!"));
            return CommandResult.empty();
        }
        return command.process(source, parts.length > 1 ? parts[1] : "");
    }
}
