/*
 * Wires client events to static handlers. Two end-of-tick listeners run: the settings key poll and
 * LodClient.tick. LodClient also takes chunk load and unload and the stopping hook. Client command
 * feedback goes through the Fabric client command source.
 */
package io.garremex.farfield.fabric;

import io.garremex.farfield.client.FarfieldClientCommands;
import io.garremex.farfield.client.LodClient;
import io.garremex.farfield.client.SettingsKey;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

/**
 * Fabric client entrypoint. Registers the settings keybind and its tick, the client LOD chunk,
 * tick and stopping hooks, and the client commands.
 */
public final class FarfieldFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        KeyBindingHelper.registerKeyBinding(SettingsKey.KEY);
        // Registered before LodClient.tick, so at each tick end the settings key is handled first,
        // since Fabric calls the listeners of one event in registration order.
        ClientTickEvents.END_CLIENT_TICK.register(SettingsKey::tick);

        ClientChunkEvents.CHUNK_LOAD.register(LodClient::onChunkLoad);
        ClientChunkEvents.CHUNK_UNLOAD.register(LodClient::onChunkUnload);
        ClientTickEvents.END_CLIENT_TICK.register(LodClient::tick);
        // The lambda drops the client argument because onClientStopping takes none.
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> LodClient.onClientStopping());

        // sendFeedback is passed as the message sink, so the commands report back through the
        // source that issued them.
        ClientCommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess) -> FarfieldClientCommands.register(
                dispatcher, FabricClientCommandSource::sendFeedback));
    }
}
