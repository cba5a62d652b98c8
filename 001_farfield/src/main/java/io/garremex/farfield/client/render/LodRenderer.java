/*
 * Draws distant terrain from a LOD store on the render thread. Each frame it attaches to the
 * current store, takes in finished meshes, builds material colours, tracks which of the game's own
 * sections are drawn, and reselects the sections to show when the camera moves or turns, or a
 * second passes. Worker threads read a section and its neighbours, sort the quads into 13 draw
 * groups and hand a MeshResult back through the done queue. Each result carries a generation
 * number, so results built for an earlier store are dropped. A resident section owns a slot, which
 * indexes its GPU records, and a range of one shared quad buffer; eviction frees both and clears
 * the links in neighbouring records. The requested, stale and provisional sets decide what gets
 * meshed again, and most changes set selectionDirty so the next frame reselects.
 */
package io.garremex.farfield.client.render;

import static org.lwjgl.opengl.GL46C.*;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.client.LodWorldProvider;
import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.mesh.BinaryGreedyMesher;
import io.garremex.farfield.core.mesh.FaceDirections;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.core.mesh.MeshBuffer;
import io.garremex.farfield.core.mesh.Quad;
import io.garremex.farfield.core.mesh.SurfaceBiomes;
import io.garremex.farfield.core.select.LodSelector;
import io.garremex.farfield.core.select.WantOrder;
import io.garremex.farfield.core.util.RangeAllocator;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.lod.RenderSettings;
import io.garremex.farfield.mixin.client.LevelRendererAccessor;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntPredicate;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

import net.minecraft.class_1087;
import net.minecraft.class_1959;
import net.minecraft.class_1972;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_286;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_6854;
import net.minecraft.class_761;
import net.minecraft.class_7924;
import net.minecraft.class_846;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryUtil;

/**
 * Meshes LOD sections on worker threads and draws them with one
 * {@code glMultiDrawElementsIndirect} per pass.
 */
public final class LodRenderer {
    /**
     * Seconds after a fill starts at which select records how many wanted sections are still
     * missing in view; select compares each entry times 1e9 against frameStart - fillStart.
     */
    private static final int[] FILL_CHECKS = {0, 1, 2, 5, 10, 20, 30, 45, 60};

    /**
     * The single renderer; the static entry points render and drawsBeyondVanilla go through it.
     */
    private static final LodRenderer INSTANCE = new LodRenderer();

    /**
     * Selection distance cap in blocks: selectionDistance clamps to it and returns it when the fog
     * setting is Integer.MAX_VALUE. It is also the fog end when the game's fog is neither pushed
     * nor followed.
     */
    private static final double MAX_DISTANCE = 4096.0;

    /**
     * 0.6 * 4096 = 2457.6 blocks, the fog start used together with FOG_END when the game's fog
     * range is not used.
     */
    private static final float FOG_START = (float) (MAX_DISTANCE * 0.6);
    private static final float FOG_END = (float) MAX_DISTANCE;
    /** Mesh requests allowed in flight at once. */
    private static final int MAX_IN_FLIGHT = 64;
    /** Quads uploaded per frame at most. */
    private static final long UPLOAD_BUDGET_QUADS = 1_048_576;
    /**
     * Starting capacity of the quad arena. At 8 bytes per quad the buffer starts at 8,388,608 * 8
     * bytes = 64 MB, the figure init logs with >> 20.
     */
    private static final long INITIAL_QUADS = 8_388_608;
    /** Ceiling of the quad buffer, in quads. */
    private static final long MAX_QUADS = 134_217_728;
    /**
     * Size of one section record: the eight ints writeSection uploads at slot * 32.
     */
    private static final int SECTION_BYTES = 32;
    /** How often, in frames, the drawn-section state is re-read in full. */
    private static final int DRAWN_SECTIONS_EVERY = 8;
    /**
     * Depth of the band inside the grid's outer edge. On non-full frames only columns whose
     * Chebyshev distance from the centre is at least rd - RING_CHUNKS are re-read. With rd 13 that
     * is distances 10 to 13.
     */
    private static final int RING_CHUNKS = 3;
    /**
     * Ints of occupancy data per slot; uploadMeshes writes a section's block at byte offset slot *
     * 1024 * 4.
     */
    private static final int OCCUPANCY_INTS = 1024;
    /**
     * One int per cell of the 3 x 3 x 3 block around a section. Index 13 is the section itself and
     * always stays 0.
     */
    private static final int NEIGHBOR_INTS = 27;
    /**
     * 32 ints hold 64 16-bit surface biome values, two per int, as packed at the end of mesh.
     */
    private static final int BIOME_COLUMN_INTS = 32;
    /**
     * A resident section unused for 10 s is freed by evict, which runs every 60 frames.
     */
    private static final long EVICT_AFTER_NANOS = 10_000_000_000L;
    /**
     * 64 = 8 squared: moving more than 8 blocks from the last selection point triggers a reselect.
     */
    private static final double RESELECT_DISTANCE_SQ = 64.0;
    /**
     * A reselect happens at least once a second, even when the camera stands still.
     */
    private static final long RESELECT_NANOS = 1_000_000_000L;
    /**
     * Dot product of the current and the last selected look direction below 0.9 triggers a
     * reselect. For unit vectors that is a turn of more than about 25.8 degrees.
     */
    private static final double RESELECT_TURN_COS = 0.9;
    /** A per-frame move beyond 256 blocks is a teleport, not movement. */
    private static final double TELEPORT_DISTANCE_SQ = 65536.0;
    /**
     * A view fill is logged and closed at the latest 60 s after it starts.
     */
    private static final long FILL_WINDOW_NANOS = 60_000_000_000L;
    /**
     * A fill counts as settled after 5 s with nothing missing in view and no request in flight.
     */
    private static final long FILL_SETTLED_NANOS = 5_000_000_000L;
    /**
     * Stats are logged at most every 10 s.
     */
    private static final long STATS_INTERVAL_NANOS = 10_000_000_000L;
    /**
     * Default per-frame time budget for building material colours: 3 ms.
     */
    private static final long LOOKS_BUDGET_NANOS = 3_000_000;
    /** Frame time the colour budget may grow to while a backlog waits. */
    private static final long LOOKS_FRAME_NANOS = 16_666_666;

    /** Colours waiting beyond which the colour budget grows and the backlog is timed. */
    private static final int LOOKS_BACKLOG = 64;
    /**
     * Values cached in the existence map. A missing key reads back as 0, the map's default,
     * meaning not yet known.
     */
    private static final byte EXISTS = 1;
    private static final byte ABSENT = 2;
    /** Timer query sets in flight, so results are read without stalling. */
    private static final int TIMER_SLOTS = 4;
    /**
     * Five timestamps bracket the four passes (depth pre-pass, opaque, plants, translucent), so
     * gpuPassNanos has four entries.
     */
    private static final int TIMESTAMPS = 5;

