// Stands in for the ICommandManager of Minecraft before 1.13: runs a line typed by a sender.
package net.minecraft.command;

public interface ICommandManager {
    int executeCommand(ICommandSender sender, String rawCommand);
}
