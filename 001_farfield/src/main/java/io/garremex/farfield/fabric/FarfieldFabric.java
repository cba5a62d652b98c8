/*
 * Runs Farfield.init, then forwards server start and stop, the end of each server tick, and chunk
 * load and unload to static LodServer handlers. It also adds the server commands to each
 * dispatcher the registration callback supplies.
 */
package io.garremex.farfield.fabric;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.server.FarfieldCommands;
import io.garremex.farfield.server.LodServer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class FarfieldFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        Farfield.init();

        ServerLifecycleEvents.SERVER_STARTING.register(LodServer::onServerStarting);
        ServerLifecycleEvents.SERVER_STOPPING.register(LodServer::onServerStopping);
        ServerTickEvents.END_SERVER_TICK.register(LodServer::onServerTick);
        ServerChunkEvents.CHUNK_LOAD.register(LodServer::onChunkLoad);
        ServerChunkEvents.CHUNK_UNLOAD.register(LodServer::onChunkUnload);

        // Registry access and environment are ignored, so the same commands go into every
        // dispatcher offered.
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, environment) -> FarfieldCommands.register(dispatcher));
    }
}
