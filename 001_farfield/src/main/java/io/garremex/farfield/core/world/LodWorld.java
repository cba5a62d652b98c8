/*
 * Keeps an on-disk octree of LOD sections: ingest merges chunk sections into level-0 sections
 * buffered in memory, and eviction or flush encodes them to the store, skipping any whose bytes
 * match what was stored. Each real write marks the parent at the next level dirty and notifies
 * listeners; buildMips then rebuilds dirty parents level by level from their eight children in the
 * store, which can in turn dirty the level above. Buffered sections are guarded by stripe locks
 * chosen from their x and z. close flushes everything, builds mips and closes the store.
 */
package io.garremex.farfield.core.world;

import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.anvil.SectionData;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.MipBuilder;
import io.garremex.farfield.core.preview.PreviewStore;
import io.garremex.farfield.core.storage.SectionStore;
import io.garremex.farfield.core.util.ByteWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongConsumer;
import java.util.stream.Stream;

public final class LodWorld implements AutoCloseable {

    public static final int LEVELS = 5;
    /**
     * Stripe count for lockOf; ingest and writePending for the same level-0 key always pick the
     * same stripe.
     */
    private static final int LOCK_STRIPES = 64;

    private final KeyFile blockStateKeys;
    private final KeyFile biomeKeys;
    private final MaterialTable materials;
    private final SectionStore store;
    private final PreviewStore preview;
    private final int air;

    private final Object[] locks = new Object[LOCK_STRIPES];
    @SuppressWarnings("unchecked")
    private final Set<Long>[] dirty = new Set[LEVELS];

    private static final String MIPS_VERSION = "3";
    private final Path mipsVersionFile;
    /**
     * Number of level-1 parents marked by a version mismatch at open; reset to 0 once buildMips
     * leaves nothing dirty.
     */
    private volatile int mipsToUpgrade;
    private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each thread gets its own MipBuilder, since buildParent runs on executor threads.
     */
    private final ThreadLocal<MipBuilder> mips;
    /**
     * Level-0 sections filled by ingest and not yet written, keyed by their packed key.
     */
    private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
    private final int maxPending;
    private final ConcurrentLinkedQueue<Long> evictQueue = new ConcurrentLinkedQueue<>();
    /**
     * Lets only one thread at a time refill evictQueue.
     */
    private final AtomicBoolean selectingEvictions = new AtomicBoolean();

    private static final class Pending {
        final LodSection section;
        /**
         * Encoding read from the store when the section was loaded, or null for a new section;
         * write compares against it to skip unchanged sections.
         */
        final byte[] stored;
        /**
         * System.nanoTime of the last ingest into this section; read without the lock by evict and
         * flush, hence volatile.
         */
        volatile long touched;

        Pending(LodSection section, byte[] stored) {
            this.section = section;
            this.stored = stored;
        }
    }
    private final LongAdder chunksIngested = new LongAdder();
    private final LongAdder sectionsWritten = new LongAdder();

    private final LongAdder sectionsUnchanged = new LongAdder();


