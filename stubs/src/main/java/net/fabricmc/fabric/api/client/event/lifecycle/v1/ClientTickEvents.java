package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientTickEvents. */
public final class ClientTickEvents {
    /**
     * Fabric API also offers START_CLIENT_TICK, absent here.
     */
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(all -> client -> all.forEach(l -> l.onEndTick(client)));

    private ClientTickEvents() {
    }

    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
