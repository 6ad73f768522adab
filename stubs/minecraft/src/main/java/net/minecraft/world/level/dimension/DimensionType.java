// Stands in for Minecraft's net.minecraft.world.level.dimension.DimensionType: whether a
// dimension's sky stands still.
package net.minecraft.world.level.dimension;

public class DimensionType {
    private final boolean fixedTime;

    public DimensionType(boolean fixedTime) {
        this.fixedTime = fixedTime;
    }

    public boolean hasFixedTime() {
        return fixedTime;
    }
}
