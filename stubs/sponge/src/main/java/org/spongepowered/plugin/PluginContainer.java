// Stands in for Sponge 8's PluginContainer: one loaded plug-in, by its id, and the instance of its
// entrypoint once the loader has constructed it.
package org.spongepowered.plugin;

public final class PluginContainer {
    private final String id;
    private volatile Object instance;

    public PluginContainer(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Object instance() {
        return instance;
    }

    /** The host's: the entrypoint it constructed. */
    public void instance(Object instance) {
        this.instance = instance;
    }

    @Override
    public String toString() {
        return "plugin " + id;
    }
}
