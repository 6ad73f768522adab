// Stands in for the dedicated server of Minecraft before 1.13, which the older Forge runs on: the
// stand-in server, whose commands are ICommands in its command manager, and which is the console's
// command sender (at every operator level; replies to standard output).
package net.minecraft.server.dedicated;

import java.io.File;
import java.io.IOException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

public class DedicatedServer extends MinecraftServer implements ICommandSender {
    private final ServerCommandManager commandManager = new ServerCommandManager(this);

    public DedicatedServer(File directory) throws IOException {
        super(directory);
    }

    public ServerCommandManager getCommandManager() {
        return commandManager;
    }

    @Override
    public String getName() {
        return "Server";
    }

    @Override
    public boolean canUseCommand(int permLevel, String commandName) {
        return true;
    }

    @Override
    public void sendMessage(ITextComponent component) {
        System.out.println(component.getUnformattedText());
    }
}
