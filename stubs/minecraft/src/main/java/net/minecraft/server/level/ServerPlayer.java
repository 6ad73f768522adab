// Stands in for Minecraft's net.minecraft.server.level.ServerPlayer: a connected player, with
// their profile, the level they are in, where they stand and their operator level.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;

public class ServerPlayer {
    private final GameProfile gameProfile;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final int permissionLevel;

    public ServerPlayer(GameProfile gameProfile, ServerLevel level, double x, double y, double z, int permissionLevel) {
        this.gameProfile = gameProfile;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.permissionLevel = permissionLevel;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(gameProfile.getName(), permissionLevel, this);
    }
}
