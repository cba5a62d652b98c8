package io.garremex.farfield.lod;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.world.LodWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Captures a world's loaded chunks and streams them into that world's LOD store through a small
 * worker pool.
 *
 * <p>Chunks are queued on load and on block changes, and snapshotted on the tick once their delay
 * has elapsed, within a bounded per-tick budget. The snapshots are ingested on the worker threads;
 * a single maintenance thread flushes, builds mips and syncs the stores.
 */
public final class LodPipeline {
    /** Ticks to wait after a chunk loads before snapshotting it. */
    private static final long LOAD_DELAY_TICKS = 40L;
    /** Ticks to wait after a block change before re-sampling the chunk. */
    private static final long CHANGE_DELAY_TICKS = 100L;
    /** Give up on a chunk missing its light data after this many ticks and snapshot anyway. */
    private static final long LIGHT_WAIT_TICKS = 200L;
    /** Most deferred chunks snapshotted per tick. */
    private static final int SNAPSHOTS_PER_TICK = 16;
    /** Time budget per tick for snapshotting, in nanoseconds (2 ms). */
    private static final long SNAPSHOT_BUDGET_NANOS = 2_000_000L;
    /** Snapshots in flight above which captures back off until the workers catch up. */
    private static final int MAX_IN_FLIGHT = 256;
    /** Running pipelines, notified of block changes. */
    private static final List<LodPipeline> ACTIVE = new CopyOnWriteArrayList<>();

    private final String name;
    private final Predicate<Level> accepts;
    private final Function<Level, Path> storage;
    private final Map<Level, LodLevel> levels = new ConcurrentHashMap<>();
    private final ExecutorService workers;
    private final ScheduledExecutorService maintenance;
    /**
     * Each worker thread gets its own scratch buffer, so concurrent fills never share one.
     */
    private final ThreadLocal<ChunkSnapshot.Scratch> scratch = ThreadLocal.withInitial(
            ChunkSnapshot.Scratch::new);
    /**
     * Counts snapshots submitted but not yet ingested; tick() stops capturing while it is at
     * MAX_IN_FLIGHT.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private volatile boolean stopping;
    /**
     * Both timestamps are read and written only by the single maintenance thread after
     * construction.
     */
    private long lastSync = System.nanoTime();
    private long lastReport = System.nanoTime();

    public LodPipeline(String name, Predicate<Level> accepts, Function<Level, Path> storage) {
        this.name = name;
        this.accepts = accepts;
        this.storage = storage;
        // One worker per four cores, from one up to four: 2 cores gives 0, raised to 1; 8 cores
        // gives 2; 32 cores gives 8, capped at 4.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
        this.workers = Executors.newFixedThreadPool(threads, daemon("farfield-" + name + "-worker"));
        this.maintenance = Executors.newSingleThreadScheduledExecutor(daemon("farfield-" + name + "-maintenance"));
        // A fixed delay, not a fixed rate: a slow pass postpones the next one rather than
        // overlapping it.
        maintenance.scheduleWithFixedDelay(this::maintain, 1, 1, TimeUnit.SECONDS);
        // Registered here so that blockChanged reaches this pipeline; stop() removes it again.
        ACTIVE.add(this);
        Farfield.LOG.info("LOD pipeline ({}) started with {} worker threads", name, threads);
    }

    private static ThreadFactory daemon(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
    }

    /** Forwards a block change in {@code chunk} to every running pipeline that accepts the level. */
    public static void blockChanged(Level level, LevelChunk chunk) {
        for (LodPipeline p : ACTIVE) {
            if (p.accepts.test(level)) {
                p.onBlockChanged(level, chunk);
            }
        }
    }

    /** A chunk finished (re)loading: queue it for a delayed capture. */
    public void onChunkLoad(Level level, LevelChunk chunk) {
        if (stopping) {
            return;
        }
        // This may open the store on first use; null means the level is not captured.
        LodLevel lod = level(level);
        if (lod != null) {
            long pos = chunk.getPos().toLong();
            lod.loaded.add(pos);
            // Replaces any earlier pending entry for the same chunk, restarting its delay.
            lod.due.put(pos, new LodLevel.Due(level.getGameTime() + LOAD_DELAY_TICKS, chunk));
        }
    }

    /** A chunk is unloading: if it was still waiting for its capture, snapshot it now. */
    public void onChunkUnload(Level level, LevelChunk chunk) {
        // A plain lookup, so an unload never opens a store.
        LodLevel lod = levels.get(level);
        if (stopping || lod == null) {
            return;
        }
        long pos = chunk.getPos().toLong();
        lod.loaded.remove(pos);
        // Only a chunk still waiting is snapshotted; one already captured is not sampled again.
        if (lod.due.remove(pos) != null) {
            lod.snapshotsAtUnload.incrementAndGet();
            if (!chunk.isLightCorrect()) {
                lod.snapshotsWithoutLight.incrementAndGet();
            }
            // Taken on the calling thread now, with or without light, because the chunk is going
            // away.
            submit(lod, ChunkSnapshot.take(level, chunk));
        }
    }

