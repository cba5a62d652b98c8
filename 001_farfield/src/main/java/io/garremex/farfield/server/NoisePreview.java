package io.garremex.farfield.server;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.preview.PreviewStore;
import io.garremex.farfield.core.preview.PreviewTile;
import io.garremex.farfield.core.select.WantOrder;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.lod.BlockKeys;
import io.garremex.farfield.lod.LodLevel;
import io.garremex.farfield.lod.LodPipeline;
import io.garremex.farfield.lod.RenderSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.IntBinaryOperator;

import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_1972;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3754;
import net.minecraft.class_5216;
import net.minecraft.class_5284;
import net.minecraft.class_5309;
import net.minecraft.class_5321;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6731;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_6910;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;

/**
 * Builds preview tiles from the world generator's noise for the terrain not generated yet within
 * RANGE of the players: surface heights, icebergs, biomes, surface materials, villages and trees,
 * written to the dimension's preview store.
 *
 * Tiles are built on a small background pool, best score first, at a sample grid that gets
 * coarser with distance. A stored tile is rebuilt only when its distance wants a finer grid than
 * the one it was built at.
 */
final class NoisePreview {
    /** Tiles are scheduled this often (ticks). */
    private static final int UPDATE_TICKS = 10;
    /** A move this large between schedules (squared, in blocks) starts a new radius fill. */
    private static final double JUMP_SQ = 512.0 * 512.0;
    /** Distance (blocks) within which tiles get the finest grid and count as near in the fill log. */
    private static final double NEAR = 1024.0;
    /** Cosine of the cone in front of the player that counts as "in front" in the fill log. */
    private static final double FRONT_COS = 0.5;
    /** A radius fill still incomplete after this long is logged and no longer tracked. */
    private static final long FILL_GIVE_UP_NANOS = 300_000_000_000L;
    /** A one-line build report per dimension every minute (20 ticks a second). */
    private static final int REPORT_TICKS = 20 * 60;
    /** Least number of tiles queued or building at once (twice the pool size if that is more). */
    private static final int MAX_IN_FLIGHT = 8;

    /** The range (blocks, from the players) within which tiles are built. */
    private static final double RANGE = 4096.0;
    /** A tile's side (blocks). */
    private static final int TILE = 512;
    /** No known height: the surface search starts from the top. */
    private static final int UNKNOWN = Integer.MIN_VALUE;
    /** A cell whose corners differ by this many blocks or more is steep. */
    private static final int CLIFF_RISE = 8;

