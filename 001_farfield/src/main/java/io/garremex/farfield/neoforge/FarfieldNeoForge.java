/*
 * Starts the mod on NeoForge by running the shared setup, handing client wiring to the client
 * class, and then forwarding server lifecycle, tick, chunk and command-registration events from
 * the game event bus to LodServer and FarfieldCommands. The listeners keep no state of their own:
 * each one unwraps its event and passes on the server, level, chunk or dispatcher.
 */
package io.garremex.farfield.neoforge;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.server.FarfieldCommands;
import io.garremex.farfield.server.LodServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("farfield")
public final class FarfieldNeoForge {
    /**
     * Silences removal-deprecation warnings raised by calls inside this constructor.
     */
    @SuppressWarnings("removal")
    public FarfieldNeoForge(IEventBus modBus, ModContainer container) {
        Farfield.init();
        // This check keeps client-only classes from loading on a dedicated server, where they are
        // absent.
        if (FMLEnvironment.dist.isClient()) {
            FarfieldNeoForgeClient.init(modBus, container);
        }

        // This is the game event bus; modBus only carries mod-loading events.
        IEventBus bus = NeoForge.EVENT_BUS;

        bus.addListener((ServerAboutToStartEvent e) -> LodServer.onServerStarting(e.getServer()));
        bus.addListener((ServerStoppingEvent e) -> LodServer.onServerStopping(e.getServer()));
        // The Post phase runs after the server has finished its own work for each tick.
        bus.addListener((ServerTickEvent.Post e) -> LodServer.onServerTick(e.getServer()));

        bus.addListener((ChunkEvent.Load e) -> {
            // Chunk events fire for both client and server levels and can carry chunks that are
            // not full LevelChunks, so only full server chunks pass.
            if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
                LodServer.onChunkLoad(level, chunk);
            }
        });
        bus.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ServerLevel level && e.getChunk() instanceof LevelChunk chunk) {
                LodServer.onChunkUnload(level, chunk);
            }
        });

        bus.addListener((RegisterCommandsEvent e) -> FarfieldCommands.register(e.getDispatcher()));
    }
}
