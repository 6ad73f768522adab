// Stands in for Minecraft's net.minecraft.world.level.GameRules: the server's boolean rules, read
// by name.
package net.minecraft.world.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameRules {
    private final Map<String, Boolean> rules = new ConcurrentHashMap<>(Map.of("doDaylightCycle", true));

    public boolean getBoolean(String name) {
        return rules.getOrDefault(name, false);
    }
}
