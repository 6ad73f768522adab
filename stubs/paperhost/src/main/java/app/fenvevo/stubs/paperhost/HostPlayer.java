// Stands in for an online player on a Paper server: a name and offline-mode id, a place in a
// world, a game mode, operator rights and granted permissions, and a vanish plug-in's mark.
package app.fenvevo.stubs.paperhost;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public final class HostPlayer implements Player {
    private final String name;
    private final boolean op;
    private final Set<String> permissions;
    private final Location location;
    private final GameMode mode;
    private final boolean vanished;
    private final Consumer<String> chat;

    /** [chat] receives what the player is sent. */
    public HostPlayer(String name, boolean op, Set<String> permissions, Location location, GameMode mode, boolean vanished,
                      Consumer<String> chat) {
        this.name = name;
        this.op = op;
        this.permissions = Set.copyOf(permissions);
        this.location = location;
        this.mode = mode;
        this.vanished = vanished;
        this.chat = chat;
    }

    @Override public String getName() { return name; }

    @Override public void sendMessage(String message) { chat.accept(message); }

    /** Operators hold every permission; others only those granted. */
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    /** The id an offline-mode server gives the name. */
    @Override public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public Location getLocation() { return location; }

    @Override public World getWorld() { return location.getWorld(); }

    @Override public GameMode getGameMode() { return mode; }

    /** A vanish plug-in marks its hidden players with `vanished`. */
    @Override public List<MetadataValue> getMetadata(String key) {
        return "vanished".equals(key) && vanished ? List.of(() -> true) : List.of();
    }

    @Override public boolean canSee(Player other) {
        return !(other instanceof HostPlayer host && host.vanished);
    }
}