    /** A block inside a chunk changed: re-sample it after the delay. */
    private void onBlockChanged(Level level, LevelChunk chunk) {
        LodLevel lod = levels.get(level);
        if (stopping || lod == null) {
            return;
        }
        // Overwrites the pending entry, so each further change pushes the capture back to 100
        // ticks after the latest change.
        lod.due.put(chunk.getPos().toLong(), new LodLevel.Due(level.getGameTime() + CHANGE_DELAY_TICKS, chunk));
        lod.blockChanges.incrementAndGet();
    }

    /** Snapshots the deferred chunks whose delay has elapsed, within the tick's time budget. */
    public void tick() {
        if (stopping) {
            return;
        }
        long start = System.nanoTime();
        int taken = 0;
        for (LodLevel lod : levels.values()) {
            long now = lod.level.getGameTime();
            Iterator<Map.Entry<Long, LodLevel.Due>> it = lod.due.entrySet().iterator();
            // The count, the in-flight limit and the time budget are shared across all levels, so
            // levels late in the iteration may get nothing this tick.
            while (it.hasNext()
                    && taken < SNAPSHOTS_PER_TICK
                    && inFlight.get() < MAX_IN_FLIGHT
                    && System.nanoTime() - start < SNAPSHOT_BUDGET_NANOS) {
                Map.Entry<Long, LodLevel.Due> e = it.next();
                LodLevel.Due d = e.getValue();
                // Not yet due: it stays queued and does not count against the per-tick limit.
                if (d.tick() > now) {
                    continue;
                }
                LevelChunk chunk = d.chunk();
                if (!chunk.isLightCorrect()) {
                    // The light wait counts from the due tick, so a freshly loaded chunk is
                    // snapshotted at most 40 + 200 = 240 ticks after loading.
                    if (now - d.tick() < LIGHT_WAIT_TICKS) {
                        continue;
                    }
                    lod.snapshotsWithoutLight.incrementAndGet();
                }
                long key = e.getKey();
                // The chunk held in the entry is no longer the one the chunk source returns. It is
                // counted but still snapshotted.
                if (lod.level.getChunkSource().getChunkNow(ChunkPos.getX(key), ChunkPos.getZ(key)) != chunk) {
                    lod.snapshotsOfBorderChunks.incrementAndGet();
                }
                // Removed before submitting, so a later block change queues the chunk again.
                it.remove();
                submit(lod, ChunkSnapshot.take(lod.level, chunk));
                taken++;
            }
        }
    }

    /**
     * The LOD store of {@code level}, opened on first use; {@code null} when the pipeline is
     * stopping, does not accept the level, has no storage for it or cannot open the store.
     */
    public LodLevel level(Level level) {
        LodLevel lod = levels.get(level);
        // Fast path without locking. An existing store is returned even while stopping.
        if (lod != null || stopping || !accepts.test(level)) {
            return lod;
        }
        // Checked again under the lock so that only one thread opens the store of a level.
        synchronized (levels) {
            lod = levels.get(level);
            if (lod == null) {
                Path dir = storage.apply(level);
                // Neither a missing directory nor a failed open is cached, so the next call tries
                // again.
                if (dir == null) {
                    return null;
                }
                try {
                    lod = LodLevel.open(level, dir);
                } catch (IOException e) {
                    Farfield.LOG.error("Cannot open the LOD store of {} at {}", level.dimension().location(), dir, e);
                    return null;
                }
                levels.put(level, lod);
                Farfield.LOG.info("LOD store of {} ({}) opened at {}", lod.name(), name, dir);
                int upgrade = lod.world().mipsToUpgrade();
                if (upgrade > 0) {
                    Farfield.LOG.info("LOD store of {}: rebuilding its coarse levels with the "
                            + "current mip rules (once, {} level-1 sections queued)", lod.name(), upgrade);
                }
            }
            return lod;
        }
    }

    /** The open store of {@code dimension}, or {@code null}. */
    public LodWorld world(ResourceKey<Level> dimension) {
        if (stopping) {
            return null;
        }
        for (LodLevel lod : levels.values()) {
            if (lod.level.dimension() == dimension) {
                return lod.world();
            }
        }
        return null;
    }

    /** The worker pool that ingests snapshots and builds mips. */
    public ExecutorService workers() {
        return workers;
    }

    private void submit(LodLevel lod, ChunkSnapshot snapshot) {
        // Counted before execution so tick() sees the load at once; the finally block releases it
        // even on failure.
        inFlight.incrementAndGet();
        lod.snapshots.incrementAndGet();
        workers.execute(() -> {
            try {
                lod.world().ingest(snapshot.fill(lod, scratch.get()));
            } catch (Throwable t) {
                Farfield.LOG.error("LOD ingest of chunk {}, {} in {} failed",
                        snapshot.chunkX, snapshot.chunkZ, lod.name(), t);
            } finally {
                inFlight.decrementAndGet();
            }
        });
    }

