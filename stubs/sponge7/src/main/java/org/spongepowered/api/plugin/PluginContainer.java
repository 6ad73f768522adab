// Stands in for Sponge 7's PluginContainer: one loaded plug-in, by its id, and its instance once
// the loader has constructed it.
package org.spongepowered.api.plugin;

import java.util.Optional;

public final class PluginContainer {
    private final String id;
    private volatile Object instance;

    public PluginContainer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Optional<?> getInstance() {
        return Optional.ofNullable(instance);
    }

    /** The host's: the main class it constructed. */
    public void setInstance(Object instance) {
        this.instance = instance;
    }
}