    /** The six face directions: -x, +x, -y, +y, -z, +z. */
    private static final int[][] STEP = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};

    /** Draw groups: six non-translucent direction lists, six translucent ones, then plants. */
    private static final int GROUPS = 13;
    /**
     * Index of the plant group. A Resident's groups array holds 14 start offsets, and group g
     * spans groups[g] to groups[g + 1].
     */
    private static final int PLANT_GROUP = 12;
    /**
     * One indirect command is five ints, in the GL DrawElementsIndirectCommand layout: count,
     * instanceCount, firstIndex, baseVertex, baseInstance.
     */
    private static final int COMMAND_INTS = 5;
    private static final int COMMAND_BYTES = COMMAND_INTS * 4;
    /**
     * Quads the shared index buffer covers: 131,072 quads * 6 indices * 4 bytes = 3 MB. addCommand
     * splits longer ranges at this size.
     */
    private static final int INDEXED_QUADS = 131_072;

    /**
     * Command list indices into commands and draws. The lists are uploaded to the indirect buffer
     * in this order, so the solid and discard commands sit together and one opaque call can cover
     * both.
     */
    private static final int SOLID = 0;
    private static final int DISCARD = 1;
    private static final int TRANSLUCENT = 2;
    private static final int PLANTS = 3;

    /**
     * Set on the first init call whether it succeeds or not, so setup is attempted only once.
     */
    private boolean initialized;
    /**
     * Set when setup fails; init then keeps returning false and drawsBeyondVanilla stays false.
     */
    private boolean disabled;
    private Shader plain;
    private Shader depthOnly;
    private Shader earlyZ;
    private Shader depthSolid;
    private Shader plants;
    private GlBuffer quads;
    private GlBuffer sectionInfo;
    private GlBuffer colorBuffer;
    private GlBuffer biomeBuffer;
    private GlBuffer occupancy;
    private GlBuffer neighborSlots;
    private GlBuffer biomeColumns;
    /**
     * Scratch record for linkNeighbors, reused on the render thread for every upload.
     */
    private final int[] neighborScratch = new int[NEIGHBOR_INTS];
    /**
     * One-int upload buffer used to patch a single neighbour entry in another slot's record.
     */
    private final int[] oneInt = new int[1];
    /** Keys removed during one eviction sweep, unlinked from their neighbours afterwards. */
    private final LongArrayList evicted = new LongArrayList();
    private GlBuffer drawnSections;
    /**
     * Bitset over the game-section grid, bit (gz * gridWidth + gx) * gridHeight + gy, of sections
     * counted as drawn. gameDrawsAll reads it and the shaders get it through drawnSections.
     */
    private int[] drawnBits = new int[0];
    /**
     * Bitset of the previous read of each grid section's compiled state, in the same layout as
     * drawnBits. Only the sodiumRule path uses it.
     */
    private int[] compiledBits = new int[0];
    /**
     * Reusable position for the per-section queries in updateDrawnSections.
     */
    private final class_2338.class_2339 sectionPos = new class_2338.class_2339();
    private int gridMinX;
    private int gridMinY;
    private int gridMinZ;
    /**
     * -1 makes the first updateDrawnSections call remap and fully re-read the grid. Until then
     * gameDrawsAll returns false.
     */
    private int gridWidth = -1;
    private int gridHeight;
    private GlBuffer indirect;
    private GlBuffer quadIndices;
    private int vao;
    /**
     * Hands out ranges of the quad buffer, counted in quads; byte offsets are quad index * 8.
     */
    private RangeAllocator arena;
    private static final int ATLAS_UNIT = 10;
    private static final int LIGHTMAP_UNIT = 11;
    private final FaceTextures faceTextures = new FaceTextures();
    private final MaterialColors colors = new MaterialColors(faceTextures);
    private int atlas;
    private final BiomeTints tints = new BiomeTints();
    /**
     * Passed to the mesher as the test for which materials take a tint.
     */
    private final IntPredicate tintedMaterials = colors::tinted;
    /**
     * With colorLevel, detects a new model set or level in uploadColors, which then resets colours
     * and marks every resident section stale.
     */
    private class_1087 missingModel;
    private class_638 colorLevel;

    /** Whether a Sodium-like renderer is present, whose section rule the hand-off follows instead of vanilla's. */
    private boolean sodiumRule;

    /** Whether the game's fog has been pushed out for the LOD terrain. */
    private static boolean pushedFog;

    /** Whether the LOD passes follow the game's fog range and shape. */
    private static boolean followVanillaFog;

    /** Whether this dimension uses the thick-fog distance setting. */
    private static boolean thickFogDimension;

    /** Fog start pushed when fog is off, far beyond any drawn terrain. */
    private static final float NO_FOG = 10_000_000.0f;

    /**
     * -1 differs from any real distance, so the first frame marks the selection dirty.
     */
    private double lastSelectionDistance = -1;
    private final int[] timerQueries = new int[TIMER_SLOTS * TIMESTAMPS];
    /** A slot whose stamps await reading, and so whose queries no frame may reuse. */
    private final boolean[] timerPending = new boolean[TIMER_SLOTS];
    /**
     * Timer slot the next timed draw uses; draw advances it round-robin over TIMER_SLOTS.
     */
    private int timerSlot;
    private LodWorld world;
    /** Bumped on world change; meshes built against an older world are discarded. */
    private final AtomicInteger generation = new AtomicInteger();
    private final LodSelector selector = new LodSelector(5, 4.0);
    /** Resident sections by key. */
    private final Long2ObjectOpenHashMap<Resident> resident = new Long2ObjectOpenHashMap<>();
    /** Sections with a mesh request in flight, so a key is never requested twice. */
    private final LongOpenHashSet requested = new LongOpenHashSet();
    /** Resident sections whose data changed since they were meshed. */
    private final LongOpenHashSet stale = new LongOpenHashSet();
    /** Meshes built before all their material colours were ready; re-meshed once the colours are complete. */
    private final LongOpenHashSet provisional = new LongOpenHashSet();
    /**
     * Per-key existence cache that sectionExists fills; applyRewrites overwrites it with EXISTS
     * when the store reports a write.
     */
    private final Long2ByteOpenHashMap existence = new Long2ByteOpenHashMap();
    /**
     * Hands finished meshes from the worker threads to uploadMeshes on the render thread.
     */
    private final ConcurrentLinkedQueue<MeshResult> done = new ConcurrentLinkedQueue<>();
    /**
     * Keys the store reported as written, drained on the render thread by applyRewrites.
     */
    private final ConcurrentLinkedQueue<Long> rewritten = new ConcurrentLinkedQueue<>();
    private final SectionCache sectionCache = new SectionCache();
    /**
     * Called by the store on a write. It drops the cached section first, so the re-mesh reads the
     * new data, then queues the key for applyRewrites.
     */
    private final LongConsumer listener = key -> {
        sectionCache.invalidate(key);
        rewritten.add(key);
    };
    /**
     * Atomic because worker threads add to these counters; logStats takes and zeroes them with
     * getAndSet.
     */
    private final AtomicLong meshNanos = new AtomicLong();
    private final AtomicLong meshReadNanos = new AtomicLong();
    private final AtomicInteger meshJobs = new AtomicInteger();
    /** Worker threads that read and mesh sections; resized each frame to the thread setting. */
    private final ThreadPoolExecutor meshers = (ThreadPoolExecutor) Executors.newFixedThreadPool(
            2, daemonThreads("farfield-mesher", Thread.MIN_PRIORITY));

    /**
     * Makes named daemon threads at the given priority, so the pools never keep the process alive.
     * Every thread from one factory gets the same name.
     */
    private static ThreadFactory daemonThreads(String name, int priority) {
        return runnable -> {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            thread.setPriority(priority);
            return thread;
        };
    }
    /**
     * Per-worker scratch, reused across jobs. mesh copies the quads out of the MeshBuffer into a
     * new array before returning, so a result never shares this storage.
     */
    private final ThreadLocal<BinaryGreedyMesher> mesher = ThreadLocal.withInitial(BinaryGreedyMesher::new);
    private final ThreadLocal<MeshBuffer> meshBuffer = ThreadLocal.withInitial(MeshBuffer::new);
    /**
     * Six border planes of 32 ints each; readNeighbors hands these arrays to the mesher by
     * reference, so they are valid only during the job that filled them.
     */
    private final ThreadLocal<int[][]> borderPlanes = ThreadLocal.withInitial(() -> new int[6][32]);
    private final ThreadLocal<int[]> surfaceScratch = ThreadLocal.withInitial(() -> new int[64]);
    private final ThreadLocal<byte[][]> borderLights = ThreadLocal.withInitial(() -> new byte[6][1024]);
    /**
     * Stack of released slots, reused last-in first-out before a new slot is taken. slotCount is
     * the high-water mark.
     */
    private int[] freeSlots = new int[0];
    private int freeSlotCount;
    private int slotCount;
    /** The current selection's draw list; cleared and reused. */
    private final LongArrayList drawList = new LongArrayList();
    /** Translucent draws as packed (distance, index, faces) longs, sorted farthest first. */
    private final LongArrayList translucentOrder = new LongArrayList();
    /**
     * Lets the selector and the preview layer append keys to drawList without allocating.
     */
    private final LongConsumer drawSink = drawList::add;
    private final LongArrayList wanted = new LongArrayList();
    private final LongConsumer wantSink = wanted::add;
    /** Wanted and stale sections in request order, read from {@link #wantCursor} on. */
    private final WantOrder wantOrder = new WantOrder();
    /**
     * Index of the next wantOrder entry requestWanted looks at. select resets it to 0 after each
     * sort.
     */
    private int wantCursor;
    /**
     * Section view handed to the selector. ready also stamps a resident with selectionTime, which
     * evictNotSelected takes to mean the latest selection used it.
     */
    private final LodSelector.Sections sections = new LodSelector.Sections() {
        @Override public boolean exists(long key) {
            return LodRenderer.this.sectionExists(key);
        }

        @Override public boolean ready(long key) {
            Resident r = resident.get(key);
            if (r != null) {
                r.lastUsed = selectionTime;
            }
            return r != null;
        }
    };
    /**
     * Starts true so the first frame selects; many steps set it to force a reselect on the next
     * frame.
     */
    private boolean selectionDirty = true;

    /** Whether the last selection included the noise preview. */
    private boolean selectedPreview;

    /**
     * Shares the mesher pool, so preview tiles and real sections compete for the same threads.
     */
    private final PreviewLayer previewLayer = new PreviewLayer(meshers);

    /** Preview tiles whose meshes must be rebuilt. */
    private final LongOpenHashSet changedTiles = new LongOpenHashSet();
    /**
     * Largest selector.fallbacks() count since the last stats line.
     */
    private int maxFallbacks;

    /** Detail last written to the log. */
    private double loggedDetail = 1e-9;

    /** Split threshold outside the view frustum, from the usual FOV; {@link Double#MAX_VALUE} until known. */
    private double outsideDetail = Double.MAX_VALUE;
    /**
     * Last detail reading awaiting confirmation. The tiny start means the first reading is only
     * stored, never applied.
     */
    private double pendingDetail = 1e-9;

    /**
     * Frame start of the last selection. Residents whose lastUsed is older are the ones
     * evictNotSelected frees.
     */
    private long selectionTime;
    private double selectedX;
    private double selectedY;
    private double selectedZ;
    private float selectedLookX;
    private float selectedLookY;
    private float selectedLookZ;
    /** Camera position of the previous frame, to detect teleports. */
    private double lastCamX;
    private double lastCamY;
    private double lastCamZ;
    /**
     * 0 until the first looksBudget call, which then uses the base budget.
     */
    private long lastFrameStart;
    private long lastLooksNanos;
    /** When the colour backlog first exceeded {@link #LOOKS_BACKLOG}; 0 otherwise. */
    private long looksBacklogStart;

    /** The size of the colour backlog when it was first seen. */
    private int looksBacklog;
    /**
     * Start of the open view fill; 0 means no fill is open.
     */
    private long fillStart;
    private String fillCause;
    /**
     * Missing-in-view count at each FILL_CHECKS time; -1 means not yet sampled.
     */
    private final int[] fillTimeline = new int[FILL_CHECKS.length];
    private int fillMeshes;
    private long fillSettledSince;
    private final FrustumIntersection frustum = new FrustumIntersection();
    /**
     * Widened culling matrix from updateFrustum, fed into frustum.
     */
    private final Matrix4f cullMatrix = new Matrix4f();

    /** {@code projection * viewRotation}, set at draw. */
    private final Matrix4f viewProj = new Matrix4f();
    /**
     * Scratch array for uploading viewProj as a uniform.
     */
    private final float[] matrix = new float[16];
    /** Per-list indirect commands written each frame: solid, discard, translucent, then plants. */
    private final IntBuffer[] commands = {
            MemoryUtil.memAllocInt(4096),
            MemoryUtil.memAllocInt(4096),
            MemoryUtil.memAllocInt(4096),
            MemoryUtil.memAllocInt(1024)};
    /**
     * Commands written to each list this frame; draw turns these counts into byte offsets.
     */
    private final int[] draws = new int[4];

    /**
     * Counts frames; drives the full drawn-section re-read every 8 frames and eviction every 60.
     */
    private long frame;
    private long frameNanos;
    private long timedFrames;
    private final long[] gpuPassNanos = new long[TIMESTAMPS - 1];
    private long gpuFrames;
    private int selections;
    private int meshesUploaded;
    private int meshesEvicted;
    private long quadsInView;
    /** Quads actually sent to the GPU. Below {@code quadsInView} the gap is faces pointing away. */
    private long quadsSubmitted;

    /** Quads of the plant group sent this interval. */
    private long plantQuadsSubmitted;
    private long discardSections;

    /** Sections in view left out because the game draws them itself. */
    private long leftToGame;
    private long nextStats;

    /**
     * Private: the only instance is INSTANCE.
     */
    private LodRenderer() {
    }

    /** Whether LOD terrain is being drawn. */
    public static boolean drawsBeyondVanilla() {
        // True only after init has succeeded and a store is attached, and while the setting stays
        // on.
        LodRenderer r = INSTANCE;
        return r.world != null && r.initialized && !r.disabled && RenderSettings.enabled();
    }

    /** Whether a class loads, without initializing it. */
    private static boolean classExists(String name) {
        // The false argument loads without running static initializers. A LinkageError counts as
        // absent too, so a class that fails to link never stops the probe.
        try {
            Class.forName(name, false, LodRenderer.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * Stores the fog flags read by selectionDistance (thickFogDimension) and by use, which picks
     * the fog range the shaders get.
     */
    public static void setFogState(boolean pushed, boolean followVanilla, boolean thickDimension) {
        pushedFog = pushed;
        followVanillaFog = followVanilla;
        thickFogDimension = thickDimension;
    }

    /** Sets the game's fog range for a fog distance; {@link Integer#MAX_VALUE} pushes the fog out of reach. */
    public static void pushFog(int distance, float farPlane, boolean normal) {
        // Integer.MAX_VALUE moves the fog start to 10,000,000 and its end to twice that, far past
        // MAX_DISTANCE.
        if (distance == Integer.MAX_VALUE) {
            RenderSystem.setShaderFogStart(NO_FOG);
            RenderSystem.setShaderFogEnd(NO_FOG * 2);
            return;
        }
        // The fog reaches at least to farPlane. For example distance 256 and farPlane 192 give end
        // 256 and start 153.6. The normal adjustment can then only raise the start, and the min
        // below keeps it from passing the end.
        float end = Math.max(distance, farPlane);
        float start = end * 0.6f;
        if (normal) {
            start = Math.max(start, farPlane - class_3532.method_15363(farPlane / 10.0f, 4.0f, 64.0f));
        }
        RenderSystem.setShaderFogStart(Math.min(start, end));
        RenderSystem.setShaderFogEnd(end);
    }

    /** The distance sections are selected up to, from the fog distance setting. */
    private double selectionDistance() {
        // The thick-fog setting applies in dimensions marked by setFogState.
        int distance = thickFogDimension ? RenderSettings.thickFogDistance() : RenderSettings.fogDistance();
        if (distance == Integer.MAX_VALUE) {
            return MAX_DISTANCE;
        }
        // A zero setting selects up to distance 0.
        if (distance == 0) {
            return 0;
        }
        // Larger settings are capped: 2000 stays 2000, 8000 becomes 4096.
        return Math.min(MAX_DISTANCE, distance);
    }

    public static void render(class_4184 camera, Matrix4f viewRotation, Matrix4f projection) {
        INSTANCE.renderFrame(camera, viewRotation, projection);
    }

    /** Creates the renderer's GL objects; on failure, one warning disables it for the session. */
    private boolean init() {
        // Later calls return the outcome of the first attempt without touching GL again.
        if (initialized) {
            return !disabled;
        }
        initialized = true;
        GLCapabilities caps = GL.getCapabilities();
        // The calls below come from GL46C, so without a 4.6 context the renderer turns itself off.
        if (!caps.OpenGL46) {
            disabled = true;
            Farfield.LOG.warn("LOD rendering disabled: OpenGL 4.6 is not available ({})", glGetString(GL_VERSION));
            return false;
        }
        /* Shader errors surface here, at setup, rather than mid-frame. */
        try {
            // Each shader variant is the same lod.vert and lod.frag pair, told apart only by the
            // defines put before its source.
            plain = new Shader("");
            depthOnly = new Shader("#define DEPTH_ONLY\n");
            earlyZ = new Shader("#define EARLY_Z\n");
            depthSolid = new Shader("#define DEPTH_ONLY\n#define SOLID\n");
            plants = new Shader("#define PLANTS\n");
        } catch (RuntimeException e) {
            disabled = true;
            Farfield.LOG.error("LOD rendering disabled: shader setup failed", e);
            return false;
        }
        // Probes for the class names without loading them, and picks the section rule
        // updateDrawnSections, gameDrawsAll and the shaders follow.
        sodiumRule = classExists("net.caffeinemc.mods.sodium.client.SodiumClientMod")
                || classExists("org.embeddedt.embeddium.impl.Embeddium")
                || classExists("me.jellysquid.mods.sodium.client.SodiumClientMod");
        Farfield.LOG.info("LOD hand-off follows the {} section rule", sodiumRule ? "Sodium" : "vanilla");
        // Fills all TIMER_SLOTS * TIMESTAMPS = 20 query ids at once; slot s uses ids s * 5 to s *
        // 5 + 4.
        glGenQueries(timerQueries);
        // Each quad is one long, 8 bytes, so byte offset = quad index * 8.
        quads = new GlBuffer(INITIAL_QUADS * 8L);
        arena = new RangeAllocator(INITIAL_QUADS);
        // Room for 4096 section records to start; allocateSlot doubles it as slots run out.
        sectionInfo = new GlBuffer(4096L * SECTION_BYTES);
        colorBuffer = new GlBuffer(4096L * MaterialColors.STRIDE * 4);
        biomeBuffer = new GlBuffer(8192L);
        occupancy = new GlBuffer(1024L * OCCUPANCY_INTS * 4L);
        neighborSlots = new GlBuffer(1024L * NEIGHBOR_INTS * 4L);
        biomeColumns = new GlBuffer(1024L * BIOME_COLUMN_INTS * 4L);
        // 16,384 bytes = 131,072 bits of drawn-section grid; uploadDrawnSections grows it when the
        // grid needs more.
        drawnSections = new GlBuffer(16_384L);
        // Room for 1024 commands; draw grows it as needed.
        indirect = new GlBuffer(COMMAND_BYTES * 1024L);
        // The vertex array carries only the shared element buffer; quad data reaches the shaders
        // through the storage buffers bound in draw.
        vao = glCreateVertexArrays();
        /* Each quad's four corners form the triangles v0-v1-v3 and v0-v3-v2; one shared index
         * buffer serves every quad. */
        int[] indices = new int[INDEXED_QUADS * 6];
        // For example quad 2 has v = 8 and gets indices 8, 9, 11, 8, 11, 10. A draw's baseVertex
        // of start * 4 moves that pattern to the quads of its range.
        for (int quad = 0; quad < INDEXED_QUADS; quad++) {
            int v = quad * 4;
            int i = quad * 6;
            indices[i] = v;
            indices[i + 1] = v + 1;
            indices[i + 2] = v + 3;
            indices[i + 3] = v;
            indices[i + 4] = v + 3;
            indices[i + 5] = v + 2;
        }
        // 786,432 indices * 4 bytes = 3 MB, uploaded once and never changed.
        quadIndices = new GlBuffer(indices.length * 4L);
        quadIndices.upload(0, indices);
        glVertexArrayElementBuffer(vao, quadIndices.id());
        Farfield.LOG.info("LOD renderer ready on {}, OpenGL {} ({} MB of quads to start,"
                + " {} meshes in flight at most)", glGetString(GL_RENDERER), glGetString(GL_VERSION),
                INITIAL_QUADS * 8L >> 20, MAX_IN_FLIGHT);
        return true;
    }

    private void renderFrame(class_4184 camera, Matrix4f viewRotation, Matrix4f projection) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        // init runs only once a level exists and the setting is on, so GL setup waits until then.
        if (level == null || !RenderSettings.enabled() || !init()) {
            return;
        }
        LodWorld current = LodWorldProvider.current(mc, level);
        // Any change of store, including to or from null, goes through switchWorld, which drops
        // everything built for the old one.
        if (current != world) {
            switchWorld(current);
        }
        if (world == null) {
            return;
        }
        long frameStart = System.nanoTime();
        // Keeps the pool's size in line with the thread setting; the resize is applied every
        // frame.
        RenderSettings.resize(meshers, RenderSettings.effectiveThreads(RenderSettings.meshThreads()), "LOD mesher");
        frame++;
        readGpuTimers();
        // Rewrites are applied before uploads, so uploadMeshes can see which incoming meshes are
        // already stale.
        applyRewrites();
        uploadMeshes();
        // The colour budget comes from the previous frame's timing, so looksBudget must run before
        // the colours are built.
        uploadColors(mc, level, looksBudget(frameStart));
        // Must come before the draw-list loop, which reads drawnBits through gameDrawsAll.
        updateDrawnSections(mc, level, camera);
        class_243 cam = camera.method_19326();
        double jx = cam.field_1352 - lastCamX;
        double jy = cam.field_1351 - lastCamY;
        double jz = cam.field_1350 - lastCamZ;
        // A jump of more than 256 blocks in one frame opens a new view fill. After switchWorld
        // lastCamX is NaN, the sum is NaN and the test fails, so joining opens only its own fill.
        if (jx * jx + jy * jy + jz * jz > TELEPORT_DISTANCE_SQ) {
            startFill(frameStart, "a teleport");
        }
        lastCamX = cam.field_1352;
        lastCamY = cam.field_1351;
        lastCamZ = cam.field_1350;
        double dx = cam.field_1352 - selectedX;
        double dy = cam.field_1351 - selectedY;
        double dz = cam.field_1350 - selectedZ;
        Vector3f look = camera.method_19335();
        // A turn is a dot product with the last selected look direction below 0.9.
        boolean turned = look.x * selectedLookX + look.y * selectedLookY + look.z * selectedLookZ < RESELECT_TURN_COS;
        // Must precede the reselect test, since a changed detail sets selectionDirty.
        updateDetail(mc, projection);
        double distance = selectionDistance();
        if (distance != lastSelectionDistance) {
            lastSelectionDistance = distance;
            selectionDirty = true;
        }
        if (RenderSettings.noisePreview() != selectedPreview) {
            selectionDirty = true;
        }
        // The frustum must be current before select, which tests sections against it through
        // inView.
        updateFrustum(viewRotation, projection);
        if (selectionDirty || turned || dx * dx + dy * dy + dz * dz > RESELECT_DISTANCE_SQ
                || frameStart - selectionTime > RESELECT_NANOS) {
            select(level, cam, look, frameStart);
        }
        // Runs every frame, not only after a selection, so requests resume from wantCursor as
        // in-flight meshes complete.
        requestWanted();
        logFill(frameStart, false);
        // Command lists are rebuilt from scratch each frame.
        for (int list = 0; list < commands.length; list++) {
            commands[list].clear();
            draws[list] = 0;
        }
        int count = 0;
        int renderDistance = mc.field_1690.method_38521();
        translucentOrder.clear();
        for (int i = 0, n = drawList.size(); i < n; i++) {
            long key = drawList.getLong(i);
            Resident r = resident.get(key);
            // Skips sections that are not resident, have no quads, or use a material whose colour
            // is not built yet (maxMaterial must be below colors.count()).
            if (r != null && r.quadCount != 0 && r.maxMaterial < colors.count()) {
                int faces = visibleFaces(key, cam);
                if (faces != 0) {
                    // Sections the game already draws in full are counted in leftToGame and get no
                    // commands.
                    if (gameDrawsAll(key, cam, renderDistance)) {
                        leftToGame++;
                    } else {
                        count++;
                        quadsInView += r.quadCount;
                        /* Cutout sections and those overlapping the game's sections go to the discard list. */
                        boolean discards = r.cutout || nearGame(key);
                        discardSections += discards ? 1 : 0;
                        addCommands(r, discards ? DISCARD : SOLID, faces);
                        if (RenderSettings.drawPlants()) {
                            // The plant group spans groups[12] to groups[13].
                            plantQuadsSubmitted += r.groups[PLANT_GROUP + 1] - r.groups[PLANT_GROUP];
                            addCommand(PLANTS, r.groups[PLANT_GROUP], r.groups[GROUPS], r.slot);
                        }
                        // Quads past opaqueCount and before the plant group are translucent, so
                        // this section has translucent quads.
                        if (r.groups[PLANT_GROUP] > r.opaqueCount) {
                            // Packs the squared centre distance as float bits in the high word and
                            // (i << 6) | faces in the low word. Positive float bits order like the
                            // floats, so sorting the longs sorts by distance. For example
                            // distance² 100.0, i = 3 and faces 5 give a low word of 197.
                            translucentOrder.add((long) Float.floatToIntBits(centerDistanceSq(key, cam)) << 32
                                    | (long) i << 6 | faces);
                        }
                    }
                }
            }
        }
        /* Farthest first: the high bits hold the distance, the low bits the draw index and faces. */
        Arrays.sort(translucentOrder.elements(), 0, translucentOrder.size());
        // Walks the ascending sort backwards. (int) e keeps the low word, >>> 6 recovers the draw
        // index and & 63 the face mask.
        for (int i = translucentOrder.size() - 1; i >= 0; i--) {
            long e = translucentOrder.getLong(i);
            addCommands(resident.get(drawList.getLong((int) e >>> 6)), TRANSLUCENT, (int) e & 63);
        }
        // Eviction by age runs every 60 frames.
        if (frame % 60 == 0) {
            evict(frameStart);
        }
        // No GL state is touched on frames where nothing drew; count counts sections, not
        // commands.
        if (count > 0) {
            draw(cam, viewRotation, projection, mc);
        }
        frameNanos += System.nanoTime() - frameStart;
        timedFrames++;
        if (frameStart > nextStats) {
            logStats(count);
        }
    }

    /**
     * Marks which of the game's sections around the camera are drawn, for the hand-off test in
     * {@link #gameDrawsAll} and the shaders.
     */
    private void updateDrawnSections(class_310 mc, class_638 level, class_4184 camera) {
        // The grid spans render distance + 1 sections each way from the camera's section column,
        // so width = 2 * rd + 1. The vertical origin and height come from the level.
        int rd = mc.field_1690.method_38521() + 1;
        class_2338 cam = camera.method_19328();
        int minX = (cam.method_10263() >> 4) - rd;
        int minZ = (cam.method_10260() >> 4) - rd;
        int minY = level.method_32891();
        int width = rd * 2 + 1;
        int height = level.method_32890();
        // Every 8th frame (frame % 8 == 1) the whole grid is re-read, not only the outer band.
        boolean full = frame % DRAWN_SECTIONS_EVERY == 1;
        // A moved or resized grid carries the compiled bits over and forces a full re-read, since
        // drawnBits starts empty after remapCompiled.
        if (minX != gridMinX || minZ != gridMinZ || minY != gridMinY || width != gridWidth || height != gridHeight) {
            remapCompiled(minX, minY, minZ, width, height);
            full = true;
        }
        // For example render distance 12 gives rd 13 and width 27; with height 24 that is 27 * 27
        // * 24 = 17,496 bits, rounded up to 547 ints.
        int bits = gridWidth * gridWidth * gridHeight;
        int ints = bits + 31 >> 5;
        // Without the sodiumRule path, drawn sections are rebuilt each frame from the game's
        // visible-section list and compiledBits is not used.
        if (!sodiumRule) {
            vanillaDrawnSections(mc);
            uploadDrawnSections(ints);
            return;
        }

        /* A section counts as drawn once it has been compiled on two reads in a row. Only the outer
         * ring is re-read, except on full frames. */
        int ring = rd - RING_CHUNKS;
        class_761 renderer = mc.field_1769;
        for (int z = 0; z < gridWidth; z++) {
            for (int x = 0; x < gridWidth; x++) {
                // Column index rd is the camera's column, so this is the Chebyshev distance from
                // the centre compared with the band.
                if (full || Math.max(Math.abs(x - rd), Math.abs(z - rd)) >= ring) {
                    int column = (z * gridWidth + x) * gridHeight;
                    for (int y = 0; y < gridHeight; y++) {
                        sectionPos.method_10103(gridMinX + x << 4, gridMinY + y << 4, gridMinZ + z << 4);
                        int bit = column + y;
                        int mask = 1 << (bit & 31);
                        boolean compiled = renderer.method_40050(sectionPos);
                        boolean before = (compiledBits[bit >> 5] & mask) != 0;
                        // One compiled read clears the drawn bit; it is set again only when the
                        // next read of that section is compiled too.
                        if (compiled && before) {
                            drawnBits[bit >> 5] |= mask;
                        } else {
                            drawnBits[bit >> 5] &= ~mask;
                        }
                        if (compiled) {
                            compiledBits[bit >> 5] |= mask;
                        } else {
                            compiledBits[bit >> 5] &= ~mask;
                        }
                    }
                }
            }
        }
        uploadDrawnSections(ints);
    }

    /** Marks the sections the vanilla renderer draws this frame; uncompiled ones are left out. */
    private void vanillaDrawnSections(class_310 mc) {
        int[] bits = drawnBits;
        // Rebuilt from nothing each frame; only sections the visible list names can end up marked.
        Arrays.fill(bits, 0);
        for (class_846.class_851 visibleSection : ((LevelRendererAccessor) mc.field_1769).farfield$visibleSections()) {
            if (visibleSection.field_4459.get() == class_846.class_849.field_4451) {
                continue;
            }
            class_2338 origin = visibleSection.method_3670();
            // Section coordinates relative to the grid; sections outside the grid are skipped.
            int gx = (origin.method_10263() >> 4) - gridMinX;
            int gy = (origin.method_10264() >> 4) - gridMinY;
            int gz = (origin.method_10260() >> 4) - gridMinZ;
            if (gx < 0 || gy < 0 || gz < 0 || gx >= gridWidth || gz >= gridWidth || gy >= gridHeight) {
                continue;
            }
            // Same layout as elsewhere: y is the fastest index inside each (x, z) column.
            int bit = (gz * gridWidth + gx) * gridHeight + gy;
            bits[bit >> 5] |= 1 << (bit & 31);
        }
    }

    /** Sends {@link #drawnBits} to the GPU. */
    private void uploadDrawnSections(int ints) {
        // Bytes needed for the current grid. Since the whole used range is rewritten at once, the
        // grow keeps 0 old bytes, where the other buffers keep their current size.
        long needed = ints * 4L;
        if (needed > drawnSections.size()) {
            drawnSections.grow(Math.max(needed, drawnSections.size() * 2L), 0);
        }
        // Only the ints the grid uses are sent; drawnBits may be longer than that after a shrink.
        drawnSections.upload(0, Arrays.copyOf(drawnBits, ints));
    }

    /** Moves the compiled bits from the old grid to the new one; sections new to the grid start out not compiled. */
    private void remapCompiled(int minX, int minY, int minZ, int width, int height) {
        // Bits for the new grid, rounded up to whole ints.
        int ints = (width * width * height + 31) >> 5;
        int[] compiled = new int[ints];
        // Bits carry over only when the vertical extent is unchanged and an old grid exists;
        // otherwise every section starts out not compiled.
        if (gridWidth > 0 && minY == gridMinY && height == gridHeight) {
            for (int z = 0; z < width; z++) {
                // Old-grid coordinates of new cell (x, z). For example a grid that moved one
                // section +x maps new x = 0 to old x = 1; cells that fall outside the old grid
                // stay 0.
                int oz = z + minZ - gridMinZ;
                if (oz < 0 || oz >= gridWidth) {
                    continue;
                }
                for (int x = 0; x < width; x++) {
                    int ox = x + minX - gridMinX;
                    if (ox < 0 || ox >= gridWidth) {
                        continue;
                    }
                    int from = (oz * gridWidth + ox) * gridHeight;
                    int to = (z * width + x) * height;
                    for (int y = 0; y < height; y++) {
                        int f = from + y;
                        if ((compiledBits[f >> 5] >>> (f & 31) & 1) != 0) {
                            int t = to + y;
                            compiled[t >> 5] |= 1 << (t & 31);
                        }
                    }
                }
            }
        }
        compiledBits = compiled;
        // drawnBits starts cleared for the new grid; the caller then forces a full re-read.
        drawnBits = new int[ints];
        gridMinX = minX;
        gridMinY = minY;
        gridMinZ = minZ;
        gridWidth = width;
        gridHeight = height;
    }

    /**
     * Derives the selector's detail from the projection's focal length and the pixels-per-voxel
     * setting; outside the view, the usual FOV sets {@link #outsideDetail}.
     */
    private void updateDetail(class_310 mc, Matrix4f projection) {
        // The FOV option, at least 1 degree. The usual focal length is half the height over
        // tan(fov / 2): height 1080 and 70 degrees give 540 / 0.7002 ≈ 771 px.
        double fov = Math.toRadians(Math.max(1, mc.field_1690.method_41808().method_41753()));
        double usualFocal = mc.method_22683().method_4506() / 2.0 / Math.tan(fov / 2.0);
        // Detail used outside the view, never below 1. With 2 px per voxel, 771 / 64 ≈ 12.05.
        outsideDetail = Math.max(1.0, usualFocal / (32.0f * RenderSettings.voxelPixels()));
        // For a perspective matrix m11 = 1 / tan(fovY / 2), so this is the same focal length taken
        // from the live projection.
        float focal = mc.method_22683().method_4506() * Math.abs(projection.m11()) / 2f;
        // A NaN, infinite or non-positive focal length leaves every detail as it was.
        if (!Float.isFinite(focal) || focal <= 0f) {
            return;
        }
        double detail = Math.max(1f, focal / (32.0f * RenderSettings.voxelPixels()));

        /* Applied only once two readings agree within 2 %. */
        if (Math.abs(detail - pendingDetail) > pendingDetail * 0.02) {
            pendingDetail = detail;
            return;
        }
        double current = selector.detail();
        // The selector changes only for a shift above 2 %. For example current 11.5 against 12.1
        // differs by 0.6 > 0.23, so selector and preview get the new detail and the selection is
        // redone.
        if (Math.abs(detail - current) > current * 0.02) {
            selector.setDetail(detail);
            previewLayer.setDetail(detail);
            selectionDirty = true;
            // Logs only when detail moved more than 10 % from the last logged value.
            if (Math.abs(detail - loggedDetail) > loggedDetail * 0.1) {
                loggedDetail = detail;
                if (RenderSettings.performanceLogs()) {
                Farfield.LOG.info("LOD detail: {} px per voxel, focal {} px (window height {},"
                                + " projection m11 {}), sections split within {} section sizes",
                        RenderSettings.voxelPixels(), focal, mc.method_22683().method_4506(),
                        projection.m11(), String.format("%.1f", detail));
                }
            }
        }
    }

    /** Rebuilds the draw list and the request order for the camera. */
    private void select(class_638 level, class_243 cam, Vector3f look, long frameStart) {
        // The pose and time recorded here are what renderFrame's reselect tests compare against.
        selectionTime = frameStart;
        selectedX = cam.field_1352;
        selectedY = cam.field_1351;
        selectedZ = cam.field_1350;
        selectedLookX = look.x;
        selectedLookY = look.y;
        selectedLookZ = look.z;
        selectionDirty = false;
        selections++;
        drawList.clear();
        wanted.clear();
        // Lets the selector and the preview layer use outsideDetail for keys outside the frustum.
        LongPredicate viewed = viewKey -> inView(viewKey, cam);
        selector.setOutsideView(viewed, outsideDetail);
        previewLayer.setOutsideView(viewed, outsideDetail);
        // Fills drawList and wanted through the sinks; ready stamps resident sections it finds.
        selector.select(cam.field_1352, cam.field_1351, cam.field_1350, level.method_31607(), level.method_31600(),
                lastSelectionDistance, sections, drawSink, wantSink);
        maxFallbacks = Math.max(maxFallbacks, selector.fallbacks());
        selectedPreview = RenderSettings.noisePreview();
        if (selectedPreview) {
            previewLayer.select(cam.field_1352, cam.field_1351, cam.field_1350, level.method_31607(),
                    level.method_31600(), lastSelectionDistance, sections::ready, drawSink, wantSink);
        }
        // Drawn residents are stamped with this frame, so neither eviction path frees what is on
        // screen.
        for (int i = 0, n = drawList.size(); i < n; i++) {
            Resident r = resident.get(drawList.getLong(i));
            if (r != null) {
                r.lastUsed = frameStart;
            }
        }
        wantOrder.clear();
        int inView = 0;
        // Wanted keys are scored by nearest distance and a +1 or -1 in-view sign, and inView
        // counts wanted sections in the frustum, that is, sections missing in view.
        for (int i = 0, n = wanted.size(); i < n; i++) {
            long key = wanted.getLong(i);
            boolean visible = inView(key, cam);
            inView += visible ? 1 : 0;
            wantOrder.add(key, WantOrder.score(nearestDistance(key, cam), visible ? 1.0 : -1.0));
        }
        // Stale residents join the same order to be re-meshed; stale keys no longer resident are
        // dropped from the set.
        LongIterator staleKeys = stale.iterator();
        while (staleKeys.hasNext()) {
            long key = staleKeys.nextLong();
            if (resident.containsKey(key)) {
                wantOrder.add(key, WantOrder.score(nearestDistance(key, cam), inView(key, cam) ? 1.0 : -1.0));
            } else {
                staleKeys.remove();
            }
        }
        wantOrder.sort();
        // requestWanted restarts from the front of the new order.
        wantCursor = 0;
        if (fillStart != 0) {
            // Records the missing-in-view count at every check time reached but not yet sampled.
            for (int i = 0; i < FILL_CHECKS.length; i++) {
                if (fillTimeline[i] < 0 && frameStart - fillStart >= FILL_CHECKS[i] * 1_000_000_000L) {
                    fillTimeline[i] = inView;
                }
            }
            // The fill settles only while nothing is missing in view and no request is in flight;
            // any frame that breaks this restarts the settle timer.
            if (inView <= 0 && requested.isEmpty()) {
                if (fillSettledSince == 0) {
                    fillSettledSince = frameStart;
                }
            } else {
                fillSettledSince = 0;
            }
        }
    }

    /** Requests wanted and stale sections in order while fewer than {@link #MAX_IN_FLIGHT} are in flight. */
    private void requestWanted() {
        // Stops at the in-flight cap; the cursor still advances past keys it skips.
        while (wantCursor < wantOrder.size() && requested.size() < MAX_IN_FLIGHT) {
            long key = wantOrder.key(wantCursor++);
            // A key already in flight is skipped and keeps its stale mark. Otherwise a stale key
            // loses its mark and is requested, as is a key not yet resident.
            if (!requested.contains(key) && (stale.remove(key) || !resident.containsKey(key))) {
                request(key);
            }
        }
    }

    /** Begins timing a view fill, closing any fill still open. */
    private void startFill(long now, String cause) {
        // An open fill is logged as cut before the new one starts.
        if (fillStart != 0) {
            logFill(now, true);
        }
        fillStart = now;
        fillCause = cause;
        Arrays.fill(fillTimeline, -1);
        fillMeshes = 0;
        fillSettledSince = 0;
    }

    /** Logs the fill and closes it once it is cut, settled or past its window. */
    private void logFill(long now, boolean cut) {
        // A fill closes when cut, settled for 5 s, or 60 s old; otherwise nothing is logged yet.
        boolean settled = fillSettledSince != 0 && now - fillSettledSince >= FILL_SETTLED_NANOS;
        if (fillStart == 0 || !(cut || settled || now - fillStart >= FILL_WINDOW_NANOS)) {
            return;
        }
        StringBuilder timeline = new StringBuilder();
        // The timeline stops at the first unsampled check.
        for (int i = 0; i < FILL_CHECKS.length && fillTimeline[i] >= 0; i++) {
            timeline.append(i == 0 ? "" : ", ").append(FILL_CHECKS[i]).append(" s ").append(fillTimeline[i]);
        }
        // Settle time is relative to the fill's start, in seconds with one decimal.
        String settledAt = fillSettledSince == 0 ? "not settled"
                : String.format(Locale.ROOT, "settled at %.1f s", (fillSettledSince - fillStart) / 1e9);
        if (RenderSettings.performanceLogs()) {
        Farfield.LOG.info("LOD view fill after {}: sections missing in view at {}; "
                + "view {}; {} meshes uploaded in {} s", fillCause, timeline, settledAt, fillMeshes,
                (Math.min(now, fillStart + FILL_WINDOW_NANOS) - fillStart) / 1_000_000_000L);
        }
        // Closing the fill stops select from sampling fillTimeline.
        fillStart = 0;
    }

    /** The level a section is drawn at; see {@link PreviewLayer}. */
    private static int drawLevel(long key) {
        return PreviewLayer.drawLevel(key);
    }

    /** Existence, cached until a write contradicts it ({@link #listener}); a read error counts as absent. */
    private boolean sectionExists(long key) {
        // 0 means not yet known, since that is what the map returns for a missing key.
        byte known = existence.get(key);
        if (known != 0) {
            return known == EXISTS;
        }
        boolean exists;
        try {
            // A read error is cached as ABSENT like a real absence; only a reported write
            // (applyRewrites) or switchWorld changes it.
            exists = world.exists(key);
        } catch (IOException e) {
            exists = false;
        }
        existence.put(key, exists ? EXISTS : ABSENT);
        return exists;
    }

    private void logStats(int count) {
        // Next line no sooner than 10 s from now, whether or not anything is logged.
        nextStats = System.nanoTime() + STATS_INTERVAL_NANOS;
        // Takes and zeroes the worker counters atomically, so jobs finishing meanwhile count
        // toward the next line.
        int jobs = meshJobs.getAndSet(0);
        long jobNanos = meshNanos.getAndSet(0);
        long readNanos = meshReadNanos.getAndSet(0);
        long[] cacheCounts = sectionCache.takeCounts();
        // Per-job averages; cache hits as a percentage, e.g. 750 of 1000 reads gives 75.
        if (jobs > 0 && RenderSettings.performanceLogs()) {
            Farfield.LOG.info("LOD meshing: {} jobs on {} threads, {} us per job, {} us of it"
                    + " reading sections, {} % of {} section reads from the cache", jobs,
                    meshers.getCorePoolSize(), jobNanos / 1000 / jobs, readNanos / 1000 / jobs,
                    cacheCounts[1] == 0 ? 0 : cacheCounts[0] * 100 / cacheCounts[1], cacheCounts[1]);
        }
        if (RenderSettings.performanceLogs()) {
        // Averages divide by at least 1, so an interval with no frames or no GPU readings logs
        // zeros.
        Farfield.LOG.info("LOD renderer: {} sections drawn, {} resident, {} MB of {} MB"
                + " quads used, {} meshing, {} meshes uploaded and {} freed, {} selections since"
                + " last line; per frame {} us on the render thread and {} us on the GPU"
                + " (depth pre-pass {}, opaque {}, plants {}, translucent {}),"
                + " {} of {} quads sent (face directions), {} of them plants, {} sections"
                + " may discard, {} left to the game, over {} frames; detail {}; at most"
                + " {} coarse fallbacks per selection",
                count, resident.size(), arena.used() * 8L >> 20,
                arena.capacity() * 8L >> 20, requested.size(), meshesUploaded, meshesEvicted,
                selections, frameNanos / 1000 / Math.max(1, timedFrames),
                (gpuPassNanos[0] + gpuPassNanos[1] + gpuPassNanos[2] + gpuPassNanos[3]) / 1000 / Math.max(1, gpuFrames),
                RenderSettings.depthPrepass() ? (gpuPassNanos[0] / 1000 / Math.max(1, gpuFrames)) + " us" : "off",
                gpuPassNanos[1] / 1000 / Math.max(1, gpuFrames),
                RenderSettings.drawPlants() ? "" + (gpuPassNanos[2] / 1000 / Math.max(1, gpuFrames)) : "off",
                gpuPassNanos[3] / 1000 / Math.max(1, gpuFrames), quadsSubmitted / Math.max(1, timedFrames), quadsInView / Math.max(1, timedFrames),
                plantQuadsSubmitted / Math.max(1, timedFrames), discardSections / Math.max(1, timedFrames),
                leftToGame / Math.max(1, timedFrames), timedFrames,
                        String.format("%.1f", selector.detail()), maxFallbacks);
        }
        // Every interval counter restarts for the next line.
        maxFallbacks = 0;
        quadsInView = quadsSubmitted = plantQuadsSubmitted = discardSections = 0;
        leftToGame = 0;
        frameNanos = 0;
        timedFrames = 0;
        Arrays.fill(gpuPassNanos, 0);
        gpuFrames = 0;
        selections = 0;
        meshesUploaded = 0;
        meshesEvicted = 0;
    }

    private void switchWorld(LodWorld next) {
        // Stops the old store from reporting writes into the new state.
        if (world != null) {
            world.removeListener(listener);
        }
        // Meshes still being built for the old store carry the old generation and are dropped in
        // uploadMeshes.
        generation.incrementAndGet();
        // Returns every resident quad range to the arena; slots are reset below by emptying the
        // free list and zeroing slotCount.
        for (var residentView = resident.values().iterator(); residentView.hasNext(); ) {
            Resident r = residentView.next();
            if (r.quadCount > 0) {
                arena.release(r.start, r.quadCount);
            }
        }
        resident.clear();
        // Clearing requested lets new requests start at once, while old jobs may still finish;
        // their results fail the generation test.
        requested.clear();
        stale.clear();
        provisional.clear();
        existence.clear();
        sectionCache.clear();
        drawList.clear();
        wanted.clear();
        wantOrder.clear();
        wantCursor = 0;
        // NaN makes the next teleport test fail, so joining opens only the "joining" fill.
        lastCamX = Double.NaN;
        done.clear();
        rewritten.clear();
        // Colours and tints are rebuilt for the new store's block states and biomes.
        colors.reset();
        tints.reset();
        freeSlotCount = 0;
        slotCount = 0;
        selectionDirty = true;
        world = next;
        // The preview layer follows the same store, including null.
        previewLayer.attach(next);
        if (world != null) {
            world.addListener(listener);
            Farfield.LOG.info("LOD renderer attached to a LOD store");
            startFill(System.nanoTime(), "joining");
        }
    }

    /** Reads and meshes one section on a worker thread and queues the result for upload. */
    private void request(long key) {
        // At the cap, or for a key already in flight, the call does nothing; add returns false for
        // a duplicate.
        if (requested.size() >= MAX_IN_FLIGHT || !requested.add(key)) {
            return;
        }
        // World and generation are captured now, so the job reads one store throughout and its
        // result is tagged with the generation it was built for.
        LodWorld w = world;
        int gen = generation.get();
        meshers.execute(() -> {
            long start = System.nanoTime();
            MeshResult result;
            try {
                // Preview keys are built by the preview layer; real keys are read through the
                // section cache.
                LodSection section = PreviewLayer.isPreview(key) ? previewLayer.build(w, key) : readSection(w, key);
                // A missing section yields an empty result, so the key still leaves requested and
                // becomes a resident with no quads.
                result = section == null
                        ? new MeshResult(gen, key, new long[0], NO_GROUPS, false, false, null, null, -1)
                        : mesh(w, gen, key, section);
            } catch (IOException | RuntimeException e) {
                /* A failed read or mesh leaves the section empty. */
                Farfield.LOG.debug("LOD mesh of {} failed", LodKey.toString(key), e);
                result = new MeshResult(gen, key, new long[0], NO_GROUPS, false, false, null, null, -1);
            }
            // Job time includes the reads, which meshReadNanos also counts separately.
            meshNanos.addAndGet(System.nanoTime() - start);
            meshJobs.incrementAndGet();
            done.add(result);
        });
    }

    /** Reads a section through the section cache, timing the read. */
    private LodSection readSection(LodWorld w, long key) throws IOException {
        long start = System.nanoTime();
        LodSection section = sectionCache.read(w, key);
        meshReadNanos.addAndGet(System.nanoTime() - start);
        return section;
    }

    /** Meshes a section and sorts its quads into the draw groups. */
    private MeshResult mesh(LodWorld w, int gen, long key, LodSection section) throws IOException {
        MaterialClassifier materials = w.materials();
        // Level 0 keeps the store's classes. Higher levels wrap them, remapping classOf and
        // passing the fluid queries through unchanged.
        MaterialClassifier classes = drawLevel(key) == 0 ? materials
                : new MaterialClassifier() {
                    @Override public int classOf(int m) {
                        int c = materials.classOf(m);
                        /* Above level 0, classes 3 and 4 are drawn as class 1 and class 5 as class 0. */
                        return c == PARTIAL || c == SHAPED ? OPAQUE : c == PLANT ? AIR : c;
                    }

                    @Override public boolean isFluid(int m) {
                        return materials.isFluid(m);
                    }

                    @Override public int fluidOf(int m) {
                        return materials.fluidOf(m);
                    }
                };

        // Only sections with a translucent palette entry need the neighbours' solid planes; for
        // the rest solid stays null, and readNeighbors reads just the light.
        boolean translucent = hasTranslucent(section, classes);
        int[][] solid = translucent ? new int[6][] : null;
        byte[][] light = new byte[6][];
        if (PreviewLayer.isPreview(key)) {
            // Preview sections take solid planes from the preview layer and get no neighbour
            // light; every light entry stays null.
            solid = translucent ? previewLayer.solidNeighbors(w, key, classes, borderPlanes.get()) : null;
        } else {
            readNeighbors(w, key, classes, solid, light);
        }
        MeshBuffer out = meshBuffer.get();
        // Real sections treat empty columns as unknown; preview sections do not.
        mesher.get().setEmptyColumnsUnknown(!PreviewLayer.isPreview(key));
        mesher.get().mesh(section, classes, tintedMaterials, null, solid, light, out);

        /* Preview sections leave out the masked ground and fluid materials. */
        boolean preview = PreviewLayer.isPreview(key);
        // Real sections get -1 for both masks.
        int dropped = preview ? PreviewLayer.maskGround(w) : -1;
        int droppedFluid = preview ? PreviewLayer.maskFluid(w) : -1;

        /* Count quads per group, turn the counts into group starts, then place the quads. */
        int[] groups = new int[GROUPS + 1];
        for (int d = 0; d <= MeshBuffer.PLANTS; d++) {
            long[] quads = out.quads(d);
            int c = out.count(d);
            for (int i = 0; i < c; i++) {
                int m = Quad.material(quads[i]);
                if (m != dropped && m != droppedFluid) {
                    groups[group(classes, m, d) + 1]++;
                }
            }
        }
        for (int b = 0; b < GROUPS; b++) {
            groups[b + 1] += groups[b];
        }
        // groups[13] is now the total quad count.
        long[] all = new long[groups[GROUPS]];
        // Write cursors, one per group, starting at each group's start.
        int[] next = Arrays.copyOf(groups, GROUPS);
        boolean cutout = false;
        boolean provisional = false;
        for (int d = 0; d <= MeshBuffer.PLANTS; d++) {
            long[] quads = out.quads(d);
            int c = out.count(d);
            for (int i = 0; i < c; i++) {
                long q = quads[i];
                int m = Quad.material(q);
                if (m != dropped && m != droppedFluid) {
                    int g = group(classes, m, d);
                    all[next[g]++] = q;
                    // Cutout is decided only by quads in the six non-translucent direction groups
                    // (g < 6). A mesh is provisional if any of those or any plant quad uses a
                    // colour not built yet; translucent groups affect neither.
                    if (g == PLANT_GROUP) {
                        provisional |= !colors.built(m);
                    } else if (g < GROUPS / 2) {
                        cutout |= colors.cutout(m);
                        provisional |= !colors.built(m);
                    }
                }
            }
        }
        int[] occupied = null;
        // Occupancy exists only for meshes with quads; uploadMeshes sets the Resident's occluders
        // flag from its presence.
        if (all.length > 0) {
            occupied = new int[OCCUPANCY_INTS];
            mesher.get().copyOpaqueRows(occupied);
        }

        /* Surface biome columns, two 16-bit values per int. */
        int[] columns = SurfaceBiomes.columns(section, classes, surfaceScratch.get());
        int[] packed = new int[BIOME_COLUMN_INTS];
        for (int i = 0; i < packed.length; i++) {
            // Column 2i goes in the low 16 bits and column 2i + 1 in the high 16.
            packed[i] = columns[2 * i] | columns[2 * i + 1] << 16;
        }
        // Stays -1 for an empty mesh, which passes the colour test in renderFrame but is skipped
        // there for having no quads anyway.
        int maxMaterial = -1;
        for (long q : all) {
            maxMaterial = Math.max(maxMaterial, Quad.material(q));
        }
        return new MeshResult(gen, key, all, groups, cutout, provisional, occupied, packed, maxMaterial);
    }

    /** Routes a quad to its draw group: list 6 is plants, translucent materials go to the second six groups. */
    private static int group(MaterialClassifier classes, int material, int list) {
        // For example a quad of list 3 with a translucent material goes to group 6 + 3 = 9; other
        // quads of list 3 stay in group 3.
        if (list == MeshBuffer.PLANTS) {
            return PLANT_GROUP;
        }
        return classes.classOf(material) == MaterialClassifier.TRANSLUCENT ? GROUPS / 2 + list : list;
    }

    /** Whether the section's palette holds a translucent material. */
    private static boolean hasTranslucent(LodSection section, MaterialClassifier classes) {
        int n = section.paletteSize();
        for (int i = 0; i < n; i++) {
            if (classes.classOf(section.paletteEntry(i)) == MaterialClassifier.TRANSLUCENT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the six neighbours' border planes and light; a missing horizontal neighbour counts as
     * solid when translucent faces are culled.
     */
    private void readNeighbors(LodWorld w, long key, MaterialClassifier classes, int[][] solid, byte[][] light)
            throws IOException {
        // Thread-local arrays: solid[d] may point at planes[d], so the planes are valid only until
        // this worker's next job.
        int[][] planes = borderPlanes.get();
        byte[][] lights = borderLights.get();
        int level = LodKey.level(key);
        for (int d = 0; d < 6; d++) {
            int y = LodKey.y(key) + STEP[d][1];
            // Neighbours beyond the vertical key range are skipped, leaving their entries null.
            if (y < LodKey.Y_MIN || y > LodKey.Y_MAX) {
                continue;
            }
            // Neighbours are at the same level, one key step along the direction.
            long neighbor = LodKey.pack(level, LodKey.x(key) + STEP[d][0], y, LodKey.z(key) + STEP[d][2]);
            LodSection section = readSection(w, neighbor);
            if (section != null) {
                light[d] = BinaryGreedyMesher.borderLight(section, d, lights[d]);
                if (solid != null) {
                    solid[d] = BinaryGreedyMesher.borderPlane(section, d, classes, true, planes[d]);
                    BinaryGreedyMesher.addEmptyColumns(section, d, classes, solid[d]);
                }
            } else if (solid != null && STEP[d][1] == 0) {
                solid[d] = FULL_PLANE;
            }
        }
    }

    /**
     * All bits set in all 32 rows. The one array is shared by every worker and handed out by
     * reference.
     */
    private static final int[] FULL_PLANE = filledPlane();

    private static int[] filledPlane() {
        int[] plane = new int[32];
        Arrays.fill(plane, ~0);
        return plane;
    }

    /** Marks rewritten resident sections, and their translucent neighbours, for re-meshing. */
    private void applyRewrites() {
        // A change in the stale count at the end means a reselect, so the new stale keys enter
        // wantOrder.
        int staleBefore = stale.size();
        Long key;
        while ((key = rewritten.poll()) != null) {
            // put returns the old value. Anything but EXISTS (0 for unknown, or ABSENT) means the
            // section may newly exist, so the selection is redone.
            if (existence.put((long) key, EXISTS) != EXISTS) {
                selectionDirty = true;
            }
            // Only resident keys are marked stale; other keys get meshed when a selection wants
            // them.
            if (resident.containsKey(key)) {
                stale.add((long) key);
            }
            previewLayer.realWritten(key);

            /* Neighbours with translucent quads cull against this section's border. */
            long k = key;
            // A resident neighbour counts as having translucent quads when groups[12] >
            // opaqueCount; only those neighbours are marked stale.
            for (int d = 0; d < 6; d++) {
                int y = LodKey.y(k) + STEP[d][1];
                if (y < LodKey.Y_MIN || y > LodKey.Y_MAX) {
                    continue;
                }
                long neighbor = LodKey.pack(LodKey.level(k), LodKey.x(k) + STEP[d][0], y,
                        LodKey.z(k) + STEP[d][2]);
                Resident r = resident.get(neighbor);
                if (r != null && r.groups[PLANT_GROUP] > r.opaqueCount) {
                    stale.add(neighbor);
                }
            }
        }

        /* Preview sections of changed tiles are re-meshed. */
        if (previewLayer.drainChanges(changedTiles)) {
            selectionDirty = true;
        }
        if (!changedTiles.isEmpty()) {
            // Marks every resident preview section whose tile changed.
            for (LongIterator keys = resident.keySet().iterator(); keys.hasNext(); ) {
                long k = keys.nextLong();
                if (PreviewLayer.isPreview(k) && changedTiles.contains(PreviewLayer.tileOf(k))) {
                    stale.add(k);
                }
            }
            changedTiles.clear();
        }
        if (stale.size() != staleBefore) {
            selectionDirty = true;
        }
    }

    /** Uploads finished meshes within the frame's quad budget, reusing slots and arena ranges. */
    private void uploadMeshes() {
        // The budget is checked only before each mesh, so one large mesh can overrun it. With
        // 1,048,576 quads, two meshes of 600,000 both upload and the loop then stops.
        long budget = UPLOAD_BUDGET_QUADS;
        MeshResult m;
        while (budget > 0 && (m = done.poll()) != null) {
            // Leaving requested happens first, so even a dropped result frees its in-flight place.
            requested.remove(m.key);
            if (m.generation != generation.get()) {
                continue;
            }
            // The key went stale while it was being meshed, so a reselect puts it back into
            // wantOrder.
            if (stale.contains(m.key)) {
                selectionDirty = true;
            }
            fillMeshes++;
            long start = 0;
            if (m.quads.length > 0) {
                // The new range is allocated before the old one is freed, so a failed allocation
                // leaves the old mesh in place.
                start = allocateQuads(m.quads.length);
                if (start < 0) {
                    // A section that was never resident is simply dropped and will be wanted
                    // again.
                    if (resident.containsKey(m.key)) {
                        /* The resident quads stay and the rewrite is retried later. */
                        stale.add(m.key);
                    }
                    continue;
                }
            }
            // A new resident gets a slot and the current time, which is at least selectionTime, so
            // evictNotSelected does not free it before the next selection.
            Resident r = resident.get(m.key);
            if (r == null) {
                r = new Resident(allocateSlot());
                r.lastUsed = System.nanoTime();
                resident.put(m.key, r);
                selectionDirty = true;
            } else if (r.quadCount > 0) {
                // The old range goes back only now that the new one is secured.
                arena.release(r.start, r.quadCount);
            }
            r.quadCount = m.quads.length;
            // groups[6] is the end of the non-translucent direction groups; renderFrame compares
            // it with groups[12] to find translucent quads.
            r.opaqueCount = m.groups[GROUPS / 2];
            r.groups = m.groups;
            r.cutout = m.cutout;
            r.maxMaterial = m.maxMaterial;
            // Provisional meshes are remembered so uploadColors can re-mesh them once every colour
            // exists.
            if (m.provisional) {
                provisional.add(m.key);
            } else {
                provisional.remove(m.key);
            }
            r.occluders = m.occupancy != null;
            if (r.occluders) {
                // Occupancy for slot s sits at s * 1024 * 4 bytes; the buffer grows to at least
                // double and keeps its current contents.
                long needed = (r.slot + 1L) * OCCUPANCY_INTS * 4L;
                if (needed > occupancy.size()) {
                    occupancy.grow(Math.max(needed, occupancy.size() * 2L), occupancy.size());
                }
                occupancy.upload((long) r.slot * OCCUPANCY_INTS * 4L, m.occupancy);
            }
            if (m.biomeColumns != null) {
                // Same layout as occupancy, 32 ints per slot.
                long needed = (r.slot + 1L) * BIOME_COLUMN_INTS * 4L;
                if (needed > biomeColumns.size()) {
                    biomeColumns.grow(Math.max(needed, biomeColumns.size() * 2L), biomeColumns.size());
                }
                biomeColumns.upload((long) r.slot * BIOME_COLUMN_INTS * 4L, m.biomeColumns);
            }
            meshesUploaded++;
            // Group offsets are relative to the section's own range; its arena start travels in
            // the section record written next.
            if (r.quadCount > 0) {
                r.start = start;
                // Byte offset = quad index * 8.
                quads.upload(start * 8L, m.quads, m.quads.length);
                budget -= m.quads.length;
            }
            // The record must be written after start and quadCount are set, since it copies both.
            writeSection(m.key, r);
            // Links run after occluders is set, since the flag decides what this slot publishes to
            // its neighbours.
            linkNeighbors(m.key, r);
        }
    }

    private long allocateQuads(int count) {
        // Three tries: plain allocation, then after growing the buffer, then after freeing
        // sections the selection no longer uses. A negative start from all three means failure.
        long start = arena.allocate(count);
        if (start < 0 && growArena(count)) {
            start = arena.allocate(count);
        }

        /* The buffer is at its ceiling: free what the selection no longer uses and try once more. */
        if (start < 0) {
            evictNotSelected();
            start = arena.allocate(count);
        }
        return start;
    }

    /** Frees every resident section the current selection no longer uses. */
    private void evictNotSelected() {
        // Keys are collected first and the map entries removed afterwards with the same test.
        evicted.clear();
        for (Long2ObjectMap.Entry<Resident> e : resident.long2ObjectEntrySet()) {
            Resident r = e.getValue();
            // A lastUsed older than selectionTime means the latest selection neither drew nor
            // confirmed this section.
            if (r.lastUsed < selectionTime) {
                evicted.add(e.getLongKey());
                if (r.quadCount > 0) {
                    arena.release(r.start, r.quadCount);
                }
                releaseSlot(r.slot);
                meshesEvicted++;
            }
        }
        resident.values().removeIf(r -> r.lastUsed < selectionTime);
        // Unlinking runs after removal, so neighbours that were also evicted are no longer found
        // and left untouched.
        for (int i = 0, n = evicted.size(); i < n; i++) {
            unlinkNeighbors(evicted.getLong(i));
        }
        if (!evicted.isEmpty()) {
            selectionDirty = true;
        }
    }

    /** Grows the quad buffer so {@code needed} more quads can fit, or returns {@code false} at the ceiling. */
    private boolean growArena(long needed) {
        long capacity = arena.capacity();
        // Doubles, or adds exactly what is needed if that is more. From 8,388,608 quads the steps
        // are 16M, 32M, 64M and 128M quads; the next doubling passes MAX_QUADS and fails.
        long target = Math.max(capacity * 2, capacity + needed);
        if (target > MAX_QUADS) {
            return false;
        }
        // Keeps the first capacity * 8 bytes, so every existing range stays valid.
        quads.grow(target * 8L, capacity * 8L);
        arena.grow(target);
        Farfield.LOG.info("LOD quad buffer grown to {} MB", target * 8L >> 20);
        return true;
    }

    private int allocateSlot() {
        if (freeSlotCount > 0) {
            // Reuses the most recently released slot.
            return freeSlots[--freeSlotCount];
        }
        int slot = slotCount++;
        // For example at 4096 slots and 131,072 bytes, taking slot 4096 needs 131,104 bytes and
        // doubles the buffer to 262,144, keeping its contents.
        long needed = slotCount * (long) SECTION_BYTES;
        if (needed > sectionInfo.size()) {
            sectionInfo.grow(sectionInfo.size() * 2, sectionInfo.size());
        }
        return slot;
    }

    private void releaseSlot(int slot) {
        if (freeSlots.length == freeSlotCount) {
            // The free list starts at 64 entries and doubles when full.
            freeSlots = Arrays.copyOf(freeSlots, Math.max(64, freeSlotCount * 2));
        }
        freeSlots[freeSlotCount++] = slot;
    }

    /** Writes the section record the shader reads: origin, level, quad range and whether it has occupancy. */
    private void writeSection(long key, Resident r) {
        int level = drawLevel(key);
        // A section spans 32 << level blocks per axis, so its block origin is key coordinate *
        // size; for example level 2 and x = 3 give 128 * 3 = 384.
        int size = 32 << level;
        // Eight ints per record: origin x, y, z, level, arena start, quad count, occupancy flag
        // and a zero. The start fits an int because the arena never passes 134,217,728 quads.
        sectionInfo.upload((long) r.slot * SECTION_BYTES, new int[]{
                LodKey.x(key) * size, LodKey.y(key) * size, LodKey.z(key) * size, level,
                (int) r.start, r.quadCount, r.occluders ? 1 : 0, 0});
    }

    /** Records the slots of a section's 26 resident neighbours and gives each neighbour this section's slot. */
    private void linkNeighbors(long key, Resident r) {
        // The record holds one int per cell of the 3 x 3 x 3 block, grown to cover this slot.
        long needed = (r.slot + 1L) * NEIGHBOR_INTS * 4L;
        if (needed > neighborSlots.size()) {
            neighborSlots.grow(Math.max(needed, neighborSlots.size() * 2L), neighborSlots.size());
        }
        int level = LodKey.level(key);
        int x = LodKey.x(key);
        int y = LodKey.y(key);
        int z = LodKey.z(key);
        for (int i = 0; i < NEIGHBOR_INTS; i++) {
            /* Slot + 1 of an occluding neighbour, 0 for none. */
            neighborScratch[i] = 0;
            // Index 13 is the section itself and stays 0.
            if (i == NEIGHBOR_INTS / 2) {
                continue;
            }
            // Index i = 9a + 3b + c gives offset (a - 1, b - 1, c - 1); i = 0 is (-1, -1, -1) and
            // i = 26 is (+1, +1, +1).
            int nx = x + i / 9 - 1;
            int ny = y + i / 3 % 3 - 1;
            int nz = z + i % 3 - 1;
            if (ny < LodKey.Y_MIN || ny > LodKey.Y_MAX) {
                continue;
            }
            Resident n = resident.get(LodKey.pack(level, nx, ny, nz));
            if (n == null) {
                continue;
            }
            // Only occluding neighbours are recorded; others stay 0 even when resident.
            if (n.occluders) {
                neighborScratch[i] = n.slot + 1;
            }
            // The neighbour sees this section at the opposite offset, index 26 - i, and gets slot
            // + 1 or 0 there, so a section that lost its occupancy is unlinked too.
            oneInt[0] = r.occluders ? r.slot + 1 : 0;
            neighborSlots.upload(((long) n.slot * NEIGHBOR_INTS + (NEIGHBOR_INTS - 1 - i)) * 4, oneInt);
        }
        neighborSlots.upload((long) r.slot * NEIGHBOR_INTS * 4L, neighborScratch);
    }

    private void unlinkNeighbors(long key) {
        int level = LodKey.level(key);
        // Each resident neighbour's mirrored entry is zeroed. The evicted slot's own record is
        // left as is until linkNeighbors overwrites it on reuse.
        oneInt[0] = 0;
        for (int i = 0; i < NEIGHBOR_INTS; i++) {
            int ny = LodKey.y(key) + i / 3 % 3 - 1;
            if (i == NEIGHBOR_INTS / 2 || ny < LodKey.Y_MIN || ny > LodKey.Y_MAX) {
                continue;
            }
            Resident n = resident.get(LodKey.pack(level, LodKey.x(key) + i / 9 - 1, ny, LodKey.z(key) + i % 3 - 1));
            if (n != null) {
                neighborSlots.upload(((long) n.slot * NEIGHBOR_INTS + (NEIGHBOR_INTS - 1 - i)) * 4, oneInt);
            }
        }
    }

    /** Frees resident sections unused for longer than {@link #EVICT_AFTER_NANOS}. */
    private void evict(long now) {
        evicted.clear();
        // The fast iterator allows removal during the sweep; unlinking waits until all evicted
        // keys are out of the map.
        for (ObjectIterator<Long2ObjectMap.Entry<Resident>> entries = resident.long2ObjectEntrySet().fastIterator(); entries.hasNext(); ) {
            Long2ObjectMap.Entry<Resident> e = entries.next();
            Resident r = e.getValue();
            if (now - r.lastUsed > EVICT_AFTER_NANOS) {
                evicted.add(e.getLongKey());
                if (r.quadCount > 0) {
                    arena.release(r.start, r.quadCount);
                }
                releaseSlot(r.slot);
                meshesEvicted++;
                entries.remove();
                selectionDirty = true;
            }
        }
        for (int i = 0, n = evicted.size(); i < n; i++) {
            unlinkNeighbors(evicted.getLong(i));
        }
    }

    /**
     * This frame's colour budget. With a large backlog it takes the frame time the previous frame
     * left over besides building colours, between {@link #LOOKS_BUDGET_NANOS} and
     * {@link #LOOKS_FRAME_NANOS}.
     */
    private long looksBudget(long frameStart) {
        // Time since the previous frame, 0 on the first call, which then gets the base budget.
        long interval = lastFrameStart == 0 ? 0 : frameStart - lastFrameStart;
        lastFrameStart = frameStart;
        int waiting = world.blockStates().size() - colors.count();
        if (waiting > LOOKS_BACKLOG && interval > 0) {
            long rest = interval - lastLooksNanos;
            // With a backlog the budget fills a 16.67 ms frame: 10 ms frames of which 3 ms built
            // colours leave 7 ms, giving 9.67 ms. A 20 ms frame gives a negative rest and falls
            // back to 3 ms.
            return Math.max(LOOKS_BUDGET_NANOS, Math.min(LOOKS_FRAME_NANOS, LOOKS_FRAME_NANOS - rest));
        }
        return LOOKS_BUDGET_NANOS;
    }

    /** Builds material colours and biome tints within the budget and uploads what changed. */
    private void uploadColors(class_310 mc, class_638 level, long budget) {
        class_1087 missing = mc.method_1554().method_4744();
        // The first call only records the model set and level; later changes also mark every
        // resident section stale.
        if (missing != missingModel || level != colorLevel) {
            if (missingModel != null) {
                /* A reloaded model set or a new level invalidates all colours and meshes. */
                stale.addAll(resident.keySet());
                selectionDirty = true;
            }
            missingModel = missing;
            colorLevel = level;
            colors.reset();
            tints.reset();
        }
        class_2378<class_1959> biomes = level.method_30349().method_30530(class_7924.field_41236);
        class_1959 plains = biomes.method_29107(class_1972.field_9451);
        // If the registry has no biome at all, nothing is built or uploaded this frame.
        if (plains == null) {
            /* Fall back to the first registered biome. */
            plains = biomes.method_10220().findFirst().orElse(null);
            if (plains == null) {
                return;
            }
        }
        int waiting = world.blockStates().size() - colors.count();
        // The backlog's start and size are recorded once, for the log line when it clears.
        if (waiting > LOOKS_BACKLOG && looksBacklogStart == 0) {
            looksBacklogStart = System.nanoTime();
            looksBacklog = waiting;
        }
        long looksStart = System.nanoTime();
        // Returns the first material index whose colour changed, negative when none did.
        int first = colors.update(world.blockStates(), world.materials(), tints, plains, budget);
        lastLooksNanos = System.nanoTime() - looksStart;
        // The backlog is over once every block state has a colour.
        if (looksBacklogStart != 0 && colors.count() == world.blockStates().size()) {
            if (RenderSettings.performanceLogs()) {
            Farfield.LOG.info("LOD looks: {} built in {} ms", looksBacklog,
                    (System.nanoTime() - looksBacklogStart) / 1_000_000);
            }
            looksBacklogStart = 0;
        }
        if (!provisional.isEmpty() && colors.count() == world.blockStates().size()) {
            /* Every colour is built now, so meshes built with unfinished colours are re-meshed. */
            stale.addAll(provisional);
            provisional.clear();
            selectionDirty = true;
        }
        // Colours from first up to count are re-sent. The grow keeps only the bytes below first,
        // since the rest is uploaded right after.
        if (first >= 0) {
            int stride = MaterialColors.STRIDE;
            int end = colors.count();
            long needed = (long) end * stride * 4L;
            if (needed > colorBuffer.size()) {
                colorBuffer.grow(Math.max(needed, colorBuffer.size() * 2L), (long) first * stride * 4L);
            }
            colorBuffer.upload((long) first * stride * 4L,
                    Arrays.copyOfRange(colors.colors(), first * stride, end * stride));
        }
        // The atlas texture id used in draw; 0 makes use send a texture end of 0.
        atlas = faceTextures.upload();
        // Tints are sent as one whole table, only when update reports a change.
        if (tints.update(world.biomes(), biomes, plains)) {
            long needed = tints.length() * 4L;
            if (needed > biomeBuffer.size()) {
                biomeBuffer.grow(Math.max(needed, biomeBuffer.size() * 2L), 0);
            }
            biomeBuffer.upload(0, Arrays.copyOf(tints.table(), tints.length()));
        }
    }

    private void updateFrustum(Matrix4f modelView, Matrix4f projection) {
        float m11 = Math.abs(projection.m11());
        float m00 = Math.abs(projection.m00());
        // The culling FOV is 10 % wider than the projection's. For example m11 = 1.428 gives 2 *
        // atan(0.7) ≈ 70 degrees, widened to about 77.
        float fovY = (float) (2.0 * Math.atan(1.0f / m11)) * 1.1f;
        // Aspect is m11 / m00. modelView is the view rotation only, so the frustum works in
        // camera-relative coordinates, as inView and visibleFaces assume.
        cullMatrix.setPerspective(fovY, m11 / m00, 1.0f, 8192.0f);
        cullMatrix.mul(modelView);
        frustum.set(cullMatrix);
    }

    private float centerDistanceSq(long key, class_243 cam) {
        // Float precision is enough here, since the value only orders translucent draws.
        int size = 32 << drawLevel(key);
        float x = (float) (LodKey.x(key) * (double) size + size * 0.5 - cam.field_1352);
        float y = (float) (LodKey.y(key) * (double) size + size * 0.5 - cam.field_1351);
        float z = (float) (LodKey.z(key) * (double) size + size * 0.5 - cam.field_1350);
        return x * x + y * y + z * z;
    }

    /** Distance from the camera to the section's nearest point, zero inside it. */
    private static double nearestDistance(long key, class_243 cam) {
        // For example a 32-block section at x 0 to 32 with the camera at x = 40 gives dx = 8;
        // inside the box each term is 0.
        int size = 32 << drawLevel(key);
        double x = LodKey.x(key) * (double) size;
        double y = LodKey.y(key) * (double) size;
        double z = LodKey.z(key) * (double) size;
        double dx = Math.max(0, Math.max(x - cam.field_1352, cam.field_1352 - (x + size)));
        double dy = Math.max(0, Math.max(y - cam.field_1351, cam.field_1351 - (y + size)));
        double dz = Math.max(0, Math.max(z - cam.field_1350, cam.field_1350 - (z + size)));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private boolean inView(long key, class_243 cam) {
        // The box is shifted by the camera position to match the camera-relative frustum.
        int size = 32 << drawLevel(key);
        float x = (float) (LodKey.x(key) * (double) size - cam.field_1352);
        float y = (float) (LodKey.y(key) * (double) size - cam.field_1351);
        float z = (float) (LodKey.z(key) * (double) size - cam.field_1350);
        return frustum.testAab(x, y, z, x + size, y + size, z + size);
    }

    /** The face directions to draw for a section in the frustum, 0 outside it. */
    private int visibleFaces(long key, class_243 cam) {
        int size = 32 << drawLevel(key);
        float x = (float) (LodKey.x(key) * (double) size - cam.field_1352);
        float y = (float) (LodKey.y(key) * (double) size - cam.field_1351);
        float z = (float) (LodKey.z(key) * (double) size - cam.field_1350);
        if (!frustum.testAab(x, y, z, x + size, y + size, z + size)) {
            return 0;
        }
        // Bit d of the mask picks direction group d in addCommands.
        return FaceDirections.front(x, y, z, size);
    }

    /** Whether the game itself draws every section this LOD section covers, so it can be left out. */
    private boolean gameDrawsAll(long key, class_243 cam, int renderDistance) {
        int level = drawLevel(key);
        // Only levels 0 and 1 can be handed off, and only once a grid exists.
        if (level > 1 || gridWidth <= 0) {
            return false;
        }
        // A level-0 section covers 2 game sections per axis and a level-1 section 4, so all 8 or
        // 64 must pass. For example level 0, x = 5 covers sections 10 and 11.
        int chunks = 2 << level;
        int sx0 = LodKey.x(key) * chunks;
        int sy0 = LodKey.y(key) * chunks;
        int sz0 = LodKey.z(key) * chunks;
        int camX = (int) Math.floor(cam.field_1352);
        int camY = (int) Math.floor(cam.field_1351);
        int camZ = (int) Math.floor(cam.field_1350);
        for (int sy = sy0; sy < sy0 + chunks; sy++) {
            for (int sz = sz0; sz < sz0 + chunks; sz++) {
                for (int sx = sx0; sx < sx0 + chunks; sx++) {
                    int gx = sx - gridMinX;
                    int gy = sy - gridMinY;
                    int gz = sz - gridMinZ;
                    // A covered section outside the grid, not drawn, or beyond the render distance
                    // keeps the LOD section.
                    if (gx < 0 || gy < 0 || gz < 0 || gx >= gridWidth || gz >= gridWidth || gy >= gridHeight) {
                        return false;
                    }
                    int bit = (gz * gridWidth + gx) * gridHeight + gy;
                    if ((drawnBits[bit >> 5] >>> (bit & 31) & 1) == 0) {
                        return false;
                    }
                    if (sodiumRule) {
                        /* Sodium's render-distance test: cylindrical horizontally, bounded vertically. */
                        double d = renderDistance * 16 - 1;
                        double nx = nearest(sx * 16 - camX, cam.field_1352 - camX);
                        double ny = nearest(sy * 16 - camY, cam.field_1351 - camY);
                        double nz = nearest(sz * 16 - camZ, cam.field_1350 - camZ);
                        if (nx * nx + nz * nz >= d * d || Math.abs(ny) >= d) {
                            return false;
                        }
                    } else {
                        /* Vanilla's distance test in sections. */
                        if (Math.abs(sy - (camY >> 4)) > renderDistance) {
                            return false;
                        }
                        // For example render distance 12, a section 13 columns off in x and level
                        // in z gives cx = 12, cz = 0, and 144 ≥ 144 fails the test.
                        int cx = Math.max(0, Math.abs(sx - (camX >> 4)) - 1);
                        int cz = Math.max(0, Math.abs(sz - (camZ >> 4)) - 1);
                        int far = Math.max(cx, cz);
                        int near = Math.min(cx, cz);
                        if (near * near + far * far >= renderDistance * renderDistance) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /** Distance along one axis from the camera to a section's span widened by one block, zero inside it. */
    private static double nearest(int offset, double cameraFrac) {
        // The span is offset - 1 to offset + 17, relative to the camera's block. For example
        // offset 32 with fraction 0.5 gives 31 - 0.5 = 30.5, and offset -20 gives -3 - 0.5 = -3.5;
        // inside the span the result is -cameraFrac.
        int lo = offset - 1;
        int hi = offset + 17;
        return (lo > 0 ? lo : hi < 0 ? hi : 0) - cameraFrac;
    }

    /** Whether the section overlaps the game's section grid around the camera. */
    private boolean nearGame(long key) {
        int size = 32 << drawLevel(key);
        // Long arithmetic keeps far coordinates from overflowing; the test is a box overlap in
        // blocks against the grid.
        long x = (long) LodKey.x(key) * size;
        long y = (long) LodKey.y(key) * size;
        long z = (long) LodKey.z(key) * size;
        return x < (gridMinX + gridWidth) * 16L && x + size > gridMinX * 16L
                && y < (gridMinY + gridHeight) * 16L && y + size > gridMinY * 16L
                && z < (gridMinZ + gridWidth) * 16L && z + size > gridMinZ * 16L;
    }

    /**
     * Emits draw commands for one list, covering only the face directions in {@code faces} and
     * merging adjacent group ranges into one command.
     */
    private void addCommands(Resident r, int list, int faces) {
        // Translucent lists read groups 6 to 11; the others read groups 0 to 5.
        int first = list == TRANSLUCENT ? GROUPS / 2 : 0;
        int runStart = r.groups[first];
        int runEnd = runStart;
        for (int d = 0; d < 6; d++) {
            int start = r.groups[first + d];
            int end = r.groups[first + d + 1];
            // Skips directions not facing the camera and empty groups.
            if ((faces & 1 << d) == 0 || start == end) {
                continue;
            }
            // Adjacent groups share a boundary and merge. A gap, from a skipped non-empty group,
            // flushes the run; the first flush may be the empty starting run, which addCommand
            // drops.
            if (start != runEnd) {
                addCommand(list, runStart, runEnd, r.slot);
                runStart = start;
            }
            runEnd = end;
        }
        addCommand(list, runStart, runEnd, r.slot);
    }

    /** Emits a draw for the quad range {@code [start, end)} through the shared index buffer. */
    private void addCommand(int list, int start, int end, int slot) {
        // Empty ranges emit nothing.
        if (end == start) {
            return;
        }

        /* The index buffer covers INDEXED_QUADS quads; longer ranges are split. */
        while (end - start > INDEXED_QUADS) {
            addCommand(list, start, start + INDEXED_QUADS, slot);
            start += INDEXED_QUADS;
        }
        IntBuffer out = commands[list];
        if (out.remaining() < COMMAND_INTS) {
            out = MemoryUtil.memRealloc(out, out.capacity() * 2);
            commands[list] = out;
        }
        // Six indices per quad, one instance, first index 0. baseVertex start * 4 moves the shared
        // index pattern to the range's first quad, and the section's slot goes in baseInstance.
        out.put((end - start) * 6).put(1).put(0).put(start * 4).put(slot);
        // Counted per quad actually sent, including split pieces.
        quadsSubmitted += end - start;
        draws[list]++;
    }

    /** Turns on the game's lightmap and returns its texture. */
    private static int lightmap(class_310 mc) {
        mc.field_1773.method_22974().method_3316();
        return RenderSystem.getShaderTexture(2);
    }

    /** Adds the pass timings of every timer slot whose results are available. */
    private void readGpuTimers() {
        // Reads a slot only while it is pending and its last stamp is available, so a read never
        // waits on the GPU.
        for (int slot = 0; slot < TIMER_SLOTS; slot++) {
            int base = slot * TIMESTAMPS;
            if (!timerPending[slot] || glGetQueryObjecti(timerQueries[base + TIMESTAMPS - 1],
                    GL_QUERY_RESULT_AVAILABLE) == 0) {
                continue;
            }
            // Pass times are differences of consecutive stamps: 100, 150, 400, 420, 500 give 50,
            // 250, 20 and 80.
            long previous = glGetQueryObjectui64(timerQueries[base], GL_QUERY_RESULT);
            for (int i = 1; i < TIMESTAMPS; i++) {
                long t = glGetQueryObjectui64(timerQueries[base + i], GL_QUERY_RESULT);
                gpuPassNanos[i - 1] += t - previous;
                previous = t;
            }
            gpuFrames++;
            timerPending[slot] = false;
        }
    }

    /** Binds a shader and sets its uniforms for this frame. */
    private void use(Shader s, class_243 cam, class_310 mc, boolean translucent) {
        // The camera goes to the shader as an integer block plus a fraction, so far-off positions
        // keep their precision in floats.
        int blockX = (int) Math.floor(cam.field_1352);
        int blockY = (int) Math.floor(cam.field_1351);
        int blockZ = (int) Math.floor(cam.field_1350);
        float[] fogColor = RenderSystem.getShaderFogColor();
        GlStateManager._glUseProgram(s.program.id());
        glUniformMatrix4fv(s.viewProj, false, viewProj.get(matrix));
        glUniform3i(s.cameraBlock, blockX, blockY, blockZ);
        glUniform3f(s.cameraFrac, (float) (cam.field_1352 - blockX), (float) (cam.field_1351 - blockY),
                (float) (cam.field_1350 - blockZ));
        glUniform2f(s.depthRange, 8.0f, 8192.0f);
        glUniform1i(s.renderDistance, mc.field_1690.method_38521());
        glUniform3i(s.gridMin, gridMinX, gridMinY, gridMinZ);
        glUniform2i(s.gridSize, gridWidth, gridHeight);
        glUniform1i(s.sodiumRule, sodiumRule ? 1 : 0);
        glUniform1i(s.lightmap, LIGHTMAP_UNIT);
        glUniform4f(s.fogColor, fogColor[0], fogColor[1], fogColor[2], 1.0f);

        /* The game's fog range when pushed or followed; otherwise the fog ends at MAX_DISTANCE. */
        if (pushedFog || followVanillaFog) {
            // A pushed or followed fog uses the game's current fog range; the cylindrical shape is
            // sent only when following.
            glUniform2f(s.fog, RenderSystem.getShaderFogStart(), RenderSystem.getShaderFogEnd());
            glUniform1i(s.fogCylinder, followVanillaFog
                    && RenderSystem.getShaderFogShape() == class_6854.field_36351 ? 1 : 0);
        } else {
            glUniform2f(s.fog, FOG_START, FOG_END);
            glUniform1i(s.fogCylinder, 0);
        }
        glUniform1i(s.translucent, translucent ? 1 : 0);
        glUniform1i(s.debugLevels, RenderSettings.debugLevels() ? 1 : 0);
        glUniform1i(s.biomeBlend, mc.field_1690.method_41805().method_41753());
        glUniform1i(s.atlas, ATLAS_UNIT);
        glUniform2f(s.atlasSize, faceTextures.width(), Math.max(1, faceTextures.height()));
        int textureDistance = RenderSettings.textureDistance();
        // Texturing ends at distance 0 without an atlas, never with an unlimited setting, and at
        // the setting's distance otherwise.
        glUniform1f(s.textureEnd, atlas == 0 ? 0 : textureDistance == Integer.MAX_VALUE ? Float.MAX_VALUE : textureDistance);
    }

    /** Uploads the frame's commands and draws the passes: depth pre-pass, opaque, plants, translucent. */
    private void draw(class_243 cam, Matrix4f modelView, Matrix4f projection, class_310 mc) {
        int solidDraws = draws[SOLID];
        int discardDraws = draws[DISCARD];
        int translucentDraws = draws[TRANSLUCENT];
        int plantDraws = draws[PLANTS];
        // The lists sit in the indirect buffer as solid, discard, translucent, plants. For example
        // 10 solid, 4 discard, 3 translucent and 2 plant commands put translucent at byte 280 and
        // plants at 340, 380 bytes in all.
        long opaqueBytes = (long) (solidDraws + discardDraws) * COMMAND_BYTES;
        long plantOffset = opaqueBytes + (long) translucentDraws * COMMAND_BYTES;
        long bytes = plantOffset + (long) plantDraws * COMMAND_BYTES;
        if (bytes > indirect.size()) {
            indirect.grow(Math.max(bytes, indirect.size() * 2), 0);
        }
        long offset = 0;
        for (IntBuffer list : commands) {
            // flip turns each written list into a readable range; the offset advances by the ints
            // written.
            list.flip();
            indirect.upload(offset, list);
            offset += list.remaining() * 4L;
        }
        viewProj.set(projection).mul(modelView);

        /* A slot still awaiting its results is skipped rather than waited on. */
        int slot = timerSlot;
        // Timing is skipped this frame if the current slot's earlier stamps are still unread.
        boolean timed = !timerPending[slot];
        if (timed) {
            glQueryCounter(timerQueries[slot * TIMESTAMPS], GL_TIMESTAMP);
        }
        // The atlas and lightmap go on units 10 and 11, then the previously active unit is
        // restored.
        int previousUnit = GlStateManager._getActiveTexture();
        GlStateManager._activeTexture(GL_TEXTURE0 + ATLAS_UNIT);
        GlStateManager._bindTexture(atlas);
        GlStateManager._activeTexture(GL_TEXTURE0 + LIGHTMAP_UNIT);
        GlStateManager._bindTexture(lightmap(mc));
        GlStateManager._activeTexture(previousUnit);
        GlStateManager._glBindVertexArray(vao);
        // Storage buffer bindings the shaders read: quads, section records, colours, biome tints,
        // occupancy, drawn sections, neighbour slots and biome columns.
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, quads.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, sectionInfo.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, colorBuffer.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, biomeBuffer.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 4, occupancy.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 6, neighborSlots.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 5, drawnSections.id());
        glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 7, biomeColumns.id());
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirect.id());
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        boolean prepass = RenderSettings.depthPrepass();
        Shader shaded = prepass ? earlyZ : plain;
        int opaqueDraws = solidDraws + discardDraws;
        // The pre-pass writes only depth: solid commands with the depthSolid variant, then discard
        // commands from their byte offset with depthOnly.
        if (prepass && opaqueDraws > 0) {
            /* Depth-only pre-pass; the shaded pass then draws with an equal depth test. */
            RenderSystem.colorMask(false, false, false, false);
            if (solidDraws > 0) {
                use(depthSolid, cam, mc, false);
                glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, 0, solidDraws, 0);
            }
            if (discardDraws > 0) {
                use(depthOnly, cam, mc, false);
                glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, (long) solidDraws * COMMAND_BYTES,
                        discardDraws, 0);
            }
            RenderSystem.colorMask(true, true, true, true);
        }
        if (timed) {
            glQueryCounter(timerQueries[slot * TIMESTAMPS + 1], GL_TIMESTAMP);
        }
        // One call covers the solid and discard commands, which sit together at the start of the
        // buffer.
        if (opaqueDraws > 0) {
            use(shaded, cam, mc, false);
            if (prepass) {
                // After a pre-pass, only fragments at the stored depth are shaded and depth is not
                // written again.
                RenderSystem.depthFunc(GL_EQUAL);
                RenderSystem.depthMask(false);
            }
            glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, 0, opaqueDraws, 0);
            RenderSystem.depthFunc(GL_LEQUAL);
            RenderSystem.depthMask(true);
        }
        if (timed) {
            glQueryCounter(timerQueries[slot * TIMESTAMPS + 2], GL_TIMESTAMP);
        }
        if (plantDraws > 0) {
            use(plants, cam, mc, false);
            glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, plantOffset, plantDraws, 0);
        }
        if (timed) {
            glQueryCounter(timerQueries[slot * TIMESTAMPS + 3], GL_TIMESTAMP);
        }
        // Translucent sections come in far-to-near order; blending is on and depth writes off, so
        // they don't hide each other.
        if (translucentDraws > 0) {
            use(shaded, cam, mc, true);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GL_ONE_MINUS_SRC_ALPHA);
            RenderSystem.depthMask(false);
            glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT, opaqueBytes, translucentDraws, 0);
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }
        if (timed) {
            // The last stamp marks the slot pending for readGpuTimers, and the next frame moves to
            // the next slot.
            glQueryCounter(timerQueries[slot * TIMESTAMPS + 4], GL_TIMESTAMP);
            timerPending[slot] = true;
            timerSlot = (slot + 1) % TIMER_SLOTS;
        }
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, 0);
        GlStateManager._glBindVertexArray(0);
        class_286.method_43436();
        GlStateManager._glUseProgram(0);

        /* Clears depth so the game's own terrain draws over the LOD terrain. */
        RenderSystem.clear(GL_DEPTH_BUFFER_BIT, class_310.field_1703);
    }

    private static final class Shader {
        /**
         * Holds one program and the locations of every uniform use sets, looked up once when the
         * shader is built.
         */
        final GlProgram program;
        final int viewProj;
        final int cameraBlock;
        final int cameraFrac;
        final int depthRange;
        final int renderDistance;
        final int gridMin;
        final int gridSize;
        final int sodiumRule;
        final int lightmap;
        final int fogColor;
        final int fog;
        final int fogCylinder;
        final int translucent;
        final int debugLevels;
        final int biomeBlend;
        final int atlas;
        final int atlasSize;
        final int textureEnd;

        Shader(String defines) {
            program = new GlProgram("lod.vert", "lod.frag", defines);
            viewProj = program.uniform("u_viewProj");
            cameraBlock = program.uniform("u_cameraBlock");
            cameraFrac = program.uniform("u_cameraFrac");
            depthRange = program.uniform("u_depthRange");
            renderDistance = program.uniform("u_renderDistance");
            gridMin = program.uniform("u_gridMin");
            gridSize = program.uniform("u_gridSize");
            sodiumRule = program.uniform("u_sodiumRule");
            lightmap = program.uniform("u_lightmap");
            fogColor = program.uniform("u_fogColor");
            fog = program.uniform("u_fog");
            fogCylinder = program.uniform("u_fogCylinder");
            translucent = program.uniform("u_translucent");
            debugLevels = program.uniform("u_debugLevels");
            biomeBlend = program.uniform("u_biomeBlend");
            atlas = program.uniform("u_atlas");
            atlasSize = program.uniform("u_atlasSize");
            textureEnd = program.uniform("u_textureEnd");
        }
    }

    private static final class Resident {
        /**
         * Index into every per-slot GPU record; fixed for the resident's lifetime and released on
         * eviction.
         */
        final int slot;
        /**
         * Arena position of the quads in quad units; meaningful only while quadCount > 0.
         */
        long start;
        int quadCount;
        int opaqueCount;
        /**
         * Start offsets of the 13 groups plus the total, relative to start.
         */
        int[] groups = new int[GROUPS + 1];
        boolean cutout;
        int maxMaterial = -1;
        boolean occluders;
        /**
         * Stamped by selection and upload; both eviction paths compare against it.
         */
        long lastUsed;

        Resident(int slot) {
            this.slot = slot;
        }
    }

    /**
     * Everything a worker produces for one key. occupancy is null for empty meshes; biomeColumns
     * is null only for results without a section.
     */
    private record MeshResult(int generation, long key, long[] quads, int[] groups, boolean cutout,
                             boolean provisional, int[] occupancy, int[] biomeColumns, int maxMaterial) {
    }

    /**
     * All-zero group offsets shared by every empty result.
     */
    private static final int[] NO_GROUPS = new int[GROUPS + 1];
}
