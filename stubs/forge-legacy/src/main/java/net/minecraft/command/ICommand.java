// Stands in for the ICommand of Minecraft before 1.13, which the older Forge runs on: a command as
// the command manager runs it, by name, asked first whether the sender may use it.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;

public interface ICommand extends Comparable<ICommand> {
    String getName();

    boolean checkPermission(MinecraftServer server, ICommandSender sender);

    void execute(MinecraftServer server, ICommandSender sender, String[] args);
}
