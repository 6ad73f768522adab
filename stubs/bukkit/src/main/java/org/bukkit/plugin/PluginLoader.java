// Stand-in for the Bukkit API's PluginLoader: reads plug-in jars.
package org.bukkit.plugin;

import java.io.File;

public interface PluginLoader {
    /** The plugin.yml of the jar [file]; throws when it has none that reads. */
    PluginDescriptionFile getPluginDescription(File file);
}
