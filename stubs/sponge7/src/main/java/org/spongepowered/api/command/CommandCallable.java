// Stands in for Sponge 7's CommandCallable: a command as the command manager runs it, asked first
// whether the source may use it.
package org.spongepowered.api.command;

public interface CommandCallable {
    CommandResult process(CommandSource source, String arguments);

    boolean testPermission(CommandSource source);
}
