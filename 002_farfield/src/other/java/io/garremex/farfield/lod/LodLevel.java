/*
 * Per-dimension state for the LOD store: the game Level, its directory, and the LodWorld opened
 * there with BlockKeys.resolve as the material resolver. It caches the id that the world assigns
 * to each block-state key and biome key. It also carries the loaded-chunk set, the pending Due
 * entries and the counters that other code in this package updates.
 */
package io.garremex.farfield.lod;

import io.garremex.farfield.core.world.LodWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public final class LodLevel {
    final Level level;
    private final Path dir;
    private final LodWorld world;
    private final Map<BlockState, Integer> blockIds = new ConcurrentHashMap<>();
    private final Map<Holder<Biome>, Integer> biomeIds = new ConcurrentHashMap<>();
    // Chunk positions as packed by ChunkPos.asLong.
    final Set<Long> loaded = ConcurrentHashMap.newKeySet();
    /**
     * Pairs a chunk with a tick value.
     */
    record Due(long tick, LevelChunk chunk) {}
    final Map<Long, Due> due = new ConcurrentHashMap<>();
    final AtomicLong blockChanges = new AtomicLong();
    final AtomicLong snapshots = new AtomicLong();
    final AtomicLong snapshotsAtUnload = new AtomicLong();
    final AtomicLong snapshotsWithoutLight = new AtomicLong();
    final AtomicLong snapshotsOfBorderChunks = new AtomicLong();
    final AtomicLong snapshotsAtStop = new AtomicLong();
    long loggedSnapshots;

    private LodLevel(final Level level, final Path dir, final LodWorld world) {
        this.level = level;
        this.dir = dir;
        this.world = world;
    }

    static LodLevel open(final Level level, final Path dir) throws IOException {
        // The LodWorld resolves material properties through BlockKeys, so keys it cannot parse
        // fall back to OPAQUE/FULL.
        return new LodLevel(level, dir, LodWorld.open(dir, BlockKeys::resolve));
    }

    public Level level() {
        return level;
    }

    public Path dir() {
        return dir;
    }

    public LodWorld world() {
        return world;
    }

    public boolean isLoaded(final int chunkX, final int chunkZ) {
        return loaded.contains(ChunkPos.asLong(chunkX, chunkZ));
    }

    public String name() {
        return level.dimension().location().toString();
    }

    /**
     * Caches the result per state, so the key string is built and looked up only once; the id
     * comes from world.blockStates() for that key. Callers that race on a new state may each do
     * the lookup.
     */
    int blockId(final BlockState state) {
        var id = blockIds.get(state);
        if (id == null) {
            id = world.blockStates().id(BlockKeys.key(state));
            blockIds.put(state, id);
        }
        return id;
    }

    /**
     * Same caching as blockId, keyed by biome holder and using world.biomes().
     */
    int biomeId(final Holder<Biome> biome) {
        var id = biomeIds.get(biome);
        if (id == null) {
            id = world.biomes().id(BlockKeys.key(biome));
            biomeIds.put(biome, id);
        }
        return id;
    }
}
