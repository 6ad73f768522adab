// Stands in for a BungeeCord proxy: its PluginManager (the real one) loads the plug-in jar from a plugins folder,
// and this proxy offers backend servers, connecting players and a console on stdin.
package proxyhost;

import io.netty.channel.Channel;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** `java -cp proxyhost-all.jar proxyhost.BungeeHost <plug-in jar> [listen port, 25577]` */
public final class BungeeHost extends ProxyServer {
    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager plugins;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
    /** The listen sockets, as the proxy keeps them. */
    final List<Channel> listeners = new ArrayList<>();

    public BungeeHost() {
        logger.setUseParentHandlers(false);
        ConsoleHandler out = new ConsoleHandler() {{ setOutputStream(System.out); }};
        out.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return "[" + record.getLevel() + "] " + formatMessage(record) + System.lineSeparator();
            }
        });
        logger.addHandler(out);
        plugins = new PluginManager(this);
        // The backend servers come from the proxyhost.backends system property (or two local
        // defaults), not from the servers section of BungeeCord's config.yml.
        Hosts.backends().forEach((name, address) -> servers.put(name, constructServerInfo(name, address, name, false)));
    }

    public static void main(String[] args) throws Exception {
        BungeeHost proxy = new BungeeHost();
        ProxyServer.setInstance(proxy);
        proxy.listeners.add(Hosts.listen(args.length > 1 ? Integer.parseInt(args[1]) : 25577));
        // BungeeCord loads every jar in its plugins folder, each in a PluginClassloader of its own.
        Path folder = Files.createTempDirectory("plugins");
        Files.copy(Path.of(args[0]), folder.resolve(Path.of(args[0]).getFileName()));
        proxy.plugins.detectPlugins(folder.toFile());
        proxy.plugins.loadPlugins();
        proxy.plugins.enablePlugins();
        Hosts.console(proxy::line);
    }

    private void line(String[] words) {
        switch (words[0]) {
            case "stop" -> stop();
            case "connect" -> {
                // Connecting only records the player under this name, replacing any earlier entry
                // with that name, and raises no login events such as BungeeCord's PostLoginEvent.
                players.put(words[1], sender(ProxiedPlayer.class, words[1], Set.of(Hosts.rest(words, 2))));
                System.out.println(words[1] + " connected");
            }
            case "disconnect" -> System.out.println(players.remove(words[1]) != null ? words[1] + " left" : "No such player");
            case "as" -> dispatch(players.get(words[1]), String.join(" ", Hosts.rest(words, 2)));
            case "complete" -> {
                List<String> found = new ArrayList<>();
                plugins.dispatchCommand(console, String.join(" ", Hosts.rest(words, 1)), found);
                System.out.println("Completions: " + found);
            }
            default -> dispatch(console, String.join(" ", words));
        }
    }

    private void dispatch(CommandSender sender, String line) {
        if (sender == null) System.out.println("No such player");
        else if (!plugins.dispatchCommand(sender, line.startsWith("/") ? line.substring(1) : line))
            System.out.println("Command not found");
    }

    /**
     * A console (all permissions) or a player holding [permissions]; what it is sent is printed.
     */
    @SuppressWarnings("unchecked")
    static <T extends CommandSender> T sender(Class<T> type, String name, Set<String> permissions) {
        UUID id = Hosts.offlineId(name);
        String to = permissions == null ? "" : "[to " + name + "] ";
        return (T) Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) ->
                switch (method.getName()) {
                    case "getName", "getDisplayName", "toString" -> name;
                    case "getUniqueId" -> id;
                    case "hashCode" -> id.hashCode();
                    case "equals" -> self == args[0];
                    case "hasPermission" -> permissions == null || permissions.contains((String) args[0]);
                    case "getPermissions" -> permissions == null ? Set.of("*") : permissions;
                    case "sendMessage", "sendMessages" -> {
                        Object text = args[args.length - 1];
                        if (text instanceof BaseComponent one) text = new BaseComponent[]{one};
                        for (String each : text instanceof BaseComponent[] parts
                                ? new String[]{BaseComponent.toPlainText(parts)}
                                : text instanceof String[] lines ? lines : new String[]{(String) text})
                            System.out.println(to + Hosts.plain(each));
                        yield null;
                    }
                    // Any other call on a sender, such as a player's getServer or connect, throws
                    // here, where a BungeeCord player would answer it.
                    default -> throw new UnsupportedOperationException(method.getName() + " is not offered by this proxy");
                });
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return (ServerInfo) Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{ServerInfo.class}, (self, method, args) ->
                switch (method.getName()) {
                    case "getName", "toString" -> name;
                    case "getAddress", "getSocketAddress" -> address;
                    case "getMotd" -> motd;
                    case "isRestricted" -> restricted;
                    case "hashCode" -> name.hashCode();
                    case "equals" -> self == args[0];
                    // A backend always reports no players, even while players are connected,
                    // unlike BungeeCord's server info, which lists those on it.
                    case "getPlayers" -> List.of();
                    default -> throw new UnsupportedOperationException(method.getName() + " is not offered by this proxy");
                });
    }

    /** As BungeeCord stops: every plug-in is disabled and loses its commands and listeners, then the JVM ends. */
    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    @Override
    public void stop(String reason) {
        // Connected players are not disconnected with the reason, as BungeeCord does on stop; they
        // go only when the process exits.
        System.out.println("Stopping: " + reason);
        listeners.forEach(Channel::close);
        for (Plugin plugin : plugins.getPlugins()) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                logger.warning("Exception disabling plugin " + plugin.getDescription().getName() + ": " + t);
            }
            plugins.unregisterCommands(plugin);
            plugins.unregisterListeners(plugin);
        }
        System.exit(0);
    }

    @Override public String getName() { return "BungeeCord"; }
    @Override public String getVersion() { return "stand-in"; }
    /**
     * The arguments are ignored and the key itself is returned in red with spaces for underscores,
     * where BungeeCord looks the key up in its message bundle and formats the arguments into it.
     */
    @Override public String getTranslation(String name, Object... args) { return "\u00A7c" + name.replace('_', ' '); }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).findFirst().orElse(null); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get(name); }
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public CommandSender getConsole() { return console; }
    /**
     * This relative plugins folder is where plug-in data folders go, while the jar itself was
     * loaded from a temporary folder; BungeeCord uses one folder for both.
     */
    @Override public File getPluginsFolder() { return new File("plugins"); }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() {
        return (ProxyConfig) Proxy.newProxyInstance(BungeeHost.class.getClassLoader(), new Class<?>[]{ProxyConfig.class}, (self, method, args) ->
                switch (method.getName()) {
                    case "isLogCommands" -> false;
                    case "getServers" -> servers;
                    case "getDisabledCommands" -> List.of();
                    default -> throw new UnsupportedOperationException(method.getName() + " is not offered by this proxy");
                });
    }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return constructServerInfo(name, (InetSocketAddress) address, motd, restricted); }
    /**
     * Matching is a case-sensitive prefix test, whereas BungeeCord returns an exact name match
     * alone and otherwise compares prefixes ignoring case.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String partial) { return players.values().stream().filter(p -> p.getName().startsWith(partial)).toList(); }
    @Override public void broadcast(String message) { System.out.println(Hosts.plain(message)); }
    @Override public void broadcast(BaseComponent... message) { broadcast(BaseComponent.toPlainText(message)); }
    @Override public void broadcast(BaseComponent message) { broadcast(message.toPlainText()); }

    // Not offered by this stand-in.
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
