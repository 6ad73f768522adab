// Stand-in for the Bukkit API's MetadataValue: a value a plug-in attached to a player.
package org.bukkit.metadata;

public interface MetadataValue {
    boolean asBoolean();
}
