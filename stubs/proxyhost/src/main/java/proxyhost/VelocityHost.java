// Stands in for a Velocity proxy: reads the plug-in jar's velocity-plugin.json, loads its main class in a class
// loader of its own, builds it with Guice as Velocity does, and offers backend servers, connecting players, a
// command manager and a console on stdin.
package proxyhost;

import com.google.inject.Guice;
import com.google.inject.Module;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import io.netty.channel.Channel;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** `java -cp proxyhost-all.jar proxyhost.VelocityHost <plug-in jar> [listen port, 25577]` */
public final class VelocityHost implements ProxyServer {
    private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Commands commands = new Commands();
    private final CommandSource console = new Online("CONSOLE", null);
    /** The listen sockets, as the proxy keeps them. */
    final List<Channel> listeners = new ArrayList<>();

    public VelocityHost() {
        Hosts.backends().forEach((name, address) -> servers.put(name, new Server(new ServerInfo(name, address))));
    }

    public static void main(String[] args) throws Exception {
        VelocityHost proxy = new VelocityHost();
        proxy.listeners.add(Hosts.listen(args.length > 1 ? Integer.parseInt(args[1]) : 25577));
        Path jar = Path.of(args[0]);
        String main;
        try (JarFile file = new JarFile(jar.toFile())) {
            String json = new String(file.getInputStream(file.getEntry("velocity-plugin.json")).readAllBytes(), StandardCharsets.UTF_8);
            // Only the "main" value is taken, by pattern, and the first match in the text wins;
            // Velocity reads the whole descriptor.
            Matcher found = Pattern.compile("\"main\"\\s*:\\s*\"([^\"]+)\"").matcher(json);
            if (!found.find()) throw new IllegalStateException("velocity-plugin.json names no main class");
            main = found.group(1);
        }
        ClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, VelocityHost.class.getClassLoader());
        // Only ProxyServer is bound here, whereas Velocity also injects a plug-in's logger, data
        // directory and container, so a constructor asking for those cannot be built by this host.
        Module bindings = binder -> binder.bind(ProxyServer.class).toInstance(proxy);
        // No event follows construction here, unlike Velocity's ProxyInitializeEvent, so only what
        // the constructor itself registers takes effect.
        Guice.createInjector(bindings).getInstance(Class.forName(main, true, loader));
        System.out.println("Loaded " + main);
        Hosts.console(proxy::line);
    }

    private void line(String[] words) {
        switch (words[0]) {
            // Velocity ends the JVM; a plug-in that waits for that is closed by its shutdown hook.
            case "stop" -> {
                System.out.println("Stopping");
                listeners.forEach(Channel::close);
                System.exit(0);
            }
            case "connect" -> {
                players.put(words[1], new Online(words[1], Set.of(Hosts.rest(words, 2))));
                System.out.println(words[1] + " connected");
            }
            case "disconnect" -> System.out.println(players.remove(words[1]) != null ? words[1] + " left" : "No such player");
            case "as" -> run(players.get(words[1]), Hosts.rest(words, 2), false);
            case "complete" -> run(console, Hosts.rest(words, 1), true);
            default -> run(console, words, false);
        }
    }

    /** Runs (or completes) a command as Velocity does: unknown to a source that may not use it. */
    private void run(CommandSource source, String[] words, boolean complete) {
        if (source == null) {
            System.out.println("No such player");
            return;
        }
        Command command = commands.byAlias.get(words[0].replaceFirst("^/", "").toLowerCase(Locale.ROOT));
        Invocation invocation = new Invocation(source, Hosts.rest(words, 1));
        if (!(command instanceof SimpleCommand simple) || !simple.hasPermission(invocation))
            System.out.println(complete ? "Completions: []" : "Unknown command");
        else if (complete) System.out.println("Completions: " + simple.suggestAsync(invocation).join());
        else simple.execute(invocation);
    }

    @Override public Collection<RegisteredServer> getAllServers() { return servers.values(); }
    @Override public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
    @Override public Collection<Player> getAllPlayers() { return players.values(); }
    @Override public CommandManager getCommandManager() { return commands; }

    /** Velocity's command manager: commands by their aliases. */
    public static final class Commands implements CommandManager {
        final Map<String, Command> byAlias = new ConcurrentHashMap<>();

        @Override
        public CommandMeta.Builder metaBuilder(String alias) {
            List<String> aliases = List.of(alias.toLowerCase(Locale.ROOT));
            // The built meta holds just this one alias, lowercased; this builder cannot add more
            // aliases, unlike Velocity's.
            return () -> () -> aliases;
        }

        @Override
        public void register(CommandMeta meta, Command command) {
            meta.getAliases().forEach(alias -> byAlias.put(alias, command));
        }
    }

    public record Server(ServerInfo getServerInfo) implements RegisteredServer {
    }

    public record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
        @Override
        public String toString() {
            return Arrays.toString(arguments);
        }
    }

    /** A player holding [permissions], or the console (all permissions); what it is sent is printed. */
    public record Online(String getUsername, Set<String> permissions) implements Player {
        @Override
        public UUID getUniqueId() {
            return Hosts.offlineId(getUsername);
        }

        @Override
        public boolean hasPermission(String permission) {
            return permissions == null || permissions.contains(permission);
        }

        @Override
        public void sendMessage(Component message) {
            // Printed to standard output rather than sent to a client.
            String text = Hosts.plain(LegacyComponentSerializer.legacySection().serialize(message));
            for (String line : text.split("\n"))
                System.out.println((permissions == null ? "" : "[to " + getUsername + "] ") + line);
        }
    }
}
