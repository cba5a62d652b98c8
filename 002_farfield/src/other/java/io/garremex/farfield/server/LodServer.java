/*
 * Keeps one LodServer per running Minecraft server in a static field, created when the server is
 * about to start and cleared when it stops. Each static event entry point reads that field once
 * and does nothing while it is null. Chunk loads, unloads and ticks go straight to a LodPipeline
 * that keeps LOD data under each dimension's folder. On top of this it runs at most one
 * region-file import at a time on a background thread, coordinated by synchronizing on the
 * instance.
 */
package io.garremex.farfield.server;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.importer.ImportListener;
import io.garremex.farfield.core.importer.ImportOptions;
import io.garremex.farfield.core.importer.ImportStats;
import io.garremex.farfield.core.importer.RegionImporter;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.lod.LodLevel;
import io.garremex.farfield.lod.LodPipeline;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server-side LOD: forwards server and chunk events to a {@link LodPipeline},
 * which holds the per-level LOD worlds; this class adds the import command on top.
 */
public final class LodServer {

    /**
     * Every accessor copies the field into a local before the null check, so a concurrent
     * onServerStopping cannot null it between the check and the use.
     */
    private static volatile LodServer instance;

    private final LodPipeline pipeline = new LodPipeline("server",
            level -> level instanceof ServerLevel,
            // LOD data lives in the dimension's storage folder: "<dimension folder>/farfield".
            level -> dimensionFolder((ServerLevel) level).resolve("farfield"));

    /**
     * startImport sets this before its thread starts, and runImport clears it in its finally, so a
     * non-null value blocks any second import.
     */
    private volatile ImportJob importJob;

    private LodServer() {
    }

    /**
     * The dimension's storage folder inside the world save.
     */
    private static Path dimensionFolder(final ServerLevel level) {
        return DimensionType.getStorageFolder(level.dimension(), level.getServer().getWorldPath(LevelResource.ROOT));
    }

    // ---- lifecycle (called from FarfieldNeoForge) ----

    public static void onServerStarting(final MinecraftServer server) {
        instance = new LodServer();
    }

    public static void onServerStopping(final MinecraftServer server) {
        final LodServer s = instance;
        // The instance is cleared before stopping, so chunk and tick events arriving during
        // shutdown find null and skip the pipeline.
        instance = null;
        if (s != null) {
            s.stop();
        }
    }

    public static void onChunkLoad(final ServerLevel level, final LevelChunk chunk) {
        final LodServer s = instance;
        if (s != null) {
            s.pipeline.onChunkLoad(level, chunk);
        }
    }

    public static void onChunkUnload(final ServerLevel level, final LevelChunk chunk) {
        final LodServer s = instance;
        if (s != null) {
            s.pipeline.onChunkUnload(level, chunk);
        }
    }

    public static void onServerTick(final MinecraftServer server) {
        final LodServer s = instance;
        if (s != null) {
            s.pipeline.tick();
        }
    }

    /** The running server, or null between worlds - for the import command. */
    static LodServer get() {
        return instance;
    }

    /** The LOD world of a dimension, or null when no server is running. */
    public static LodWorld world(final ResourceKey<Level> dimension) {
        final LodServer s = instance;
        return s == null ? null : s.pipeline.world(dimension);
    }

