// Stands in for a Paper server: its worlds (from the server folder), online players, scheduler,
// plug-in manager and plug-in commands, and the core that holds its listening game port.
package app.fenvevo.stubs.paperhost;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;

public final class HostServer implements Server {
    private final List<HostWorld> worlds;
    private final List<HostPlayer> players = new CopyOnWriteArrayList<>();
    private final HostScheduler scheduler;
    private final HostPluginManager plugins;
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Core core = new Core();

    /** What the server's own code keeps its listening channels in. */
    public static final class Core {
        final List<Object> listening = new CopyOnWriteArrayList<>();
    }

    /** A server in [folder] (worlds there, plug-ins in its `plugins` folder); [log] gets the console lines. */
    public HostServer(File folder, Consumer<String> log) {
        this.worlds = Arrays.asList(HostWorld.standard(folder));
        this.scheduler = new HostScheduler(log);
        this.plugins = new HostPluginManager(this, new File(folder, "plugins"), log);
    }

    @Override public List<World> getWorlds() { return List.copyOf(worlds); }

    public HostWorld world(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override public HostScheduler getScheduler() { return scheduler; }

    @Override public HostPluginManager getPluginManager() { return plugins; }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name); }

    void addCommand(PluginCommand command) { commands.putIfAbsent(command.getName(), command); }

    /** The server's core, which holds its listening channels. */
    public Core getServer() { return core; }

    /** What the server does each tick: clocks move, due tasks run. */
    public void tick() {
        worlds.forEach(HostWorld::tick);
        scheduler.tick();
    }

    /** [player] joins: they are online and the join event goes out. */
    public void join(HostPlayer player) {
        players.add(player);
        plugins.callEvent(new PlayerJoinEvent(player));
    }

    public HostPlayer player(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public void leave(HostPlayer player) { players.remove(player); }

    /** Runs the command [line] (no slash) for [sender]; false when no plug-in declared it. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) return false;
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        try {
            if (!command.execute(sender, words[0], args)) sender.sendMessage("Usage: /" + command.getName());
        } catch (Throwable t) {
            sender.sendMessage("An internal error occurred while attempting to perform this command: " + t);
        }
        return true;
    }

    /** The completions of [line]'s last word for [sender]; a trailing space starts a new word. */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.stripLeading().split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
