/*
 * NeoForge entry point that runs the shared Farfield initialization and then wires game events to
 * the server-side LOD code. Every listener goes on the global NeoForge event bus, not on the mod
 * bus handed to the constructor. Each listener only unpacks its event and calls a static LodServer
 * or FarfieldCommands method, so all LOD state lives in those classes.
 */
package io.garremex.farfield.neoforge;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.server.FarfieldCommands;
import io.garremex.farfield.server.LodServer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod("farfield")
public final class FarfieldNeoForge {

    public FarfieldNeoForge(final IEventBus modBus) {
        Farfield.init();

        final IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener((final ServerAboutToStartEvent e) -> LodServer.onServerStarting(e.getServer()));
        bus.addListener((final ServerStoppingEvent e) -> LodServer.onServerStopping(e.getServer()));
        bus.addListener((final ServerTickEvent.Post e) -> LodServer.onServerTick(e.getServer()));
        bus.addListener((final ChunkEvent.Load e) -> {
            // Chunk events whose level is not a ServerLevel, or whose chunk is not a full
            // LevelChunk, are dropped without being forwarded.
            if (e.getLevel() instanceof final ServerLevel level && e.getChunk() instanceof final LevelChunk chunk) {
                LodServer.onChunkLoad(level, chunk);
            }
        });
        bus.addListener((final ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof final ServerLevel level && e.getChunk() instanceof final LevelChunk chunk) {
                LodServer.onChunkUnload(level, chunk);
            }
        });
        bus.addListener((final RegisterCommandsEvent e) -> FarfieldCommands.register(e.getDispatcher()));
    }
}
