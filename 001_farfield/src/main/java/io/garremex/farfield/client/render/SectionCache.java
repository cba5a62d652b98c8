package io.garremex.farfield.client.render;

import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.world.LodWorld;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded LRU cache of decoded {@link LodSection sections} in front of a {@link LodWorld}, with reads on
 * concurrent workers and invalidation on the client thread.
 *
 * A fill racing an invalidation must not land, or it resurrects the pre-edit section. Reads never
 * lock across the IO: each miss stamps a sequence number first, and a key invalidated during the
 * read is dropped; {@code floor} bars every fill stamped before the last clear or overflow.
 */
final class SectionCache {
    private static final int CAPACITY = 1024;
    private static final int STAMPS = 8192;

    /**
     * Access order (true) makes get refresh recency, so the least recently used entry beyond 1024
     * is evicted.
     */
    private final Map<Long, LodSection> sections = new LinkedHashMap<>(CAPACITY, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, LodSection> eldest) {
            return size() > CAPACITY;
        }
    };

    /** The clock when a key was last invalidated: a fill stamped at or before it is dropped. */
    private final Long2LongOpenHashMap invalidated = new Long2LongOpenHashMap();
    /** Fills stamped at or before this are dropped. */
    private long floor;
    private long clock;

    /** Read counters, drained by {@link #takeCounts}. */
    private long hits;
    private long reads;

    /** Returns the section for a key, reading through on a miss; null where the world holds nothing. */
    LodSection read(LodWorld world, long key) throws IOException {
        final long stamp;
        synchronized (this) {
            reads++;
            LodSection cached = sections.get(key);
            if (cached != null) {
                hits++;
                return cached;
            }
            // The stamp is taken under the lock before the IO, so any invalidation during the read
            // gets a higher clock.
            stamp = ++clock;
        }
        // Null reads are not cached, so an empty key is read again on every request.
        LodSection read = world.exists(key) ? world.read(key) : null;
        if (read != null) {
            synchronized (this) {
                // Keys never invalidated read 0. Stamps start at 1, so those keys always pass this
                // check.
                if (stamp > floor && invalidated.get(key) < stamp)
                    sections.put(key, read);
            }
        }
        return read;
    }

    /** Drops the cached section and any fill of it still in flight. */
    synchronized void invalidate(long key) {
        sections.remove(key);
        // Keeps the map at 8192 keys. Raising floor to the clock drops every fill stamped before
        // the clear, including those for keys whose stamps were lost.
        if (invalidated.size() >= STAMPS) {
            invalidated.clear();
            floor = clock;
        }
        invalidated.put(key, ++clock);
    }

    /** Empties everything and drops every in-flight fill. */
    synchronized void clear() {
        sections.clear();
        invalidated.clear();
        floor = ++clock;
    }

    /** Drains [hits, reads] since the last drain. */
    synchronized long[] takeCounts() {
        long[] counts = {hits, reads};
        hits = 0;
        reads = 0;
        return counts;
    }
}
