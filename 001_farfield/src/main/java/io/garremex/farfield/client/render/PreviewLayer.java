package io.garremex.farfield.client.render;

import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.mesh.BinaryGreedyMesher;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.core.preview.PreviewStore;
import io.garremex.farfield.core.preview.PreviewTile;
import io.garremex.farfield.core.preview.PreviewVoxels;
import io.garremex.farfield.core.select.LodSelector;
import io.garremex.farfield.core.world.LodWorld;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

/**
 * Preview sections in the section pipeline: served from keys whose level is offset by
 * {@link #KEY_LEVEL_OFFSET}, so they pass through the same caches as real sections. Owns the per-tile
 * masks of real chunks, the preview selection and the invalidation of both.
 */
final class PreviewLayer {
    /** Offset between a preview section's key level and the level it is drawn at. */
    static final int KEY_LEVEL_OFFSET = 8;

    /**
     * {@code existence} cell states; unset memoizes nothing, so a column is recomputed until its mask bucket
     * is loaded.
     */
    private static final byte EXISTS = 1;
    private static final byte ABSENT = 2;

    /** Level of the real sections a mask is read from. */
    private static final int TOP_LEVEL = 4;
    /** Offsets into a mask[]: real-chunk bits per row, then ground heights, then fluid tops per chunk. */
    private static final int GROUND = 32;
    /**
     * With 32 chunks per tile row, FLUID = 32 + 1024 = 1056 and MASK_INTS = 32 + 2048 = 2080.
     */
    private static final int FLUID = GROUND + GROUND * GROUND;
    private static final int MASK_INTS = GROUND + 2 * GROUND * GROUND;

