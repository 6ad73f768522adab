// Stands in for a Minecraft player as Sponge 8 makes it: the game's player, a Subject and an
// Audience too. An operator (level 4) holds every permission; what a player is sent goes to
// standard output.
package org.spongepowered.common;

import com.mojang.authlib.GameProfile;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.spongepowered.api.service.permission.Subject;

public class SpongePlayer extends ServerPlayer implements Subject, Audience {
    public SpongePlayer(GameProfile profile, ServerLevel level, double x, double y, double z, int permissionLevel) {
        super(profile, level, x, y, z, permissionLevel);
    }

    @Override
    public boolean hasPermission(String permission) {
        return createCommandSourceStack().hasPermission(4);
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("-> " + getGameProfile().getName() + ": " + Chat.plain(message));
    }
}
