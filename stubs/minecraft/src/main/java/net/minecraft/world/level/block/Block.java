// Stands in for Minecraft's net.minecraft.world.level.block.Block: a block, its properties and
// the light each of its states gives.
package net.minecraft.world.level.block;

import java.util.function.ToIntFunction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final StateDefinition stateDefinition;

    public Block(ToIntFunction<BlockState> lightLevel, Property<?>... properties) {
        this.stateDefinition = new StateDefinition(lightLevel, properties);
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }
}
