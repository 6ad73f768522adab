// Stands in for authlib's com.mojang.authlib.GameProfile: a player's uuid and name, as the
// stand-in Minecraft server hands them to its players and Fenvevo reads them by reflection.
package com.mojang.authlib;

import java.util.UUID;

public class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
