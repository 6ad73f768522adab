// Stands in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: a small block
// registry of real blocks, one dark, two glowing in every state and a lamp lit only when lit=true.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        BooleanProperty lit = BooleanProperty.create("lit");
        Registry.register(BLOCK, "stone", new Block(state -> 0));
        Registry.register(BLOCK, "glowstone", new Block(state -> 15));
        Registry.register(BLOCK, "torch", new Block(state -> 14));
        Registry.register(BLOCK, "redstone_lamp", new Block(state -> Boolean.TRUE.equals(state.getValues().get(lit)) ? 15 : 0, lit));
    }

    private BuiltInRegistries() {
    }
}
