/*
 * Holds process-wide LOD render settings in static fields that getters read directly, while the
 * setters clamp voxel size and texture distance into fixed ranges.
 */
package io.garremex.farfield.lod;

/**
 * Global LOD render settings.
 */
public final class RenderSettings {
    public static final float DEFAULT_VOXEL_PIXELS = 6.0f;
    public static final float MIN_VOXEL_PIXELS = 1.0f;
    public static final float MAX_VOXEL_PIXELS = 32.0f;
    /**
     * DEFAULT_TEXTURE_DISTANCE has the same value, so the default texture distance is this
     * unbounded marker.
     */
    public static final int ALL_DISTANCES = Integer.MAX_VALUE;
    public static final int DEFAULT_TEXTURE_DISTANCE = Integer.MAX_VALUE;
    public static final int MAX_TEXTURE_DISTANCE = 4096;

    /**
     * Volatile, so a value set on one thread is seen by reads on other threads.
     */
    private static volatile boolean enabled = true;
    private static volatile float voxelPixels = DEFAULT_VOXEL_PIXELS;
    private static volatile boolean debugLevels;
    private static volatile int textureDistance = DEFAULT_TEXTURE_DISTANCE;

    private RenderSettings() {}

    public static boolean enabled() { return enabled; }

    public static void setEnabled(boolean value) { enabled = value; }

    /** Target screen size of one LOD voxel, in pixels. */
    public static float voxelPixels() { return voxelPixels; }

    public static void setVoxelPixels(float pixels) {
        // Clamps into [1, 32]: for example, 0.5 becomes 1.0 and 40 becomes 32.
        voxelPixels = Math.max(MIN_VOXEL_PIXELS, Math.min(MAX_VOXEL_PIXELS, pixels));
    }

    /** Texture distance in blocks; {@link #ALL_DISTANCES} is kept as is, other values are clamped. */
    public static int textureDistance() { return textureDistance; }

    public static void setTextureDistance(int blocks) {
        // Integer.MAX_VALUE passes through unchanged; other values are clamped into [0, 4096], so
        // 5000 becomes 4096 and -3 becomes 0.
        textureDistance = blocks == ALL_DISTANCES ? ALL_DISTANCES : Math.max(0, Math.min(MAX_TEXTURE_DISTANCE, blocks));
    }

    public static boolean debugLevels() { return debugLevels; }

    public static void setDebugLevels(boolean value) { debugLevels = value; }
}