    private LodWorld(Path dir, MaterialTable.Resolver resolver, int maxPending) throws IOException {
        this.maxPending = maxPending;
        blockStateKeys = KeyFile.open(dir.resolve("block_states.txt"));
        biomeKeys = KeyFile.open(dir.resolve("biomes.txt"));
        air = blockStateKeys.registry().id("minecraft:air");
        materials = new MaterialTable(blockStateKeys.registry(), resolver);
        // Deletes the files in sections/L8 and then the directory, if it exists, before the store
        // opens.
        deleteOldPreview(dir.resolve("sections").resolve("L8"));
        store = new SectionStore(dir.resolve("sections"), () -> {
            blockStateKeys.persist();
            biomeKeys.persist();
        });
        preview = new PreviewStore(dir.resolve("preview"));
        for (int i = 0; i < LOCK_STRIPES; i++) {
            locks[i] = new Object();
        }
        for (int level = 0; level < LEVELS; level++) {
            dirty[level] = ConcurrentHashMap.newKeySet();
        }
        mips = ThreadLocal.withInitial(() -> new MipBuilder(air, materials));
        mipsVersionFile = dir.resolve("mips.version");
        // A missing version file reads as empty and so counts as a mismatch.
        String version = Files.exists(mipsVersionFile) ? Files.readString(mipsVersionFile).trim() : "";
        if (!MIPS_VERSION.equals(version)) {
            // Mips were built by another version: mark every parent at every level for a rebuild,
            // since a rebuilt parent that encodes as before marks nothing above it.
            for (int level = 0; level + 1 < LEVELS; level++) {
                Set<Long> parents = dirty[level + 1];
                store.forEachKey(level, key -> parents.add(LodKey.parent(key)));
            }
            // Only level-1 parents are counted; higher levels get their marks too but not in this
            // number.
            mipsToUpgrade = dirty[1].size();
            if (mipsToUpgrade == 0) {
                // With no stored sections there is nothing to rebuild, so the version is recorded
                // at once.
                Files.writeString(mipsVersionFile, MIPS_VERSION);
            }
        }
    }


