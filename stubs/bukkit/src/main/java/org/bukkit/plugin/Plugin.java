// Stand-in for the Bukkit API's Plugin.
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();

    Server getServer();

    String getName();

    /** Called once the plug-in is loaded, before any plug-in is enabled. */
    void onLoad();
}
