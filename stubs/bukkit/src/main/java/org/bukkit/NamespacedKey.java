// Stand-in for the Bukkit API's NamespacedKey: a `namespace:key` name, as World.getKey returns it.
package org.bukkit;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
