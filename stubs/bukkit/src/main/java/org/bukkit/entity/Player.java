// Stand-in for the Bukkit API's Player: the members Fenvevo's Paper runtime calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    GameMode getGameMode();

    List<MetadataValue> getMetadata(String key);

    boolean canSee(Player other);
}
