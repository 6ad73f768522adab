// Stands in for Minecraft's net.minecraft.server.level.ServerLevel: one live dimension, with its
// key, its dimension type and a day time that advances every tick while the daylight rule is on.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.dimension.DimensionType;

public class ServerLevel {
    private final ResourceKey<ServerLevel> dimension;
    private final ResourceKey<DimensionType> typeKey;
    private final DimensionType type;
    private final GameRules gameRules;
    private volatile long dayTime;

    public ServerLevel(ResourceKey<ServerLevel> dimension, ResourceKey<DimensionType> typeKey,
                       DimensionType type, GameRules gameRules) {
        this.dimension = dimension;
        this.typeKey = typeKey;
        this.type = type;
        this.gameRules = gameRules;
    }

    public void tick() {
        if (gameRules.getBoolean("doDaylightCycle")) dayTime++;
    }

    public DimensionType dimensionType() {
        return type;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public long getDayTime() {
        return dayTime;
    }
}
