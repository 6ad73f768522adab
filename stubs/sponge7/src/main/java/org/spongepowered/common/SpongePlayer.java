// Stands in for a Minecraft player as Sponge 7 makes it: the game's player, and a command source
// too. An operator (level 4) holds every permission; what a player is sent goes to standard output.
package org.spongepowered.common;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.spongepowered.api.command.CommandSource;
import org.spongepowered.api.text.Text;

public class SpongePlayer extends ServerPlayer implements CommandSource {
    public SpongePlayer(GameProfile profile, ServerLevel level, double x, double y, double z, int permissionLevel) {
        super(profile, level, x, y, z, permissionLevel);
    }

    @Override
    public String getName() {
        return getGameProfile().getName();
    }

    @Override
    public boolean hasPermission(String permission) {
        return createCommandSourceStack().hasPermission(4);
    }

    @Override
    public void sendMessage(Text message) {
        System.out.println("-> " + getName() + ": " + message.toPlain());
    }
}
