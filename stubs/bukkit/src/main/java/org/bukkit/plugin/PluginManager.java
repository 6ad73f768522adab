// Stand-in for the Bukkit API's PluginManager.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    /** The loaded plug-in of that name, or null. */
    Plugin getPlugin(String name);

    /** Loads the plug-in jar [file] (not yet enabled); throws when it cannot be loaded. */
    Plugin loadPlugin(File file);
}
