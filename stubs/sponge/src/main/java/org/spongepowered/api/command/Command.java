// Stands in for Sponge 8's Command: Raw is a command that reads its own arguments and says who may
// run it.
package org.spongepowered.api.command;

import org.spongepowered.api.command.parameter.ArgumentReader;

public interface Command {
    interface Raw extends Command {
        CommandResult process(CommandCause cause, ArgumentReader arguments);

        boolean canExecute(CommandCause cause);
    }
}
