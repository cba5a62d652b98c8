/*
 * Answers the same platform questions on NeoForge from FML's static loading state, its path table
 * and its mod list, holding no state of its own.
 */
package io.garremex.farfield.neoforge;

import io.garremex.farfield.platform.services.IPlatform;

import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

/** The platform services on NeoForge, answered by FML. */
public final class NeoForgePlatform implements IPlatform {
    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Any launch that FML does not flag as production counts as development.
        return !FMLEnvironment.production;
    }

    @Override
    public boolean isClient() {
        // Reads the distribution FML records at load rather than asking the loader each time.
        return FMLEnvironment.dist.isClient();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path getGameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }
}
