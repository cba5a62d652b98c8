package io.garremex.farfield.lod;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.config.RenderConfig;
import io.garremex.farfield.platform.Services;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Live settings of the LOD rendering. Plain static fields, persisted on the
 * client in a file of their own in the config directory.
 */
public final class RenderSettings {
    public static final float DEFAULT_VOXEL_PIXELS = 6.0F;
    public static final float MIN_VOXEL_PIXELS = 1.0F;
    public static final float MAX_VOXEL_PIXELS = 32.0F;

    /** All distances. */
    public static final int ALL_DISTANCES = Integer.MAX_VALUE;
    /** Default texture distance: all distances. */
    public static final int DEFAULT_TEXTURE_DISTANCE = Integer.MAX_VALUE;
    /** Largest texture distance in blocks. */
    public static final int MAX_TEXTURE_DISTANCE = 4096;

    /**
     * Resolved against the platform config directory in file().
     */
    private static final String FILE_NAME = "farfield-client.properties";

    /** Whether LOD rendering is on. */
    private static volatile boolean enabled = RenderConfig.DEFAULTS.enabled();
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without locking.
     */
    private static volatile float voxelPixels = RenderConfig.DEFAULTS.voxelPixels();
    private static volatile boolean debugLevels = RenderConfig.DEFAULTS.levelColors();
    private static volatile int textureDistance = RenderConfig.DEFAULTS.textureDistance();
    /** How far the fog reaches, in blocks. */
    private static volatile int fogDistance = RenderConfig.DEFAULTS.fogDistance();
    /** Distance at which the fog thickens, in blocks. */
    private static volatile int thickFogDistance = RenderConfig.DEFAULTS.thickFogDistance();
    /** Whether the noise preview is shown. */
    private static volatile boolean noisePreview = RenderConfig.DEFAULTS.noisePreview();
    /** Depth pre-pass; not persisted. */
    private static volatile boolean depthPrepass = true;
    /** Whether plants are drawn; not persisted. */
    private static volatile boolean drawPlants = true;
    private static volatile int meshThreads = RenderConfig.DEFAULTS.meshThreads();
    private static volatile int previewThreads = RenderConfig.DEFAULTS.previewThreads();
    /** Writes the performance diagnostics to the game log. */
    private static volatile boolean performanceLogs = RenderConfig.DEFAULTS.performanceLogs();
    /**
     * Outside the menu and the persisted config: run with
     * -Dfarfield.perfLogs=true to turn the performance logs on regardless of
     * the setting.
     */
    private static final boolean PERFORMANCE_LOGS_PROPERTY = Boolean.getBoolean("farfield.perfLogs");

    private RenderSettings() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static float voxelPixels() {
        return voxelPixels;
    }

    /** Clamped to the allowed range. */
    public static void setVoxelPixels(float pixels) {
        voxelPixels = RenderConfig.clampVoxelPixels(pixels);
    }

    public static int textureDistance() {
        return textureDistance;
    }

    /** Distance is set in blocks, clamped to the allowed range. */
    public static void setTextureDistance(int blocks) {
        textureDistance = RenderConfig.clampTextureDistance(blocks);
    }

    /** Whether the LOD levels are drawn in debug colours. */
    public static boolean debugLevels() {
        return debugLevels;
    }

    public static void setDebugLevels(boolean value) {
        debugLevels = value;
    }

    /** Depth pre-pass; default on. */
    public static boolean depthPrepass() {
        return depthPrepass;
    }

    public static void setDepthPrepass(boolean value) {
        depthPrepass = value;
    }

    /** Whether plants are drawn; default on. */
    public static boolean drawPlants() {
        return drawPlants;
    }

    public static void setDrawPlants(boolean value) {
        drawPlants = value;
    }

    public static int meshThreads() {
        return meshThreads;
    }

    /** Threads for the mesher, clamped. */
    public static void setMeshThreads(int value) {
        meshThreads = RenderConfig.clampThreads(value);
    }

