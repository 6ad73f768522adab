// Stands in for the command a Paper server makes for each one a plug-in declares in plugin.yml.
package app.fenvevo.stubs.paperhost;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

final class HostCommand extends PluginCommand {
    HostCommand(String name, Plugin owner, String permission) {
        super(name, owner);
        setPermission(permission);
    }
}
