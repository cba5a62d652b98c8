package io.garremex.farfield.client;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.core.world.RemoteWorldId;
import io.garremex.farfield.mixin.BiomeManagerAccessor;
import io.garremex.farfield.platform.Services;
import io.garremex.farfield.server.LodServer;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Chooses the {@link LodWorld} matching the level being ticked on the client: the server's own
 * instance in single-player, nothing on a remote server.
 */
public final class LodWorldProvider {
    /**
     * Compared by identity, so each new ClientLevel object logs once.
     */
    private static ClientLevel lastLevel;

    private LodWorldProvider() {}

    /** The world for {@code level}, or {@code null} if the server in the game is a remote one. */
    public static LodWorld current(Minecraft mc, ClientLevel level) {
        if (mc.hasSingleplayerServer()) {
            // Single-player: the integrated server's world for this dimension.
            return LodServer.world(level.dimension());
        }
        // Remote server: no world is available yet; only log where its LODs would be stored,
        // once per level.
        if (level != lastLevel) {
            lastLevel = level;
            Farfield.LOG.info("Remote server: LODs of {} will be stored at {} (client mode not built yet)",
                    level.dimension().location(), remoteStore(mc, level));
        }
        return null;
    }

    /**
     * The directory where LODs of {@code level} on its current server are to be saved, keyed by
     * server address, biome zoom seed and dimension.
     */
    public static Path remoteStore(Minecraft mc, ClientLevel level) {
        ServerData server = mc.getCurrentServer();
        // Read through the mixin accessor. The client gets this seed rather than the world seed,
        // and it keeps different worlds behind the same address apart.
        long seed = ((BiomeManagerAccessor) level.getBiomeManager()).farfield$biomeZoomSeed();
        return Services.PLATFORM.getGameDir()
                .resolve(Farfield.MOD_ID)
                .resolve("servers")
                .resolve(RemoteWorldId.addressFolder(server == null ? null : server.ip))
                .resolve(RemoteWorldId.seedFolder(seed))
                .resolve(RemoteWorldId.dimensionFolder(level.dimension().location().toString()));
    }
}
