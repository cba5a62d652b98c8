/*
 * Each event's invoker hands the level and chunk to every listener in the list it is given.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/** Stand-in for Fabric API's ClientChunkEvents. */
public final class ClientChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(all -> (level, chunk) -> all.forEach(l -> l.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = Event.create(all -> (level, chunk) -> all.forEach(l -> l.onChunkUnload(level, chunk)));

    private ClientChunkEvents() {
    }

    public interface Load {
        void onChunkLoad(class_638 level, class_2818 chunk);
    }

    public interface Unload {
        void onChunkUnload(class_638 level, class_2818 chunk);
    }
}
