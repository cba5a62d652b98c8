package io.garremex.farfield.core.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Properties;

/**
 * Client render settings, stored as a properties file and editable in game
 * (Mods &gt; Farfield &gt; Config).
 *
 * @param enabled the LOD drawing switch
 * @param voxelPixels largest on-screen voxel size before the finer level
 *                    takes over, clamped to 1..32
 * @param textureDistance blocks from the camera where LOD faces show their
 *                        textures, {@link #ALL_DISTANCES} for everywhere, or
 *                        0 for colors only
 * @param levelColors whether LOD faces are tinted by their voxel level
 *                    instead of their block textures
 * @param fogDistance blocks from the camera where the LOD fog is opaque in
 *                    normal dimensions, {@link #FOG_OFF} to turn the fog off
 * @param thickFogDistance the same in dimensions whose own fog is thick (the
 *                         Nether), or {@link #FOG_VANILLA} to fade into the
 *                         vanilla fog instead of adding any
 * @param noisePreview whether terrain that was not generated yet is drawn
 *                     from the world's noise in single-player worlds
 * @param meshThreads threads that build LOD meshes in the background, or
 *                    {@link #AUTO} for one per four processors (1 to 4)
 * @param previewThreads threads that build the noise preview, or
 *                       {@link #AUTO}
 * @param performanceLogs whether performance lines (draw and build times, fill
 *                        times) go to the game log; for reports and tests
 */
