// Stands in for a Paper server process, doing the server's part and no more: loads the plug-in
// jars in <server folder>/plugins the way Paper does, hands them a server whose worlds are the
// folder's world folders, ticks 20 times a second, calls onLoad, onEnable and (on `stop`)
// onDisable, listens on a game port, and reads console lines on stdin.
package app.fenvevo.stubs.paperhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class PaperHost {
    private static final String USAGE = """
        console: <command line>, e.g. fenvevo | fenvevo auth | fenvevo setup
                 complete <command line>                 (tab completion of the last word)
                 join <name> [op] [fenvevo.admin] [spectator] [vanished] [world=<name>] [at=<x>,<y>,<z>]
                 as <name> <command line> | as <name> complete <command line>
                 leave <name> | disable <plug-in> | plugins | stop""";
    private static final PrintStream OUT = System.out;
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss");

    private PaperHost() { }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 25565;
        logToConsole();
        HostServer server = new HostServer(folder, PaperHost::say);
        GamePort game = new GamePort(server.getServer(), port);
        say("Paper stand-in in " + folder + ", game port 127.0.0.1:" + game.port() + "\n" + USAGE);

        HostPluginManager plugins = server.getPluginManager();
        plugins.loadPlugins();
        // Loading during another's onLoad (as a dynmap stand-in does) adds to the list: walk it by index.
        for (int i = 0; i < plugins.getPlugins().size(); i++) {
            JavaPlugin plugin = plugins.getPlugins().get(i);
            try {
                plugin.onLoad();
            } catch (Throwable t) {
                say("Error initializing " + plugin.getName() + ": " + t);
            }
        }
        plugins.getPlugins().forEach(plugins::enablePlugin);
        say("Done! For help, type \"help\"");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // Console gone: stop as at its end.
            }
            lines.add("stop");
        }, "console");
        console.setDaemon(true);
        console.start();

        // The server thread: console lines and ticks, 20 a second.
        long next = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.isBlank()) continue;
                if (line.trim().equals("stop")) {
                    say("Stopping the server");
                    List<JavaPlugin> loaded = new ArrayList<>(plugins.getPlugins());
                    for (int i = loaded.size() - 1; i >= 0; i--) plugins.disablePlugin(loaded.get(i));
                    game.close();
                    say("Stopped");
                    // The process ends once plug-ins are disabled and the port is closed; unlike
                    // Paper's shutdown, no world or player data is saved first.
                    System.exit(0);
                }
                try {
                    console(server, line.trim());
                } catch (RuntimeException e) {
                    say("? " + e.getMessage() + "\n" + USAGE);
                }
            }
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            else next = System.nanoTime();
        }
    }

    /** One console line. */
    private static void console(HostServer server, String line) {
        String[] words = line.split("\\s+");
        HostPluginManager plugins = server.getPluginManager();
        switch (words[0]) {
            case "help" -> say(USAGE);
            // A name already online is added a second time here, whereas Paper disconnects the
            // earlier player who logged in with the same name.
            case "join" -> server.join(player(server, words));
            case "leave" -> {
                HostPlayer player = server.player(words[1]);
                if (player == null) throw new IllegalArgumentException("no player " + words[1]);
                server.leave(player);
                say(player.getName() + " left the game");
            }
            case "disable" -> {
                if (!(plugins.getPlugin(words[1]) instanceof JavaPlugin plugin)) throw new IllegalArgumentException("no plug-in " + words[1]);
                plugins.disablePlugin(plugin);
            }
            case "plugins" -> plugins.getPlugins().forEach(p ->
                say((plugins.isPluginEnabled(p) ? "  on  " : "  off ") + p.getDescription().getFullName()));
            case "as" -> {
                HostPlayer player = server.player(words[1]);
                if (player == null) throw new IllegalArgumentException("no player " + words[1]);
                command(server, player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            }
            default -> command(server, CONSOLE, line);
        }
    }

    private static void command(HostServer server, CommandSender sender, String line) {
        if (line.startsWith("complete ")) {
            say("completions: " + server.complete(sender, line.substring("complete ".length())));
        } else if (!server.dispatch(sender, line)) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    /** A player from a `join` line. */
    private static HostPlayer player(HostServer server, String[] words) {
        Set<String> granted = new HashSet<>();
        boolean op = false;
        boolean vanished = false;
        GameMode mode = GameMode.SURVIVAL;
        HostWorld world = server.world("world");
        double[] at = {0.5, 64, 0.5};
        for (int i = 2; i < words.length; i++) {
            String word = words[i];
            if (word.equals("op")) op = true;
            else if (word.equals("spectator")) mode = GameMode.SPECTATOR;
            else if (word.equals("vanished")) vanished = true;
            else if (word.startsWith("world=")) world = server.world(word.substring(6));
            else if (word.startsWith("at=")) {
                String[] xyz = word.substring(3).split(",");
                for (int k = 0; k < 3; k++) at[k] = Double.parseDouble(xyz[k]);
            } else granted.add(word);
        }
        if (world == null) throw new IllegalArgumentException("no such world");
        String name = words[1];
        return new HostPlayer(name, op, granted, new Location(world, at[0], at[1], at[2]), mode, vanished,
            message -> say("[to " + name + "] " + message));
    }

    /** The console itself as a command sender: it may do anything. */
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override public String getName() { return "CONSOLE"; }

        @Override public void sendMessage(String message) { say(message); }

        // Every permission check passes for this console; on Bukkit the console is an operator, so
        // a permission that a plug-in declares with default false is still refused to it.
        @Override public boolean hasPermission(String permission) { return true; }
    };

    /** Plug-in loggers print as a server console does: `[time INFO]: [Plugin] message`. */
    private static void logToConsole() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String from = record.getLoggerName() == null || record.getLoggerName().isEmpty() ? "" : "[" + record.getLoggerName() + "] ";
                print("[" + LocalTime.now().format(CLOCK) + " " + record.getLevel() + "]: " + from + record.getMessage()
                    + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override public void flush() { OUT.flush(); }

            @Override public void close() { }
        });
        root.setLevel(Level.INFO);
    }

    static void say(String line) {
        print("[" + LocalTime.now().format(CLOCK) + " INFO]: " + line);
    }

    /** Chat colour codes (§ and a character) are left out on the console. */
    private static synchronized void print(String line) {
        OUT.println(line.replaceAll("\u00a7.", ""));
        OUT.flush();
    }
}
