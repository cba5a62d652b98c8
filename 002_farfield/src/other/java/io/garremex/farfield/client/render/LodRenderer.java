package io.garremex.farfield.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.client.LodWorldProvider;
import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.mesh.BinaryGreedyMesher;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.core.mesh.MeshBuffer;
import io.garremex.farfield.core.mesh.Quad;
import io.garremex.farfield.core.select.LodSelector;
import io.garremex.farfield.core.util.RangeAllocator;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.lod.RenderSettings;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;
import java.util.function.LongConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders the far LOD world with indirect multi-draw calls. Sections are meshed
 * on worker threads, uploaded into an offset-allocated quad buffer, and drawn
 * with one command per visible resident section, opaque first, then translucent.
 * Per-slot occupancy rows and 27-slot neighbor links are kept on the GPU for the
 * shader, along with material colors, biome tints and a face texture atlas.
 */
public final class LodRenderer {

    private static final LodRenderer INSTANCE = new LodRenderer();

    private static final double MAX_DISTANCE = 4096.0;
    /** Fog range for the LOD terrain. */
    private static final float FOG_START = (float) (MAX_DISTANCE * 0.6);
    private static final float FOG_END = (float) MAX_DISTANCE;

    /** Most mesh requests in flight at once. */
    private static final int MAX_IN_FLIGHT = 64;
    /** Quads uploaded per frame at most, so meshes arriving in bulk cannot stall one frame. */
    private static final long UPLOAD_BUDGET_QUADS = 1 << 20;
    /** Quad buffer size to start with, and the ceiling it may grow to. */
    private static final long INITIAL_QUADS = 1 << 23; // 64 MB
    private static final long MAX_QUADS = 1 << 27; // 1 GB
    /** Eight ints per slot: origin x, y, z, level, start, quad count, occluder flag, padding. */
    private static final int SECTION_BYTES = 32;
    /** Frames between full rescans of the drawn-section grid. */
    private static final int DRAWN_SECTIONS_EVERY = 8;
    /** Width of the outer ring of chunk columns rescanned every frame. */
    private static final int RING_CHUNKS = 3;
    /** Occupancy rows per slot, 32 by 32 ints. */
    private static final int OCCUPANCY_INTS = 32 * 32;
    /** Links to the 27 slots around a section, -1 to +1 on each axis. */
    private static final int NEIGHBOR_INTS = 27;
    /** Idle time before a section's quads are freed. */
    private static final long EVICT_AFTER_NANOS = 10_000_000_000L;
    /** Squared camera movement that triggers a new selection. */
    private static final double RESELECT_DISTANCE_SQ = 8 * 8;
    /** Longest time between selections. */
    private static final long RESELECT_NANOS = 1_000_000_000L;

    /** Existence cache states; 0 means not yet checked. */
    private static final byte EXISTS = 1;
    private static final byte ABSENT = 2;

    /** Timer query pairs that may be in flight. */
    private static final int TIMER_SLOTS = 4;

    /** Neighbor offsets per face direction. */
    private static final int[][] STEP = {
        {-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}
    };

    private boolean initialized;
    private boolean disabled;

    private GlProgram program;
    private GlBuffer quads;
    private GlBuffer sectionInfo;
    private GlBuffer colorBuffer;
    private GlBuffer biomeBuffer;
    private GlBuffer occupancy;
    private GlBuffer neighborSlots;
    /** Scratch for a section's own neighbor links. */
    private final int[] neighborScratch = new int[NEIGHBOR_INTS];
    private final int[] oneInt = new int[1];
    private final LongArrayList evicted = new LongArrayList();
    private GlBuffer drawnSections;
    private int[] drawnBits = new int[0];
    private int[] compiledBits = new int[0];
    private final BlockPos.MutableBlockPos sectionPos = new BlockPos.MutableBlockPos();
    private int gridMinX, gridMinY, gridMinZ;
    /**
     * -1 never matches a real width, so the first frame always remaps and does a full scan.
     */
    private int gridWidth = -1;
    private int gridHeight;
    private int uGridMin;
    private int uGridSize;
    private GlBuffer indirect;
    private int vao;

    private RangeAllocator arena;
    // Texture units for the atlas and the lightmap.
    private static final int ATLAS_UNIT = 10;
    private static final int LIGHTMAP_UNIT = 11;

    /** The material -> quad color samples, their atlas map, and the biome tints. */
    private final FaceTextures faceTextures = new FaceTextures();
    private final MaterialColors colors = new MaterialColors(faceTextures);
    /** The atlas the shader samples quad faces from; 0 until the first upload. */
    private int atlas;
    private final BiomeTints tints = new BiomeTints();
    private final IntPredicate tintedMaterials = colors::tinted;
    private BakedModel missingModel;
    private ClientLevel colorLevel;

    private int uViewProj;
    private int uCameraBlock;
    private int uCameraFrac;
    private int uDepthRange;
    private int uRenderDistance;
    private int uSodiumRule;
    private boolean sodiumRule;
    private int uLightmap;
    private int uFogColor;
    private int uFog;
    private int uTranslucent;
    private int uDebugLevels;
    private int uAtlas;
    private int uAtlasSize;
    private int uTextureEnd;

    /** GL timestamp queries timing the draw itself, for the perf line. */
    private final int[] timerQueries = new int[TIMER_SLOTS * 2];
    private final boolean[] timerPending = new boolean[TIMER_SLOTS];
    private int timerSlot;

    private LodWorld world;
    private final AtomicInteger generation = new AtomicInteger();

    private final LodSelector selector = new LodSelector(5, 4.0);

    /** Sections with buffer space; an entry with zero quads draws nothing. */
    private final Long2ObjectOpenHashMap<Resident> resident = new Long2ObjectOpenHashMap<>();
    private final LongOpenHashSet requested = new LongOpenHashSet();
    /** Resident sections to be meshed again. */
    private final LongOpenHashSet stale = new LongOpenHashSet();
    /** Cached section existence, by key. */
    private final Long2ByteOpenHashMap existence = new Long2ByteOpenHashMap();
    private final ConcurrentLinkedQueue<MeshResult> done = new ConcurrentLinkedQueue<>();
    /** Sections the store reported as rewritten. */
    private final ConcurrentLinkedQueue<Long> rewritten = new ConcurrentLinkedQueue<>();
    private final LongConsumer listener = rewritten::add;

