// Stands in for Minecraft's net.minecraft.core.Registry: entries under their ids, iterated in the
// order they were registered.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<T, ResourceLocation> keys = new LinkedHashMap<>();

    public static <T> T register(Registry<T> registry, String path, T value) {
        registry.keys.put(value, new ResourceLocation("minecraft", path));
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }

    @Override
    public Iterator<T> iterator() {
        return keys.keySet().iterator();
    }
}