    public static int previewThreads() {
        return previewThreads;
    }

    /** Threads for the preview pool, clamped. */
    public static void setPreviewThreads(int value) {
        previewThreads = RenderConfig.clampThreads(value);
    }

    /** Effective thread count for a setting, given the available processors. */
    public static int effectiveThreads(int setting) {
        return RenderConfig.threads(setting, Runtime.getRuntime().availableProcessors());
    }

    /** Resizes the pool to the thread count, raising the maximum first when growing; logs only on a change. */
    public static void resize(ThreadPoolExecutor pool, int threads, String name) {
        // An unchanged core size returns without touching the pool or logging.
        if (pool.getCorePoolSize() == threads) {
            return;
        }
        // ThreadPoolExecutor rejects a core size above the maximum, so growing raises the maximum
        // first and shrinking lowers the core first. Going from 2 to 6 sets max 6 and then core 6;
        // going from 6 to 2 sets core 2 and then max 2.
        if (threads > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(threads);
            pool.setCorePoolSize(threads);
        } else {
            pool.setCorePoolSize(threads);
            pool.setMaximumPoolSize(threads);
        }
        Farfield.LOG.info("{} threads: {}", name, threads);
    }

    public static int fogDistance() {
        return fogDistance;
    }

    public static void setFogDistance(int blocks) {
        fogDistance = RenderConfig.clampFogDistance(blocks);
    }

    public static int thickFogDistance() {
        return thickFogDistance;
    }

    public static void setThickFogDistance(int blocks) {
        thickFogDistance = RenderConfig.clampThickFogDistance(blocks);
    }

    public static boolean noisePreview() {
        return noisePreview;
    }

    public static void setNoisePreview(boolean value) {
        noisePreview = value;
    }

    public static boolean performanceLogs() {
        // The property can only turn the logs on. While it is set, the setting cannot turn them
        // off.
        return performanceLogs || PERFORMANCE_LOGS_PROPERTY;
    }

    public static void setPerformanceLogs(boolean value) {
        performanceLogs = value;
    }

    /** Reads the settings file on the client; if it cannot be read, the current values stay. */
    public static void load() {
        // Anywhere but the client, load and save do nothing and the fields keep their current
        // values.
        if (!Services.PLATFORM.isClient()) {
            return;
        }
        Path file = file();
        try {
            // A missing file does not reach the catch. read still returns a config, and the log
            // below reports the defaults.
            RenderConfig config = RenderConfig.read(file);
            enabled = config.enabled();
            voxelPixels = config.voxelPixels();
            textureDistance = config.textureDistance();
            debugLevels = config.levelColors();
            fogDistance = config.fogDistance();
            thickFogDistance = config.thickFogDistance();
            noisePreview = config.noisePreview();
            meshThreads = config.meshThreads();
            previewThreads = config.previewThreads();
            performanceLogs = config.performanceLogs();
            Farfield.LOG.info(Files.exists(file)
                    ? "LOD settings loaded from {}: {}" : "No {} yet, LOD settings at their defaults: {}",
                    file.getFileName(), config);
        } catch (IOException | RuntimeException e) {
            Farfield.LOG.warn("Could not read {}, LOD settings keep their defaults", file, e);
        }
    }

    public static void save() {
        if (!Services.PLATFORM.isClient()) {
            return;
        }
        Path file = file();
        // Taken from the current values. depthPrepass and drawPlants are not part of it.
        RenderConfig config = new RenderConfig(enabled, voxelPixels, textureDistance, debugLevels,
                fogDistance, thickFogDistance, noisePreview, meshThreads, previewThreads, performanceLogs);
        try {
            config.write(file);
            Farfield.LOG.info("LOD settings saved to {}: {}", file.getFileName(), config);
        } catch (IOException e) {
            Farfield.LOG.warn("Could not write {}", file, e);
        }
    }

    private static Path file() {
        return Services.PLATFORM.getConfigDir().resolve(FILE_NAME);
    }
}
