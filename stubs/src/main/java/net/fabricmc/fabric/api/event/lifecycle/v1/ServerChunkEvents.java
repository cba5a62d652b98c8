/*
 * Chunk load and unload events, whose invokers call every listener in registration order.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_3218;

/** Stand-in for Fabric API's ServerChunkEvents. */
public final class ServerChunkEvents {
    public static final Event<Load> CHUNK_LOAD = Event.create(all -> (level, chunk) -> all.forEach(l -> l.onChunkLoad(level, chunk)));
    public static final Event<Unload> CHUNK_UNLOAD = Event.create(all -> (level, chunk) -> all.forEach(l -> l.onChunkUnload(level, chunk)));

    private ServerChunkEvents() {
    }

    public interface Load {
        void onChunkLoad(class_3218 level, class_2818 chunk);
    }

    public interface Unload {
        void onChunkUnload(class_3218 level, class_2818 chunk);
    }
}
