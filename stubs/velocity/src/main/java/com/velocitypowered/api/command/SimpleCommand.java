// Stands in for Velocity's SimpleCommand: a command that takes its arguments as strings.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface SimpleCommand extends Command {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default CompletableFuture<List<String>> suggestAsync(Invocation invocation) {
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    interface Invocation extends CommandInvocation<String[]> {
    }
}
