package io.garremex.farfield.lod;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.world.LodWorld;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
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

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_5321;

/**
 * The LOD ingest: it feeds off chunk loads, unloads and block changes,
 * snapshots the chunks on the calling thread and hands the snapshots to the
 * workers, which fill them and ingest them into the level's {@link LodWorld}.
 * A maintenance thread flushes the stores, builds their mips and syncs them.
 *
 * Loaded chunks reach the queue only after 40 ticks, block changes after 100;
 * a chunk that unloads while it is still waiting gets its snapshot at once.
 *
 * One LOD store per level. Closing a level closes its store on the maintenance
 * thread; a level opening the same store waits for that close first.
 */
public final class LodPipeline {
    /** A loaded chunk reaches the queue this long after the load. */
    private static final long LOAD_DELAY_TICKS = 40;
    /** After a block change the chunk reaches the queue only at rest. */
    private static final long CHANGE_DELAY_TICKS = 100;
    /**
     * How long a due chunk may wait on the queue for complete light before it
     * is snapshotted anyway.
     */
    private static final long LIGHT_WAIT_TICKS = 200;
    /** Snapshots per tick, over all levels. */
    private static final int SNAPSHOTS_PER_TICK = 16;
    /** Time budget for snapshotting per tick; what does not fit spills into the next one. */
    private static final long SNAPSHOT_BUDGET_NANOS = 2_000_000;
    /** Back pressure: the snapshots taken but not yet ingested. */
    private static final int MAX_IN_FLIGHT = 256;

    /** Every active pipeline; the block hooks fan out here. */
    private static final List<LodPipeline> ACTIVE = new CopyOnWriteArrayList<>();

    private final String name;
    private final Predicate<class_1937> accepts;
    private final Function<class_1937, Path> storage;
    private final Predicate<class_2818> lightReady;

    /**
     * The stores that are closing, per store path, completed once closed. A
     * level opening the same store waits for this before it opens it.
     */
    private static final Map<Path, CompletableFuture<Void>> CLOSING =
            new ConcurrentHashMap<>();

    /**
     * Entries are added only under the lock on this map in level(). closeLevel removes them and
     * stop clears them. The tick, hook and maintenance threads read the map without the lock.
     */
    private final Map<class_1937, LodLevel> levels = new ConcurrentHashMap<>();

    private final ExecutorService workers;
    private final ScheduledExecutorService maintenance;
    /**
     * Each worker thread has its own scratch. A fill uses the scratch of the thread that runs it,
     * so workers never share one.
     */
    private final ThreadLocal<ChunkSnapshot.Scratch> scratch =
            ThreadLocal.withInitial(ChunkSnapshot.Scratch::new);
    /**
     * Raised in submit before the task is queued and lowered in its finally block, so a failed
     * ingest also frees its slot. tick stops taking snapshots once this reaches MAX_IN_FLIGHT.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Volatile because the hooks and tick read it while stopAsync or stop set it. Once true, it is
     * never reset.
     */
    private volatile boolean stopping;
    /**
     * Read and written only by maintain, which runs on the single maintenance thread.
     */
    private long lastSync = System.nanoTime();
    private long lastReport = System.nanoTime();

