// Stand-in for the Bukkit/Paper API's World: the members Fenvevo's Paper runtime calls, directly
// and by reflection (heights, key, fixed time).
package org.bukkit;

import java.io.File;

public interface World {
    String getName();

    File getWorldFolder();

    Environment getEnvironment();

    Location getSpawnLocation();

    long getFullTime();

    String getGameRuleValue(String rule);

    int getMinHeight();

    int getMaxHeight();

    int getLogicalHeight();

    NamespacedKey getKey();

    boolean isFixedTime();

    enum Environment { NORMAL, NETHER, THE_END, CUSTOM }
}
