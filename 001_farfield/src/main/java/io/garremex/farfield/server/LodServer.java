/*
 * Routes server start, stop, chunk load and unload, and tick events to one LodPipeline held in a
 * volatile static instance, and runs at most one background import of region files into a
 * dimension's LOD level. Each static handler reads the instance once into a local, so a handler
 * racing with shutdown works either on the whole server or not at all. Stopping clears the
 * instance, stops the preview, cancels any import, then stops the pipeline with a hook that waits
 * for the import thread. startImport and runImport share importJob under this object's lock, so a
 * new import can start only after the previous thread has cleared it.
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

import net.minecraft.class_1937;
import net.minecraft.class_2791;
import net.minecraft.class_2818;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/**
 * Server-side entry point: owns one {@link LodWorld} per dimension through the shared {@link LodPipeline}, and on non-dedicated servers a {@link NoisePreview}.
 */
public final class LodServer {
    /**
     * Written on server start and stop, read from chunk and tick callbacks; volatile so every
     * reader sees the latest reference without locking.
     */
    private static volatile LodServer instance;

    private final LodPipeline pipeline;
    private final NoisePreview preview; // null on dedicated servers

    /**
     * Set under this object's lock by startImport and cleared by runImport when the import thread
     * ends; stop and importJob() read it without the lock.
     */
    private volatile ImportJob importJob;

    private LodServer(boolean dedicated) {
        preview = dedicated ? null : new NoisePreview();
        // The pipeline accepts only class_3218 levels and keeps each one's data in a farfield
        // folder inside that dimension's save folder.
        pipeline = new LodPipeline("server",
                level -> level instanceof class_3218,
                level -> dimensionFolder((class_3218) level).resolve("farfield"),
                class_2791::method_12038);
    }

    private static Path dimensionFolder(class_3218 level) {
        // The same folder holds the region directory that startImport reads from, so imports and
        // LOD data share one location per dimension.
        return class_2874.method_12488(level.method_27983(), level.method_8503().method_27050(class_5218.field_24188));
    }

    public static void onServerStarting(MinecraftServer server) {
        instance = new LodServer(server.method_3816());
    }

    public static void onServerStopping(MinecraftServer server) {
        // Taking the reference before clearing the field makes stop run on exactly the instance
        // that was active.
        LodServer s = instance;
        instance = null; // no new work from here on
        if (s != null)
            s.stop();
    }

    public static void onChunkLoad(class_3218 level, class_2818 chunk) {
        // One volatile read, so the null check and the call use the same instance even if
        // onServerStopping clears the field in between.
        LodServer s = instance;
        if (s != null)
            s.pipeline.onChunkLoad(level, chunk);
    }

    public static void onChunkUnload(class_3218 level, class_2818 chunk) {
        LodServer s = instance;
        if (s != null)
            s.pipeline.onChunkUnload(level, chunk);
    }

    public static void onServerTick(MinecraftServer server) {
        LodServer s = instance;
        if (s == null)
            return;

        s.pipeline.tick();

        // Only integrated servers have a preview to tick.
        if (s.preview != null)
            s.preview.tick(server, s.pipeline);
    }

    /**
     * The active instance since startup, {@code null} once it is stopping.
     */
    static LodServer get() {
        return instance;
    }

    /**
     * The LOD world recording {@code dimension}, {@code null} while no server is running.
     */
    public static LodWorld world(class_5321<class_1937> dimension) {
        LodServer s = instance;
        return s == null ? null : s.pipeline.world(dimension);
    }

