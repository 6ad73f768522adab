// Stand-in for the Bukkit API's Server: the members Fenvevo's Paper runtime calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    List<World> getWorlds();

    /** Read by reflection. */
    Collection<? extends Player> getOnlinePlayers();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    /** The command a plugin declared under that name, or null. */
    PluginCommand getPluginCommand(String name);
}
