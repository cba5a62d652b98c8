package io.garremex.farfield.core.importer;

import io.garremex.farfield.core.anvil.ChunkData;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Thread-safe counters and timing accumulators for one {@link RegionImporter}.
 *
 * <p>Counters are {@link LongAdder}s, making updates contention-friendly across workers while still
 * making point-in-time reads available during a run. Nanosecond accumulators are summed work times;
 * in a multi-threaded run their total may exceed elapsed wall time.
 */
public final class ImportStats {

    /**
     * Package-private so RegionImporter workers can update the adders directly. The public
     * accessors only read sums.
     */
    final LongAdder regionsDone = new LongAdder();
    final LongAdder regionsSkipped = new LongAdder();
    final LongAdder regionsFailed = new LongAdder();
    final LongAdder chunksRead = new LongAdder();
    final LongAdder chunksImported = new LongAdder();
    final LongAdder chunksSkippedStatus = new LongAdder();
    final LongAdder chunksLegacy = new LongAdder();
    final LongAdder chunksFailed = new LongAdder();
    final LongAdder chunksExternal = new LongAdder();
    final LongAdder sections = new LongAdder();
    final LongAdder compressedBytes = new LongAdder();
    final LongAdder nbtBytes = new LongAdder();
    final LongAdder readNanos = new LongAdder();
    final LongAdder decompressNanos = new LongAdder();
    final LongAdder decodeNanos = new LongAdder();
    final LongAdder sinkNanos = new LongAdder();
    final LongAdder throttleNanos = new LongAdder();
    /**
     * Keyed by chunk status, data version and compression id. Each map gains one entry per
     * distinct key seen.
     */
    final ConcurrentHashMap<String, LongAdder> statuses = new ConcurrentHashMap<>();
    final ConcurrentHashMap<Integer, LongAdder> dataVersions = new ConcurrentHashMap<>();
    final ConcurrentHashMap<Integer, LongAdder> compressions = new ConcurrentHashMap<>();
    /**
     * One adder per warning bit: index i counts flag 1 << i, so bits 0 to 4, values 1 to 16.
     */
    final LongAdder[] warnings = new LongAdder[5];

    ImportStats() {
        for (int i = 0; i < warnings.length; i++) {
            warnings[i] = new LongAdder();
        }
    }

    /**
     * Every set bit in a chunk's flags is counted once. For example, flags 5 increments indices 0
     * and 2, and bits 5 and up are ignored.
     */
    void countWarnings(int flags) {
        for (int i = 0; i < warnings.length; i++) {
            if ((flags & (1 << i)) != 0) {
                warnings[i].increment();
            }
        }
    }

    /**
     * computeIfAbsent creates the adder atomically, so concurrent workers seeing a new key share
     * one counter.
     */
    static <K> void increment(ConcurrentHashMap<K, LongAdder> map, K key) {
        map.computeIfAbsent(key, k -> new LongAdder()).increment();
    }

    /** Regions completed by this process, not counting checkpoint skips. */
    public long regionsDone() {
        return this.regionsDone.sum();
    }

    /** Regions omitted because the checkpoint already recorded the same name, size and time. */
    public long regionsSkipped() {
        return this.regionsSkipped.sum();
    }

    /** Regions that were unreadable or otherwise failed outside the per-chunk boundary. */
    public long regionsFailed() {
        return this.regionsFailed.sum();
    }

    /** Chunk table entries successfully read. */
    public long chunksRead() {
        return this.chunksRead.sum();
    }

    /** Chunks accepted and handed to the sink. */
    public long chunksImported() {
        return this.chunksImported.sum();
    }

    /** Readable chunks omitted by the terrain-status filter. */
    public long chunksSkippedStatus() {
        return this.chunksSkippedStatus.sum();
    }

    /** Chunks in a format the decoder does not support. */
    public long chunksLegacy() {
        return this.chunksLegacy.sum();
    }

    /** Per-chunk read, decompression or decode failures. */
    public long chunksFailed() {
        return this.chunksFailed.sum();
    }

    /** Chunks whose payload came from an external {@code c.x.z.mcc} file. */
    public long chunksExternal() {
        return this.chunksExternal.sum();
    }

    public long sections() {
        return this.sections.sum();
    }

    public long compressedBytes() {
        return this.compressedBytes.sum();
    }

    public long nbtBytes() {
        return this.nbtBytes.sum();
    }

    public long readNanos() {
        return this.readNanos.sum();
    }

    public long decompressNanos() {
        return this.decompressNanos.sum();
    }

    public long decodeNanos() {
        return this.decodeNanos.sum();
    }

    /** Accumulated time spent delivering chunks to the {@link ChunkSink}. */
    public long sinkNanos() {
        return this.sinkNanos.sum();
    }

    /** Accumulated worker time spent waiting for the configured chunk-rate limiter. */
    public long throttleNanos() {
        return this.throttleNanos.sum();
    }

    public Map<String, Long> statuses() {
        return snapshot(this.statuses);
    }

    public Map<Integer, Long> dataVersions() {
        return snapshot(this.dataVersions);
    }

    public Map<Integer, Long> compressions() {
        return snapshot(this.compressions);
    }

    /** Count for the lowest set bit of a warning flag; bits beyond the tracked set read zero. */
    public long warnings(int flag) {
        // For example, warnings(16) reads index 4, and warnings(6) reads only bit 1. warnings(0)
        // gives 32 trailing zeros and returns 0.
        int bit = Integer.numberOfTrailingZeros(flag);
        return bit < this.warnings.length ? this.warnings[bit].sum() : 0L;
    }

    /**
     * Returns a sorted copy, not a live view. Each sum is read separately, so entries in one
     * snapshot may come from slightly different moments.
     */
    private static <K extends Comparable<K>> Map<K, Long> snapshot(ConcurrentHashMap<K, LongAdder> map) {
        TreeMap<K, Long> copy = new TreeMap<>();
        map.forEach((k, v) -> copy.put(k, v.sum()));
        return copy;
    }

    @Override
    public String toString() {
        // Each count is read on its own, so totals printed during a run need not add up exactly.
        return "regions done=" + regionsDone()
            + " skipped=" + regionsSkipped()
            + " failed=" + regionsFailed()
            + ", chunks read=" + chunksRead()
            + " imported=" + chunksImported()
            + " skippedStatus=" + chunksSkippedStatus()
            + " legacy=" + chunksLegacy()
            + " failed=" + chunksFailed()
            + " external=" + chunksExternal()
            + ", warnings misplaced=" + warnings(ChunkData.WARN_MISPLACED)
            + " badIndex=" + warnings(ChunkData.WARN_BAD_INDEX)
            + " badDataLength=" + warnings(ChunkData.WARN_BAD_DATA_LENGTH)
            + " badLight=" + warnings(ChunkData.WARN_BAD_LIGHT)
            + " missingPalette=" + warnings(ChunkData.WARN_MISSING_PALETTE);
    }
}
