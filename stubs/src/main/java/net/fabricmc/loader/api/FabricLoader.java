package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.api.EnvType;

/** Stand-in for Fabric Loader's FabricLoader: the host sets it up before it calls the entrypoints. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;
    private final EnvType environment;
    private final Set<String> mods;

    public FabricLoader(Path gameDir, EnvType environment, Set<String> mods) {
        this.gameDir = gameDir;
        this.environment = environment;
        this.mods = mods;
    }

    /** Host side: makes this the loader instance. */
    public static void install(FabricLoader loader) {
        instance = loader;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public EnvType getEnvironmentType() {
        return environment;
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }

    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
