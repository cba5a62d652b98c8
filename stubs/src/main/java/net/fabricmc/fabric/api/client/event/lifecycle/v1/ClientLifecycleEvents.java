package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientLifecycleEvents. */
public final class ClientLifecycleEvents {
    /**
     * Fabric API also offers CLIENT_STARTED, absent here.
     */
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.create(all -> client -> all.forEach(l -> l.onClientStopping(client)));

    private ClientLifecycleEvents() {
    }

    public interface ClientStopping {
        void onClientStopping(class_310 client);
    }
}