    public LodPipeline(String name, Predicate<class_1937> accepts,
                       Function<class_1937, Path> storage, Predicate<class_2818> lightReady) {
        this.name = name;
        this.accepts = accepts;
        this.storage = storage;
        this.lightReady = lightReady;
        // A quarter of the processors, kept between 1 and 4. With 8 processors this gives 2
        // workers, with 2 processors 1, and with 32 processors 4.
        int threads = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 4));
        this.workers = Executors.newFixedThreadPool(threads, daemon("farfield-" + name + "-worker"));
        this.maintenance = Executors.newSingleThreadScheduledExecutor(
                daemon("farfield-" + name + "-maintenance"));
        // With a fixed delay, a slow pass pushes the next one back instead of overlapping it. The
        // first pass runs one second after start.
        this.maintenance.scheduleWithFixedDelay(this::maintain, 1, 1, TimeUnit.SECONDS);
        // Registered last, so blockChanged only reaches pipelines whose executors already exist.
        ACTIVE.add(this);
        Farfield.LOG.info("LOD pipeline ({}) started with {} worker threads", name, threads);
    }

    private static ThreadFactory daemon(String name) {
        // Numbers the threads of this factory from 1. The threads are daemons, so they do not keep
        // the JVM alive, and they run at the lowest priority.
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        };
    }

    /** A block of the chunk changed; its entry is re-queued at rest. */
    public static void blockChanged(class_1937 level, class_2818 chunk) {
        // ACTIVE is copy-on-write, so a pipeline may remove itself while this loop runs.
        for (LodPipeline p : ACTIVE) {
            if (p.accepts.test(level)) {
                p.onBlockChanged(level, chunk);
            }
        }
    }

    /** A chunk has loaded. It reaches the queue only after 40 ticks. */
    public void onChunkLoad(class_1937 level, class_2818 chunk) {
        if (stopping) {
            return;
        }
        LodLevel lod = level(level);
        if (lod != null) {
            long pos = chunk.method_12004().method_8324();
            lod.loaded.add(pos);
            // put replaces any earlier entry for this position, so a reload restarts the wait. A
            // load at tick 1000 becomes due at 1040.
            lod.due.put(pos, new LodLevel.Due(level.method_8510() + LOAD_DELAY_TICKS, chunk));
        }
    }

    /** A chunk is unloading: if it is still waiting on the queue, it is snapshotted now. */
    public void onChunkUnload(class_1937 level, class_2818 chunk) {
        // Unlike onChunkLoad, this never opens a store.
        LodLevel lod = this.levels.get(level);
        if (stopping || lod == null) {
            return;
        }
        long pos = chunk.method_12004().method_8324();
        lod.loaded.remove(pos);
        // Only a chunk that is still waiting is snapshotted, so a chunk tick has already taken is
        // never taken twice. Light is not waited for here.
        if (lod.due.remove(pos) != null) {
            lod.snapshotsAtUnload.incrementAndGet();
            if (!lightReady.test(chunk)) {
                lod.snapshotsWithoutLight.incrementAndGet();
            }
            submit(lod, ChunkSnapshot.take(level, chunk));
        }
    }

    private void onBlockChanged(class_1937 level, class_2818 chunk) {
        LodLevel lod = this.levels.get(level);
        if (stopping || lod == null) {
            return;
        }
        // Also replaces a pending load entry, so every change pushes the due tick out again.
        // Changes at ticks 500 and 560 make the chunk due at 660.
        lod.due.put(chunk.method_12004().method_8324(),
                new LodLevel.Due(level.method_8510() + CHANGE_DELAY_TICKS, chunk));
        lod.blockChanges.incrementAndGet();
    }

    /** Snapshots the due chunks of all levels and hands them to the workers, within the per-tick budget. */
    public void tick() {
        if (stopping) {
            return;
        }
        // All levels share this tick's 16 snapshots, the in-flight cap and the 2 ms budget.
        // Entries not reached stay queued for the next tick.
        long start = System.nanoTime();
        int taken = 0;
        for (LodLevel lod : levels.values()) {
            long now = lod.level.method_8510();
            Iterator<Map.Entry<Long, LodLevel.Due>> it = lod.due.entrySet().iterator();
            while (it.hasNext() && taken < SNAPSHOTS_PER_TICK
                    && inFlight.get() < MAX_IN_FLIGHT
                    && System.nanoTime() - start < SNAPSHOT_BUDGET_NANOS) {
                Map.Entry<Long, LodLevel.Due> e = it.next();
                LodLevel.Due d = e.getValue();
                if (d.tick() > now) {
                    continue;
                }
                class_2818 chunk = d.chunk();
                if (!lightReady.test(chunk)) {
                    // A due chunk without complete light is skipped until it is 200 ticks overdue.
                    // A chunk due at 1000 is taken by 1200 at the latest and is then counted as
                    // without light.
                    if (now - d.tick() < LIGHT_WAIT_TICKS) {
                        continue;
                    }
                    lod.snapshotsWithoutLight.incrementAndGet();
                }
                long pos = e.getKey();
                // Not the chunk the level currently holds at this position: a border chunk.
                if (lod.level.method_8398().method_21730(class_1923.method_8325(pos), class_1923.method_8332(pos)) != chunk) {
                    lod.snapshotsOfBorderChunks.incrementAndGet();
                }
                // Removed through the iterator, before submit, so the unload hook cannot snapshot
                // this chunk a second time.
                it.remove();
                submit(lod, ChunkSnapshot.take(lod.level, chunk));
                taken++;
            }
        }
    }

    /** The LOD level of the level, opening its store on first use; null if not accepted or not openable. */
    public LodLevel level(class_1937 level) {
        LodLevel lod = levels.get(level);
        // Fast path without the lock. A level refused by accepts, or any level once stopping, gets
        // null unless it is already open.
        if (lod != null || stopping || !accepts.test(level)) {
            return lod;
        }
        // Double-checked: when two threads both miss, only the first opens the store.
        synchronized (levels) {
            lod = levels.get(level);
            if (lod == null) {
                Path dir = storage.apply(level);
                if (dir == null) {
                    return null;
                }
                // If the store at this path is still closing, wait for that first.
                CompletableFuture<Void> previous = CLOSING.get(dir);
                if (previous != null) {
                    // Blocks the caller, while holding the lock, until the maintenance thread has
                    // closed the store. That can take up to 30 s of pending ingests plus the close
                    // itself.
                    previous.join();
                }
                try {
                    lod = LodLevel.open(level, dir);
                } catch (IOException e) {
                    Farfield.LOG.error("Cannot open the LOD store of {} at {}",
                            level.method_27983().method_29177(), dir, e);
                    return null;
                }
                // Added only after the open succeeds, so a failed open leaves no entry and the
                // next call tries again.
                levels.put(level, lod);
                Farfield.LOG.info("LOD store of {} ({}) opened at {}", lod.name(), name, dir);
                int upgrade = lod.world().mipsToUpgrade();
                if (upgrade > 0) {
                    Farfield.LOG.info("LOD store of {}: rebuilding its coarse levels with the current mip rules (once, {} level-1 sections queued)",
                            lod.name(), upgrade);
                }
            }
            return lod;
        }
    }

    /** The store of the given dimension, or null. */
    public LodWorld world(class_5321<class_1937> dimension) {
        if (stopping) {
            return null;
        }
        for (LodLevel lod : levels.values()) {
            if (lod.level.method_27983() == dimension) {
                return lod.world();
            }
        }
        return null;
    }

    public ExecutorService workers() {
        return workers;
    }

    /**
     * Counted before queueing, so pending never falls below the number of queued tasks. closeLevel
     * waits on pending.
     */
    private void submit(LodLevel lod, ChunkSnapshot snapshot) {
        inFlight.incrementAndGet();
        lod.pending.incrementAndGet();
        lod.snapshots.incrementAndGet();
        workers.execute(() -> {
            // Throwable is logged and swallowed, so one bad chunk neither kills the worker nor
            // leaves the counters raised.
            try {
                lod.world().ingest(snapshot.fill(lod, scratch.get()));
            } catch (Throwable t) {
                Farfield.LOG.error("LOD ingest of chunk {}, {} in {} failed",
                        snapshot.chunkX, snapshot.chunkZ, lod.name(), t);
            } finally {
                lod.pending.decrementAndGet();
                inFlight.decrementAndGet();
            }
        });
    }

    /** Closes the store of one level, leaving the others open. */
    public void closeLevel(class_1937 level) {
        // Removed first, so tick and the hooks no longer reach this level while its last snapshots
        // are taken.
        LodLevel lod = levels.remove(level);
        if (lod == null) {
            return;
        }
        // Chunks still waiting on the queue get their last snapshot before the close.
        for (LodLevel.Due d : lod.due.values()) {
            lod.snapshotsAtStop.incrementAndGet();
            submit(lod, ChunkSnapshot.take(lod.level, d.chunk()));
        }
        lod.due.clear();
        // Mark the store as closing: the maintenance thread waits up to 30 s for
        // the pending ingests, then closes it; opening it again waits for that.
        CompletableFuture<Void> closed = new CompletableFuture<>();
        // Registered before the close task is queued, so a level that reopens this path at once
        // already sees it.
        CLOSING.put(lod.dir(), closed);
        maintenance.execute(() -> {
            // After 30 s the store is closed even if ingests are still pending.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (lod.pending.get() > 0 && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            close(lod);
            // The two-argument remove takes out only this close's future, never one registered by
            // a later close of the same path.
            CLOSING.remove(lod.dir(), closed);
            closed.complete(null);
        });
    }

    /** Queues the shutdown without waiting for it. */
    public void stopAsync() {
        // Close every level as closeLevel does, then shut the executors down.
        for (class_1937 level : List.copyOf(levels.keySet())) {
            closeLevel(level);
        }
        stopping = true;
        ACTIVE.remove(this);
        // Queued behind the close tasks on the single maintenance thread, so the executors shut
        // down only after every store has closed.
        maintenance.execute(() -> {
            workers.shutdown();
            maintenance.shutdown();
        });
    }

    /** Waits up to the given seconds for the maintenance thread to finish the shutdown. */
    public void awaitStopped(long seconds) {
        try {
            maintenance.awaitTermination(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Maintenance thread: flushes the write buffers, builds dirty mips, syncs every 30 s and reports every minute. */
    private void maintain() {
        if (stopping) {
            return;
        }
        // Both are read once, so every level in this pass syncs or reports together.
        boolean sync = System.nanoTime() - lastSync > TimeUnit.SECONDS.toNanos(30);
        boolean report = System.nanoTime() - lastReport > TimeUnit.SECONDS.toNanos(60);
        for (LodLevel lod : levels.values()) {
            if (report) {
                report(lod);
            }
            try {
                lod.world().flush(TimeUnit.SECONDS.toNanos(3));
                if (lod.world().hasDirtyMips()) {
                    // Read before the build, so the one-time message appears in the pass where the
                    // count drops to zero.
                    boolean upgrading = lod.world().mipsToUpgrade() > 0;
                    int written = lod.world().buildMips(workers);
                    if (upgrading && lod.world().mipsToUpgrade() == 0) {
                        Farfield.LOG.info("LOD store of {}: coarse levels rebuilt with the current mip rules ({} sections written in the last pass)",
                                lod.name(), written);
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

    /**
     * Once a minute: how many snapshots flowed in and how many of them had no
     * complete light. Skipped if nothing happened; printed only with the
     * performance logs on.
     */
    private void report(LodLevel lod) {
        long snapshots = lod.snapshots.get();
        if (snapshots == lod.loggedSnapshots) {
            return;
        }
        if (RenderSettings.performanceLogs()) {
            Farfield.LOG.info("LOD pipeline ({}) {}: {} snapshots in the last minute; in total {} at unload, {} of border chunks, {} without complete light; {} waiting, {} chunks loaded",
                    name, lod.name(), snapshots - lod.loggedSnapshots,
                    lod.snapshotsAtUnload.get(), lod.snapshotsOfBorderChunks.get(),
                    lod.snapshotsWithoutLight.get(), lod.due.size(), lod.loaded.size());
        }
        // Advanced even when nothing is printed, so turning the logs on later reports only the
        // minute since then.
        lod.loggedSnapshots = snapshots;
    }

    /**
     * Shutdown: snapshots everything still waiting on the queue, waits for the
     * executors, runs the given action and then closes the stores.
     */
    public void stop(Runnable beforeClose) {
        // Unlike stopAsync, this does not go through closeLevel. The stores are closed on this
        // thread after the executors finish.
        for (LodLevel lod : levels.values()) {
            for (LodLevel.Due d : lod.due.values()) {
                lod.snapshotsAtStop.incrementAndGet();
                submit(lod, ChunkSnapshot.take(lod.level, d.chunk()));
            }
            lod.due.clear();
        }
        stopping = true;
        ACTIVE.remove(this);
        // Tasks already queued still run after shutdown, but the periodic maintenance does not run
        // again.
        maintenance.shutdown();
        try {
            // A maintenance run still going hands mip builds to the workers, so they shut down
            // only after it has finished.
            maintenance.awaitTermination(30, TimeUnit.SECONDS);
            workers.shutdown();
            workers.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            workers.shutdown();
            Thread.currentThread().interrupt();
        }
        // Runs after the workers have finished and before any store closes.
        beforeClose.run();
        for (LodLevel lod : levels.values()) {
            close(lod);
        }
        levels.clear();
    }

    private void close(LodLevel lod) {
        try {
            lod.world().close();
            Farfield.LOG.info("LOD store of {} ({}) closed: {} chunks ingested ({} live snapshots, {} at unload, {} at stop, {} of border chunks, {} without complete light, {} block changes), {} sections written, {} unchanged; {} chunks loaded, {} not snapshotted",
                    lod.name(), name,
                    lod.world().chunksIngested(), lod.snapshots.get(), lod.snapshotsAtUnload.get(),
                    lod.snapshotsAtStop.get(), lod.snapshotsOfBorderChunks.get(),
                    lod.snapshotsWithoutLight.get(), lod.blockChanges.get(),
                    lod.world().sectionsWritten(), lod.world().sectionsUnchanged(),
                    lod.loaded.size(), lod.due.size());
        } catch (IOException e) {
            Farfield.LOG.error("Closing the LOD store of {} failed", lod.name(), e);
        }
    }
}
