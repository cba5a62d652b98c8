package io.garremex.farfield.platform.services;

import java.nio.file.Path;

/**
 * Functions unknown to the common code which must be implemented on a per-loader basis.
 */
public interface IPlatform {

    /**
     * @return The name of the current platform, e.g. {@code Fabric} or {@code NeoForge}.
     */
    String getPlatformName();

    /**
     * @return {@code true} if the game runs in a development environment, {@code false} otherwise.
     */
    boolean isDevelopmentEnvironment();

    /**
     * @return {@code true} if the game runs on the logical client, {@code false} otherwise.
     */
    boolean isClient();

    /**
     * @return The path {@link Path} to the configuration folder/directory.
     */
    Path getConfigDir();

    /**
     * @return The path {@link Path} to the game folder/directory.
     */
    Path getGameDir();

    /**
     * Check if a mod with the given id is loaded.
     *
     * @param modId The mod to check if it is loaded.
     * @return {@code true} if the mod is loaded, {@code false} otherwise.
     */
    boolean isModLoaded(String modId);
}
