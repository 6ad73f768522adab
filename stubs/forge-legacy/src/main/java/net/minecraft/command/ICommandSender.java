// Stands in for the ICommandSender of Minecraft before 1.13: who runs a command (the server's
// console, or a player), with their operator level, and where its replies go.
package net.minecraft.command;

import net.minecraft.util.text.ITextComponent;

public interface ICommandSender {
    String getName();

    boolean canUseCommand(int permLevel, String commandName);

    void sendMessage(ITextComponent component);
}
