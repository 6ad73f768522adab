// Stand-in for the Bukkit API's PluginCommand: a plug-in's declared command, holding the executor
// and tab completer the plug-in sets on it.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    protected PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the command for [sender] when they have its permission; false when nothing handled it. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!testPermission(sender)) return true;
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completions for [args]; none without a tab completer. */
    public java.util.List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        java.util.List<String> out = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? java.util.List.of() : out;
    }
}
