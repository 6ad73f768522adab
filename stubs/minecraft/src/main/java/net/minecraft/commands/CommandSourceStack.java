// Stands in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (the
// console, or a player), at which operator level, and where its replies go (standard output).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final String textName;
    private final int permissionLevel;
    private final ServerPlayer player;

    public CommandSourceStack(String textName, int permissionLevel, ServerPlayer player) {
        this.textName = textName;
        this.permissionLevel = permissionLevel;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public void sendSystemMessage(Component message) {
        System.out.println(player == null ? message.getString() : "-> " + textName + ": " + message.getString());
    }
}
