package net.neoforged.neoforge.event.level;

import net.minecraft.class_1937;
import net.minecraft.class_2791;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ChunkEvent: a chunk of a server or client level loaded or unloaded. */
public abstract class ChunkEvent extends Event {
    private final class_1937 level;
    private final class_2791 chunk;

    protected ChunkEvent(class_1937 level, class_2791 chunk) {
        this.level = level;
        this.chunk = chunk;
    }

    public class_1937 getLevel() {
        return level;
    }

    public class_2791 getChunk() {
        return chunk;
    }

    /**
     * NeoForge's Load also reports isNewChunk; this stub has no such flag.
     */
    public static class Load extends ChunkEvent {
        public Load(class_1937 level, class_2791 chunk) {
            super(level, chunk);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(class_1937 level, class_2791 chunk) {
            super(level, chunk);
        }
    }
}
