package io.garremex.farfield.core.importer;

import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.anvil.ChunkDecoder;
import io.garremex.farfield.core.anvil.ChunkDecompressor;
import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.anvil.RegionFile;
import io.garremex.farfield.core.util.GrowableBytes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

/**
 * Imports Anvil region files in the background, delivering decoded chunks to a {@link ChunkSink}.
 *
 * <p>The importer starts its own daemon workers. Regions are spatially prioritized, optionally
 * persisted after completion through an {@link ImportCheckpoint} and individually corrupt chunks
 * are reported without failing the whole run.
 *
 * <p>{@link #run} may be called once per instance; construct a fresh importer for another import.
 */
public final class RegionImporter {

    private final ImportOptions options;
    private final ChunkSink sink;
    private final ImportListener listener;
    private final KeyRegistry blockStates;
    private final KeyRegistry biomes;
    private final ImportStats stats = new ImportStats();
    private final RateLimiter limiter;
    private final Object pauseLock = new Object();
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private volatile boolean paused;
    private volatile boolean cancelled;

    public RegionImporter(ImportOptions options, KeyRegistry blockStates, KeyRegistry biomes,
                          ChunkSink sink, ImportListener listener) {
        this.options = options;
        this.blockStates = blockStates;
        this.biomes = biomes;
        this.sink = sink;
        this.listener = listener;
        // Zero (and NaN) means no limiter, so workers never call acquire.
        this.limiter = options.maxChunksPerSecond() > 0.0 ? new RateLimiter(options.maxChunksPerSecond()) : null;
    }

    public ImportStats stats() {
        return this.stats;
    }

    /** Requests that workers pause before their next chunk; an active chunk may finish. */
    public void pause() {
        // Written without the lock. Workers check it before each chunk and then recheck it under
        // pauseLock in awaitResume.
        this.paused = true;
    }

    public void resume() {
        synchronized (this.pauseLock) {
            // Cleared under the lock that waiters hold, so a worker between its check and wait()
            // cannot miss this notify.
            this.paused = false;
            this.pauseLock.notifyAll();
        }
    }

