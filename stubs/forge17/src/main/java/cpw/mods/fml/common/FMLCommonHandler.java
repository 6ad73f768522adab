// Stands in for Forge for Minecraft 1.7's cpw.mods.fml.common.FMLCommonHandler: the one handler
// instance, which knows the running Minecraft server once a host has started one.
package cpw.mods.fml.common;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private volatile Object server;

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** The running server, or null before a host has started one (and after it stopped). */
    public Object getMinecraftServerInstance() {
        return server;
    }

    /** The host's side: the server it started, or null once it has stopped. */
    public void serverStarted(Object server) {
        this.server = server;
    }
}
