// Stands in for Minecraft's net.minecraft.resources.ResourceKey: the name of an entry in a
// registry, printed as ResourceKey[<registry> / <location>].
package net.minecraft.resources;

public class ResourceKey<T> {
    private final String registryName;
    private final String location;

    private ResourceKey(String registryName, String location) {
        this.registryName = registryName;
        this.location = location;
    }

    public static <T> ResourceKey<T> create(String registryName, String location) {
        return new ResourceKey<>(registryName, location);
    }

    public String location() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
