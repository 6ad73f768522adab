// Stands in for Minecraft's net.minecraft.resources.ResourceLocation: a namespaced id, printed as
// <namespace>:<path>.
package net.minecraft.resources;

public class ResourceLocation {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