    /** Face step matching {@link io.garremex.farfield.core.mesh.BinaryGreedyMesher}'s, by face id. */
    private static final int[][] STEP =
            {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    private final LodSelector selector = new LodSelector(5, 4.0);
    private final Executor executor;

    /**
     * Memoized existence answers by plain key; emptied whenever a mask or a preview tile changed.
     */
    private final Long2ByteOpenHashMap existence = new Long2ByteOpenHashMap();

    /** The per-tile masks: {@link #readMask} output. */
    private final Map<Long, int[]> masks = new ConcurrentHashMap<>();
    /** Mask reads in flight, so repeated requests cannot stack re-reads of one tile. */
    private final Set<Long> maskPending = ConcurrentHashMap.newKeySet();
    /** Tiles marked while their mask was being read: read again afterwards. */
    private final Set<Long> maskDirty = ConcurrentHashMap.newKeySet();

    /** Tiles the store reported changed, drained by {@link #drainChanges}. */
    private final ConcurrentLinkedQueue<Long> changedTiles = new ConcurrentLinkedQueue<>();
    private final LongConsumer tileListener = changedTiles::add;
    /** Set by a re-read that changed a mask; picked up by {@link #drainChanges}. */
    private volatile boolean masksChanged;

    private volatile LodWorld world;
    /** Visible vertical range, published by {@link #select} before it walks, read by worker builds. */
    private volatile int minY;
    private volatile int maxY;

    PreviewLayer(Executor executor) {
        this.executor = executor;
    }

    /** True when {@code key} is a preview key rather than a real section key. */
    static boolean isPreview(long key) {
        // Real keys use levels below 8, and preview keys use the same level plus 8.
        return LodKey.level(key) >= KEY_LEVEL_OFFSET;
    }

    static long toPreview(long plain) {
        return LodKey.pack(
                LodKey.level(plain) + KEY_LEVEL_OFFSET,
                LodKey.x(plain), LodKey.y(plain), LodKey.z(plain));
    }

    static long toPlain(long key) {
        return LodKey.pack(
                LodKey.level(key) - KEY_LEVEL_OFFSET,
                LodKey.x(key), LodKey.y(key), LodKey.z(key));
    }

    /** Detail level a preview or real key is drawn at. */
    static int drawLevel(long key) {
        int level = LodKey.level(key);
        // A preview key at level 10 draws at level 2. A real key draws at its own level.
        return level >= KEY_LEVEL_OFFSET ? level - KEY_LEVEL_OFFSET : level;
    }

    /** Points the layer at a world, or detaches it. */
    void attach(LodWorld next) {
        LodWorld previous = world;
        // The old store stops reporting before the queue is emptied, so no tile from it is left
        // queued.
        if (previous != null) previous.preview().removeListener(tileListener);
        world = next;
        existence.clear();
        masks.clear();
        maskPending.clear();
        maskDirty.clear();
        changedTiles.clear();
        if (next != null) {
            next.preview().addListener(tileListener);
        }
    }

    void setDetail(double detail) {
        selector.setDetail(detail);
    }

    void setOutsideView(LongPredicate inView, double detail) {
        selector.setOutsideView(inView, detail);
    }

    /**
     * The preview selection: the selector works on plain keys, the callbacks receive preview keys.
     */
    void select(
            double camX, double camY, double camZ, int levelMinY, int levelMaxY, double distance,
            LongPredicate ready, LongConsumer draw, LongConsumer want
    ) {
        // Without a world, no callback runs.
        if (world == null) return;
        // Published before the walk because computeExists can start mask reads, and readMask on
        // the workers reads minY and maxY.
        minY = levelMinY;
        maxY = levelMaxY;
        selector.select(camX, camY, camZ, levelMinY, levelMaxY, distance,
            new LodSelector.Sections() {
                @Override
                public boolean exists(long plain) {
                    return sectionExists(plain);
                }

                @Override
                public boolean ready(long plain) {
                    return ready.test(toPreview(plain));
                }
            },
                plain -> draw.accept(toPreview(plain)),
                plain -> want.accept(toPreview(plain)));
    }

    /**
     * A real section was written: re-reads its tile's mask in the background, if that mask is loaded.
     */
    void realWritten(long key) {
        LodWorld current = world;
        // Only level-4 sections feed masks. One level-4 section is 32 cells of 16 blocks, which is
        // one 512-block tile, and it shares the tile's x and z.
        if (current == null || LodKey.level(key) != TOP_LEVEL) return;
        long tile = PreviewStore.key(LodKey.x(key), LodKey.z(key));
        // Unloaded tiles are read fresh on first use, so there is nothing to refresh.
        if (!masks.containsKey(tile)) return;
        // The mark goes in before the request so that a read already in flight loops again.
        maskDirty.add(tile);
        requestMask(current, tile);
    }

    /**
     * Moves the tiles the store reported changed into {@code tiles}; the existence memo is emptied only
     * when something actually changed.
     *
     * @return whether anything changed
     */
    boolean drainChanges(LongOpenHashSet tiles) {
        // A first-time mask load sets only masksChanged and queues no tile. It still clears the
        // memo.
        boolean changed = masksChanged;
        masksChanged = false;
        Long tile;
        while ((tile = changedTiles.poll()) != null) {
            tiles.add(tile);
            changed = true;
        }
        if (changed) existence.clear();
        return changed;
    }

    /**
     * The preview tile a key draws from, by its {@link #drawLevel}.
     */
    static long tileOf(long key) {
        int level = drawLevel(key);
        // Subtraction binds tighter than the shift, so this is x >> (4 - level). A level-2 key
        // with x = 13 lands in tile 13 >> 2 = 3.
        return PreviewStore.key(
                LodKey.x(key) >> 4 - level, LodKey.z(key) >> 4 - level);
    }

    /**
     * Whether a plain preview key has anything to draw, memoized in {@link #existence}.
     */
    private boolean sectionExists(long plain) {
        byte known = existence.get(plain);
        // A missing key reads 0, the map's default, which is why EXISTS and ABSENT are nonzero.
        if (known != 0) return known == EXISTS;
        boolean exists = computeExists(plain);
        // A negative answer is only memoized once the tile's mask is loaded.
        if (exists || masks.containsKey(tileOf(plain)))
            existence.put(plain, exists ? EXISTS : ABSENT);
        return exists;
    }

    /**
     * Computes one section's existence (see {@link #sectionExists}).
     */
    private boolean computeExists(long plain) {
        LodWorld current = world;
        int level = LodKey.level(plain);
        int scale = 1 << level;
        // A level-L section spans 32 << L blocks. At level 2, x = 5 gives bx = 640, which is tile
        // 1, starting chunk 8 and covering 8 chunks.
        int size = GROUND * scale;
        int bx = LodKey.x(plain) * size;
        int bz = LodKey.z(plain) * size;
        int tileX = Math.floorDiv(bx, PreviewTile.BLOCKS);
        int tileZ = Math.floorDiv(bz, PreviewTile.BLOCKS);

        PreviewTile.Summary summary = current.preview().summary(tileX, tileZ);
        // Without a summary the tile has nothing to draw, and no mask is requested.
        if (summary == null) return false;

        int cx0 = Math.floorMod(bx, PreviewTile.BLOCKS) >> 4;
        int cz0 = Math.floorMod(bz, PreviewTile.BLOCKS) >> 4;
        int chunks = size >> 4;
        int y0 = LodKey.y(plain) * size;

        long tile = PreviewStore.key(tileX, tileZ);
        int[] mask = masks.get(tile);
        if (mask == null) {
            // Not loaded yet; the answer is recomputed once the mask lands.
            requestMask(current, tile);
            return false;
        }

        // From 32 chunks up every bit counts, because 1 << 32 wraps to 1 in Java. With 8 chunks at
        // cx0 8 the bits are 0xFF00.
        int bits = chunks >= GROUND ? -1 : ((1 << chunks) - 1) << cx0;
        boolean preview = false;
        // The section shows something only if some row in range has a chunk without real content.
        for (int cz = cz0; cz < cz0 + chunks; cz++) preview |= (mask[cz] & bits) != bits;
        if (!preview) return false; // every chunk here is real

        // Lowest ground of the real chunks in the range and its neighbour ring.
        int lowest = Integer.MAX_VALUE;
        // The ring is clamped to this tile and never reads a neighbouring tile's mask.
        for (int cz = Math.max(0, cz0 - 1); cz <= Math.min(GROUND - 1, cz0 + chunks); cz++) {
            for (int cx = Math.max(0, cx0 - 1); cx <= Math.min(GROUND - 1, cx0 + chunks); cx++) {
                if ((mask[cz] >>> cx & 1) != 0)
                    lowest = Math.min(lowest, mask[GROUND + cz * GROUND + cx]);
            }
        }
        return summary.spans(cx0, cz0, cx0 + chunks - 1, cz0 + chunks - 1, y0, y0 + size, scale, lowest);
    }

    /**
     * Schedules {@code tile}'s mask read on the pool, coalesced to at most one in flight per tile; a failed
     * read is dropped.
     */
    private void requestMask(LodWorld current, long tile) {
        // When a read is already pending, that read's loop picks up the dirty mark.
        if (!maskPending.add(tile)) return;
        executor.execute(() -> {
            try {
                do {
                    // Clear BEFORE the read: a mark during it is then newer than what was read.
                    maskDirty.remove(tile);
                    int[] fresh = readMask(current, tile);
                    int[] old = masks.put(tile, fresh);
                    // attach switches the world before it clears the masks, so a read for a world
                    // left meanwhile is taken back here or cleared there.
                    if (world != current) {
                        masks.remove(tile, fresh);
                        break;
                    }
                    if (old == null || !Arrays.equals(old, fresh)) {
                        masksChanged = true;
                        // Only a re-read with different content queues the tile. A first load only
                        // sets masksChanged.
                        if (old != null) changedTiles.add(tile);
                    }
                } while (maskDirty.contains(tile) && world == current);
            } catch (IOException | RuntimeException ex) {
                // Dropped.
            } finally {
                // Released even after a failure, so later requests can read the tile again.
                maskPending.remove(tile);
            }
            // A mark that arrived after the last check: read again.
            if (maskDirty.contains(tile) && world == current) requestMask(current, tile);
        });
    }

    /** The tile's mask, read and cached on first use. */
    private int[] mask(LodWorld current, long tile) throws IOException {
        int[] mask = masks.get(tile);
        // Synchronous read on the calling thread. putIfAbsent makes racing callers share the first
        // stored array.
        if (mask != null) return mask;
        mask = readMask(current, tile);
        int[] raced = masks.putIfAbsent(tile, mask);
        // A build for a world left meanwhile keeps its mask out of the new world's map.
        if (world != current) masks.remove(tile, mask);
        return raced != null ? raced : mask;
    }

    /**
     * Reads the mask out of the tile's real sections: mask[cz], a bit per chunk that holds anything solid;
     * mask[GROUND + chunk], the top of the highest cell that is not {@link MaterialClassifier#classOf class 2};
     * mask[FLUID + chunk], the top of the highest class 2 cell above it, or the ground where there is none.
     * Unset entries read {@link Integer#MIN_VALUE}.
     */
    private int[] readMask(LodWorld current, long tile) throws IOException {
        int[] mask = new int[MASK_INTS];
        Arrays.fill(mask, GROUND, MASK_INTS, Integer.MIN_VALUE);
        int x = PreviewStore.tileX(tile);
        int z = PreviewStore.tileZ(tile);
        int size = 512;
        int voxel = 16;
        int air = current.air();
        MaterialClassifier classes = current.materials();
        // Walks level-4 sections from the top of the visible range down. With minY -64 and maxY
        // 320, y runs 0 then -1.
        for (int y = Math.floorDiv(maxY - 1, size); y >= Math.floorDiv(minY, size); y--) {
            long key = LodKey.pack(TOP_LEVEL, x, y, z);
            LodSection real = current.exists(key) ? current.read(key) : null;
            if (real == null) continue;
            for (int cz = 0; cz < GROUND; cz++) {
                for (int cx = 0; cx < GROUND; cx++) {
                    int column = cz * GROUND + cx;
                    // A column whose ground was found in a higher section is done.
                    if (mask[GROUND + column] != Integer.MIN_VALUE) continue;
                    for (int cy = GROUND - 1; cy >= 0; cy--) {
                        int material = real.material(cx, cy, cz);
                        if (material == air) continue;
                        // The bit is set for any non-air cell, fluid included.
                        mask[cz] |= 1 << cx;
                        // World height of the cell top. For y 0, cy 4 and fill 7 it is (0 + 4) *
                        // 16 + 7 + 1 = 72.
                        int top = (y * GROUND + cy) * voxel + real.fill().get(cx, cy, cz) + 1;
                        if (classes.classOf(material) != MaterialClassifier.TRANSLUCENT) {
                            mask[GROUND + column] = top;
                            break;
                        }
                        // Scanning downward, the first class-2 cell is the highest one, so it is
                        // kept.
                        if (mask[FLUID + column] == Integer.MIN_VALUE)
                            mask[FLUID + column] = top;
                    }
                }
            }
        }
        for (int column = 0; column < GROUND * GROUND; column++) {
            // Fluid without ground under it: the ground is the bottom of the range.
            if (mask[GROUND + column] == Integer.MIN_VALUE
                    && mask[FLUID + column] != Integer.MIN_VALUE)
                mask[GROUND + column] = minY;
            // Columns without fluid: the fluid top is the ground.
            if (mask[FLUID + column] == Integer.MIN_VALUE)
                mask[FLUID + column] = mask[GROUND + column];
        }
        return mask;
    }

    /**
     * Builds the preview section of a preview key against the tile masks.
     */
    LodSection build(LodWorld current, long key) throws IOException {
        // -1 selects the whole section rather than one layer.
        return build(current, key, -1, 0);
    }

    /** Builds a preview section, only one layer along {@code layerAxis}; -1 builds it whole. */
    private LodSection build(LodWorld current, long key, int layerAxis, int layerIndex) throws IOException {
        PreviewStore store = current.preview();
        PreviewVoxels.Tiles tiles = (x, z) -> {
            // Tiles cannot throw checked exceptions, so IO failures travel wrapped.
            try {
                return store.read(x, z);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        };
        return PreviewVoxels.build(
                drawLevel(key), LodKey.x(key), LodKey.y(key), LodKey.z(key),
                tiles, maskOf(current), current.air(), minY,
                maskGround(current), maskFluid(current),
                layerAxis, layerIndex, current.materials());
    }

    static int maskGround(LodWorld current) {
        return current.blockStates().id("farfield:preview_mask");
    }

    static int maskFluid(LodWorld current) {
        return current.blockStates().id("farfield:preview_mask_fluid");
    }

    /** The per-tile masks as the three lookups {@link PreviewVoxels} needs, by chunk. */
    private PreviewVoxels.Mask maskOf(
            LodWorld current
    ) {
        return new PreviewVoxels.Mask() {
            @Override
            public boolean real(int chunkX, int chunkZ) {
                int[] mask = maskAt(chunkX, chunkZ);
                // A mask that failed to read counts as no real chunk.
                return mask != null
                        && (mask[Math.floorMod(chunkZ, GROUND)] >>> Math.floorMod(chunkX, GROUND) & 1)
                                != 0;
            }

            @Override
            public int ground(int chunkX, int chunkZ) {
                int[] mask = maskAt(chunkX, chunkZ);
                return mask == null ? Integer.MIN_VALUE : mask[GROUND + chunk(chunkX, chunkZ)];
            }

            @Override
            public int fluidTop(int chunkX, int chunkZ) {
                int[] mask = maskAt(chunkX, chunkZ);
                return mask == null ? Integer.MIN_VALUE : mask[FLUID + chunk(chunkX, chunkZ)];
            }

            private int[] maskAt(int chunkX, int chunkZ) {
                long tile =
                        PreviewStore.key(Math.floorDiv(chunkX, GROUND), Math.floorDiv(chunkZ, GROUND));
                try {
                    // Can block on a synchronous read when the tile's mask is not loaded yet.
                    return mask(current, tile);
                } catch (IOException ex) {
                    return null;
                }
            }
        };
    }

    private static int chunk(int chunkX, int chunkZ) {
        return Math.floorMod(chunkZ, GROUND) * GROUND + Math.floorMod(chunkX, GROUND);
    }

    /**
     * The six border planes of the neighbouring preview sections
     * ({@link BinaryGreedyMesher#borderPlane}), built into {@code planes[face]}; absent faces stay null.
     */
    int[][] solidNeighbors(LodWorld current, long key, MaterialClassifier classes, int[][] planes)
            throws IOException {
        int[][] solid = new int[6][];
        for (int d = 0; d < 6; d++) {
            int y = LodKey.y(key) + STEP[d][1];
            // Neighbours outside y -2048..2047 are not built and leave their face null.
            if (y < LodKey.Y_MIN || y > LodKey.Y_MAX) continue;
            long neighbor = LodKey.pack(LodKey.level(key),
                    LodKey.x(key) + STEP[d][0], y, LodKey.z(key) + STEP[d][2]);
            LodSection layer =
                    build(current, neighbor, d >> 1, (d & 1) != 0 ? 0 : GROUND - 1);
            if (layer != null)
                solid[d] = BinaryGreedyMesher.borderPlane(layer, d, classes, true, planes[d]);
        }
        return solid;
    }
}
