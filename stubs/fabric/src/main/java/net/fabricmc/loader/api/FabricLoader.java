// Stands in for Fabric's FabricLoader: the one loader of this game, its game folder, and the game
// it runs (the server, once built). The host program sets both, as the real loader does while it
// launches the game.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Path gameDir;
    private volatile Object gameInstance;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    /** The server this loader launched, or null while it is not built yet. */
    public Object getGameInstance() {
        return gameInstance;
    }

    /** The host's: the folder the game runs in. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** The host's: the server, once built. */
    public void setGameInstance(Object gameInstance) {
        this.gameInstance = gameInstance;
    }
}
