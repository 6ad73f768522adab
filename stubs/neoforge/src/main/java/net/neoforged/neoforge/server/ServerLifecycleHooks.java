// Stands in for NeoForge's ServerLifecycleHooks: the server that is running, from when it starts to
// when it has stopped. The host program reports both, as the real loader does from the game.
package net.neoforged.neoforge.server;

public final class ServerLifecycleHooks {
    private static volatile Object currentServer;

    private ServerLifecycleHooks() {
    }

    /** The running server, or null before it starts and after it stops. */
    public static Object getCurrentServer() {
        return currentServer;
    }

    /** The host's: the server is starting. */
    public static void serverStarting(Object server) {
        currentServer = server;
    }

    /** The host's: the server has stopped. */
    public static void serverStopped() {
        currentServer = null;
    }
}
