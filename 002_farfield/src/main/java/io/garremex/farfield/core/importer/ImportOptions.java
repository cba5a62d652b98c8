package io.garremex.farfield.core.importer;

import java.nio.file.Path;

/**
 * Immutable configuration for {@link RegionImporter}.
 *
 * @param threads              number of region-reading worker threads
 * @param maxChunksPerSecond   approximate upper bound for chunk-processing throughput, or zero for no cap
 * @param fullChunksOnly       whether only chunks with terrain status {@code full} may be imported
 * @param checkpoint           optional completion log; null disables persistence and resume
 * @param centerRegionX        starting region X, used to order work spatially
 * @param centerRegionZ        starting region Z, used to order work spatially
 */
public record ImportOptions(
    int threads,
    double maxChunksPerSecond,
    boolean fullChunksOnly,
    Path checkpoint,
    int centerRegionX,
    int centerRegionZ
) {

    /**
     * The with* methods also pass through this check, so withThreads(0) throws. NaN for the rate
     * passes here, and RegionImporter builds a limiter only for values above zero.
     */
    public ImportOptions {
        if (threads < 1) throw new IllegalArgumentException("threads must be at least 1");
        if (maxChunksPerSecond < 0.0) throw new IllegalArgumentException("maxChunksPerSecond must not be negative");
    }

    /** Runtime-based defaults with one worker per two CPU cores, a full-chunk filter and no limiter. */
    public static ImportOptions defaults() {
        // For example, 8 processors give 4 workers. One processor gives 0, which is raised to 1.
        return new ImportOptions(
            Math.max(1, Runtime.getRuntime().availableProcessors() / 2),
            0.0,
            true,
            null,
            0,
            0
        );
    }

    public ImportOptions withThreads(int value) {
        return new ImportOptions(
            value,
            this.maxChunksPerSecond,
            this.fullChunksOnly,
            this.checkpoint,
            this.centerRegionX,
            this.centerRegionZ
        );
    }

    public ImportOptions withMaxChunksPerSecond(double value) {
        return new ImportOptions(
            this.threads,
            value,
            this.fullChunksOnly,
            this.checkpoint,
            this.centerRegionX,
            this.centerRegionZ
        );
    }

    public ImportOptions withFullChunksOnly(boolean value) {
        return new ImportOptions(
            this.threads,
            this.maxChunksPerSecond,
            value,
            this.checkpoint,
            this.centerRegionX,
            this.centerRegionZ
        );
    }

    /**
     * Null turns off both persistence and the resume skip.
     */
    public ImportOptions withCheckpoint(Path value) {
        return new ImportOptions(
            this.threads,
            this.maxChunksPerSecond,
            this.fullChunksOnly,
            value,
            this.centerRegionX,
            this.centerRegionZ
        );
    }

    /**
     * The center only changes the order in which regions are queued, not which regions are
     * imported.
     */
    public ImportOptions withCenterRegion(int x, int z) {
        return new ImportOptions(
            this.threads,
            this.maxChunksPerSecond,
            this.fullChunksOnly,
            this.checkpoint,
            x,
            z
        );
    }
}