    private void stop() {
        if (preview != null)
            preview.stop();

        // Cancel a running import; while stopping, the pipeline waits up to 30 s for its thread.
        ImportJob job = importJob;
        if (job != null)
            job.importer.cancel();

        pipeline.stop(() -> {
            if (job != null) {
                try {
                    job.thread.join(TimeUnit.SECONDS.toMillis(30));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the thread running the stop hook still sees
                    // the interruption after the join is abandoned.
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    /**
     * Holds what stop needs to cancel and wait for a running import; startNanos is taken before
     * the thread starts.
     */
    record ImportJob(LodLevel level, RegionImporter importer, Thread thread, long startNanos) {
    }

    ImportJob importJob() {
        return importJob;
    }

    /**
     * Starts a background import of the dimension's region files into its LOD level. Returns false when an import already runs, the dimension has no LOD level or no region folder.
     */
    synchronized boolean startImport(class_3218 level, int threads, Consumer<String> report) {
        if (importJob != null)
            return false;

        LodLevel lod = pipeline.level(level);
        Path regionDir = dimensionFolder(level).resolve("region");
        if (lod == null || !Files.isDirectory(regionDir))
            return false;

        // The checkpoint sits in the LOD level's own folder, next to the data the import writes.
        Path checkpoint = lod.dir().resolve("import.checkpoint");
        ImportOptions options = ImportOptions.defaults().withThreads(threads).withCheckpoint(checkpoint);
        LodWorld world = lod.world();
        RegionImporter importer = new RegionImporter(options, world.blockStates(), world.biomes(), chunk -> {
            // Chunks currently loaded are skipped; their live data takes precedence.
            if (lod.isLoaded(chunk.chunkX(), chunk.chunkZ()))
                return;

            try {
                world.ingest(chunk);
            } catch (IOException e) {
                // I/O failures while ingesting a chunk are rethrown unchecked from the callback.
                throw new UncheckedIOException(e);
            }
        }, new ImportListener() {
            @Override
            public void regionFailed(Path region, Throwable error) {
                Farfield.LOG.warn("LOD import: region {} failed", region.getFileName(), error);
            }

            @Override
            public void chunkFailed(Path region, int chunkX, int chunkZ, Throwable error) {
                Farfield.LOG.warn("LOD import: chunk {}, {} of {} failed: {}", chunkX, chunkZ, region.getFileName(), error.toString());
            }
        });

        Thread thread = new Thread(() -> runImport(lod, regionDir, importer, report), "farfield-import");
        thread.setDaemon(true); // must never block the server JVM on exit
        thread.setPriority(Thread.MIN_PRIORITY); // yields to the server threads
        // Assigned before start, so runImport's finally, which clears the field, can never run
        // first and leave a finished job blocking later imports.
        importJob = new ImportJob(lod, importer, thread, System.nanoTime());
        thread.start();
        Farfield.LOG.info("LOD import of {} started from {} ({} threads)", lod.name(), regionDir, threads);
        return true;
    }

    private void runImport(LodLevel lod, Path regionDir, RegionImporter importer, Consumer<String> report) {
        long start = System.nanoTime();
        String line;
        // Catching Throwable means every outcome, including errors, still produces a report line
        // and clears the job.
        try {
            ImportStats stats = importer.run(regionDir);
            double seconds = (System.nanoTime() - start) / 1e9;
            // The rate divides by at least 1 ms, so an import that finishes instantly gives a
            // finite number instead of dividing by zero.
            line = String.format(Locale.ROOT, "LOD import of %s %s: %,d chunks in %.0f s (%,.0f/s), %,d regions"
                            + " (%,d already done, %,d failed)",
                    lod.name(),
                    importer.isCancelled() ? "stopped" : "done",
                    stats.chunksImported(),
                    seconds,
                    stats.chunksImported() / Math.max(seconds, 1e-3),
                    stats.regionsDone(),
                    stats.regionsSkipped(),
                    stats.regionsFailed());
        } catch (Throwable t) {
            Farfield.LOG.error("LOD import of {} failed", lod.name(), t);
            line = "LOD import of " + lod.name() + " failed: " + t;
        } finally {
            // Taking the lock keeps clearing the job from interleaving with startImport's check
            // and assignment.
            synchronized (this) {
                importJob = null;
            }
        }
        // Logging and reporting happen after the job is cleared, so whoever receives the report
        // can start another import at once.
        Farfield.LOG.info(line);
        report.accept(line);
    }
}
