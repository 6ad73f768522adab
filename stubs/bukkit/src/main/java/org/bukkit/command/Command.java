// Stand-in for the Bukkit API's Command: a named command.
package org.bukkit.command;

public abstract class Command {
    private final String name;
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    /** The permission a sender needs, or null for none. */
    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    /** Whether [target] may run this command; tells them when not. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || target.hasPermission(permission)) return true;
        target.sendMessage("You do not have permission to use /" + name + ".");
        return false;
    }
}
