package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerTickEvents. */
public final class ServerTickEvents {
    /**
     * Fabric API also offers START_SERVER_TICK, absent here.
     */
    public static final Event<EndTick> END_SERVER_TICK = Event.create(all -> server -> all.forEach(l -> l.onEndTick(server)));

    private ServerTickEvents() {
    }

    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