    private static void deleteOldPreview(Path level) throws IOException {
        if (!Files.isDirectory(level)) {
            return;
        }
        try (Stream<Path> files = Files.list(level)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.delete(f);
            }
        }
        Files.delete(level);
    }

    public int mipsToUpgrade() {
        return mipsToUpgrade;
    }


    public static LodWorld open(Path dir, MaterialTable.Resolver resolver) throws IOException {
        return open(dir, resolver, 2048);
    }

    public static LodWorld open(Path dir, MaterialTable.Resolver resolver, int maxPending) throws IOException {
        return new LodWorld(dir, resolver, maxPending);
    }

    public KeyRegistry blockStates() {
        return blockStateKeys.registry();
    }

    public KeyRegistry biomes() {
        return biomeKeys.registry();
    }

    public MaterialTable materials() {
        return materials;
    }

    public int air() {
        return air;
    }


    public void addListener(LongConsumer onSectionWritten) {
        listeners.add(onSectionWritten);
    }

    public void removeListener(LongConsumer onSectionWritten) {
        listeners.remove(onSectionWritten);
    }

    public LodSection read(long key) throws IOException {
        return store.read(key);
    }

    public boolean exists(long key) throws IOException {
        return store.contains(key);
    }

    public PreviewStore preview() {
        return preview;
    }

    public void ingest(ChunkData chunk) throws IOException {
        int cx = chunk.chunkX();
        int cz = chunk.chunkZ();
        // A level-0 section covers 2x2x2 chunk sections; shifts floor, so chunk (5, -3) maps to lx
        // 2, lz -2, with octant (1, 1) from cx & 1 and cz & 1.
        int lx = cx >> 1;
        int lz = cz >> 1;

        int n = chunk.sectionCount();
        int[] order = new int[n];
        int count = 0;
        // Only chunk sections with blocks are merged; order holds their indices.
        for (int i = 0; i < n; i++) {
            if (chunk.section(i).hasBlocks()) {
                order[count++] = i;
            }
        }
        long now = System.nanoTime();
        synchronized (lockOf(lx, lz)) {
            boolean[] done = new boolean[count];
            for (int a = 0; a < count; a++) {
                if (done[a]) {
                    continue;
                }
                int ly = chunk.section(order[a]).y() >> 1;
                long key = LodKey.pack(0, lx, ly, lz);
                Pending p = pending.get(key);
                if (p == null) {

                    int[] length = new int[1];
                    // Only the first length[0] bytes of the returned buffer are the encoding, so
                    // stored is cut to that length.
                    byte[] old = store.readEncoded(key, length);
                    p = old == null
                            ? new Pending(new LodSection(air), null)
                            : new Pending(store.decode(old, 0, length[0]),
                                    Arrays.copyOf(old, length[0]));
                    pending.put(key, p);
                }
                // Both chunk sections sharing this level-0 section are written in one go.
                for (int b = a; b < count; b++) {
                    SectionData s = chunk.section(order[b]);
                    if (!done[b] && (s.y() >> 1) == ly) {
                        p.section.writeChunkSection(cx & 1, s.y() & 1, cz & 1, s);
                        done[b] = true;
                    }
                }
                // Every section touched by this chunk gets the same timestamp, taken before the
                // lock.
                p.touched = now;
            }
        }
        chunksIngested.increment();
        // The check runs outside the lock, so several threads may call evict at once;
        // selectingEvictions keeps the queue from being refilled in parallel.
        if (pending.size() > maxPending) {

            evict();
        }
    }

    private Object lockOf(int lx, int lz) {
        // Example: lx 2, lz -2 gives 62 - 2 = 60, stripe 60; floorMod keeps negative sums in
        // range.
        return locks[Math.floorMod(lx * 31 + lz, LOCK_STRIPES)];
    }

    private void evict() throws IOException {
        if (evictQueue.isEmpty() && selectingEvictions.compareAndSet(false, true)) {
            try {
                // Queue the least recently touched sections until three quarters of the limit remain.
                List<long[]> entries = new ArrayList<>(pending.size());
                for (Map.Entry<Long, Pending> e : pending.entrySet()) {
                    entries.add(new long[]{e.getKey(), e.getValue().touched});
                }
                entries.sort(Comparator.comparingLong(e -> e[1]));
                // With maxPending 2048 the target keeps 1536, so 2100 pending queues the 564
                // oldest.
                int target = entries.size() - maxPending * 3 / 4;
                for (int i = 0; i < target; i++) {
                    evictQueue.add(entries.get(i)[0]);
                }
            } finally {
                selectingEvictions.set(false);
            }
        }
        // Each call writes at most 16 queued sections, spreading the backlog over later ingest
        // calls; a key written since it was queued makes writePending return false.
        for (int i = 0; i < 16; i++) {
            Long key = evictQueue.poll();
            if (key == null) {
                break;
            }
            writePending(key);
        }
    }

    private boolean writePending(long key) throws IOException {

        synchronized (lockOf(LodKey.x(key), LodKey.z(key))) {
            // Removing under the stripe lock means a concurrent ingest either finishes first or
            // loads a fresh Pending from the store after this write.
            Pending p = pending.remove(key);
            return p != null && write(key, p.section, p.stored);
        }
    }

    public int flush(long idleNanos) throws IOException {
        long now = System.nanoTime();
        int n = 0;
        for (Map.Entry<Long, Pending> e : pending.entrySet()) {
            // idleNanos 0 writes everything. n counts the sections written, not ones unchanged or
            // written first by another thread.
            if (idleNanos == 0 || now - e.getValue().touched >= idleNanos) {
                n += writePending(e.getKey()) ? 1 : 0;
            }
        }
        return n;
    }

    public int pendingSections() {
        return pending.size();
    }

    private boolean write(long key, LodSection section, byte[] oldEncoding) throws IOException {
        // Compaction runs before encoding, so the comparison below is made on the compacted form.
        section.compact();
        section.prunePalette();
        section.compactBiomes();
        ByteWriter raw = store.encode(section);
        // Unchanged bytes are counted but not rewritten, and then no parent is marked and no
        // listener is told.
        if (oldEncoding != null && Arrays.equals(oldEncoding, 0, oldEncoding.length,
                raw.array(), 0, raw.length())) { sectionsUnchanged.increment(); return false; }
        store.writeEncoded(key, raw.array(), raw.length());
        sectionsWritten.increment();
        int level = LodKey.level(key);
        // The top level, LEVELS - 1, has no parent to mark.
        if (level + 1 < LEVELS) {
            dirty[level + 1].add(LodKey.parent(key));
        }
        for (LongConsumer l : listeners) {
            l.accept(key);
        }
        return true;
    }

    public boolean hasDirtyMips() {
        for (Set<Long> d : dirty) {
            if (!d.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public int buildMips() throws IOException {
        return buildMips(null);
    }

    public synchronized int buildMips(ExecutorService executor) throws IOException {
        int written = buildMipLevels(executor);
        // hasDirtyMips also sees marks added by concurrent writes, so the version file is written
        // only when every level is empty.
        if (mipsToUpgrade > 0 && !hasDirtyMips()) {
            Files.writeString(mipsVersionFile, MIPS_VERSION);
            mipsToUpgrade = 0;
        }
        return written;
    }

    private int buildMipLevels(ExecutorService executor) throws IOException {
        int written = 0;
        // Levels go upward in order, so parents written at one level mark the next, which this
        // same call then builds.
        for (int level = 1; level < LEVELS; level++) {
            List<Long> keys = new ArrayList<>(dirty[level]);
            // Only the snapshot is removed; keys marked during the build stay for the next call.
            dirty[level].removeAll(keys);
            if (keys.isEmpty()) {
                continue;
            }
            if (executor == null) {
                for (long key : keys) {
                    written += buildParent(key) ? 1 : 0;
                }
                continue;
            }
            int tasks = Math.min(keys.size(), 64);
            List<Future<Integer>> futures = new ArrayList<>(tasks);
            for (int t = 0; t < tasks; t++) {
                // Contiguous shares of near-equal size: 100 keys over 64 tasks gives shares of 1
                // or 2 keys.
                List<Long> share = keys.subList(keys.size() * t / tasks, keys.size() * (t + 1) / tasks);
                futures.add(executor.submit(() -> {
                    int built = 0;
                    for (long key : share) {
                        built += buildParent(key) ? 1 : 0;
                    }
                    return built;
                }));
            }
            // Every task of a level finishes before the next level starts, since that level reads
            // these outputs from the store.
            for (Future<Integer> f : futures) {
                try {
                    written += f.get();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted while building mips", e);
                } catch (ExecutionException e) {
                    // An IOException from a task is rethrown as is; any other cause is wrapped.
                    throw e.getCause() instanceof IOException io ? io
                            : new IOException(e.getCause());
                }
            }
        }
        return written;
    }

    private boolean buildParent(long key) throws IOException {
        int level = LodKey.level(key);
        int x = LodKey.x(key);
        int y = LodKey.y(key);
        int z = LodKey.z(key);
        LodSection[] children = new LodSection[8];
        boolean any = false;
        for (int i = 0; i < 8; i++) {
            // Children come from the store only, so buffered level-0 sections count once they are
            // written.
            children[i] = store.read(LodKey.pack(level - 1,
                    x * 2 + (i & 1), y * 2 + (i >> 2), z * 2 + ((i >> 1) & 1)));
            any |= children[i] != null;
        }
        if (!any) {
            return false;
        }
        // The flag tells the builder its children are level 0.
        LodSection parent = mips.get().build(children, level - 1 == 0);
        int[] length = new int[1];
        byte[] old = store.readEncoded(key, length);
        byte[] oldCopy = old == null ? null : Arrays.copyOf(old, length[0]);
        return write(key, parent, oldCopy);
    }

    public void sync() throws IOException {
        store.sync();
    }

    public long chunksIngested() {
        return chunksIngested.sum();
    }

    public long sectionsWritten() {
        return sectionsWritten.sum();
    }

    public long sectionsUnchanged() {
        return sectionsUnchanged.sum();
    }

    public long[] storeStats() {
        return store.openStats();
    }

    @Override
    public void close() throws IOException {
        try {
            // Writes every buffered section so the following mip build sees them; the store closes
            // even if either step fails.
            flush(0);
            buildMips();
        } finally {
            store.close();
        }
    }
}
