package io.garremex.farfield.core.world;

import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.anvil.SectionData;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.MipBuilder;
import io.garremex.farfield.core.storage.SectionStore;
import io.garremex.farfield.core.util.ByteWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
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

/** The level-of-detail pyramid writer: Anvil chunks in, LOD section archive out. */
public final class LodWorld implements AutoCloseable {
	/** Mip levels: 0 through 4 — see {@link MipBuilder}. */
	public static final int LEVELS = 5;

	/*
	 * Locks are striped by level-0 column so that the read-modify-write of one pending section is
	 * exclusive between ingest and writeback.
	 */
	private static final int LOCK_STRIPES = 64;

	private final KeyFile blockStateKeys, biomeKeys;
	private final MaterialTable materials;
	private final SectionStore store;
	private final int air;
	private final Object[] locks = new Object[LOCK_STRIPES];
	private final Set<Long>[] dirty = new Set[LEVELS];

	/**
	 * {@code mips.version} gates a load-time mip rebuild: when it does not match, every level-1
	 * parent of a stored base section is queued, the levels above cascade from there, and the file
	 * is stamped once the queues drain.
	 */
	private static final String MIPS_VERSION = "2";
	private final Path mipsVersionFile;
	private volatile int mipsToUpgrade;

	private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();
	/** Reused mip-building scratch per worker thread. */
	private final ThreadLocal<MipBuilder> mips;

	/**
	 * Base sections ingested but not yet written: the writeback staging cache. Once more than
	 * {@code maxPending} sections are held, the least-recently-touched ones are written.
	 */
	private final ConcurrentHashMap<Long, Pending> pending = new ConcurrentHashMap<>();
	private final int maxPending;

	/**
	 * A pending base section together with the encoded bytes it was read from: the write is skipped
	 * when the recompacted encoding is byte-identical to them. {@code stored} is {@code null} when
	 * the section was not on disk, so the first write always happens.
	 */
	private static final class Pending {
		final LodSection section;
		final byte[] stored; // null when never read off disk — see write()
		/**
		 * Volatile because evict() and flush() read it without holding the stripe lock.
		 */
		volatile long touched;

		Pending(final LodSection section, final byte[] stored) {
			this.section = section;
			this.stored = stored;
		}
	}

	private final ConcurrentLinkedQueue<Long> evictQueue = new ConcurrentLinkedQueue<>();
	private final AtomicBoolean selectingEvictions = new AtomicBoolean();

	/** Approximate operational counters. */
	private final LongAdder
		chunksIngested = new LongAdder(),
		sectionsWritten = new LongAdder(),
		sectionsUnchanged = new LongAdder();

	private LodWorld(final Path dir, final MaterialTable.Resolver resolver, final int maxPending)
		throws IOException {
		this.maxPending = maxPending;
		blockStateKeys = KeyFile.open(dir.resolve("block_states.txt"));
		biomeKeys = KeyFile.open(dir.resolve("biomes.txt"));
		// Resolved first because MaterialTable's MipBuilder instances take the air id.
		air = blockStateKeys.registry().id("minecraft:air");
		materials = new MaterialTable(blockStateKeys.registry(), resolver);
		// The store's callback persists both key files, so committing the store also commits the
		// ids its sections refer to.
		store = new SectionStore(dir.resolve("sections"), () -> {
			blockStateKeys.persist();
			biomeKeys.persist();
		});
		for (int i = 0; i < LOCK_STRIPES; i++) locks[i] = new Object();
		for (int level = 0; level < LEVELS; level++) dirty[level] = ConcurrentHashMap.newKeySet();
		mips = ThreadLocal.withInitial(() -> new MipBuilder(air, materials));
		mipsVersionFile = dir.resolve("mips.version");
		final String version = Files.exists(mipsVersionFile) ?
			Files.readString(mipsVersionFile).trim() : "";
		if (!MIPS_VERSION.equals(version)) {
			// Every level's keys are enumerated: a rebuilt parent that encodes as before is not
			// written and dirties nothing above it.
			for (int level = 0; level + 1 < LEVELS; level++) {
				final Set<Long> parents = dirty[level + 1];
				store.forEachKey(level, key -> parents.add(LodKey.parent(key)));
			}
			mipsToUpgrade = dirty[1].size();
			// An archive with no base sections has nothing to rebuild, so it is stamped at once.
			if (mipsToUpgrade == 0) Files.writeString(mipsVersionFile, MIPS_VERSION);
		}
	}

