// Stands in for a Paper server's World: one world folder, its environment and key, the heights
// and spawn a world of that environment has, and a clock the server advances each tick.
package app.fenvevo.stubs.paperhost;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;

public final class HostWorld implements World {
    private final String name;
    private final File folder;
    private final Environment environment;
    private final NamespacedKey key;
    private final Map<String, String> rules = new ConcurrentHashMap<>(Map.of("doDaylightCycle", "true"));
    private volatile long fullTime;

    public HostWorld(String name, File folder, Environment environment, NamespacedKey key) {
        this.name = name;
        this.folder = folder;
        this.environment = environment;
        this.key = key;
    }

    /** The three worlds a server makes in [serverFolder]: world, world_nether, world_the_end. */
    public static HostWorld[] standard(File serverFolder) {
        return new HostWorld[] {
            new HostWorld("world", new File(serverFolder, "world"), Environment.NORMAL, new NamespacedKey("minecraft", "overworld")),
            new HostWorld("world_nether", new File(serverFolder, "world_nether"), Environment.NETHER, new NamespacedKey("minecraft", "the_nether")),
            new HostWorld("world_the_end", new File(serverFolder, "world_the_end"), Environment.THE_END, new NamespacedKey("minecraft", "the_end")),
        };
    }

    /** One server tick: the clock moves while the daylight cycle runs. */
    void tick() {
        if (!"false".equals(rules.get("doDaylightCycle"))) fullTime++;
    }

    public void setGameRuleValue(String rule, String value) { rules.put(rule, value); }

    public void setFullTime(long time) { fullTime = time; }

    @Override public String getName() { return name; }

    @Override public File getWorldFolder() { return folder; }

    @Override public Environment getEnvironment() { return environment; }

    @Override public Location getSpawnLocation() {
        return environment == Environment.THE_END ? new Location(this, 100, 49, 0) : new Location(this, 0, 64, 0);
    }

    @Override public long getFullTime() { return fullTime; }

    @Override public String getGameRuleValue(String rule) { return rules.get(rule); }

    @Override public int getMinHeight() { return environment == Environment.NORMAL ? -64 : 0; }

    @Override public int getMaxHeight() { return environment == Environment.NORMAL ? 320 : 256; }

    @Override public int getLogicalHeight() { return environment == Environment.NETHER ? 128 : getMaxHeight() - getMinHeight(); }

    @Override public NamespacedKey getKey() { return key; }

    /** The nether and the end have no day. */
    @Override public boolean isFixedTime() { return environment != Environment.NORMAL; }
}
