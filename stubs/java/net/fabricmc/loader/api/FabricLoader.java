// Stand-in for Fabric Loader's FabricLoader: the game directory is the server's working directory.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public interface FabricLoader {
    Path getGameDir();

    static FabricLoader getInstance() {
        return () -> Path.of("").toAbsolutePath();
    }
}
