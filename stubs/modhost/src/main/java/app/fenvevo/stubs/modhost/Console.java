// Part of the stand-in mod loaders' host program: on loaders whose players and commands are their
// own (Sponge 7 and 8, the older Forge), it reads the console lines before the server does. A
// joining player is made the loader's player; a line whose first word is one of the loader's
// commands runs there, by the console or (`as <player> ...`) by that player; every other line goes
// on to the server, which takes it as ever.
package app.fenvevo.stubs.modhost;

import static app.fenvevo.stubs.modhost.ModHost.call;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Console {
    /** The class of a player, per loader whose players are its own. */
    static final Map<String, String> PLAYERS = Map.of(
            "sponge", "org.spongepowered.common.SpongePlayer",
            "sponge7", "org.spongepowered.common.SpongePlayer",
            "forge-legacy", "net.minecraft.entity.player.EntityPlayerMP",
            "forge17", "net.minecraft.entity.player.EntityPlayerMP");

    private final String loader;
    private final Object server;
    private final ClassLoader game;

    Console(String loader, Object server, ClassLoader game) {
        this.loader = loader;
        this.server = server;
        this.game = game;
    }

    /** Takes standard input; the server reads what is left through a pipe, and stops at its end as before. */
    void start() throws IOException {
        InputStream typed = System.in;
        PipedOutputStream rest = new PipedOutputStream();
        System.setIn(new PipedInputStream(rest));
        Thread thread = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(typed, StandardCharsets.UTF_8));
                 Writer out = new OutputStreamWriter(rest, StandardCharsets.UTF_8)) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (take(line.trim())) continue;
                    out.write(line + "\n");
                    out.flush();
                }
            } catch (IOException e) {
                // The server's end is gone: it has stopped.
            }
        }, "Host console");
        thread.setDaemon(true);
        thread.start();
    }

    /** Whether [line] was the loader's to take; what it could not do is said on standard output. */
    private boolean take(String line) {
        String[] words = line.split(" +");
        try {
            switch (words[0]) {
                case "join" -> join(words);
                case "leave" -> {
                    players().remove(online(words[1]));
                    System.out.println(words[1] + " left the game");
                }
                case "as" -> {
                    String[] parts = line.split(" +", 3);
                    // The older Forge's players are none of the modern server's, so all theirs is the loader's.
                    if (parts.length < 3 || !(ours(parts[2]) || loader.startsWith("forge"))) return false;
                    perform(online(parts[1]), parts[2]);
                }
                default -> {
                    if (!ours(line)) return false;
                    perform(null, line);
                }
            }
        } catch (Exception e) {
            System.out.println("Cannot do that: " + e.getMessage());
        }
        return true;
    }

    /** Whether the first word of [command] names one of the loader's commands. */
    private boolean ours(String command) throws Exception {
        String word = command.split(" +")[0];
        return (Boolean) switch (loader) {
            case "sponge" -> call(commands(), "containsAlias", word);
            case "sponge7" -> call(commands(), "containsAlias", word);
            default -> call(commands(), "has", word);
        };
    }

    /** Runs [command] as [player], or as the console when null. */
    private void perform(Object player, String command) throws Exception {
        switch (loader) {
            case "sponge" -> {
                Object who = player != null ? player : type("org.spongepowered.common.SpongeConsole").getConstructor().newInstance();
                Class<?> subject = type("org.spongepowered.api.service.permission.Subject");
                Class<?> audience = type("net.kyori.adventure.audience.Audience");
                call(commands(), "process", type("org.spongepowered.api.command.CommandCause")
                        .getConstructor(subject, audience).newInstance(who, who), command);
            }
            case "sponge7" -> call(commands(), "process",
                    player != null ? player : type("org.spongepowered.common.SpongeConsole").getConstructor().newInstance(), command);
            default -> call(commands(), "executeCommand", player != null ? player : server, command);
        }
    }

    private Object commands() throws Exception {
        return switch (loader) {
            case "sponge" -> call(type("org.spongepowered.api.Sponge"), "commandManager");
            case "sponge7" -> call(type("org.spongepowered.api.Sponge"), "getCommandManager");
            default -> call(server, "getCommandManager");
        };
    }

    /** As the server's own join does, with the loader's player. */
    private void join(String[] words) throws Exception {
        String name = words[1];
        if (find(name) != null) throw new IllegalArgumentException(name + " is already online");
        int opLevel = Integer.parseInt(words[2]);
        String dimension = words.length > 3 ? words[3] : "overworld";
        Object level = null;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) field(server, "levels")).entrySet()) {
            String location = (String) call(entry.getKey(), "location");
            if (location.equals(dimension) || location.equals("minecraft:" + dimension)) level = entry.getValue();
        }
        if (level == null) throw new IllegalArgumentException("no dimension " + dimension);
        double x = words.length > 6 ? Double.parseDouble(words[4]) : 0.5;
        double y = words.length > 6 ? Double.parseDouble(words[5]) : 64;
        double z = words.length > 6 ? Double.parseDouble(words[6]) : 0.5;
        // Offline mode: the uuid comes from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Class<?> profileType = type("com.mojang.authlib.GameProfile");
        Object profile = profileType.getConstructor(UUID.class, String.class).newInstance(id, name);
        Object player = type(PLAYERS.get(loader))
                .getConstructor(profileType, level.getClass(), double.class, double.class, double.class, int.class)
                .newInstance(profile, level, x, y, z, opLevel);
        players().add(player);
        System.out.println(name + " joined the game");
    }

    private Object online(String name) throws Exception {
        Object player = find(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private Object find(String name) throws Exception {
        for (Object player : players()) {
            if (name.equalsIgnoreCase((String) call(field(player, "gameProfile"), "getName"))) return player;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> players() throws Exception {
        return (List<Object>) call(field(server, "playerList"), "getPlayers");
    }

    private Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game);
    }

    /** The field [name] of [target], declared on its class or above. */
    private static Object field(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // Declared further up.
            }
        }
        throw new NoSuchFieldException(name);
    }
}
