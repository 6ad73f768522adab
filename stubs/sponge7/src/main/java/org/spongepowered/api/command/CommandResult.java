// Stands in for Sponge 7's CommandResult: how a command went.
package org.spongepowered.api.command;

public final class CommandResult {
    private static final CommandResult SUCCESS = new CommandResult(true);
    private static final CommandResult EMPTY = new CommandResult(false);

    /**
     * Keeps only success or not, without Sponge's success and affected counts.
     */
    private final boolean success;

    private CommandResult(boolean success) {
        this.success = success;
    }

    public static CommandResult success() {
        return SUCCESS;
    }

    public static CommandResult empty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return success ? "success" : "empty";
    }
}