    /**
     * Cancels any running import first, so the pipeline shutdown only has to wait for that thread
     * to notice the cancellation.
     */
    private void stop() {
        final ImportJob job = importJob;
        if (job != null) {
            job.importer.cancel();
        }
        // The pipeline shutdown gives the cancelled import thread up to 30 s to finish.
        pipeline.stop(() -> {
            if (job != null) {
                try {
                    // join returns after the timeout even if the thread is still alive, so
                    // shutdown goes on. The thread is a daemon and cannot keep the JVM running. An
                    // interrupt restores the thread's flag instead of swallowing it.
                    job.thread.join(TimeUnit.SECONDS.toMillis(30));
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    // ---- the import command ----

    record ImportJob(LodLevel level, RegionImporter importer, Thread thread, long startNanos) {
    }

    ImportJob importJob() {
        return importJob;
    }

    /**
     * Starts an import of the dimension's region files into its LOD world on a
     * background thread. Returns false if one is already running, or if the
     * dimension has no LOD level or no region folder.
     */
    synchronized boolean startImport(final ServerLevel level, final int threads, final Consumer<String> report) {
        // This check runs under the instance lock, which runImport also takes when clearing the
        // job, so two commands cannot both pass it.
        if (importJob != null) {
            return false;
        }
        final LodLevel lod = pipeline.level(level);
        final Path regionDir = dimensionFolder(level).resolve("region");
        if (lod == null || !Files.isDirectory(regionDir)) {
            return false;
        }
        // The checkpoint file sits in the LOD level's own folder and reaches the importer through
        // its options, together with the requested thread count.
        final Path checkpoint = lod.dir().resolve("import.checkpoint");
        final ImportOptions options = ImportOptions.defaults().withThreads(threads).withCheckpoint(checkpoint);
        final LodWorld world = lod.world();
        // Chunks that pass the loaded check go to world.ingest, and ingest's IOException is
        // wrapped as UncheckedIOException so it can leave the lambda. Region and chunk failures
        // are only logged.
        final RegionImporter importer = new RegionImporter(options, world.blockStates(), world.biomes(),
                chunk -> {
                    if (lod.isLoaded(chunk.chunkX(), chunk.chunkZ())) {
                        return; // chunks loaded in the live world are skipped
                    }
                    try {
                        world.ingest(chunk);
                    } catch (final IOException e) {
                        throw new UncheckedIOException(e);
                    }
                },
                new ImportListener() {
                    @Override
                    public void regionFailed(final Path region, final Throwable error) {
                        Farfield.LOG.warn("LOD import: region {} failed", region.getFileName(), error);
                    }

                    @Override
                    public void chunkFailed(final Path region, final int chunkX, final int chunkZ,
                                            final Throwable error) {
                        Farfield.LOG.warn("LOD import: chunk {}, {} of {} failed: {}",
                                chunkX, chunkZ, region.getFileName(), error.toString());
                    }
                });

        // One coordinating thread, marked daemon and given minimum priority; the requested thread
        // count travels in the options, not here.
        final Thread thread = new Thread(() -> runImport(lod, regionDir, importer, report), "farfield-import");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY); // the game stays the priority
        // The job is stored before start, so the thread's finally always clears a job that is
        // already set. In the other order, a fast-failing import could clear first and leave a
        // stale job blocking every later import.
        importJob = new ImportJob(lod, importer, thread, System.nanoTime());
        thread.start();
        Farfield.LOG.info("LOD import of {} started from {} ({} threads)", lod.name(), regionDir, threads);
        return true;
    }

    private void runImport(final LodLevel lod, final Path regionDir, final RegionImporter importer,
                           final Consumer<String> report) {
        String line;
        final long start = System.nanoTime();
        try {
            final ImportStats stats = importer.run(regionDir);
            final double seconds = (System.nanoTime() - start) / 1e9;
            // Reports the import as stopped or done, depending on whether the importer was
            // cancelled. The rate divides by at least 0.001 s; for example, 50,000 chunks in 100 s
            // gives 500/s.
            line = String.format(Locale.ROOT,
                    "LOD import of %s %s: %,d chunks in %.0f s (%,.0f/s), %,d regions (%,d already done, %,d failed)",
                    lod.name(), importer.isCancelled() ? "stopped" : "done",
                    stats.chunksImported(), seconds,
                    stats.chunksImported() / Math.max(seconds, 0.001),
                    stats.regionsDone(), stats.regionsSkipped(), stats.regionsFailed());
        } catch (final Throwable t) {
            // Any Throwable becomes a failure line, so the requester always hears back, and the
            // finally clears the job in every case.
            Farfield.LOG.error("LOD import of {} failed", lod.name(), t);
            line = "LOD import of " + lod.name() + " failed: " + t;
        } finally {
            synchronized (this) {
                importJob = null;
            }
        }
        Farfield.LOG.info(line);
        report.accept(line);
    }
}