    /**
     * Two daemon threads at the lowest priority, so the preview never holds the JVM open. tick
     * resizes the pool to the configured thread count.
     */
    private final ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "farfield-noise-preview");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    private final Map<class_5321<class_1937>, Optional<Dimension>> dimensions = new ConcurrentHashMap<>();
    private final PreviewTrees trees = new PreviewTrees();
    /**
     * Trees planted per chunk, at most: the expected count is capped here and its fractional
     * part is drawn at random.
     */
    private static final int MAX_TREES_PER_CHUNK = 48;

    private volatile boolean stopped;
    private long ticks;

    /** One noise dimension's generator state and build bookkeeping. */
    private static final class Dimension {
        final class_5321<class_1937> key;
        final class_1966 biomes;
        final class_6544.class_6552 sampler;
        /** The final density function of the world's noise router. */
        final class_6910 density;
        /** Per-thread column evaluators of the density (ColumnDensity). */
        final ThreadLocal<class_6910> columnDensity;
        /** Per-thread biome samplers, same reason. */
        final ThreadLocal<class_6544.class_6552> columnSampler;
        final class_5309 noise;
        final int seaLevel;
        final class_2680 defaultBlock;
        /** The default fluid; null when it is air. */
        final class_2680 fluid;
        /** Whether this is the End, whose surface is its default block throughout. */
        final boolean end;
        final long seed;
        /** Village placement for the preview. */
        final PreviewVillages villages;
        /** The iceberg noises, from the world's noise config. */
        final class_5216 icebergPillar, icebergPillarRoof, icebergSurface;
        /** Villages centred in tiles built since the last report. */
        final AtomicInteger villagesBuilt = new AtomicInteger();
        /** The dimension's LOD world: the preview store and the id spaces. */
        volatile LodWorld world;

        /** Built tile key -> grid it was built at. */
        final Map<Long, Integer> done = new ConcurrentHashMap<>();
        final Set<Long> inFlight = ConcurrentHashMap.newKeySet();
        final AtomicInteger built = new AtomicInteger();
        final AtomicLong builtNanos = new AtomicLong();
        /** Nanoseconds spent per build stage since the last report (indexed by STAGES). */
        final AtomicLongArray stageNanos = new AtomicLongArray(STAGES.length);
        /** Tiles still to build within RANGE at the last schedule. */
        int left = -1;
        boolean reportedDone;

        /**
         * Fill diagnostics: the last player position seen, and the current radius fill's start
         * (zero when none is running) with its cause, its tile count and when the near tiles and
         * the tiles in front were done.
         */
        double lastX = Double.NaN, lastZ;
        long fillStart;
        String fillCause;
        int fillTiles;
        long nearDone, frontDone;

        Dimension(class_3218 level, class_3754 generator) {
            key = level.method_27983();
            class_7138 state = level.method_14178().method_41248();
            this.biomes = generator.method_12098();
            this.sampler = state.method_42371();
            this.density = state.method_42370().comp_487();
            this.columnDensity = ThreadLocal.withInitial(() -> ColumnDensity.of(density));
            this.columnSampler = ThreadLocal.withInitial(() -> ColumnDensity.of(sampler));
            class_5284 settings = generator.method_41541().comp_349();
            noise = settings.comp_474();
            seaLevel = generator.method_16398();
            defaultBlock = settings.comp_475();
            // Air as the default fluid means no water, ice or sea floor for this dimension.
            fluid = settings.comp_476().method_26215() ? null : settings.comp_476();
            end = key == class_1937.field_25181;
            seed = level.method_8412();
            villages = new PreviewVillages(level);
            icebergPillar = state.method_41558(class_6731.field_35491);
            icebergPillarRoof = state.method_41558(class_6731.field_35492);
            icebergSurface = state.method_41558(class_6731.field_35493);
        }

        /**
         * The top of an iceberg rising at this column over the sea, or Integer.MIN_VALUE where
         * none rises.
         */
        int iceberg(class_1959 biome, int x, int z) {
            // For example, with pillar 3.0 the height is min(10.8, at least 14) = 10.8, so the top
            // is seaLevel + 10 when the biome check does not lower it.
            double pillar = Math.min(
                    Math.abs(icebergSurface.method_27406(x, 0.0, z) * 8.25),
                    icebergPillar.method_27406(x * 1.28, 0.0, z * 1.28) * 15.0);
            // Where pillar is 1.8 or less, no iceberg rises at this column.
            if (pillar <= 1.8) return Integer.MIN_VALUE;
            double roofRaw = Math.abs(icebergPillarRoof.method_27406(x * 1.17, 0.0, z * 1.17) * 1.5);
            double height = Math.min(pillar * pillar * 1.2, Math.ceil(roofRaw * 40.0) + 14.0);
            if (biome.method_39928(new class_2338(x, 63, z))) height -= 2.0;
            return height > 2.0 ? (int) (seaLevel + height) : Integer.MIN_VALUE;
        }

        /** Whether the noise shape is solid at this block. */
        boolean solid(int x, int y, int z) {
            return columnDensity.get().method_40464(new class_6910.class_6914(x, y, z)) > 0.0;
        }
    }

    void tick(MinecraftServer server, LodPipeline pipeline) {
        if (++ticks % UPDATE_TICKS != 0 || stopped || !RenderSettings.noisePreview()) return;
        RenderSettings.resize(pool, RenderSettings.effectiveThreads(RenderSettings.previewThreads()),
                "Noise preview");
        // This line only runs on ticks divisible by UPDATE_TICKS, so REPORT_TICKS must stay a
        // multiple of it or no report is ever made.
        boolean report = ticks % REPORT_TICKS == 0;
        for (class_3218 level : server.method_3738()) {
            List<class_3222> players = level.method_18456();
            if (players.isEmpty()) continue;
            // Dimensions that cannot be previewed are cached as empty, so open runs and logs only
            // once per dimension.
            Optional<Dimension> d = dimensions.computeIfAbsent(level.method_27983(), k -> open(level));
            LodLevel lod = d.isEmpty() ? null : pipeline.level(level);
            if (lod == null) continue;
            Dimension dim = d.get();
            // Refreshed every schedule. A build reads it once at its start, so each tile uses a
            // single world throughout.
            dim.world = lod.world();
            schedule(dim, players);
            if (report) report(dim);
        }
    }

    /** Opens a dimension for the preview when its generator is a noise generator and it has no ceiling. */
    private static Optional<Dimension> open(class_3218 level) {
        if (level.method_14178().method_12129() instanceof class_3754 generator
                && !level.method_8597().comp_643()) {
            Farfield.LOG.info("Noise preview of {}: building the terrain not generated yet within {} blocks",
                    level.method_27983().method_29177(), (int) RANGE);
            return Optional.of(new Dimension(level, generator));
        }
        Farfield.LOG.info("Noise preview of {}: not built (no noise generator, or a ceiling)",
                level.method_27983().method_29177());
        return Optional.empty();
    }

    /**
     * Queues the tiles within RANGE of the players that are not built yet, or were built at a
     * coarser grid than their distance wants, best score first, keeping at most MAX_IN_FLIGHT
     * (or twice the pool size) queued or building.
     */
    private void schedule(Dimension d, List<class_3222> players) {
        PreviewStore store = d.world.preview();
        // In the order the players' loops first reach the tiles.
        Map<Long, long[]> wants = new LinkedHashMap<>();
        for (class_3222 p : players) {
            class_243 look = p.method_5720();
            double horizontal = Math.sqrt(look.field_1352 * look.field_1352 + look.field_1350 * look.field_1350);
            int x0 = Math.floorDiv((int) Math.floor(p.method_23317() - RANGE), TILE);
            int x1 = Math.floorDiv((int) Math.floor(p.method_23317() + RANGE), TILE);
            int z0 = Math.floorDiv((int) Math.floor(p.method_23321() - RANGE), TILE);
            int z1 = Math.floorDiv((int) Math.floor(p.method_23321() + RANGE), TILE);
            for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
                // Distance from the player to the tile, not to its center.
                double dx = Math.max(0, Math.max(x * (double) TILE - p.method_23317(),
                        p.method_23317() - (x + 1) * (double) TILE));
                double dz = Math.max(0, Math.max(z * (double) TILE - p.method_23321(),
                        p.method_23321() - (z + 1) * (double) TILE));
                double distance = Math.sqrt(dx * dx + dz * dz);
                long tile = PreviewStore.key(x, z);
                int grid = grid(distance);
                // The grid is computed before the range check but is used only for tiles that pass
                // it. With several players, each judges the tile, and its candidate takes the best
                // of their wants.
                if (distance > RANGE) continue;
                Integer built = d.done.get(tile);
                // A tile already in the store with no entry in done takes its grid from the stored
                // summary. The grid is then cached in done, so the store is read once per tile.
                if (built == null && store.contains(x, z)) {
                    built = store.summary(x, z).grid(); // a tile stored earlier
                    d.done.put(tile, built);
                }
                // A smaller grid is finer. A tile built at 8 that is now within NEAR (wants 4) is
                // rebuilt; a tile built at 4 is never rebuilt for a coarser want.
                if (built != null && built <= grid) continue;
                double cx = (x + 0.5) * TILE - p.method_23317();
                double cz = (z + 0.5) * TILE - p.method_23321();
                double centerDistance = Math.sqrt(cx * cx + cz * cz);
                // Cosine between the horizontal look and the direction to the tile's centre. A
                // player looking straight up or down, or standing on the centre, counts as facing
                // it (1.0).
                double facing = horizontal < 0.001 || centerDistance < 1.0 ? 1.0
                        : (look.field_1352 * cx + look.field_1350 * cz) / (horizontal * centerDistance);
                // Layout: tile key, score (sorted ascending, lowest first), grid, near flag,
                // in-front flag. trackFill reads the last two.
                long[] want = {tile, (long) WantOrder.score(distance, facing), grid,
                        distance <= NEAR ? 1 : 0, facing >= FRONT_COS ? 1 : 0};
                long[] prior = wants.putIfAbsent(tile, want);
                // The lowest score and the finest grid; near and in front when either is.
                if (prior != null) {
                    for (int i = 1; i < want.length; i++)
                        prior[i] = i < 3 ? Math.min(prior[i], want[i]) : Math.max(prior[i], want[i]);
                }
            }
        }
        List<long[]> candidates = new ArrayList<>(wants.values());
        // Counts every tile that still wants building, including tiles already queued or building.
        d.left = candidates.size();
        // Fill timing follows only the first player. The list is never empty here, because tick
        // skips levels with no players.
        trackFill(d, players.get(0), candidates);
        candidates.sort((a, b) -> Long.compare(a[1], b[1]));
        for (long[] c : candidates) {
            // The cap is the larger of MAX_IN_FLIGHT and twice the pool's core size, so with 2
            // threads it is 8.
            if (d.inFlight.size() >= Math.max(MAX_IN_FLIGHT, 2 * pool.getCorePoolSize())) break;
            long tile = c[0];
            int grid = (int) c[2];
            // add fails for a tile already queued, so a tile is never built twice at once. build's
            // finally frees the slot.
            if (d.inFlight.add(tile)) pool.execute(() -> build(d, tile, grid));
        }
    }

    /**
     * Times the current radius fill: starts on join or on a jump (a jump cuts an older fill in
     * progress), and records when the near tiles and the tiles in front are each done.
     */
    private static void trackFill(Dimension d, class_3222 p, List<long[]> candidates) {
        long now = System.nanoTime();
        double jx = p.method_23317() - d.lastX, jz = p.method_23321() - d.lastZ;
        boolean joined = Double.isNaN(d.lastX);
        d.lastX = p.method_23317();
        d.lastZ = p.method_23321();
        // The first sighting (lastX still NaN) or a move of more than 512 blocks since the last
        // schedule starts a new fill.
        if (joined || jx * jx + jz * jz > JUMP_SQ) {
            if (d.fillStart != 0) logFill(d, now, "cut by another jump");
            d.fillStart = now;
            d.fillCause = joined ? "joining" : "a jump";
            d.fillTiles = candidates.size();
            d.nearDone = 0;
            d.frontDone = 0;
        }
        if (d.fillStart == 0) return;
        boolean near = false, front = false;
        for (long[] c : candidates) {
            near |= c[3] != 0;
            front |= c[4] != 0;
        }
        // Recorded once, the first schedule at which no near tile still wants building; it is not
        // cleared when new near tiles appear.
        d.nearDone = !near && d.nearDone == 0 ? now : d.nearDone;
        d.frontDone = !front && d.frontDone == 0 ? now : d.frontDone;
        // logFill resets fillStart to 0, so tracking stops until the next join or jump.
        if (candidates.isEmpty()) logFill(d, now, "all built");
        else if (now - d.fillStart > FILL_GIVE_UP_NANOS) logFill(d, now, candidates.size() + " still missing");
    }

    private static void logFill(Dimension d, long now, String end) {
        if (RenderSettings.performanceLogs())
            Farfield.LOG.info(
                "Noise preview fill after {}: {} tiles to build; within {} blocks done at {}, in front at {}, {} at {} s",
                d.fillCause, d.fillTiles, (int) NEAR, seconds(d, d.nearDone), seconds(d, d.frontDone), end,
                String.format("%.1f", (now - d.fillStart) / 1e9));
        // Reset even when performance logs are off, so the fill state behaves the same either way.
        d.fillStart = 0;
    }

    private static String seconds(Dimension d, long t) {
        return t == 0 ? "-" : String.format("%.1f s", (t - d.fillStart) / 1e9);
    }

    /** The build stages, in the order the report lists them (indexes into stageNanos). */
    private static final String[] STAGES = {"heights", "cells", "biomes", "villages", "trees", "write"};
    private static final int HEIGHTS = 0, CELLS = 1, BIOMES = 2, VILLAGES = 3, TREES = 4, WRITE = 5;
    /** Height above sea level past which an iceberg's top is snow instead of packed ice. */
    private static final int ICEBERG_SNOW = 22;

    /** A once-a-minute line per dimension: tiles built, time per stage, and tiles left. */
    private void report(Dimension d) {
        // The counters are taken and cleared in one step each, so builds finishing during the
        // report are counted in the next one.
        int built = d.built.getAndSet(0);
        long nanos = d.builtNanos.getAndSet(0);
        if (built > 0) {
            StringBuilder stages = new StringBuilder();
            for (int i = 0; i < STAGES.length; i++) {
                stages.append(i == 0 ? "" : ", ").append(STAGES[i]).append(' ')
                        .append(d.stageNanos.getAndSet(i, 0) / 1000000 / built);
            }
            if (RenderSettings.performanceLogs())
                Farfield.LOG.info("Noise preview of {}: {} tiles built in the last minute"
                                + " ({} ms each: {}; {} villages), {} left within {} blocks",
                        d.key.method_29177(), built, nanos / 1000000 / built, stages, d.villagesBuilt.getAndSet(0),
                        d.left, (int) RANGE);
            // Cleared so the "every tile is built" line is logged again after new builds.
            d.reportedDone = false;
        } else if (d.left == 0 && !d.reportedDone) {
            if (RenderSettings.performanceLogs())
                Farfield.LOG.info("Noise preview of {}: every tile within {} blocks is built",
                        d.key.method_29177(), (int) RANGE);
            d.reportedDone = true;
        }
    }

    /** Charges the time since the stage's start to the stage; returns "now" as the next start. */
    private static long stage(Dimension d, int stage, long from) {
        long now = System.nanoTime();
        d.stageNanos.addAndGet(stage, now - from);
        return now;
    }

    /** The sample grid (blocks) for a tile at this distance from the player: finer nearby. */
    static int grid(double distance) {
        // Up to 1024 blocks the grid is 4, up to 2048 it is 8, and beyond that 16.
        return distance <= NEAR ? 4 : distance <= 2048 ? 8 : 16;
    }

    /**
     * Builds one tile: the surface heights on its grid, icebergs, biomes, cell materials,
     * villages and trees, then writes it to the preview store.
     */
    private void build(Dimension d, long key, int grid) {
        int tileX = PreviewStore.tileX(key), tileZ = PreviewStore.tileZ(key);
        long start = System.nanoTime();
        try {
            LodWorld world = d.world;
            PreviewTile tile = new PreviewTile();
            int x0 = tileX * TILE, z0 = tileZ * TILE;
            int previous = UNKNOWN;
            // Samples sit every 4 blocks, so a 512-block tile has 129 samples a side, and the
            // grid's sample stride is grid / 4: grid 4 reads every sample, 8 every second one, 16
            // every fourth.
            int step = grid / 4;
            // One surface search per sample of the grid, each started from a neighbouring height:
            // the previous sample in the row, or for a row's first the one above it.
            for (int k = 0; k < 129; k += step) {
                // A row's first sample is seeded from the first sample of the row before, which is
                // already set; other samples are seeded from the sample to their left.
                int seedHeight = k == 0 ? UNKNOWN : tile.sample(0, k - step);
                for (int i = 0; i < 129; i += step) {
                    // Checked on every sample so that stop() ends a build quickly. The tile is not
                    // written, and finally still frees its slot.
                    if (stopped) return;
                    int h = surface(d, x0 + i * 4, z0 + k * 4, i == 0 ? seedHeight : previous);
                    tile.setHeight(i, k, h);
                    previous = h;
                }
            }
            // Icebergs raise the sea samples under them before the gaps between samples are filled.
            class_6880<class_1959>[] seaBiomes = new class_6880[129 * 129];
            // The biomes looked up here are cached in seaBiomes and used again by the frozen check
            // in the cell loop below.
            boolean[] icebergs = icebergs(d, tile, x0, z0, step, seaBiomes);
            tile.fillBetweenSamples(step);
            tile.setGrid(grid);
            long stageStart = stage(d, HEIGHTS, start);
            Materials m = new Materials(world, d);
            class_6880<class_1959>[] chunkBiomes = biomes(d, tile, x0, z0, world);
            stageStart = stage(d, BIOMES, stageStart);
            for (int cz = 0; cz < 128; cz++) for (int cx = 0; cx < 128; cx++) {
                // A cell's height is the highest of its four corner samples.
                int h = Math.max(Math.max(tile.sample(cx, cz), tile.sample(cx + 1, cz)),
                    Math.max(tile.sample(cx, cz + 1), tile.sample(cx + 1, cz + 1)));
                int low = Math.min(Math.min(tile.sample(cx, cz), tile.sample(cx + 1, cz)),
                    Math.min(tile.sample(cx, cz + 1), tile.sample(cx + 1, cz + 1)));
                // A cell is 4 blocks and a chunk 16, so cell >> 2 is its chunk in the 32x32 chunk
                // array.
                class_6880<class_1959> biome = chunkBiomes[(cz >> 2) * 32 + (cx >> 2)];
                m.surface(biome, x0 + cx * 4, h, z0 + cz * 4, h - low >= CLIFF_RISE);
                // An iceberg above the sea: snow on a high top, packed ice otherwise.
                if (h > d.seaLevel && iceberg(icebergs, cx, cz, step)) {
                    // The top turns to snow once the top block is more than ICEBERG_SNOW blocks
                    // above sea level; the filler stays packed ice.
                    m.set(h - 1 > d.seaLevel + ICEBERG_SNOW ? m.snow : m.packedIce, m.packedIce);
                }
                tile.setCell(cx, cz, m.top, m.filler);
                // Only where the fluid is water (ice is then set) and some corner of the cell lies
                // below sea level.
                if (m.ice >= 0 && low < d.seaLevel) {
                    // The cell's centre block, 2 blocks in from its corner.
                    int x = x0 + cx * 4 + 2, z = z0 + cz * 4 + 2;
                    class_6880<class_1959> seaBiome = seaBiome(d, seaBiomes, x0, z0, cx, cz);
                    tile.setFrozen(cx, cz, !seaBiome.comp_349().method_39927(
                            new class_2338(x, d.seaLevel - 1, z)));
                }
            }
            tile.setBelow(m.below);
            tile.setWater(m.water, d.seaLevel);
            tile.setIce(m.ice);
            tile.setIceberg(m.packedIce);
            stageStart = stage(d, CELLS, stageStart);
            tile.setPlantGround(m.grass);
            // Villages first, so the trees can keep out of them.
            List<PreviewVillages.Village> villages = villages(d, tile, x0, z0, m);
            stageStart = stage(d, VILLAGES, stageStart);
            plantTrees(d, tile, tileX, tileZ, chunkBiomes, m, villages);
            stageStart = stage(d, TREES, stageStart);
            world.preview().write(tileX, tileZ, tile);
            stage(d, WRITE, stageStart);
            // Marked done only after a successful write. A failed tile stays missing and is queued
            // again at a later schedule.
            d.done.put(key, grid);
            d.built.incrementAndGet();
            d.builtNanos.addAndGet(System.nanoTime() - start);
        } catch (IOException | RuntimeException e) {
            // shutdownNow: an interrupted tile is not a failure to report.
            if (!stopped) Farfield.LOG.warn("Noise preview of {}: tile {}, {} failed",
                    d.key.method_29177(), tileX, tileZ, e);
        } finally {
            d.inFlight.remove(key);
        }
    }

    /**
     * Raises the sea samples in frozen oceans to the top of an iceberg where one rises above
     * them; returns which samples were raised.
     */
    private static boolean[] icebergs(Dimension d, PreviewTile tile, int x0, int z0, int step,
            class_6880<class_1959>[] seaBiomes) {
        boolean[] raised = new boolean[129 * 129];
        // Without water as the fluid, no sample is raised and the array stays all false.
        if (d.fluid == null || !d.fluid.method_27852(class_2246.field_10382)) return raised;
        for (int k = 0; k < 129; k += step) for (int i = 0; i < 129; i += step) {
            // Only samples at or below sea level can be raised.
            if (tile.sample(i, k) > d.seaLevel) continue;
            int x = x0 + i * 4, z = z0 + k * 4;
            class_6880<class_1959> biome = seaBiome(d, seaBiomes, x0, z0, i, k);
            if (!biome.method_40225(class_1972.field_9435)
                    && !biome.method_40225(class_1972.field_9418)) continue;
            int top = d.iceberg(biome.comp_349(), x, z);
            // The sample is raised only when the iceberg's top is above its current height.
            if (top == Integer.MIN_VALUE || top <= tile.sample(i, k)) continue;
            tile.setHeight(i, k, top);
            raised[k * 129 + i] = true;
        }
        return raised;
    }

    /** The biome just below sea level at a sample, cached per tile. */
    private static class_6880<class_1959> seaBiome(Dimension d,
            class_6880<class_1959>[] seaBiomes, int x0, int z0, int i, int k) {
        int index = k * 129 + i;
        class_6880<class_1959> biome = seaBiomes[index];
        if (biome == null) {
            biome = d.biomes.method_38109(class_5742.method_33100(x0 + i * 4), class_5742.method_33100(d.seaLevel - 1),
                    class_5742.method_33100(z0 + k * 4), d.columnSampler.get());
            seaBiomes[index] = biome;
        }
        return biome;
    }

    /** Whether any covered board sample of a cell's footprint carries the iceberg rise. */
    private static boolean iceberg(boolean[] raised, int cx, int cz, int step) {
        // Rounds the cell down to the coarse sample it lies in and checks that sample's corners,
        // clamped to 128. For example, with step 4 and cx 6, samples 4 and 8 are checked on each
        // axis.
        int i0 = cx / step * step, k0 = cz / step * step;
        for (int k = k0; k <= Math.min(k0 + step, 128); k += step) {
            for (int i = i0; i <= Math.min(i0 + step, 128); i += step) {
                if (raised[k * 129 + i]) return true;
            }
        }
        return false;
    }

    /**
     * The village pass: stamps the houses inside the tile of every village found around it,
     * settled on the heights already built (or searched outside the tile). Returns the villages
     * found, for the tree pass to keep out of.
     */
    private static List<PreviewVillages.Village> villages(Dimension d, PreviewTile tile, int x0, int z0, Materials m) {
        // Villages centred up to 72 blocks outside the tile are looked up, so their houses inside
        // the tile are still stamped.
        int reach = 72;
        // Inside the tile, the heights already built are used. Outside it, each call runs a full
        // surface search from the top.
        IntBinaryOperator surface = (x, z) -> x >= x0 && z >= z0
                && x < x0 + TILE && z < z0 + TILE
                ? tile.height(x - x0, z - z0) : surface(d, x, z, UNKNOWN);
        List<PreviewVillages.Village> villages = d.villages.within(
            x0 - reach, z0 - reach, x0 + TILE + reach, z0 + TILE + reach,
                (x, z) -> d.biomes.method_38109(
                        class_5742.method_33100(x), class_5742.method_33100(surface.applyAsInt(x, z)),
                        class_5742.method_33100(z), d.columnSampler.get()));
        for (PreviewVillages.Village v : villages) {
            // Only villages centred in this tile are counted, so a village seen from several tiles
            // is reported once.
            if (v.x() >= x0 && v.z() >= z0
                    && v.x() < x0 + TILE && v.z() < z0 + TILE)
                d.villagesBuilt.incrementAndGet();
            int[] ids = m.village(v.style());
            for (PreviewVillages.House h : PreviewVillages.houses(v, d.seed, d.seaLevel, surface)) {
                // Houses outside the tile are skipped here; the tile that contains them stamps
                // them.
                if (h.x() < x0 || h.z() < z0
                        || h.x() >= x0 + TILE || h.z() >= z0 + TILE) continue;
                tile.addBuilding(new PreviewTile.Building(h.x() - x0, h.z() - z0,
                        h.width(), h.depth(), h.floor(), h.top(), ids[0], ids[1]));
            }
        }
        return villages;
    }

    /** The plant and tree pass, per chunk: the biome's plants, and trees scattered from a chunk seed. */
    private void plantTrees(Dimension d, PreviewTile tile, int tileX, int tileZ,
            class_6880<class_1959>[] chunkBiomes, Materials m,
            List<PreviewVillages.Village> villages) {
        for (int cz = 0; cz < 32; cz++) for (int cx = 0; cx < 32; cx++) {
            class_6880<class_1959> biome = chunkBiomes[cz * 32 + cx];
            PreviewTrees.BiomeTrees bt = trees.of(biome);
            // The biome's plants, each with its count per chunk.
            if (!bt.plants().isEmpty()) {
                int[] entries = new int[bt.plants().size()];
                int n = 0;
                for (int i = 0; i < entries.length; i++) {
                    int kind = tile.plantKind(m.id(bt.plants().get(i)));
                    if (kind >= 0) entries[n++] = PreviewTile.plantEntry(kind, bt.plantsPerChunk()[i]);
                }
                // Plants with no kind (kind below 0) are left out, and the array is trimmed to the
                // ones kept.
                tile.setPlants(cx, cz, Arrays.copyOf(entries, n));
            }
            if (bt.total() <= 0) continue;
            long chunkX = (long) tileX * 32 + cx, chunkZ = (long) tileZ * 32 + cz;
            // Seeded from the world seed and the chunk's coordinates, so a rebuilt tile gets the
            // same trees at any grid.
            Random random = new Random(d.seed ^ chunkX * 341873128712L ^ chunkZ * 132897987541L);
            // The fractional part of the expected count is drawn, so the average holds.
            double expected = Math.min(MAX_TREES_PER_CHUNK, bt.total());
            // For example, an expected 2.3 gives 2 trees, plus a third with chance 0.3. Above 48
            // the count is capped at 48.
            int n = (int) expected + (random.nextDouble() < expected - (int) expected ? 1 : 0);
            for (int i = 0; i < n; i++) {
                // A rejected tree still takes its draws, so a skip does not shift the trees after
                // it.
                int bx = cx * 16 + random.nextInt(16), bz = cz * 16 + random.nextInt(16);
                PreviewTrees.Spec spec = bt.pick(random.nextDouble());
                // The ground the species needs, read from the cell's top material.
                int top = tile.top(bx / 4, bz / 4);
                boolean matches = switch (spec.ground()) {
                    case SOIL -> top == m.grass || top == m.snow;
                    case FUNGAL -> top == m.grass || top == m.mycelium;
                    case SAND -> top == m.sand;
                };
                if (!matches) continue;
                int surface = tile.height(bx, bz);
                int x = tileX * TILE + bx, z = tileZ * TILE + bz;
                // No trees at or below sea level, or within 56 blocks of a village centre.
                if (surface <= d.seaLevel || inVillage(villages, x, z)) continue;
                // Snow on the crown where the biome snows above the tree's top.
                boolean snowy = spec.leaves() != null && spec.shape() != 3
                        && biome.comp_349().method_33599(new class_2338(x, surface + spec.height() + 1, z));
                int kind = tile.kind(new PreviewTile.TreeKind(
                        m.id(spec.trunk()),
                        spec.leaves() == null ? -1 : m.id(spec.leaves()),
                        spec.height(), spec.radius(), spec.crownHeight(),
                        spec.shape(), snowy ? m.snowLayer : -1));
                // Trees whose kind is below 0 are not added.
                if (kind >= 0) tile.addTree(bx, bz, kind);
            }
        }
    }

    /** Whether a point lies within 56 blocks of a village's centre. */
    private static boolean inVillage(List<PreviewVillages.Village> villages, int x, int z) {
        int gap = PreviewVillages.RADIUS;
        for (PreviewVillages.Village v : villages) {
            int dx = x - v.x(), dz = z - v.z();
            // Compared squared: a point is inside when dx² + dz² < 3136 (56²).
            if (dx * dx + dz * dz < gap * gap) return true;
        }
        return false;
    }

    /** The 32x32 chunk grid's biomes, sampled at each chunk's center on the surface. */
    private static class_6880<class_1959>[] biomes(Dimension d, PreviewTile tile,
            int x0, int z0, LodWorld world) {
        class_6880<class_1959>[] out = new class_6880[32 * 32];
        for (int cz = 0; cz < 32; cz++) for (int cx = 0; cx < 32; cx++) {
            int x = x0 + cx * 16 + 8, z = z0 + cz * 16 + 8;
            // Sample cx*4+2 lies 8 blocks into the chunk on each axis, the same point as x and z
            // above. For example, chunk 3 uses sample 14, block 56.
            int y = tile.sample(cx * 4 + 2, cz * 4 + 2);
            class_6880<class_1959> biome = d.biomes.method_38109(
                    class_5742.method_33100(x), class_5742.method_33100(y), class_5742.method_33100(z),
                    d.columnSampler.get());
            out[cz * 32 + cx] = biome;
            tile.setBiome(cx, cz, world.biomes().id(BlockKeys.key(biome)));
        }
        return out;
    }

    /**
     * The height of the first clear block above the topmost solid one. A known neighbouring
     * height (seeded) starts a walk up or down from there; the answer is kept only when the
     * two cells above it are clear, otherwise the column is searched from the top in noise
     * cells.
     */
    private static int surface(Dimension d, int x, int z, int seeded) {
        int minY = d.noise.comp_173(), top = minY + d.noise.comp_174() - 1;
        int step = d.noise.method_39545();
        // A seed outside minY..top is ignored, and the column is scanned from the top.
        if (seeded != UNKNOWN && seeded > minY && seeded <= top) {
            int h;
            // Solid just below the seed means the surface is at or above it.
            if (d.solid(x, seeded - 1, z)) {
                // Solid below the seed: walk up to the first clear cell, then bisect.
                int lo = seeded - 1, hi = lo + step;
                while (hi <= top && d.solid(x, hi, z)) { lo = hi; hi += step; }
                // If the walk passes the column's top, the column is solid all the way up and the
                // surface is taken as top + 1.
                h = hi > top ? top + 1 : bisect(d, x, z, lo, hi);
            } else {
                // Clear below the seed: walk down to the first solid cell, then bisect.
                int hi = seeded - 1, lo = hi - step;
                while (lo >= minY && !d.solid(x, lo, z)) { hi = lo; lo -= step; }
                // If the walk passes minY, nothing below is solid and the surface is minY.
                h = lo < minY ? minY : bisect(d, x, z, lo, hi);
            }
            // Solid one or two cells above means the walk stopped under an overhang.
            if (h > top || !d.solid(x, h + step, z) && !d.solid(x, h + 2 * step, z)) return h;
        }
        // Scans down in noise-cell steps. The first solid sample found is bisected against the
        // step above it, capped at top + 1, which counts as clear.
        for (int y = top; y >= minY; y -= step) {
            if (d.solid(x, y, z)) return bisect(d, x, z, y, Math.min(y + step, top + 1));
        }
        return minY;
    }

    /** The first clear block above lo: lo is solid, hi is clear. */
    private static int bisect(Dimension d, int x, int z, int lo, int hi) {
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (d.solid(x, mid, z)) lo = mid;
            else hi = mid;
        }
        // lo stays solid and hi clear throughout, so lo + 1 is the first clear block.
        return lo + 1;
    }

    /**
     * The block ids one tile build uses, and the top and filler material of the cell being
     * built.
     */
    private static final class Materials {
        final LodWorld world;
        final Dimension d;
        final int below, water, grass, dirt, sand, sandstone, redSand, terracotta, gravel, stone,
                snow, packedIce, snowLayer, mycelium, ice;
        int top, filler;

        Materials(LodWorld world, Dimension d) {
            this.world = world;
            this.d = d;
            below = id(d.defaultBlock);
            water = d.fluid == null ? -1 : id(d.fluid);
            // -1 where the fluid is not water; the cell loop then never checks for freezing.
            ice = d.fluid != null && d.fluid.method_27852(class_2246.field_10382) ? id(class_2246.field_10295.method_9564()) : -1;
            grass = id(class_2246.field_10219.method_9564());
            dirt = id(class_2246.field_10566.method_9564());
            sand = id(class_2246.field_10102.method_9564());
            sandstone = id(class_2246.field_9979.method_9564());
            redSand = id(class_2246.field_10534.method_9564());
            terracotta = id(class_2246.field_10415.method_9564());
            gravel = id(class_2246.field_10255.method_9564());
            stone = id(class_2246.field_10340.method_9564());
            snow = id(class_2246.field_10491.method_9564());
            packedIce = id(class_2246.field_10225.method_9564());
            snowLayer = id(class_2246.field_10477.method_9564());
            mycelium = id(class_2246.field_10402.method_9564());
        }

        /** The two block ids a village style builds its houses with. */
        int[] village(int style) {
            return switch (style) {
                case PreviewVillages.DESERT -> new int[]{
                        id(class_2246.field_10467.method_9564()),
                        id(class_2246.field_10361.method_9564())};
                case PreviewVillages.SAVANNA -> new int[]{
                        id(class_2246.field_10218.method_9564()),
                        id(class_2246.field_10533.method_9564())};
                case PreviewVillages.TAIGA -> new int[]{
                        id(class_2246.field_9975.method_9564()),
                        id(class_2246.field_10075.method_9564())};
                case PreviewVillages.SNOWY -> new int[]{
                        id(class_2246.field_9975.method_9564()), snow};
                // Any other style, including unknown ones, gets this pair.
                default -> new int[]{
                        id(class_2246.field_10161.method_9564()),
                        id(class_2246.field_9975.method_9564())};
            };
        }

        int id(class_2680 state) {
            return world.blockStates().id(BlockKeys.key(state));
        }

        private void set(int topMaterial, int fillerMaterial) {
            top = topMaterial;
            filler = fillerMaterial;
        }

        /**
         * Picks the cell's top and filler material from the dimension, the depth and the biome.
         *
         * @param steep whether the cell's corners differ by CLIFF_RISE or more
         */
        void surface(class_6880<class_1959> biome, int x, int surfaceY, int z, boolean steep) {
            // The first matching case wins. An underwater floor stays sand or gravel even when
            // steep; a steep cell in the red-sand or sand biomes keeps their materials rather than
            // stone.
            if (d.end) {
                // The End: its default block throughout.
                set(below, below);
            } else if (surfaceY < d.seaLevel && d.fluid != null) {
                // Under the sea the floor is sand, gravel in cold biomes.
                int floor = biome.comp_349().method_8712() < 0.15f ? gravel : sand;
                set(floor, floor);
            } else if (biome.method_40220(class_6908.field_36513)) {
                set(steep ? terracotta : redSand, terracotta);
            } else if (biome.method_40225(class_1972.field_9424)
                    || biome.method_40220(class_6908.field_36510)) {
                set(sand, sandstone);
            } else if (steep || biome.method_40225(class_1972.field_34475)
                    || biome.method_40225(class_1972.field_9419)) {
                set(stone, stone);
            } else if (biome.comp_349().method_33599(new class_2338(x, surfaceY, z))) {
                set(snow, biome.method_40220(class_6908.field_36512) ? snow : dirt);
            } else if (biome.method_40225(class_1972.field_9462)) {
                set(mycelium, dirt);
            } else {
                set(grass, dirt);
            }
        }
    }

    void stop() {
        // Set before shutdownNow, so interrupted builds return at their next sample and the
        // failure catch stays silent.
        stopped = true;
        pool.shutdownNow();
        try {
            if (!pool.awaitTermination(10, TimeUnit.SECONDS)) {
                Farfield.LOG.warn("Noise preview threads still running after 10 s");
            }
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt status.
            Thread.currentThread().interrupt();
        }
    }
}
