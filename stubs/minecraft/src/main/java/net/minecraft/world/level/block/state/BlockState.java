// Stands in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block's property
// values and the light it gives with them.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState {
    private final Map<Property<?>, Comparable<?>> values;
    private final int lightEmission;

    BlockState(Map<Property<?>, Comparable<?>> values, ToIntFunction<BlockState> lightLevel) {
        this.values = values;
        this.lightEmission = lightLevel.applyAsInt(this);
    }

    public int getLightEmission() {
        return lightEmission;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }
}
