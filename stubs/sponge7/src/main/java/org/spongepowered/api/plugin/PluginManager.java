// Stands in for Sponge 7's PluginManager: the plug-ins the loader found, by id.
package org.spongepowered.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    private final Map<String, PluginContainer> plugins = new ConcurrentHashMap<>();

    public Optional<PluginContainer> getPlugin(String id) {
        return Optional.ofNullable(plugins.get(id));
    }

    /** The host's: a plug-in it found. */
    public void add(PluginContainer container) {
        plugins.put(container.getId(), container);
    }
}
