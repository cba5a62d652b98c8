package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's paths: the game folder and its config folder, set by the host. */
public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static Path game = Path.of(".");

    /** Host side: the game folder. */
    public static void setGameDir(Path dir) {
        game = dir;
    }

    public Path get() {
        return this == GAMEDIR ? game : game.resolve("config");
    }
}