    /**
     * Once a second: flush each store and build its dirty mips; every thirty seconds also sync the
     * stores, and every minute write a one-line summary per dimension — snapshots since the last
     * summary plus the running totals of unload snapshots, snapshots of border chunks and
     * snapshots taken without complete light.
     */
    private void maintain() {
        if (stopping) {
            return;
        }
        // Decided once per pass, so every store is synced in the same pass; the timestamps move
        // only after the loop.
        boolean sync = System.nanoTime() - lastSync > TimeUnit.SECONDS.toNanos(30);
        boolean report = System.nanoTime() - lastReport > TimeUnit.SECONDS.toNanos(60);
        for (LodLevel lod : levels.values()) {
            if (report) {
                report(lod);
            }
            // Failures are caught per store, so one failing store does not stop maintenance of the
            // others.
            try {
                // Flush for at most three seconds per store.
                lod.world().flush(TimeUnit.SECONDS.toNanos(3));
                if (lod.world().hasDirtyMips()) {
                    // Read before building so the completion of the upgrade is logged exactly
                    // once.
                    boolean upgrading = lod.world().mipsToUpgrade() > 0;
                    // Mip building runs on the same pool as ingest and competes with it for
                    // threads.
                    int written = lod.world().buildMips(workers);
                    if (upgrading && lod.world().mipsToUpgrade() == 0) {
                        Farfield.LOG.info("LOD store of {}: coarse levels rebuilt with the current "
                                + "mip rules ({} sections written in the last pass)", lod.name(), written);
                    }
                }
                if (sync) {
                    lod.world().sync();
                }
            } catch (Throwable t) {
                Farfield.LOG.error("LOD maintenance of {} failed", lod.name(), t);
            }
        }
        if (sync) {
            lastSync = System.nanoTime();
        }
        if (report) {
            lastReport = System.nanoTime();
        }
    }

    private void report(LodLevel lod) {
        long snapshots = lod.snapshots.get();
        // Nothing is logged for a level without new snapshots since the last summary.
        if (snapshots == lod.loggedSnapshots) {
            return;
        }
        Farfield.LOG.info("LOD pipeline ({}) {}: {} snapshots in the last minute; in total {} at unload, "
                        + "{} of border chunks, {} without complete light; {} waiting, {} chunks loaded",
                name, lod.name(), snapshots - lod.loggedSnapshots, lod.snapshotsAtUnload.get(),
                lod.snapshotsOfBorderChunks.get(), lod.snapshotsWithoutLight.get(),
                lod.due.size(), lod.loaded.size());
        lod.loggedSnapshots = snapshots;
    }

    /**
     * Snapshots the chunks still waiting, stops capturing, waits for the maintenance and worker
     * threads, runs {@code beforeClose}, then closes the stores and releases everything.
     */
    public void stop(Runnable beforeClose) {
        // The world is going away, so a deferred chunk can never be sampled later: take it now.
        for (LodLevel lod : levels.values()) {
            // These are submitted while the workers still accept tasks; shutdown below lets queued
            // tasks finish.
            for (LodLevel.Due d : lod.due.values()) {
                lod.snapshotsAtStop.incrementAndGet();
                submit(lod, ChunkSnapshot.take(lod.level, d.chunk()));
            }
            lod.due.clear();
        }
        stopping = true;
        ACTIVE.remove(this);
        maintenance.shutdown();
        workers.shutdown();
        try {
            // Each wait is bounded at 30 seconds; stopping proceeds even if a pool is still
            // running.
            maintenance.awaitTermination(30, TimeUnit.SECONDS);
            workers.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the stores are still closed.
            Thread.currentThread().interrupt();
        }
        // Runs after both thread pools have stopped and before any store is closed.
        beforeClose.run();
        for (LodLevel lod : levels.values()) {
            try {
                lod.world().close();
                Farfield.LOG.info("LOD store of {} ({}) closed: {} chunks ingested "
                                + "({} live snapshots, {} at unload, {} at stop, {} of border chunks, "
                                + "{} without complete light, {} block changes), "
                                + "{} sections written, {} unchanged; {} chunks loaded, {} not snapshotted",
                        lod.name(), name, lod.world().chunksIngested(),
                        lod.snapshots.get(), lod.snapshotsAtUnload.get(), lod.snapshotsAtStop.get(),
                        lod.snapshotsOfBorderChunks.get(), lod.snapshotsWithoutLight.get(),
                        lod.blockChanges.get(), lod.world().sectionsWritten(),
                        lod.world().sectionsUnchanged(), lod.loaded.size(), lod.due.size());
            } catch (IOException e) {
                // A failure is logged and the remaining stores are still closed.
                Farfield.LOG.error("Closing the LOD store of {} failed", lod.name(), e);
            }
        }
        levels.clear();
    }
}