	/** Level-1 cells queued for the upgrade rebuild at open; 0 once done. */
	public int mipsToUpgrade() {
		return mipsToUpgrade;
	}

	/** Opens (creating if needed) a LOD world under {@code dir} with the default staging cache. */
	public static LodWorld open(final Path dir, final MaterialTable.Resolver resolver)
		throws IOException {
		// Default staging cache of 2048 base sections.
		return open(dir, resolver, 2048);
	}

	/**
	 * Opens (creating if needed) a LOD world under {@code dir}, holding up to {@code maxPending} base
	 * sections in the writeback staging cache before spilling the coldest.
	 */
	public static LodWorld open(final Path dir, final MaterialTable.Resolver resolver,
	                            final int maxPending) throws IOException {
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

	/** The air state id in {@link #blockStates()}'s id space. */
	public int air() {
		return air;
	}

	/**
	 * Subscribes to section writes. The listener runs on the writing thread with the written
	 * section's key.
	 */
	public void addListener(final LongConsumer onSectionWritten) {
		listeners.add(onSectionWritten);
	}

	public void removeListener(final LongConsumer onSectionWritten) {
		listeners.remove(onSectionWritten);
	}

	/** The section under {@code key}, or {@code null} when the archive has no such section. */
	public LodSection read(final long key) throws IOException {
		return store.read(key);
	}

	/** {@code true} when the archive holds a section under {@code key}. */
	public boolean exists(final long key) throws IOException {
		return store.contains(key);
	}

	/**
	 * Ingests one loaded chunk into level 0. Every non-empty chunk section lands in the level-0
	 * section covering it; a vertical pair of chunk sections shares a single read-modify-write.
	 */
	public void ingest(final ChunkData chunk) throws IOException {
		// A level-0 section spans 2x2 chunks; the shift floors negatives, e.g. chunk (5, -3) gives
		// column (2, -2).
		final int cx = chunk.chunkX(), cz = chunk.chunkZ(), lx = cx >> 1, lz = cz >> 1;
		final int n = chunk.sectionCount();
		final int[] order = new int[n]; // indices of the non-empty chunk sections
		int count = 0;
		for (int i = 0; i < n; i++) if (chunk.section(i).hasBlocks()) order[count++] = i;
		final long now = System.nanoTime();
		// One stripe lock covers every vertical level of this column, so all of the chunk's
		// sections merge under a single lock.
		synchronized (lockOf(lx, lz)) {
			final boolean[] done = new boolean[count];
			// done marks sections already merged with their vertical partner, so each level-0 key
			// is read and written once per chunk.
			for (int a = 0; a < count; a++) if (!done[a]) {
				// Pairs chunk sections 2k and 2k+1; the shift floors, so y -2 and -1 both map to
				// -1.
				final int ly = chunk.section(order[a]).y() >> 1;
				final long key = LodKey.pack(0, lx, ly, lz);
				Pending p = pending.get(key);
				if (p == null) {
					// Keep the encoded bytes as the no-op-rewrite baseline — see Pending / write().
					final int[] length = new int[1];
					// The returned array may be longer than the encoding; length[0] holds the
					// valid byte count.
					final byte[] old = store.readEncoded(key, length);
					// A section absent from disk starts as all air with a null baseline, so its
					// first write cannot be skipped.
					p = old == null ? new Pending(new LodSection(air), null) :
						new Pending(store.decode(old, 0, length[0]), Arrays.copyOf(old, length[0]));
					pending.put(key, p);
				}
				for (int b = a; b < count; b++) {
					final SectionData s = chunk.section(order[b]);
					if (!done[b] && s.y() >> 1 == ly) {
						p.section.writeChunkSection(cx & 1, s.y() & 1, cz & 1, s);
						done[b] = true;
					}
				}
				p.touched = now;
			}
		}
		chunksIngested.increment();
		// Checked outside the lock, so the cache can briefly exceed maxPending under concurrent
		// ingest.
		if (pending.size() > maxPending) evict();
	}

	/** The writeback stripe owning level-0 column {@code (lx, lz)}. */
	private Object lockOf(final int lx, final int lz) {
		// floorMod keeps negative columns in range. writePending() derives the same column from a
		// level-0 key, so both paths share one stripe.
		return locks[Math.floorMod(lx * 31 + lz, LOCK_STRIPES)];
	}

	/**
	 * Spills the least-recently-touched pending sections. When the eviction queue is empty, one
	 * caller selects enough victims to bring the cache down to three quarters of
	 * {@code maxPending}; each call then writes up to 16 of them.
	 */
	private void evict() throws IOException {
		// Only one thread builds the victim list; the others just drain the queue.
		if (evictQueue.isEmpty() && selectingEvictions.compareAndSet(false, true)) {
			try {
				final List<long[]> entries = new ArrayList<>(pending.size());
				for (final var e : pending.entrySet()) entries.add(new long[]{e.getKey(), e.getValue().touched});
				entries.sort(Comparator.comparingLong(e -> e[1]));
				// Can be zero or negative, which queues nothing; e.g. 2100 pending with maxPending
				// 2048 queues 2100 - 1536 = 564.
				final int target = entries.size() - maxPending * 3 / 4;
				for (int i = 0; i < target; i++) evictQueue.add(entries.get(i)[0]);
			} finally {
				selectingEvictions.set(false);
			}
		}
		// At most 16 writes per call bounds the writeback cost charged to an ingesting thread.
		for (int i = 0; i < 16; i++) {
			final Long k = evictQueue.poll();
			if (k == null) break;
			writePending(k);
		}
	}

	/** Writes one pending section to the store and forgets it (no-op if already flushed); true when written. */
	private boolean writePending(final long key) throws IOException {
		synchronized (lockOf(LodKey.x(key), LodKey.z(key))) {
			// Removal happens under the stripe lock, so concurrent eviction and flush write a
			// section only once, and ingest cannot modify it mid-write.
			final Pending p = pending.remove(key);
			return p != null && write(key, p.section, p.stored);
		}
	}

	/**
	 * Writes pending sections to the store. {@code idleNanos} 0 writes them all; otherwise only sections
	 * untouched for at least that long. Returns the count written.
	 */
	public int flush(final long idleNanos) throws IOException {
		final long now = System.nanoTime();
		int n = 0;
		// The map allows removal during iteration; sections added meanwhile may or may not be
		// visited.
		for (final var e : pending.entrySet()) {
			if (idleNanos != 0 && now - e.getValue().touched < idleNanos) continue;
			if (writePending(e.getKey())) n++;
		}
		return n;
	}

	/** Base sections ingested but not yet written. */
	public int pendingSections() {
		return pending.size();
	}

	/**
	 * Compacts {@code section} and writes it, dirtying its parent for mip rebuilding and notifying
	 * listeners.
	 *
	 * @param oldEncoding the bytes {@code section} was read from, or {@code null} when it was not
	 *                    read at all — see {@link Pending}
	 * @return {@code false} when the encoding was unchanged and nothing was written
	 */
	private boolean write(final long key, final LodSection section, final byte[] oldEncoding)
		throws IOException {
		// Compacting before encoding keeps the bytes canonical, so an equal section encodes
		// identically to its stored baseline.
		section.compact();
		section.prunePalette();
		section.compactBiomes();
		final ByteWriter raw = store.encode(section);
		// Returning here also skips dirtying the parent, so an unchanged section never triggers a
		// mip rebuild.
		if (oldEncoding != null && Arrays.equals(oldEncoding, 0, oldEncoding.length,
			raw.array(), 0, raw.length())) {
			sectionsUnchanged.increment(); // unchanged encoding — skip the write
			return false;
		}
		store.writeEncoded(key, raw.array(), raw.length());
		sectionsWritten.increment();
		final int level = LodKey.level(key);
		// Queue the parent for mip rebuilding.
		if (level + 1 < LEVELS) dirty[level + 1].add(LodKey.parent(key));
		// Listeners run inside the caller's stripe lock when writing from the staging cache, and
		// on executor threads during mip builds.
		for (final LongConsumer l : listeners) l.accept(key);
		return true;
	}

	/** {@code true} when {@link #buildMips} has anything queued — a cheap "rebuild now?" probe. */
	public boolean hasDirtyMips() {
		for (final Set<Long> d : dirty) if (!d.isEmpty()) return true;
		return false;
	}

	/** {@link #buildMips(ExecutorService)} serially. */
	public int buildMips() throws IOException {
		return buildMips(null);
	}

	/**
	 * Rebuilds every dirty mip cell from its children, level by level upward. Cells on one level
	 * build independently, so a non-null {@code executor} builds them in parallel.
	 *
	 * @return cells written
	 */
	public synchronized int buildMips(final ExecutorService executor) throws IOException {
		final int written = buildMipLevels(executor);
		// Stamped only once every level has drained; an exception leaves the file unstamped, so
		// the next open queues the rebuild again.
		if (mipsToUpgrade > 0 && !hasDirtyMips()) {
			Files.writeString(mipsVersionFile, MIPS_VERSION);
			mipsToUpgrade = 0;
		}
		return written;
	}

	private int buildMipLevels(final ExecutorService executor) throws IOException {
		int written = 0;
		for (int level = 1; level < LEVELS; level++) {
			// The snapshot is removed rather than cleared, so keys dirtied concurrently stay
			// queued for a later call.
			final List<Long> keys = new ArrayList<>(dirty[level]);
			dirty[level].removeAll(keys);
			if (keys.isEmpty()) continue;
			if (executor == null) for (final long key : keys) written += buildParent(key) ? 1 : 0;
			else {
				// Consecutive slices of the dirty keys, at most 64 tasks.
				final int tasks = Math.min(keys.size(), 64);
				final List<Future<Integer>> futures = new ArrayList<>(tasks);
				for (int t = 0; t < tasks; t++) {
					final List<Long> share = keys.subList(keys.size() * t / tasks,
						keys.size() * (t + 1) / tasks);
					futures.add(executor.submit(() -> {
						int built = 0;
						for (final long key : share) built += buildParent(key) ? 1 : 0;
						return built;
					}));
				}
				// Every task of a level finishes before the next level starts, because those
				// parents read the cells written here.
				for (final Future<Integer> f : futures) try {
					written += f.get();
				} catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new IOException("interrupted while building mips", e);
				} catch (final ExecutionException e) {
					// An IOException from a task is rethrown as is; any other cause is wrapped.
					throw e.getCause() instanceof IOException io ? io : new IOException(e.getCause());
				}
			}
		}
		return written;
	}

