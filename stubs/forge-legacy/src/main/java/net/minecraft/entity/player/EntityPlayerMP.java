// Stands in for the connected player of Minecraft before 1.13: their profile, the level they are
// in, where they stand and their operator level; a command sender, whose replies go to standard
// output.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.command.ICommandSender;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.text.ITextComponent;

public class EntityPlayerMP implements ICommandSender {
    private final GameProfile gameProfile;
    private final ServerLevel level;
    private final double x;
    private final double y;
    private final double z;
    private final int permissionLevel;

    public EntityPlayerMP(GameProfile gameProfile, ServerLevel level, double x, double y, double z, int permissionLevel) {
        this.gameProfile = gameProfile;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public String getName() {
        return gameProfile.getName();
    }

    @Override
    public boolean canUseCommand(int permLevel, String commandName) {
        return permissionLevel >= permLevel;
    }

    @Override
    public void sendMessage(ITextComponent component) {
        System.out.println("-> " + getName() + ": " + component.getUnformattedText());
    }
}