public record RenderConfig(boolean enabled, float voxelPixels, int textureDistance, boolean levelColors,
                           int fogDistance, int thickFogDistance, boolean noisePreview, int meshThreads,
                           int previewThreads, boolean performanceLogs) {

    public static final float DEFAULT_VOXEL_PIXELS = 6f;
    public static final float MIN_VOXEL_PIXELS = 1f;
    public static final float MAX_VOXEL_PIXELS = 32f;
    /** Sentinel for the texture distance slider's last position: no limit. */
    public static final int ALL_DISTANCES = Integer.MAX_VALUE;
    public static final int DEFAULT_TEXTURE_DISTANCE = ALL_DISTANCES;
    /** The largest limited texture distance in blocks. */
    public static final int MAX_TEXTURE_DISTANCE = 4096;
    /** Fog off entirely. */
    public static final int FOG_OFF = Integer.MAX_VALUE;
    /** Thick-fog setting that adds no LOD fog: LODs fade into the game's own fog. */
    public static final int FOG_VANILLA = 0;
    /**
     * write() prints these limits in the file's comments, so changing them also changes the saved
     * help text.
     */
    public static final int MIN_FOG_DISTANCE = 256;
    public static final int MAX_FOG_DISTANCE = 4096;
    public static final int DEFAULT_FOG_DISTANCE = 4096;
    /** 0, i.e. the vanilla fog, is the default thick-fog distance. */
    public static final int DEFAULT_THICK_FOG_DISTANCE = 0;
    /** The auto thread count: one thread per four logical processors (see
     * {@link #threads}). */
    public static final int AUTO = 0;
    /**
     * This is the upper bound for a manual setting only; auto is capped at 4 separately in
     * threads().
     */
    public static final int MAX_THREADS = 8;

    /**
     * DEFAULTS is built through the canonical constructor like any instance. read() returns this
     * shared object when no file exists.
     */
    public static final RenderConfig DEFAULTS = new RenderConfig(true, DEFAULT_VOXEL_PIXELS,
            DEFAULT_TEXTURE_DISTANCE, false, DEFAULT_FOG_DISTANCE, DEFAULT_THICK_FOG_DISTANCE, true,
            AUTO, AUTO, false);

    /**
     * These are the keys in the saved file. Renaming one makes existing files lose that setting,
     * which then falls back to its default.
     */
    static final String ENABLED = "lod_rendering";
    static final String VOXEL_PIXELS = "detail_pixels_per_voxel";
    static final String TEXTURE_DISTANCE = "texture_distance";
    static final String LEVEL_COLORS = "level_colors";
    static final String FOG_DISTANCE = "fog_distance";
    static final String THICK_FOG_DISTANCE = "thick_fog_distance";
    static final String NOISE_PREVIEW = "noise_preview";
    static final String MESH_THREADS = "mesh_threads";
    static final String PREVIEW_THREADS = "preview_threads";
    static final String PERFORMANCE_LOGS = "performance_logs";
    /**
     * This key is only read, by read(), for files that lack thick_fog_distance; write() never
     * emits it.
     */
    static final String EXTEND_DIMENSION_FOG = "extend_dimension_fog";

    /**
     * Full constructor, clamping every numeric setting into its supported
     * range.
     *
     * @param enabled whether LOD is drawn at all
     * @param voxelPixels target LOD voxel size in screen pixels
     * @param textureDistance blocks to render LOD faces with textures, or
     *                        {@link #ALL_DISTANCES} for everywhere
     * @param levelColors whether LOD faces are tinted by level, overriding
     *                    the textures
     * @param fogDistance normal dimension fog distance in blocks, or
     *                    {@link #FOG_OFF} for no fog
     * @param thickFogDistance the same in dimensions with thick fog, or
     *                         {@link #FOG_VANILLA}
     * @param noisePreview whether ungenerated terrain is drawn from noise in
     *                     single-player worlds
     * @param meshThreads threads building LOD meshes ({@link #AUTO} or 1..8)
     * @param previewThreads threads building the noise preview
     * @param performanceLogs whether performance lines go to the log
     */
    public RenderConfig {
        // The compact constructor rewrites the parameters before the fields are assigned, so every
        // instance, including DEFAULTS and whatever read() builds, holds clamped values. The
        // parsers can return any int and leave range checks to this step.
        voxelPixels = clampVoxelPixels(voxelPixels);
        textureDistance = clampTextureDistance(textureDistance);
        fogDistance = clampFogDistance(fogDistance);
        thickFogDistance = clampThickFogDistance(thickFogDistance);
        meshThreads = clampThreads(meshThreads);
        previewThreads = clampThreads(previewThreads);
    }

    /**
     * Options without {@link #performanceLogs}: logging keeps its default.
     *
     * @param enabled whether LOD is drawn at all
     * @param voxelPixels target LOD voxel size in screen pixels
     * @param textureDistance blocks to render LOD faces with textures, or
     *                        {@link #ALL_DISTANCES} for everywhere
     * @param levelColors whether LOD faces are tinted by level, overriding
     *                    the textures
     * @param fogDistance normal dimension fog distance in blocks, or
     *                    {@link #FOG_OFF} for no fog
     * @param thickFogDistance the same in dimensions with thick fog, or
     *                         {@link #FOG_VANILLA}
     * @param noisePreview whether ungenerated terrain is drawn from noise in
     *                     single-player worlds
     * @param meshThreads threads building LOD meshes ({@link #AUTO} or 1..8)
     * @param previewThreads threads building the noise preview
     */
    public RenderConfig(boolean enabled, float voxelPixels, int textureDistance, boolean levelColors,
                        int fogDistance, int thickFogDistance, boolean noisePreview, int meshThreads,
                        int previewThreads) {
        // false matches DEFAULTS.performanceLogs.
        this(enabled, voxelPixels, textureDistance, levelColors, fogDistance, thickFogDistance, noisePreview,
                meshThreads, previewThreads, false);
    }

    /**
     * Options without the thread settings (the auto default).
     *
     * @param enabled whether LOD is drawn at all
     * @param voxelPixels target LOD voxel size in screen pixels
     * @param textureDistance blocks to render LOD faces with textures, or
     *                        {@link #ALL_DISTANCES} for everywhere
     * @param levelColors whether LOD faces are tinted by level, overriding
     *                    the textures
     * @param fogDistance normal dimension fog distance in blocks, or
     *                    {@link #FOG_OFF} for no fog
     * @param thickFogDistance the same in dimensions with thick fog, or
     *                         {@link #FOG_VANILLA}
     * @param noisePreview whether ungenerated terrain is drawn from noise in
     *                     single-player worlds
     */
    public RenderConfig(boolean enabled, float voxelPixels, int textureDistance, boolean levelColors,
                        int fogDistance, int thickFogDistance, boolean noisePreview) {
        this(enabled, voxelPixels, textureDistance, levelColors, fogDistance, thickFogDistance, noisePreview,
                AUTO, AUTO);
    }

    /**
     * Options without the noise preview setting (on by default).
     *
     * @param enabled whether LOD is drawn at all
     * @param voxelPixels target LOD voxel size in screen pixels
     * @param textureDistance blocks to render LOD faces with textures, or
     *                        {@link #ALL_DISTANCES} for everywhere
     * @param levelColors whether LOD faces are tinted by level, overriding
     *                    the textures
     * @param fogDistance normal dimension fog distance in blocks, or
     *                    {@link #FOG_OFF} for no fog
     * @param thickFogDistance the same in dimensions with thick fog, or
     *                         {@link #FOG_VANILLA}
     */
    public RenderConfig(boolean enabled, float voxelPixels, int textureDistance, boolean levelColors,
                        int fogDistance, int thickFogDistance) {
        this(enabled, voxelPixels, textureDistance, levelColors, fogDistance, thickFogDistance, true);
    }

    /**
     * Clamps a thread setting: {@link #AUTO} for zero or less, at most
     * {@link #MAX_THREADS}.
     *
     * @param threads the raw setting
     * @return the clamped setting
     */
    public static int clampThreads(int threads) {
        // Negatives become AUTO and 12 becomes 8, while 1..8 pass unchanged.
        return threads <= AUTO ? AUTO : Math.min(MAX_THREADS, threads);
    }

    /**
     * The number of threads a thread setting means: one per four logical
     * processors for {@link #AUTO} (at least one, at most four), the setting
     * itself otherwise.
     *
     * @param setting the setting ({@link #AUTO} or 1..{@link #MAX_THREADS})
     * @param processors the logical processor count
     * @return the thread count
     */
    public static int threads(int setting, int processors) {
        // Integer division: 2 processors give 0, raised to 1; 12 give 3; 32 give 8, capped at 4. A
        // non-auto setting is returned as is, so callers should pass a clamped setting.
        return setting == AUTO ? Math.max(1, Math.min(4, processors / 4)) : setting;
    }

    /**
     * Clamps a user facing voxel size; a corrupt (NaN) value falls back to
     * {@link #DEFAULT_VOXEL_PIXELS}.
     *
     * @param pixels the requested size
     * @return a finite clamped size
     */
    public static float clampVoxelPixels(float pixels) {
        // The NaN test comes first because Math.min and Math.max return NaN for a NaN argument, so
        // the clamp alone would pass it through.
        return Float.isNaN(pixels) ? DEFAULT_VOXEL_PIXELS : Math.max(MIN_VOXEL_PIXELS, Math.min(MAX_VOXEL_PIXELS, pixels));
    }

    /**
     * Clamps a texture distance to 0..{@link #MAX_TEXTURE_DISTANCE} blocks
     * or {@link #ALL_DISTANCES}.
     *
     * @param blocks the requested distance
     * @return the clamped distance
     */
    public static int clampTextureDistance(int blocks) {
        // ALL_DISTANCES is Integer.MAX_VALUE and is tested first for the same reason. Any other
        // value lands in 0..4096, with negatives at 0. A file value of 2147483647 therefore also
        // reads as all.
        return blocks == ALL_DISTANCES ? ALL_DISTANCES : Math.max(0, Math.min(MAX_TEXTURE_DISTANCE, blocks));
    }

    /**
     * Clamps a normal dimension fog distance to
     * {@link #MIN_FOG_DISTANCE}..{@link #MAX_FOG_DISTANCE} blocks or
     * {@link #FOG_OFF}.
     *
     * @param blocks the requested distance
     * @return the clamped distance
     */
    public static int clampFogDistance(int blocks) {
        // FOG_OFF is Integer.MAX_VALUE, so it must be tested before clamping, or it would become
        // 4096. For example, 100 gives 256 and 9000 gives 4096.
        return blocks == FOG_OFF ? FOG_OFF : Math.max(MIN_FOG_DISTANCE, Math.min(MAX_FOG_DISTANCE, blocks));
    }

    /**
     * Clamps a thick fog distance: 0 ({@link #FOG_VANILLA}) up to the normal
     * distance limits.
     *
     * @param blocks the requested distance
     * @return the clamped distance
     */
    public static int clampThickFogDistance(int blocks) {
        // Zero and negatives mean vanilla. Positive values follow the normal fog rules, so 100
        // becomes 256, 5000 becomes 4096 and FOG_OFF stays off. Thick fog is therefore off,
        // vanilla or 256..4096, never 1..255.
        return blocks <= FOG_VANILLA ? FOG_VANILLA : clampFogDistance(blocks);
    }

    /**
     * Reads the properties of {@code file}; a missing file gives
     * {@link #DEFAULTS}, unparsable values fall back per setting.
     *
     * @param file the properties location
     * @return the configured settings
     * @throws IOException when an existing file cannot be read
     */
    public static RenderConfig read(Path file) throws IOException {
        // A missing file yields the shared DEFAULTS and creates nothing; writing is left to
        // write().
        if (!Files.exists(file)) {
            return DEFAULTS;
        }
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
        }
        // the extend_dimension_fog switch, no longer written, picks the thick
        // fog distance when thick_fog_distance is missing
        int thickFallback = bool(p, EXTEND_DIMENSION_FOG, false) ? MAX_FOG_DISTANCE : FOG_VANILLA;
        return new RenderConfig(
                bool(p, ENABLED, DEFAULTS.enabled),
                floatValue(p, VOXEL_PIXELS, DEFAULTS.voxelPixels),
                parseTextureDistance(p, DEFAULTS.textureDistance),
                bool(p, LEVEL_COLORS, DEFAULTS.levelColors),
                parseFogDistance(p, FOG_DISTANCE, DEFAULTS.fogDistance),
                parseFogDistance(p, THICK_FOG_DISTANCE, thickFallback),
                bool(p, NOISE_PREVIEW, DEFAULTS.noisePreview),
                parseThreads(p, MESH_THREADS),
                parseThreads(p, PREVIEW_THREADS),
                bool(p, PERFORMANCE_LOGS, DEFAULTS.performanceLogs));
    }

    /**
     * Atomically rewrites {@code file} with the commented settings.
     *
     * @param file the destination, parent directories are created
     * @throws IOException when the properties cannot be written
     */
    public void write(Path file) throws IOException {
        // A bare file name has no parent, so the path is made absolute first. That always gives a
        // directory to create and to hold the temporary file.
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // The temporary file sits next to the target so the atomic move stays within one file
        // system. ATOMIC_MOVE throws where the file system cannot do such a move.
        Path tmp = dir.resolve(file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            out.write("# Farfield client settings, also set in game: Mods > Farfield > Config.\n");
            out.write("# LOD drawing on or off.\n");
            // The String key comes first, so '=' and '\n' are appended as text; a char at the
            // front would be added as a number.
            out.write(ENABLED + '=' + enabled + '\n');
            out.write("# Largest size of an LOD voxel on screen before the finer level takes over,\n");
            out.write("# " + fmt(MIN_VOXEL_PIXELS) + " to " + fmt(MAX_VOXEL_PIXELS)
                    + ": lower is finer and costs more memory and GPU time. Default "
                    + fmt(DEFAULT_VOXEL_PIXELS) + ".\n");
            // Float.parseFloat reads both "6" and "6.5", so the shorter form round-trips.
            out.write(VOXEL_PIXELS + '=' + fmt(voxelPixels) + '\n');
            out.write("# Distance in blocks up to which LOD faces show their textures, 0 to "
                    + MAX_TEXTURE_DISTANCE + " (0: off), or all. Default all.\n");
            // The all sentinel is written as the word, which parseTextureDistance maps back to
            // ALL_DISTANCES.
            out.write(TEXTURE_DISTANCE + '=' + (textureDistance == ALL_DISTANCES
                    ? ALL : Integer.toString(textureDistance)) + '\n');
            out.write("# Tint LOD faces by level (red 1 block, orange 2, yellow 4, green 8, blue 16).\n");
            out.write(LEVEL_COLORS + '=' + levelColors + '\n');
            out.write("# Distance in blocks where the fog becomes opaque in normal dimensions, "
                    + MIN_FOG_DISTANCE + " to " + MAX_FOG_DISTANCE + ", or off. Default "
                    + DEFAULT_FOG_DISTANCE + ".\n");
            out.write(FOG_DISTANCE + '=' + fogText(fogDistance) + '\n');
            out.write("# The same in dimensions with thick fog (the Nether), or vanilla: LODs fade into\n");
            out.write("# the game's own fog. Default vanilla.\n");
            out.write(THICK_FOG_DISTANCE + '=' + fogText(thickFogDistance) + '\n');
            out.write("# Show terrain not generated yet from the world's noise, coarsely (single player).\n");
            out.write(NOISE_PREVIEW + '=' + noisePreview + '\n');
            out.write("# Threads that build LOD meshes, 1 to " + MAX_THREADS + ", or auto (one per four logical\n");
            out.write("# processors, 1 to 4). Default auto.\n");
            out.write(MESH_THREADS + '=' + threadsText(meshThreads) + '\n');
            out.write("# Threads that build the noise preview, the same way. Default auto.\n");
            out.write(PREVIEW_THREADS + '=' + threadsText(previewThreads) + '\n');
            out.write("# Performance lines in the game log (draw and build times, fill times), for\n");
            out.write("# reports and tests. Default false.\n");
            out.write(PERFORMANCE_LOGS + '=' + performanceLogs + '\n');
        }
        // The writer is closed when the try block ends, so the file moved into place is complete
        // and replaces the old one in a single step.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static final String ALL = "all";
    private static final String OFF = "off";
    private static final String VANILLA = "vanilla";
    private static final String AUTO_TEXT = "auto";

    private static String threadsText(int threads) {
        return threads == AUTO ? AUTO_TEXT : Integer.toString(threads);
    }

    /** @return auto for missing, auto and unparsable values, the number otherwise */
    private static int parseThreads(Properties p, String key) {
        String v = p.getProperty(key);
        // Case and surrounding spaces are ignored. Negative numbers pass here and become AUTO in
        // the constructor, and 12 becomes 8 there.
        if (v == null || v.trim().equalsIgnoreCase(AUTO_TEXT)) {
            return AUTO;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return AUTO;
        }
    }

    private static String fogText(int blocks) {
        // The two sentinels differ (Integer.MAX_VALUE and 0), so the order of the tests does not
        // matter. Normal fog never holds 0 after clamping, so only thick fog writes "vanilla".
        return blocks == FOG_OFF ? OFF : blocks == FOG_VANILLA ? VANILLA : Integer.toString(blocks);
    }

    /** Shows {@code 5}, not {@code 5.0}, for whole voxel sizes (re-reads fine either way). */
    private static String fmt(float value) {
        // Whole values print without a fraction: 6f gives "6" and 6.5f gives "6.5". The int cast
        // is exact because the value is whole and lies within 1..32 here.
        return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value);
    }

    private static boolean bool(Properties p, String key, boolean fallback) {
        String v = p.getProperty(key);
        if (v == null) {
            return fallback;
        }
        // Locale.ROOT keeps lowercasing independent of the default locale. Text other than the six
        // listed words keeps the fallback rather than meaning false.
        return switch (v.trim().toLowerCase(Locale.ROOT)) {
            case "true", "on", "yes" -> true;
            case "false", "off", "no" -> false;
            default -> fallback;
        };
    }

    private static float floatValue(Properties p, String key, float fallback) {
        String v = p.getProperty(key);
        if (v == null) {
            return fallback;
        }
        try {
            // Float.parseFloat also accepts "NaN" and "Infinity". These reach the constructor,
            // where NaN becomes the default and infinities clamp to 1 or 32.
            return Float.parseFloat(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int parseTextureDistance(Properties p, int fallback) {
        String v = p.getProperty(TEXTURE_DISTANCE);
        if (v == null) {
            return fallback;
        }
        v = v.trim();
        if (v.equalsIgnoreCase(ALL)) {
            return ALL_DISTANCES;
        }
        try {
            // A number outside the int range, such as 99999999999, throws and gives the fallback.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static int parseFogDistance(Properties p, String key, int fallback) {
        String v = p.getProperty(key);
        if (v == null) {
            return fallback;
        }
        v = v.trim();
        if (v.equalsIgnoreCase(OFF)) {
            return FOG_OFF;
        }
        if (v.equalsIgnoreCase(VANILLA)) {
            return FOG_VANILLA;
        }
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
