// Stands in for the older Forge's FMLCommonHandler: the loader's one handler, which knows the
// running server. The host program reports it starting and stopping, as the real loader does
// from the game.
package net.minecraftforge.fml.common;

public final class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();

    private volatile Object server;

    private FMLCommonHandler() {
    }

    public static FMLCommonHandler instance() {
        return INSTANCE;
    }

    /** The running server, or null before it starts and after it stops. */
    public Object getMinecraftServerInstance() {
        return server;
    }

    /** The host's: the server is starting. */
    public void serverStarting(Object server) {
        this.server = server;
    }

    /** The host's: the server has stopped. */
    public void serverStopped() {
        server = null;
    }
}
