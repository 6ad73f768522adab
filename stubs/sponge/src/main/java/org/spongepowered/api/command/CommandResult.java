// Stands in for Sponge 8's CommandResult: how a command went.
package org.spongepowered.api.command;

public final class CommandResult {
    private static final CommandResult SUCCESS = new CommandResult();

    private CommandResult() {
    }

    public static CommandResult success() {
        return SUCCESS;
    }
}
