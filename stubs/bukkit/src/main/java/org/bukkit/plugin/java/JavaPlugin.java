// Stand-in for the Bukkit API's JavaPlugin: a plug-in's server, data folder and declared commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private PluginDescriptionFile description;
    private PluginLoader loader;

    /** What the server's plug-in loader does before enabling a plug-in. */
    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    /** The same, with the plug-in's description (its plugin.yml) and the loader that loaded it. */
    public final void init(Server server, File dataFolder, PluginDescriptionFile description, PluginLoader loader) {
        init(server, dataFolder);
        this.description = description;
        this.loader = loader;
    }

    @Override
    public final File getDataFolder() { return dataFolder; }

    public final PluginDescriptionFile getDescription() { return description; }

    public final PluginLoader getPluginLoader() { return loader; }

    /** The name from plugin.yml, or the class name when there is none. */
    @Override
    public final String getName() { return description != null ? description.getName() : getClass().getSimpleName(); }

    /** The plug-in's logger, named after it. */
    public final Logger getLogger() { return Logger.getLogger(getName()); }

    @Override
    public void onLoad() { }

    public void onEnable() { }

    public void onDisable() { }

    @Override
    public final Server getServer() { return server; }

    /** The command this plug-in declared under [name], or null when it declared none. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
