/*
 * Client command registration event, whose invoker hands the dispatcher and registry access to
 * each listener.
 */
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_7157;

/** Stand-in for Fabric API's ClientCommandRegistrationCallback. */
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = Event.create(all -> (dispatcher, access) ->
            all.forEach(l -> l.register(dispatcher, access)));

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, class_7157 registryAccess);
}
