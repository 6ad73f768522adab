// Stands in for the ServerCommandManager of Minecraft before 1.13: the server's commands by name,
// and a line run as the command its first word names, for a sender it lets use it.
package net.minecraft.command;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.TextComponentString;

public class ServerCommandManager implements ICommandManager {
    private final MinecraftServer server;
    private final Map<String, ICommand> commands = new ConcurrentHashMap<>();

    public ServerCommandManager(MinecraftServer server) {
        this.server = server;
    }

    public ICommand registerCommand(ICommand command) {
        commands.put(command.getName(), command);
        return command;
    }

    /** Whether a command goes by [name]. */
    public boolean has(String name) {
        return commands.containsKey(name);
    }

    @Override
    public int executeCommand(ICommandSender sender, String rawCommand) {
        String[] words = rawCommand.trim().split(" +");
        ICommand command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage(new TextComponentString("Unknown command. Try /help for a list of commands"));
            return 0;
        }
        if (!command.checkPermission(server, sender)) {
            sender.sendMessage(new TextComponentString("You do not have permission to use this command."));
            return 0;
        }
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        command.execute(server, sender, args);
        return 1;
    }
}
