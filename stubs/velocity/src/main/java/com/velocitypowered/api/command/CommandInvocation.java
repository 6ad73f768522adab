// Stands in for Velocity's CommandInvocation: one run of a command, its source and arguments.
package com.velocitypowered.api.command;

public interface CommandInvocation<T> {
    CommandSource source();

    T arguments();
}
