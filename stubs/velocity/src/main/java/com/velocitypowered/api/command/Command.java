// Stands in for Velocity's Command: what a command manager registers.
package com.velocitypowered.api.command;

public interface Command {
}
