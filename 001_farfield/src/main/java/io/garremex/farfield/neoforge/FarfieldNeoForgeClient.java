/*
 * Registers the client-side hooks. These are a config screen factory for the mod list, a settings
 * key mapping polled every client tick, and forwarding of client chunk load and unload to
 * LodClient. They also cover a LodClient update each tick, cleanup when the game shuts down, and
 * client commands. The method runs once, from the mod constructor, so each listener is added
 * exactly one time.
 */
package io.garremex.farfield.neoforge;

import io.garremex.farfield.client.FarfieldClientCommands;
import io.garremex.farfield.client.FarfieldSettingsScreen;
import io.garremex.farfield.client.LodClient;
import io.garremex.farfield.client.SettingsKey;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** Client-only wiring of the Farfield events; only ever referenced on Dist.CLIENT. */
final class FarfieldNeoForgeClient {
    private FarfieldNeoForgeClient() {}

    static void init(IEventBus modBus, ModContainer container) {
        // The cast sets the lambda's target type for the generic registration, and parent is the
        // screen to return to.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> new FarfieldSettingsScreen(parent));
        // Key mappings must be registered on the mod bus during loading, not on the game bus.
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(SettingsKey.KEY));

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> SettingsKey.tick(Minecraft.getInstance()));

        NeoForge.EVENT_BUS.addListener((ChunkEvent.Load e) -> {
            // On an integrated server the same event also fires for server levels, and the
            // ClientLevel test keeps those away from LodClient.
            if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof LevelChunk chunk) {
                LodClient.onChunkLoad(level, chunk);
            }
        });
        NeoForge.EVENT_BUS.addListener((ChunkEvent.Unload e) -> {
            if (e.getLevel() instanceof ClientLevel level && e.getChunk() instanceof LevelChunk chunk) {
                LodClient.onChunkUnload(level, chunk);
            }
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> LodClient.tick(Minecraft.getInstance()));
        // This fires when the whole game closes, not when the player leaves a world.
        NeoForge.EVENT_BUS.addListener((GameShuttingDownEvent e) -> LodClient.onClientStopping());

        // The line sender wraps each line in sendSuccess with broadcasting off, so output reaches
        // only the player who ran the command.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                FarfieldClientCommands.register(e.getDispatcher(), (source, line) -> source.sendSuccess(() -> line, false)));
    }
}