    /**
     * Two daemon threads at minimum priority, so meshing never keeps the game from exiting.
     */
    private final ExecutorService meshers = Executors.newFixedThreadPool(2,
            r -> {
                var t = new Thread(r, "farfield-mesher");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    private final ThreadLocal<BinaryGreedyMesher> mesher = ThreadLocal.withInitial(BinaryGreedyMesher::new);
    private final ThreadLocal<MeshBuffer> meshBuffer = ThreadLocal.withInitial(MeshBuffer::new);
    /** Reusable neighbor border planes, one set per mesher thread. */
    private final ThreadLocal<int[][]> borderPlanes = ThreadLocal.withInitial(() -> new int[6][32]);

    /** Slots released by eviction, reused before the count grows. */
    private int[] freeSlots = new int[0];
    private int freeSlotCount;
    private int slotCount;

    private final LongArrayList drawList = new LongArrayList();
    private final LongConsumer drawSink = drawList::add;
    private final LongConsumer wantSink = this::request;
    private final LodSelector.Sections sections = new LodSelector.Sections() {
        @Override
        public boolean exists(long key) {
            return sectionExists(key);
        }

        @Override
        public boolean ready(long key) {
            // Every section the selector asks about is stamped, not only the drawn ones, so
            // sections it relies on are not evicted.
            Resident r = resident.get(key);
            if (r != null) r.lastUsed = selectionTime;
            return r != null;
        }
    };

    private boolean selectionDirty = true;
    private int maxFallbacks;
    /**
     * The tiny start makes the first applied detail always get logged.
     */
    private double loggedDetail = 1e-9;
    /** Last detail seen, applied once it holds steady. */
    private double pendingDetail = 1e-9;
    /** Time and camera position of the last selection. */
    private long selectionTime;
    private double selectedX, selectedY, selectedZ;

    private final FrustumIntersection frustum = new FrustumIntersection();
    private final Matrix4f cullMatrix = new Matrix4f();
    private final Matrix4f viewProj = new Matrix4f();
    private final float[] matrix = new float[16];

    /** Four ints per indirect draw command. */
    private IntBuffer commands = MemoryUtil.memAllocInt(4096);
    private IntBuffer translucentCommands = MemoryUtil.memAllocInt(4096);

    private long frame;
    private long frameNanos;
    private long timedFrames;
    private long gpuNanos;
    private long gpuFrames;
    private int selections;
    private int meshesUploaded;
    private int meshesEvicted;
    private long nextStats;

    /** A section's location in the arena; count zero means nothing to draw. */
    private static final class Resident {
        final int slot;
        long start;
        int quadCount;
        /** Quads before this index form the opaque batch; translucent quads trail. */
        int opaqueCount;
        /** Whether the slot's occupancy rows were uploaded. */
        boolean occluders;
        long lastUsed;

        Resident(int slot) {
            this.slot = slot;
        }
    }

    private record MeshResult(int generation, long key, long[] quads, int opaqueCount, int[] occupancy) {
    }

    private LodRenderer() {
    }

    /** Whether far terrain is being drawn at all. */
    public static boolean drawsBeyondVanilla() {
        var r = INSTANCE;
        return r.world != null && r.initialized && !r.disabled && RenderSettings.enabled();
    }

    /** Whether a class is present, without initializing it. */
    private static boolean classExists(String name) {
        try {
            // false means the probe does not run the class's static initializers. LinkageError is
            // caught as well, and counts as absent.
            Class.forName(name, false, LodRenderer.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static float fogStart() {
        return FOG_START;
    }

    public static float fogEnd() {
        return FOG_END;
    }

    /**
     * Draws the far terrain with the world's own camera matrices.
     *
     * @param camera       the world camera.
     * @param viewRotation the world view rotation matrix.
     * @param projection   the world projection matrix.
     */
    public static void render(Camera camera, Matrix4f viewRotation, Matrix4f projection) {
        INSTANCE.renderFrame(camera, viewRotation, projection);
    }

    private boolean init() {
        if (initialized) return !disabled;
        // Set before any check, so a failed setup is not tried again each frame.
        initialized = true;

        var caps = GL.getCapabilities();
        if (!caps.OpenGL46) {
            disabled = true;
            Farfield.LOG.warn("LOD rendering disabled: OpenGL 4.6 is not available ({})",
                    GL46C.glGetString(GL46C.GL_VERSION));
            return false;
        }

        try {
            program = new GlProgram("lod.vert", "lod.frag");
        } catch (RuntimeException e) {
            disabled = true;
            Farfield.LOG.error("LOD rendering disabled: shader setup failed", e);
            return false;
        }
        uViewProj = program.uniform("u_viewProj");
        uCameraBlock = program.uniform("u_cameraBlock");
        uCameraFrac = program.uniform("u_cameraFrac");
        uDepthRange = program.uniform("u_depthRange");
        uRenderDistance = program.uniform("u_renderDistance");
        uGridMin = program.uniform("u_gridMin");
        uGridSize = program.uniform("u_gridSize");
        uSodiumRule = program.uniform("u_sodiumRule");
        sodiumRule = classExists("net.caffeinemc.mods.sodium.client.SodiumClientMod")
                || classExists("org.embeddedt.embeddium.impl.Embeddium")
                || classExists("me.jellysquid.mods.sodium.client.SodiumClientMod");
        Farfield.LOG.info("LOD hand-off follows the {} section rule", sodiumRule ? "Sodium" : "vanilla");
        uLightmap = program.uniform("u_lightmap");
        uFogColor = program.uniform("u_fogColor");
        uFog = program.uniform("u_fog");
        uTranslucent = program.uniform("u_translucent");
        uDebugLevels = program.uniform("u_debugLevels");
        uAtlas = program.uniform("u_atlas");
        uAtlasSize = program.uniform("u_atlasSize");
        uTextureEnd = program.uniform("u_textureEnd");

        GL46C.glGenQueries(timerQueries);
        quads = new GlBuffer(INITIAL_QUADS * 8);
        arena = new RangeAllocator(INITIAL_QUADS);
        // 131072 bytes hold 4096 slots of 32 bytes.
        sectionInfo = new GlBuffer(131072L);
        colorBuffer = new GlBuffer(311296L);
        biomeBuffer = new GlBuffer(8192L);
        // 4 MB holds occupancy rows for 1024 slots.
        occupancy = new GlBuffer(4194304L);
        // 110592 bytes hold 1024 slots of 27 ints.
        neighborSlots = new GlBuffer(110592L);
        // 16384 bytes hold 131072 bits of the drawn-section grid.
        drawnSections = new GlBuffer(16384L);
        // 16384 bytes hold 1024 commands of 16 bytes.
        indirect = new GlBuffer(16384L);
        vao = GL46C.glCreateVertexArrays();

        Farfield.LOG.info("LOD renderer ready on {}, OpenGL {} ({} MB of quads to start)",
                GL46C.glGetString(GL46C.GL_RENDERER), GL46C.glGetString(GL46C.GL_VERSION),
                INITIAL_QUADS * 8 >> 20);
        return true;
    }

    private void renderFrame(Camera camera, Matrix4f viewRotation, Matrix4f projection) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || !RenderSettings.enabled() || !init()) return;

        // Resolved every frame, so a changed store is picked up at once.
        var current = LodWorldProvider.current(mc, level);
        // Compared by identity, so any new store object resets all state.
        if (current != world) switchWorld(current);
        if (world == null) return;

        long frameStart = System.nanoTime();
        frame++;
        readGpuTimers();

        applyRewrites();
        uploadMeshes();
        uploadColors(mc, level);
        updateDrawnSections(mc, level, camera);

        Vec3 cam = camera.getPosition();
        double dx = cam.x - selectedX, dy = cam.y - selectedY, dz = cam.z - selectedZ;

        // Detail is updated before the reselect test, so a detail change is selected this same
        // frame.
        updateDetail(mc, projection);
        // A new selection happens when marked dirty, after moving more than 8 blocks, or after one
        // second.
        if (selectionDirty || dx * dx + dy * dy + dz * dz > RESELECT_DISTANCE_SQ
                || frameStart - selectionTime > RESELECT_NANOS) {
            select(level, cam, frameStart);
        }
        updateFrustum(viewRotation, projection);

        commands.clear();
        translucentCommands.clear();
        int count = 0;
        int opaqueDraws = 0, translucentDraws = 0;
        for (int i = 0, n = drawList.size(); i < n; i++) {
            long key = drawList.getLong(i);
            Resident r = resident.get(key);
            // Sections evicted since the selection, empty sections and those outside the frustum
            // get no command.
            if (r == null || r.quadCount == 0 || !visible(key, cam)) continue;
            count++;
            if (r.opaqueCount > 0) {
                if (commands.remaining() < 4) commands = MemoryUtil.memRealloc(commands, commands.capacity() * 2);
                // Indirect command layout: vertex count (6 per quad, two triangles), instance
                // count 1, first vertex, and base instance set to the slot so the shader can find
                // the section.
                commands.put(r.opaqueCount * 6).put(1).put(0).put(r.slot);
                opaqueDraws++;
            }
            int translucent = r.quadCount - r.opaqueCount;
            if (translucent > 0) {
                if (translucentCommands.remaining() < 4) translucentCommands = MemoryUtil.memRealloc(translucentCommands, translucentCommands.capacity() * 2);
                // first is relative to the section: translucent quads start after its opaque ones.
                translucentCommands.put(translucent * 6).put(1).put(r.opaqueCount * 6).put(r.slot);
                translucentDraws++;
            }
        }

        // Eviction runs after this frame's commands are built. Freed slots and quad ranges are
        // only reused by uploads in a later frame, so the draw below still reads intact data.
        if (frame % 60 == 0) evictUnused(frameStart);

        // With nothing drawn, no state is touched and the depth buffer is not cleared.
        if (count > 0) draw(opaqueDraws, translucentDraws, cam, viewRotation, projection, mc);

        frameNanos += System.nanoTime() - frameStart;
        timedFrames++;
        if (frameStart > nextStats) logStats(count);
    }

    /** Rewrites the vanilla-presence bitset of the square around the camera. */
    private void updateDrawnSections(Minecraft mc, ClientLevel level, Camera camera) {
        // One chunk of margin beyond the render distance, so the grid covers every section vanilla
        // may have compiled.
        int rd = mc.options.getEffectiveRenderDistance() + 1;
        BlockPos cam = camera.getBlockPosition();
        int minX = (cam.getX() >> 4) - rd;
        int minZ = (cam.getZ() >> 4) - rd;
        int minY = level.getMinSection();
        int width = rd * 2 + 1, height = level.getSectionsCount();
        // With frame counted from 1, the first frame is a full scan, and after that every eighth
        // frame.
        boolean full = frame % DRAWN_SECTIONS_EVERY == 1;
        if (minX != gridMinX || minZ != gridMinZ || minY != gridMinY || width != gridWidth || height != gridHeight) {
            remapCompiled(minX, minY, minZ, width, height);
            full = true;
        }

        // Bit index is (z * width + x) * height + y. For example, width 27 and height 24 give
        // 17496 bits, rounded up to 547 ints.
        int bits = gridWidth * gridWidth * gridHeight;
        int ints = (bits + 31) >> 5;
        int ring = rd - RING_CHUNKS;
        LevelRenderer renderer = mc.levelRenderer;
        for (int z = 0; z < gridWidth; z++) {
            for (int x = 0; x < gridWidth; x++) {
                // Between full scans, only columns whose Chebyshev distance from the centre column
                // is at least rd - RING_CHUNKS are rescanned. With rd 13 that is 10, so in the
                // 27-wide grid only the outer three rings of columns are refreshed each frame.
                if (!full && Math.max(Math.abs(x - rd), Math.abs(z - rd)) < ring) continue;
                int column = (z * gridWidth + x) * gridHeight;
                for (int y = 0; y < gridHeight; y++) {
                    sectionPos.set((gridMinX + x) << 4, (gridMinY + y) << 4, (gridMinZ + z) << 4);
                    int bit = column + y, mask = 1 << (bit & 31);
                    boolean compiled = renderer.isSectionCompiled(sectionPos);
                    boolean before = (compiledBits[bit >> 5] & mask) != 0;
                    // A section counts as drawn by vanilla only when it is compiled on this scan
                    // and was already compiled on the previous scan of its column. A section that
                    // has just compiled keeps the LOD visible under it for one more scan.
                    if (compiled && before) drawnBits[bit >> 5] |= mask; else drawnBits[bit >> 5] &= ~mask;
                    if (compiled) compiledBits[bit >> 5] |= mask; else compiledBits[bit >> 5] &= ~mask;
                }
            }
        }

        long needed = (long) ints * 4;
        if (needed > drawnSections.size()) drawnSections.grow(Math.max(needed, drawnSections.size() * 2), 0);
        drawnSections.upload(0, Arrays.copyOf(drawnBits, ints));
    }

    private void remapCompiled(int minX, int minY, int minZ, int width, int height) {
        int[] compiled = new int[(width * width * height + 31) >> 5];
        // Old bits carry over only when the vertical extent is unchanged, since a different minY
        // or height shifts every y index.
        if (gridWidth > 0 && minY == gridMinY && height == gridHeight) {
            for (int z = 0; z < width; z++) {
                int oz = z + minZ - gridMinZ;
                if (oz < 0 || oz >= gridWidth) continue;
                for (int x = 0; x < width; x++) {
                    int ox = x + minX - gridMinX;
                    if (ox < 0 || ox >= gridWidth) continue;
                    int from = (oz * gridWidth + ox) * gridHeight, to = (z * width + x) * height;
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
        // Drawn bits start empty. A section is marked drawn again only after it has been seen
        // compiled twice in the new layout.
        drawnBits = new int[(width * width * height + 31) >> 5];
        gridMinX = minX;
        gridMinY = minY;
        gridMinZ = minZ;
        gridWidth = width;
        gridHeight = height;
    }

    /**
     * Sets the selector's detail from this window's real projection, so one
     * voxel size in pixels holds on any window size or field of view.
     */
    private void updateDetail(Minecraft mc, Matrix4f projection) {
        // Focal length in pixels: half the window height times m11. With height 1080 and m11 about
        // 1.428 (70 degrees), that is about 771.
        float focal = mc.getWindow().getHeight() * Math.abs(projection.m11()) / 2;
        if (!Float.isFinite(focal) || focal <= 0) return;
        // With voxelPixels 2, 771 / 64 gives a detail of about 12.0. The value never drops below
        // 1.
        double detail = Math.max(1.0, focal / (32.0F * RenderSettings.voxelPixels()));
        // Applied only once the value holds steady for a frame, and only past a
        // 2% change, so small jitter does not re-split and re-mesh the world.
        if (Math.abs(detail - pendingDetail) > pendingDetail * 0.02) {
            pendingDetail = detail;
            return;
        }
        // The second test keeps a steady but nearly equal value from causing a reselect.
        double current = selector.detail();
        if (Math.abs(detail - current) <= current * 0.02) return;
        selector.setDetail(detail);
        selectionDirty = true;
        if (Math.abs(detail - loggedDetail) > loggedDetail * 0.1) {
            loggedDetail = detail;
            Farfield.LOG.info("LOD detail: {} px per voxel, focal {} px (window height {}, projection m11 {}), sections split within {} section sizes",
                    RenderSettings.voxelPixels(), focal, mc.getWindow().getHeight(),
                    projection.m11(), String.format("%.1f", detail));
        }
    }

    /** Selects the drawn set around the camera and requests missing sections. */
    private void select(ClientLevel level, Vec3 cam, long now) {
        // selectionTime must be set before selector.select runs, because ready() stamps lastUsed
        // with it during the selection.
        selectionTime = now;
        selectedX = cam.x;
        selectedY = cam.y;
        selectedZ = cam.z;
        selectionDirty = false;
        selections++;
        drawList.clear();
        selector.select(cam.x, cam.y, cam.z,
                level.getMinBuildHeight(), level.getMaxBuildHeight(), MAX_DISTANCE,
                sections, drawSink, wantSink);
        maxFallbacks = Math.max(maxFallbacks, selector.fallbacks());
        // Sections in the draw list count as used.
        for (int i = 0, n = drawList.size(); i < n; i++) {
            Resident r = resident.get(drawList.getLong(i));
            if (r != null) r.lastUsed = now;
        }
    }

    private boolean sectionExists(long key) {
        byte known = existence.get(key);
        if (known != 0) return known == EXISTS;
        boolean exists;
        try {
            exists = world.exists(key);
        } catch (IOException e) {
            // A read error is cached as absent. It is checked again only after a store rewrite or
            // a world switch.
            exists = false;
        }
        existence.put(key, exists ? EXISTS : ABSENT);
        return exists;
    }

    private void logStats(int count) {
        nextStats = System.nanoTime() + 30_000_000_000L;
        Farfield.LOG.info("LOD renderer: {} sections drawn, {} resident, {} MB of {} MB quads used, {} meshing, {} meshes uploaded and {} freed, {} selections since last line; per frame {} us on the render thread and {} us on the GPU, over {} frames; detail {}; at most {} coarse fallbacks per selection",
                count, resident.size(), arena.used() * 8 >> 20, arena.capacity() * 8 >> 20,
                requested.size(), meshesUploaded, meshesEvicted, selections,
                frameNanos / 1000 / Math.max(1, timedFrames),
                gpuNanos / 1000 / Math.max(1, gpuFrames), timedFrames,
                String.format("%.1f", selector.detail()), maxFallbacks);
        maxFallbacks = 0;
        frameNanos = 0;
        timedFrames = 0;
        gpuNanos = 0;
        gpuFrames = 0;
        selections = 0;
        meshesUploaded = 0;
        meshesEvicted = 0;
    }

    /** Takes over a new store wholesale: old quads and queues mean nothing now. */
    private void switchWorld(LodWorld next) {
        if (world != null) world.removeListener(listener);

        generation.incrementAndGet(); // meshes already in flight belong to the old store

        var it = resident.values().iterator();
        while (it.hasNext()) {
            var r = it.next();
            // Ranges are released one by one. Slot numbering restarts below, and every reused slot
            // is rewritten before it is drawn.
            if (r.quadCount > 0) arena.release(r.start, r.quadCount);
        }
        resident.clear();
        requested.clear();
        stale.clear();
        existence.clear();
        drawList.clear();
        done.clear();
        rewritten.clear();
        colors.reset();
        tints.reset();
        freeSlotCount = 0;
        slotCount = 0;
        selectionDirty = true;

        world = next;
        if (world != null) {
            world.addListener(listener);
            Farfield.LOG.info("LOD renderer attached to a LOD store");
        }
    }

    private void request(long key) {
        // Duplicates and requests over the in-flight cap are dropped. The selector asks again on a
        // later selection.
        if (requested.size() >= MAX_IN_FLIGHT || !requested.add(key)) return;
        // The store and generation are captured when the job is submitted, so a job finishing
        // after a world switch is recognised as stale.
        LodWorld w = world;
        int gen = generation.get();
        meshers.execute(() -> {
            MeshResult result;
            try {
                LodSection section = w.read(key);
                // A missing or failed section still produces an empty result. It becomes resident
                // with zero quads, so the selector sees it as ready and stops requesting it.
                result = section == null ? new MeshResult(gen, key, new long[0], 0, null) : mesh(w, gen, key, section);
            } catch (IOException | RuntimeException e) {
                Farfield.LOG.debug("LOD mesh of {} failed", LodKey.toString(key), e);
                result = new MeshResult(gen, key, new long[0], 0, null);
            }
            done.add(result);
        });
    }

    /**
     * Meshes one section, reading its neighbors' borders only when it has
     * translucent materials.
     *
     * <p>The quads come back split, opaque first and translucent after, which is
     * what the draw split is built from.
     */
    private MeshResult mesh(LodWorld w, int gen, long key, LodSection section) throws IOException {
        var materials = w.materials();
        // Above level 0, materials of class 3 are meshed as class 1.
        var classes = LodKey.level(key) == 0 ? materials : (MaterialClassifier) m -> {
            int raw = materials.classOf(m);
            return raw == MaterialClassifier.PARTIAL ? MaterialClassifier.OPAQUE : raw;
        };
        // Neighbor borders are read only for sections with translucent materials.
        int[][] solid = hasTranslucent(section, classes) ? neighborSolid(w, key, classes) : null;
        MeshBuffer out = meshBuffer.get();
        mesher.get().mesh(section, classes, tintedMaterials, null, solid, out);
        long[] all = new long[out.total()];
        // Opaque quads fill from the front and translucent quads from the back, so the translucent
        // run ends up in reverse of the order the mesher produced it.
        int opaque = 0, back = all.length;
        for (int d = 0; d < 6; d++) {
            long[] quads = out.quads(d);
            int c = out.count(d);
            for (int i = 0; i < c; i++) {
                long q = quads[i];
                if (classes.classOf(Quad.material(q)) == MaterialClassifier.TRANSLUCENT) all[--back] = q;
                else all[opaque++] = q;
            }
        }
        int[] occupied = null;
        // Occupancy rows are kept only for meshes with quads. An empty mesh leaves occluders
        // false.
        if (all.length > 0) {
            occupied = new int[OCCUPANCY_INTS];
            mesher.get().copyOpaqueRows(occupied);
        }
        return new MeshResult(gen, key, all, opaque, occupied);
    }

    /** Whether any palette entry of the section is translucent. */
    private static boolean hasTranslucent(LodSection section, MaterialClassifier classes) {
        int n = section.paletteSize();
        for (int i = 0; i < n; i++) {
            if (classes.classOf(section.paletteEntry(i)) == MaterialClassifier.TRANSLUCENT) return true;
        }
        return false;
    }

    /**
     * Border opacity planes of the neighbors that exist, indexed by face; null
     * where a neighbor is absent or out of range.
     */
    private int[][] neighborSolid(LodWorld w, long key, MaterialClassifier classes)
            throws IOException {
        // Reused per thread. The returned planes stay valid only until this thread meshes again.
        int[][] planes = borderPlanes.get();
        int[][] result = new int[6][];
        int level = LodKey.level(key);
        for (int d = 0; d < 6; d++) {
            int y = LodKey.y(key) + STEP[d][1];
            // Keys hold y only within -2048 to 2047, so neighbors outside that range are skipped.
            if (y < LodKey.Y_MIN || y > LodKey.Y_MAX) continue;
            long neighbor = LodKey.pack(level, LodKey.x(key) + STEP[d][0], y, LodKey.z(key) + STEP[d][2]);
            LodSection section = w.exists(neighbor) ? w.read(neighbor) : null;
            if (section != null) result[d] = BinaryGreedyMesher.borderPlane(section, d, classes, true, planes[d]);
        }
        return result;
    }

    /**
     * Folds store writes into the render: rewritten resident sections and their
     * translucent neighbors are marked stale and re-meshed; stale sections no
     * longer resident are dropped.
     */
    private void applyRewrites() {
        Long key;
        while ((key = rewritten.poll()) != null) {
            // A section coming into existence changes the selection.
            if (existence.put((long) key, EXISTS) != EXISTS) selectionDirty = true;
            if (resident.containsKey((long) key)) stale.add((long) key);
            // Neighbors with translucent quads depend on this section's border.
            long k = key;
            for (int d = 0; d < 6; d++) {
                int y = LodKey.y(k) + STEP[d][1];
                if (y < LodKey.Y_MIN || y > LodKey.Y_MAX) continue;
                long neighbor = LodKey.pack(LodKey.level(k), LodKey.x(k) + STEP[d][0], y, LodKey.z(k) + STEP[d][2]);
                Resident r = resident.get(neighbor);
                // Only neighbors with translucent quads are re-meshed, since only those were
                // meshed against this section's border.
                if (r != null && r.quadCount > r.opaqueCount) stale.add(neighbor);
            }
        }
        // Re-queued within the same in-flight bound the rest of the work obeys.
        var it = stale.iterator();
        while (it.hasNext() && requested.size() < MAX_IN_FLIGHT) {
            long k = it.nextLong();
            if (!resident.containsKey(k)) {
                it.remove();
                continue;
            }
            // A section already in flight stays stale, because its pending mesh may predate the
            // rewrite. It is requested again once that mesh arrives.
            if (!requested.contains(k)) {
                it.remove();
                request(k);
            }
        }
    }

    private void uploadMeshes() {
        long budget = UPLOAD_BUDGET_QUADS;
        MeshResult m;
        // The budget is checked before each mesh, so one large mesh can overshoot it. A mesh
        // bigger than the whole budget still uploads.
        while (budget > 0 && (m = done.poll()) != null) {
            // Removed before the generation check, so stale results also free their place in the
            // in-flight count.
            requested.remove(m.key);
            if (m.generation != generation.get()) continue;

            Resident r = resident.get(m.key);
            if (r == null) {
                r = new Resident(allocateSlot());
                // Stamped now, so the new section survives until the next selection stamps it.
                r.lastUsed = System.nanoTime();
                resident.put(m.key, r);
                selectionDirty = true;
            } else if (r.quadCount > 0) {
                // The old range is released first, so the new mesh may reuse the same space.
                arena.release(r.start, r.quadCount);
            }

            r.quadCount = m.quads.length;
            r.opaqueCount = m.opaqueCount;
            r.occluders = m.occupancy != null;
            if (r.occluders) {
                // 1024 ints, or 4 KB per slot, at offset slot * 4096 bytes.
                long needed = (r.slot + 1L) * OCCUPANCY_INTS * 4;
                if (needed > occupancy.size()) {
                    occupancy.grow(Math.max(needed, occupancy.size() * 2), occupancy.size());
                }
                occupancy.upload((long) r.slot * OCCUPANCY_INTS * 4, m.occupancy);
            }
            meshesUploaded++;
            if (r.quadCount > 0) {
                long start = arena.allocate(r.quadCount);
                if (start < 0 && growArena(r.quadCount)) start = arena.allocate(r.quadCount);
                if (start < 0) {
                    // Out of quad memory even at the ceiling: the section draws
                    // nothing rather than overwriting another section's quads.
                    r.quadCount = 0;
                    r.opaqueCount = 0;
                } else {
                    r.start = start;
                    quads.upload(start * 8, m.quads, m.quads.length);
                    budget -= m.quads.length;
                }
            }
            // The slot record and links are written even when the mesh has no quads, so the slot
            // never keeps an older section's data.
            writeSection(m.key, r);
            linkNeighbors(m.key, r);
        }
    }

    private boolean growArena(long needed) {
        long capacity = arena.capacity();
        // Doubling or growing by the request, whichever is larger: 2^23 quads (64 MB) to 2^27 (1
        // GB) takes four doublings.
        long target = Math.max(capacity * 2, capacity + needed);
        if (target > MAX_QUADS) return false;
        quads.grow(target * 8, capacity * 8);
        arena.grow(target);
        Farfield.LOG.info("LOD quad buffer grown to {} MB", target * 8 >> 20);
        return true;
    }

    private int allocateSlot() {
        // Freed slots are reused last-in, first-out.
        if (freeSlotCount > 0) return freeSlots[--freeSlotCount];
        int slot = slotCount++;
        long needed = (long) slotCount * SECTION_BYTES;
        // Slots grow one at a time, so doubling once always covers the new one.
        if (needed > sectionInfo.size()) sectionInfo.grow(sectionInfo.size() * 2, sectionInfo.size());
        return slot;
    }

    private void releaseSlot(int slot) {
        if (freeSlots.length == freeSlotCount) freeSlots = Arrays.copyOf(freeSlots, Math.max(64, freeSlotCount * 2));
        freeSlots[freeSlotCount++] = slot;
    }

    private void writeSection(long key, Resident r) {
        int level = LodKey.level(key);
        // For example, at level 2 the size is 128 blocks, so x 3 has its origin at block 384.
        int size = 32 << level;
        // start is sent as an int, which holds because the arena never exceeds MAX_QUADS, 2^27.
        sectionInfo.upload(r.slot * (long) SECTION_BYTES, new int[] {
            LodKey.x(key) * size, LodKey.y(key) * size, LodKey.z(key) * size,
            level, (int) r.start, r.quadCount, r.occluders ? 1 : 0, 0
        });
    }

    /** Publishes this section's view of the 27 slots around it, -1 to +1 on each axis, and its link in theirs. */
    private void linkNeighbors(long key, Resident r) {
        long needed = (r.slot + 1L) * NEIGHBOR_INTS * 4;
        if (needed > neighborSlots.size()) {
            neighborSlots.grow(Math.max(needed, neighborSlots.size() * 2), neighborSlots.size());
        }
        int level = LodKey.level(key), x = LodKey.x(key), y = LodKey.y(key), z = LodKey.z(key);
        // i = (dx + 1) * 9 + (dy + 1) * 3 + (dz + 1).
        for (int i = 0; i < NEIGHBOR_INTS; i++) {
            neighborScratch[i] = 0;
            if (i == 13) continue;
            int ny = y + i / 3 % 3 - 1;
            if (ny < LodKey.Y_MIN || ny > LodKey.Y_MAX) continue;
            Resident n = resident.get(LodKey.pack(level, x + i / 9 - 1, ny, z + i % 3 - 1));
            if (n == null) continue;
            // Links hold slot + 1 so that 0 means no linked neighbor. Only neighbors with
            // occupancy rows are linked.
            if (n.occluders) neighborScratch[i] = n.slot + 1;
            // Tell the neighbor what sits in its mirrored slot.
            oneInt[0] = r.occluders ? r.slot + 1 : 0;
            // The mirrored index is 26 - i, the negated offset. For example, i 22 is dx +1, and
            // its mirror 4 is dx -1. The write also clears the entry when this section has no
            // occluders.
            neighborSlots.upload((n.slot * (long) NEIGHBOR_INTS + (NEIGHBOR_INTS - 1 - i)) * 4, oneInt);
        }
        // The whole 27-int block is written, which also clears links left over from a previous
        // owner of this slot.
        neighborSlots.upload((long) r.slot * NEIGHBOR_INTS * 4, neighborScratch);
    }

    /** Blanks the 26 neighbor links pointing at an evicted section; its own block needs nothing. */
    private void unlinkNeighbors(long key) {
        int level = LodKey.level(key);
        oneInt[0] = 0;
        for (int i = 0; i < NEIGHBOR_INTS; i++) {
            int ny = LodKey.y(key) + i / 3 % 3 - 1;
            if (i == 13 || ny < LodKey.Y_MIN || ny > LodKey.Y_MAX) continue;
            Resident n = resident.get(LodKey.pack(level, LodKey.x(key) + i / 9 - 1,
                    ny, LodKey.z(key) + i % 3 - 1));
            if (n != null) neighborSlots.upload((n.slot * (long) NEIGHBOR_INTS + (NEIGHBOR_INTS - 1 - i)) * 4, oneInt);
        }
    }

    private void evictUnused(long now) {
        evicted.clear();
        var it = resident.long2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            var e = it.next();
            var r = e.getValue();
            if (now - r.lastUsed > EVICT_AFTER_NANOS) {
                evicted.add(e.getLongKey());
                if (r.quadCount > 0) arena.release(r.start, r.quadCount);
                releaseSlot(r.slot);
                meshesEvicted++;
                it.remove();
                selectionDirty = true;
            }
        }
        // Unlinking happens only after all removals. Neighbors evicted in the same pass are
        // skipped, and their blocks are rewritten in full when the slot is reused.
        for (int i = 0, n = evicted.size(); i < n; i++) unlinkNeighbors(evicted.getLong(i));
    }

    /** Adds colors for newly seen materials, and the current biome tint rows. */
    private void uploadColors(Minecraft mc, ClientLevel level) {
        BakedModel missing = mc.getModelManager().getMissingModel();
        if (missing != missingModel || level != colorLevel) {
            // New models or a new level invalidate the sampled colors; resident meshes are rebuilt.
            if (missingModel != null) stale.addAll(resident.keySet());
            missingModel = missing;
            colorLevel = level;
            colors.reset();
            tints.reset();
        }

        Registry<Biome> biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        Biome plains = biomes.get(Biomes.PLAINS);
        // Falls back to any registered biome. With an empty registry, colors, atlas and tints all
        // wait for a later frame.
        if (plains == null) plains = biomes.stream().findFirst().orElse(null);
        if (plains == null) return;

        int first = colors.update(world.blockStates(), world.materials(), tints, plains);
        if (first >= 0) {
            // 19 ints, 76 bytes, per material. The initial 311296 bytes hold 4096 materials.
            int stride = MaterialColors.STRIDE;
            long needed = (long) colors.count() * stride * 4;
            if (needed > colorBuffer.size()) {
                // Only entries from first onward are uploaded, so bytes before first are what the
                // grown buffer must carry over.
                colorBuffer.grow(Math.max(needed, colorBuffer.size() * 2), (long) first * stride * 4);
            }
            colorBuffer.upload((long) first * stride * 4, Arrays.copyOfRange(
                    colors.colors(), first * stride, colors.count() * stride));
        }

        atlas = faceTextures.upload();

        if (tints.update(world.biomes(), biomes, plains)) {
            long needed = (long) tints.length() * 4;
            if (needed > biomeBuffer.size()) biomeBuffer.grow(Math.max(needed, biomeBuffer.size() * 2), 0);
            biomeBuffer.upload(0, Arrays.copyOf(tints.table(), tints.length()));
        }
    }

    private void updateFrustum(Matrix4f viewRotation, Matrix4f projection) {
        // From the projection being drawn with.
        float m11 = Math.abs(projection.m11());
        float m00 = Math.abs(projection.m00());
        // m11 is 1 / tan(fovY / 2). For example, 1.428 gives about 70 degrees, widened to 77.
        float fovY = (float) (2 * Math.atan(1 / m11));
        // With margin, so a corner cannot flicker at the screen edge.
        fovY *= 1.1f;
        // Aspect is m11 / m00, and the far plane matches the depth range passed to the shader.
        cullMatrix.setPerspective(fovY, m11 / m00, 1f, (float) (MAX_DISTANCE * 2));
        // Rotation only: boxes are tested relative to the camera, which is why visible() subtracts
        // the camera position.
        cullMatrix.mul(viewRotation);
        frustum.set(cullMatrix);
    }

    private boolean visible(long key, Vec3 cam) {
        int size = 32 << LodKey.level(key);
        // Subtracted in double before narrowing, so large coordinates keep their precision.
        float x = (float) (LodKey.x(key) * (double) size - cam.x);
        float y = (float) (LodKey.y(key) * (double) size - cam.y);
        float z = (float) (LodKey.z(key) * (double) size - cam.z);
        return frustum.testAab(x, y, z, x + size, y + size, z + size);
    }

    private static int lightmap(Minecraft mc) {
        // The game's current lightmap texture, the same one the world is lit with.
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        return RenderSystem.getShaderTexture(2);
    }

    private void readGpuTimers() {
        for (int slot = 0; slot < TIMER_SLOTS; slot++) {
            if (!timerPending[slot]) continue;
            // Only the end query is checked, since it completes after the begin query. Unfinished
            // slots are left for a later frame without blocking.
            if (GL46C.glGetQueryObjecti(timerQueries[slot * 2 + 1],
                    GL46C.GL_QUERY_RESULT_AVAILABLE) == 0) continue;
            long begin = GL46C.glGetQueryObjectui64(timerQueries[slot * 2], GL46C.GL_QUERY_RESULT);
            long end = GL46C.glGetQueryObjectui64(timerQueries[slot * 2 + 1], GL46C.GL_QUERY_RESULT);
            gpuNanos += end - begin;
            gpuFrames++;
            timerPending[slot] = false;
        }
    }

    private void draw(int opaqueDraws, int translucentDraws, Vec3 cam, Matrix4f viewRotation, Matrix4f projection, Minecraft mc) {
        long opaqueBytes = opaqueDraws * 16L;
        long bytes = opaqueBytes + translucentDraws * 16L;
        // Both command ranges are rewritten below, so nothing needs carrying over.
        if (bytes > indirect.size()) indirect.grow(Math.max(bytes, indirect.size() * 2), 0);
        commands.flip();
        indirect.upload(0, commands);
        translucentCommands.flip();
        // Translucent commands follow the opaque ones, at byte offset opaqueDraws * 16.
        indirect.upload(opaqueBytes, translucentCommands);

        // The camera is sent as whole blocks plus a fraction, so positions far from the origin
        // keep their precision in floats.
        int blockX = (int) Math.floor(cam.x), blockY = (int) Math.floor(cam.y), blockZ = (int) Math.floor(cam.z);
        // From the matrices the world is drawn with.
        viewProj.set(projection).mul(viewRotation);
        float[] fogColor = RenderSystem.getShaderFogColor();

        // A slot whose previous result is still pending is not timed this frame.
        int slot = timerSlot;
        boolean timed = !timerPending[slot];
        if (timed) GL46C.glQueryCounter(timerQueries[slot * 2], GL46C.GL_TIMESTAMP);

        GlStateManager._glUseProgram(program.id());
        GL46C.glUniformMatrix4fv(uViewProj, false, viewProj.get(matrix));
        GL46C.glUniform3i(uCameraBlock, blockX, blockY, blockZ);
        GL46C.glUniform3f(uCameraFrac, (float) (cam.x - blockX), (float) (cam.y - blockY), (float) (cam.z - blockZ));
        // Near 8 and far 8192 blocks, twice MAX_DISTANCE.
        GL46C.glUniform2f(uDepthRange, 8f, (float) (MAX_DISTANCE * 2));
        GL46C.glUniform1i(uRenderDistance, mc.options.getEffectiveRenderDistance());
        GL46C.glUniform3i(uGridMin, gridMinX, gridMinY, gridMinZ);
        GL46C.glUniform2i(uGridSize, gridWidth, gridHeight);
        GL46C.glUniform1i(uSodiumRule, sodiumRule ? 1 : 0);
        GL46C.glUniform1i(uLightmap, LIGHTMAP_UNIT);
        GL46C.glUniform4f(uFogColor, fogColor[0], fogColor[1], fogColor[2], 1);
        GL46C.glUniform2f(uFog, FOG_START, FOG_END);
        GL46C.glUniform1i(uTranslucent, 0);
        GL46C.glUniform1i(uDebugLevels, RenderSettings.debugLevels() ? 1 : 0);
        GL46C.glUniform1i(uAtlas, ATLAS_UNIT);
        GL46C.glUniform2f(uAtlasSize, faceTextures.width(), Math.max(1, faceTextures.height()));
        // No atlas yet means no texture distance either.
        int textureDistance = RenderSettings.textureDistance();
        // A setting of Integer.MAX_VALUE means no limit.
        GL46C.glUniform1f(uTextureEnd, atlas == 0 ? 0 : textureDistance == Integer.MAX_VALUE ? Float.MAX_VALUE : textureDistance);
        // Atlas and lightmap on their own units; the active unit is restored after.
        int previousUnit = GlStateManager._getActiveTexture();
        // GL_TEXTURE10 and GL_TEXTURE11 must match ATLAS_UNIT and LIGHTMAP_UNIT.
        GlStateManager._activeTexture(GL46C.GL_TEXTURE10);
        GlStateManager._bindTexture(atlas);
        GlStateManager._activeTexture(GL46C.GL_TEXTURE11);
        GlStateManager._bindTexture(lightmap(mc));
        GlStateManager._activeTexture(previousUnit);

        GlStateManager._glBindVertexArray(vao);
        // These binding indices are what the shaders read from. Renumbering one needs the matching
        // change there.
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 0, quads.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 1, sectionInfo.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 2, colorBuffer.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 3, biomeBuffer.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 4, occupancy.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 6, neighborSlots.id());
        GL46C.glBindBufferBase(GL46C.GL_SHADER_STORAGE_BUFFER, 5, drawnSections.id());
        GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, indirect.id());

        // Through RenderSystem so the tracked state follows.
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL46C.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        if (opaqueDraws > 0) GL46C.glMultiDrawArraysIndirect(GL46C.GL_TRIANGLES, 0, opaqueDraws, 0);
        if (translucentDraws > 0) {
            GL46C.glUniform1i(uTranslucent, 1);
            RenderSystem.enableBlend();
            RenderSystem.blendFuncSeparate(
                    GL46C.GL_SRC_ALPHA, GL46C.GL_ONE_MINUS_SRC_ALPHA, GL46C.GL_ONE, GL46C.GL_ONE_MINUS_SRC_ALPHA);
            // Translucent quads test depth but do not write it, so they do not hide each other.
            RenderSystem.depthMask(false);
            GL46C.glMultiDrawArraysIndirect(GL46C.GL_TRIANGLES, opaqueBytes, translucentDraws, 0);
            RenderSystem.depthMask(true);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
        }

        if (timed) {
            GL46C.glQueryCounter(timerQueries[slot * 2 + 1], GL46C.GL_TIMESTAMP);
            timerPending[slot] = true;
            timerSlot = (slot + 1) % TIMER_SLOTS;
        }

        GL46C.glBindBuffer(GL46C.GL_DRAW_INDIRECT_BUFFER, 0);
        GlStateManager._glBindVertexArray(0);
        // Resets the uploader's cached buffer state, which the binds above bypassed.
        BufferUploader.invalidate();
        GlStateManager._glUseProgram(0);

        // The LOD depth is cleared so it does not hide what is drawn next.
        RenderSystem.clear(GL46C.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
    }

}