	private boolean buildParent(final long key) throws IOException {
		final int level = LodKey.level(key), x = LodKey.x(key), y = LodKey.y(key), z = LodKey.z(key);
		final LodSection[] children = new LodSection[8];
		boolean any = false;
		for (int i = 0; i < 8; i++) {
			// Child index bits: bit 0 is x, bit 1 is z, bit 2 is y; e.g. i=5 is (x+1, y+1, z).
			children[i] = store.read(LodKey.pack(level - 1,
				x * 2 + (i & 1), y * 2 + (i >> 2), z * 2 + (i >> 1 & 1)));
			any |= children[i] != null;
		}
		// A parent with no stored children is not built, and any existing stored parent stays as
		// it is.
		if (!any) return false; // no stored children
		// The flag is true only when the children are level-0 base sections.
		final LodSection parent = mips.get().build(children, level - 1 == 0);
		final int[] length = new int[1];
		final byte[] old = store.readEncoded(key, length);
		return write(key, parent, old == null ? null : Arrays.copyOf(old, length[0]));
	}

	/** Commits the store and both key registries. */
	public void sync() throws IOException {
		store.sync();
	}

	// --- Operational counters: approximate, safe to read while work runs. ---

	/** Chunks ingested since open. */
	public long chunksIngested() {
		return chunksIngested.sum();
	}

	/** Sections actually written (no-op rewrites excluded). */
	public long sectionsWritten() {
		return sectionsWritten.sum();
	}

	/** Writes skipped because the encoding was unchanged. */
	public long sectionsUnchanged() {
		return sectionsUnchanged.sum();
	}

	/** Statistics reported by the section store. */
	public long[] storeStats() {
		return store.openStats();
	}

	@Override
	public void close() throws IOException {
		try {
			flush(0); // commit the staged tail before folding — it is part of buildMips' input
			buildMips();
		} finally {
			// The store is closed even if the flush or mip build throws.
			store.close();
		}
	}
}