    /** Stops workers as soon as practical. Queued regions are not marked complete. */
    public void cancel() {
        this.cancelled = true;
        // cancelled is set first, so workers woken here leave awaitResume and return -1 rather
        // than keep working.
        resume(); // wake paused workers so they observe the cancellation
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    /**
     * Lists region files ordered by distance from the given region coordinates, using the file name
     * as a stable tie-breaker.
     *
     * @throws IOException when {@code regionDir} cannot be listed
     */
    public static List<Path> listRegions(Path regionDir, int centerX, int centerZ) throws IOException {
        List<Path> regions = new ArrayList<>();
        try (Stream<Path> files = Files.list(regionDir)) {
            files.filter(RegionFile::isRegionFile).forEach(regions::add);
        }
        regions.sort(Comparator
            .comparingLong((Path p) -> {
                int[] c = RegionFile.parseName(p.getFileName().toString());
                // Widened to long so the squares cannot overflow. For example, region 3,-4 with
                // center 0,0 gives 25.
                long dx = (long) c[0] - centerX;
                long dz = (long) c[1] - centerZ;
                return dx * dx + dz * dz;
            })
            .thenComparing(p -> p.getFileName().toString()));
        return regions;
    }

    /**
     * Enumerates and imports every region file in an Anvil {@code region/} directory.
     *
     * @throws IOException when listing the directory or opening the checkpoint fails
     * @throws InterruptedException when the calling thread is interrupted
     * @throws ImportFailedException when the sink or the checkpoint fails during the run
     */
    public ImportStats run(Path regionDir) throws IOException, InterruptedException {
        return run(listRegions(regionDir, this.options.centerRegionX(), this.options.centerRegionZ()));
    }

    /**
     * Imports an explicit region list. A region already present in the checkpoint is skipped; other
     * regional read failures are reported and the importer continues with the remaining work.
     */
    public ImportStats run(List<Path> regions) throws IOException, InterruptedException {
        // Workers share this queue. poll hands each region to exactly one worker.
        ConcurrentLinkedQueue<Path> queue = new ConcurrentLinkedQueue<>(regions);
        // A null resource is allowed in try-with-resources. The checkpoint closes only after every
        // worker has been joined.
        try (ImportCheckpoint checkpoint = this.options.checkpoint() != null
            ? ImportCheckpoint.open(this.options.checkpoint()) : null) {
            // Never more workers than regions. An empty list still starts one worker, which finds
            // the queue empty and exits.
            int threads = Math.min(this.options.threads(), Math.max(1, regions.size()));
            List<Thread> workers = new ArrayList<>(threads);
            for (int i = 0; i < threads; i++) {
                Thread t = new Thread(() -> work(queue, checkpoint), "farfield-import-" + i);
                t.setDaemon(true); // never keeps the host application alive
                workers.add(t);
                t.start();
            }
            try {
                for (Thread t : workers) {
                    t.join();
                }
            } catch (InterruptedException e) {
                // Workers notice cancellation only at chunk boundaries, so these joins wait for
                // the chunks in progress to finish.
                cancel(); // shut the workers down before reporting
                for (Thread t : workers) {
                    t.join();
                }
                throw e;
            }
        }
        // Holds only the first failure, because compareAndSet drops later ones.
        Throwable error = this.failure.get();
        if (error != null) {
            throw new ImportFailedException("chunk sink failed", error);
        }
        return this.stats;
    }

    private void work(ConcurrentLinkedQueue<Path> queue, ImportCheckpoint checkpoint) {
        // Per-worker buffers reused for every chunk. ChunkData is reused under the ChunkSink
        // contract, so sinks must copy it.
        RegionFile.RawChunk raw = new RegionFile.RawChunk();
        GrowableBytes nbt = new GrowableBytes(256 << 10);
        ChunkData chunk = new ChunkData();
        ChunkDecoder decoder = new ChunkDecoder(this.blockStates, this.biomes);
        try (ChunkDecompressor decompressor = new ChunkDecompressor()) {
            Path region;
            while (!this.cancelled && (region = queue.poll()) != null) {
                // An IOException from the checkpoint counts as not done, and the region is
                // imported again.
                if (checkpoint != null && isDone(checkpoint, region)) {
                    this.stats.regionsSkipped.increment();
                    continue;
                }
                int imported;
                try (RegionFile file = RegionFile.open(region)) {
                    imported = importRegion(file, raw, nbt, chunk, decoder, decompressor);
                } catch (ImportFailedException e) {
                    throw e;
                } catch (IOException | RuntimeException e) {
                    this.stats.regionsFailed.increment();
                    this.listener.regionFailed(region, e);
                    continue;
                }
                if (imported < 0) {
                    return; // cancelled mid-region: leave it eligible for the next run
                }
                if (checkpoint != null) {
                    // Marked only after every chunk was handed to the sink. An IOException here
                    // ends the whole run through the catch below.
                    checkpoint.markDone(region);
                }
                this.stats.regionsDone.increment();
                this.listener.regionDone(region, imported);
            }
        } catch (InterruptedException e) {
            // Setting cancelled makes the other workers stop at their next chunk too.
            this.cancelled = true;
        } catch (ImportFailedException e) {
            // Stores the sink's own error, and run wraps it once more.
            this.failure.compareAndSet(null, e.getCause());
            this.cancelled = true;
        } catch (IOException e) {
            this.failure.compareAndSet(null, new UncheckedIOException(e));
            this.cancelled = true;
        }
    }

    /**
     * @return chunks imported from this region, or -1 when cancellation interrupted the region
     */
    private int importRegion(RegionFile file, RegionFile.RawChunk raw, GrowableBytes nbt,
                             ChunkData chunk, ChunkDecoder decoder, ChunkDecompressor decompressor)
        throws InterruptedException {
        int imported = 0;
        for (int slot = 0; slot < CHUNK_ORDER.length; slot++) {
            int index = CHUNK_ORDER[slot];
            if (!file.hasChunk(index)) {
                continue;
            }
            // Pause is checked before cancel, so a cancel arriving during a pause is seen right
            // after waking.
            if (this.paused) {
                awaitResume();
            }
            if (this.cancelled) {
                return -1;
            }
            // A permit is taken for every present chunk, including ones later skipped or failed.
            if (this.limiter != null) {
                this.stats.throttleNanos.add(this.limiter.acquire());
            }
            int chunkX = file.chunkX(index);
            int chunkZ = file.chunkZ(index);
            try {
                long t0 = System.nanoTime();
                // false means no payload for this slot. Nothing is counted and no time is
                // recorded.
                if (!file.read(index, raw)) {
                    continue;
                }
                long t1 = System.nanoTime();
                this.stats.chunksRead.increment();
                this.stats.compressedBytes.add(raw.length);
                ImportStats.increment(this.stats.compressions, raw.compression);
                if (raw.external) {
                    this.stats.chunksExternal.increment();
                }
                decompressor.decompress(raw.compression, raw.bytes.data(), raw.offset, raw.length, nbt);
                long t2 = System.nanoTime();
                this.stats.nbtBytes.add(nbt.length());
                boolean supported = decoder.decodeHeader(nbt.data(), 0, nbt.length(), chunkX, chunkZ, chunk);
                // The data version is counted even when the format turns out unsupported.
                ImportStats.increment(this.stats.dataVersions, chunk.dataVersion());
                if (!supported) {
                    this.stats.chunksLegacy.increment();
                    // Skipped chunks record read and decompress time only. decodeNanos covers just
                    // the chunks that were fully decoded.
                    this.stats.readNanos.add(t1 - t0);
                    this.stats.decompressNanos.add(t2 - t1);
                    continue;
                }
                ImportStats.increment(this.stats.statuses, chunk.status());
                if (this.options.fullChunksOnly() && !chunk.isFull()) {
                    this.stats.chunksSkippedStatus.increment();
                    this.stats.readNanos.add(t1 - t0);
                    this.stats.decompressNanos.add(t2 - t1);
                    continue;
                }
                decoder.decodeSections(chunk);
                long t3 = System.nanoTime();
                this.stats.readNanos.add(t1 - t0);
                this.stats.decompressNanos.add(t2 - t1);
                this.stats.decodeNanos.add(t3 - t2);
                this.stats.sections.add(chunk.sectionCount());
                this.stats.countWarnings(chunk.warnings());
            } catch (IOException | RuntimeException e) {
                this.stats.chunksFailed.increment();
                this.listener.chunkFailed(file.path(), chunkX, chunkZ, e);
                continue;
            }
            long t4 = System.nanoTime();
            try {
                this.sink.accept(chunk);
            } catch (InterruptedException e) {
                throw e;
            } catch (RuntimeException | Error e) {
                throw new ImportFailedException("chunk sink failed", e);
            }
            // Not recorded when the sink throws.
            this.stats.sinkNanos.add(System.nanoTime() - t4);
            this.stats.chunksImported.increment();
            imported++;
        }
        return imported;
    }

    private static boolean isDone(ImportCheckpoint checkpoint, Path region) {
        try {
            return checkpoint.isDone(region);
        } catch (IOException e) {
            return false; // cannot verify: re-import rather than wrongly skip
        }
    }

    private void awaitResume() throws InterruptedException {
        synchronized (this.pauseLock) {
            // The loop handles spurious wakeups, and it also exits when cancelled.
            while (this.paused && !this.cancelled) {
                this.pauseLock.wait();
            }
        }
    }

    /**
     * Terminal failure of an import, wrapping the error raised by the chunk sink or the checkpoint.
     */
    public static final class ImportFailedException extends RuntimeException {
        public ImportFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Chunk indices of a 32x32 region visited in 2x2 blocks, with the blocks taken in row-major
     * order.
     */
    private static final int[] CHUNK_ORDER = new int[RegionFile.CHUNK_COUNT];

    static {
        int i = 0;
        for (int gz = 0; gz < 16; gz++) {
            for (int gx = 0; gx < 16; gx++) {
                for (int k = 0; k < 4; k++) {
                    // For example, the first block gives indices 0, 1, 32 and 33, and the next
                    // gives 2, 3, 34 and 35. Each row holds 32 indices.
                    CHUNK_ORDER[i++] = (gz * 2 + (k >> 1)) * RegionFile.CHUNKS_PER_SIDE + (gx * 2 + (k & 1));
                }
            }
        }
    }
}
