package io.garremex.farfield.lod;

import io.garremex.farfield.core.world.LodWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_6880;

/**
 * One dimension's LOD: the disk store, plus the lookup tables mapping the
 * level's live block states and biomes to the store's ids.
 */
public final class LodLevel {

    /** A queued chunk and the tick it is due. */
    record Due(long tick, class_2818 chunk) {}

    final class_1937 level;
    private final Path dir;
    /** The dimension's LOD store. */
    private final LodWorld world;
    // Live state/biome => store id.
    private final Map<class_2680, Integer> blockIds = new ConcurrentHashMap<>();
    private final Map<class_6880<class_1959>, Integer> biomeIds = new ConcurrentHashMap<>();
    /** Packed keys of the chunks currently loaded. */
    final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    /** Chunk key => due entry. */
    final Map<Long, Due> due = new ConcurrentHashMap<>();
    /** Block-change notifications observed. */
    final AtomicLong blockChanges = new AtomicLong();
    /** Snapshots taken. */
    final AtomicLong snapshots = new AtomicLong();
    final AtomicLong snapshotsAtUnload = new AtomicLong();
    final AtomicLong snapshotsWithoutLight = new AtomicLong();
    final AtomicLong snapshotsOfBorderChunks = new AtomicLong();
    final AtomicLong snapshotsAtStop = new AtomicLong();
    final AtomicInteger pending = new AtomicInteger();
    /** Snapshot count when last logged. */
    long loggedSnapshots;

    private LodLevel(class_1937 level, Path dir, LodWorld world) {
        this.level = level;
        this.dir = dir;
        this.world = world;
    }

    static LodLevel open(class_1937 level, Path dir) throws IOException {
        // The store gets RESOLVER to turn palette keys into materials, boxes and fluids.
        return new LodLevel(level, dir, LodWorld.open(dir, BlockKeys.RESOLVER));
    }

    public class_1937 level() { return level; }
    public Path dir() { return dir; }
    public LodWorld world() { return world; }

    /** Whether the chunk is currently loaded. */
    public boolean isLoaded(int chunkX, int chunkZ) {
        // Packs the coordinates the same way as the keys held in loaded.
        return loaded.contains(class_1923.method_8331(chunkX, chunkZ));
    }

    public String name() {
        return level.method_27983().method_29177().toString();
    }

    /** Live state => store block id, resolved through the key. */
    int blockId(class_2680 state) {
        Integer id = blockIds.get(state);
        if (id == null) {
            // Ids go through the string key, so distinct states sharing a key share an id.
            id = world.blockStates().id(BlockKeys.key(state));
            blockIds.put(state, id);
        }
        return id;
    }

    /** Live biome holder => store biome id, resolved through the key. */
    int biomeId(class_6880<class_1959> biome) {
        Integer id = biomeIds.get(biome);
        if (id == null) {
            // Biomes without a registry key all share the fallback key, and so one id.
            id = world.biomes().id(BlockKeys.key(biome));
            biomeIds.put(biome, id);
        }
        return id;
    }

}
