// Stands in for Minecraft's net.minecraft.server.MinecraftServer and its main: a server that
// serves the world folder named in server.properties, listens on a netty channel, keeps its
// levels, players and command dispatcher where Fenvevo's reflection looks for them, ticks the
// day time, and takes console lines on standard input:
//   <command>                                   run through the dispatcher as the console (level 4)
//   as <player> <command>                       run through the dispatcher as that player
//   join <player> <op-level> [<dimension> <x> <y> <z>]   a player joins (default: overworld spawn)
//   leave <player>                              a player leaves
//   stop                                        a command like any other: stops the server
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.dimension.DimensionType;

public class MinecraftServer {
    private final Properties properties = new Properties();
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<ServerLevel>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private final CommandSourceStack console = new CommandSourceStack("Server", 4, null);
    private final Queue<String> pending = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(File directory) throws IOException {
        File file = new File(directory, "server.properties");
        if (file.isFile()) {
            try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        // The folders a world's regions are saved in, made as a new world would be.
        File world = new File(directory, properties.getProperty("level-name", "world"));
        for (String folder : new String[] {"region", "DIM-1/region", "DIM1/region"}) new File(world, folder).mkdirs();
        level("overworld", false);
        level("the_nether", true);
        level("the_end", true);

        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("stop")
                .requires(source -> source.hasPermission(4))
                .executes(context -> {
                    running = false;
                    return 1;
                }));
    }

    private void level(String name, boolean fixedTime) {
        ResourceKey<ServerLevel> key = ResourceKey.create("minecraft:dimension", "minecraft:" + name);
        ResourceKey<DimensionType> type = ResourceKey.create("minecraft:dimension_type", "minecraft:" + name);
        levels.put(key, new ServerLevel(key, type, new DimensionType(fixedTime), gameRules));
    }

    public static void main(String[] args) throws Exception {
        new MinecraftServer(new File(".").getAbsoluteFile()).run();
        System.exit(0);
    }

    /** Listens, then ticks twenty times a second, running what the console typed between ticks. */
    public void run() throws IOException, InterruptedException {
        String ip = properties.getProperty("server-ip", "");
        // Left blank, the stand-in listens on this machine only.
        InetAddress address = InetAddress.getByName(ip.isBlank() ? "127.0.0.1" : ip);
        int port = Integer.parseInt(properties.getProperty("server-port", "25565").trim());
        System.out.println("Listening on " + connection.startTcpServerListener(address, port));

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) pending.add(line);
            } catch (IOException ignored) {
                // The console is gone; as at its end, the server stops.
            }
            pending.add("stop");
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done! Type: <command>, as <player> <command>, join <player> <op-level> [<dimension> <x> <y> <z>], leave <player>, stop");

        while (running) {
            for (String line; running && (line = pending.poll()) != null; ) console(line.trim());
            for (ServerLevel level : levels.values()) level.tick();
            Thread.sleep(50);
        }
        System.out.println("Stopping server");
        connection.stop();
    }

    private void console(String line) {
        String[] words = line.split(" +");
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> join(words);
                case "leave" -> {
                    ServerPlayer player = playerList.getPlayerByName(words[1]);
                    if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                    playerList.getPlayers().remove(player);
                    System.out.println(words[1] + " left the game");
                }
                case "as" -> {
                    ServerPlayer player = playerList.getPlayerByName(words[1]);
                    if (player == null) throw new IllegalArgumentException(words[1] + " is not online");
                    String[] parts = line.split(" +", 3);
                    perform(player.createCommandSourceStack(), parts.length > 2 ? parts[2] : "");
                }
                default -> perform(console, line);
            }
        } catch (RuntimeException e) {
            System.out.println("Cannot do that: " + e.getMessage());
        }
    }

    private void join(String[] words) {
        String name = words[1];
        if (playerList.getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
        int opLevel = Integer.parseInt(words[2]);
        String dimension = words.length > 3 ? words[3] : "overworld";
        ServerLevel level = null;
        for (Map.Entry<ResourceKey<ServerLevel>, ServerLevel> entry : levels.entrySet()) {
            String location = entry.getKey().location();
            if (location.equals(dimension) || location.equals("minecraft:" + dimension)) level = entry.getValue();
        }
        if (level == null) throw new IllegalArgumentException("no dimension " + dimension);
        double x = words.length > 6 ? Double.parseDouble(words[4]) : 0.5;
        double y = words.length > 6 ? Double.parseDouble(words[5]) : 64;
        double z = words.length > 6 ? Double.parseDouble(words[6]) : 0.5;
        // Offline mode: the uuid comes from the name.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        playerList.getPlayers().add(new ServerPlayer(new GameProfile(id, name), level, x, y, z, opLevel));
        System.out.println(name + " joined the game");
    }

    private void perform(CommandSourceStack source, String command) {
        String typed = command.trim();
        try {
            dispatcher.execute(typed.startsWith("/") ? typed.substring(1) : typed, source);
        } catch (Exception e) {
            source.sendSystemMessage(Component.literal(e.getMessage()));
        }
    }
}
