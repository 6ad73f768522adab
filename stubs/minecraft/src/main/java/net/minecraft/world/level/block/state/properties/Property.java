// Stands in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named
// block-state property, the values it takes and their names.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getName(T value);

    public abstract Collection<T> getPossibleValues();
}
