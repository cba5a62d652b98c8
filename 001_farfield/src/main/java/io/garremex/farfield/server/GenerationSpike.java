package io.garremex.farfield.server;

import com.sun.management.OperatingSystemMXBean;

import io.garremex.farfield.Farfield;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2791;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_3194;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3754;
import net.minecraft.class_5309;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6910;
import net.minecraft.class_7138;
import net.minecraft.class_8563;
import net.minecraft.class_9259;
import net.minecraft.server.MinecraftServer;

/**
 * A spike that answers two questions about filling the LOD map in place of scanning region files: how fast can the existing chunk generator produce chunks that are not in the world yet, and what do the two noise densities the generator already computes cost on their own?
 *
 * <p>Test coordinates are randomized between 20,000 and 50,000 chunks from the origin on each axis so no two runs sample the same terrain. Generation runs under a ticket removed as soon as the run ends.
 */
final class GenerationSpike {

    /**
     * Every ticket added in generate is removed with this same ticket type, position, distance and
     * argument. Tickets are ordered by the packed long of their chunk position.
     */
    private static final class_3230<class_1923> TICKET = class_3230.method_14291("farfield_spike", Comparator.comparingLong(class_1923::method_8324));

    /**
     * Allows one spike at a time. It is cleared in the worker's finally block, so a run that
     * throws still lets the next one start.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    private static final int NOISE_SIDE = 64; // a 64x64 grid (4,096 columns)
    /**
     * π × 1,000², the number of chunks in a circle of radius 1,000, sampled at one column per
     * chunk. At 50,000 columns/s this comes to about 63 s.
     */
    private static final double HORIZON_COLUMNS = 3.141592653589793E06; // every column within a 1,000-chunk radius

    private GenerationSpike() {
    }

    /**
     * Runs both checks on a background thread. {@code report} receives each result line and is also written to the log.
     */
    static boolean start(class_3218 level, int side, Consumer<String> report) {
        // A second caller while a run is in progress gets false, and no thread is started.
        if (!RUNNING.compareAndSet(false, true))
            return false;

        // A failure inside run goes to both the log and the report instead of ending the thread
        // silently.
        Thread thread = new Thread(() -> {
            try {
                run(level, side, report);
            } catch (Exception e) {
                Farfield.LOG.warn("Generation spike failed", e);
                report.accept("Generation spike failed: " + e);
            } finally {
                RUNNING.set(false);
            }
        }, "Farfield generation spike");
        // A daemon thread, so a spike still running never keeps the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private static void run(class_3218 level, int side, Consumer<String> report) throws Exception {
        // XOR with nanoTime makes the seed, and so the sampled coordinates, differ between runs on
        // the same world.
        Random random = new Random(level.method_8412() ^ System.nanoTime());

        noise(level, random, report);

        // Random chunk areas far from spawn.
        for (class_2806 status : List.of(class_2806.field_12804, class_2806.field_12796, class_2806.field_12803))
            generate(level, status, farChunk(random), farChunk(random), side, report);

        report.accept("Generation spike done.");
    }

    private static int farChunk(Random random) {
        // Magnitude is in [20,000, 49,999] chunks with a random sign. Even the largest value times
        // 16 plus 8 is 799,992 blocks, far inside int range.
        int c = 20000 + random.nextInt(30000);
        return random.nextBoolean() ? c : -c;
    }

    /**
     * Which work each timed noise sample does.
     */
    private enum Mode {
        BASE_HEIGHT_AND_BIOME("getBaseHeight + biome"),
        PRELIMINARY_AND_BIOME("preliminary surface + biome"),
        PRELIMINARY("preliminary surface only");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    private record Noise(class_3218 level, class_2794 generator, class_7138 state, class_1966 biomes, class_6544.class_6552 sampler, class_6910 density, class_6910 finalDensity, class_5309 settings) {
    }

    /**
     * Times the generator's two cheap density functions alone, on a randomized far-from-spawn grid. Measures all three variants first, then the accuracy.
     */
    private static void noise(class_3218 level, Random random, Consumer<String> report) throws Exception {
        class_3215 chunks = level.method_14178();
        class_2794 generator = chunks.method_12129();
        if (!(generator instanceof class_3754 noiseGenerator)) {
            report.accept("Noise preview: skipped, " + generator.getClass().getSimpleName() + " has no noise router.");
            return;
        }

        class_7138 state = chunks.method_41248();
        Noise noise = new Noise(
                level,
                generator,
                state,
                generator.method_12098(),
                state.method_42371(),
                state.method_42370().comp_486(),
                state.method_42370().comp_487(),
                noiseGenerator.method_41541().comp_349().comp_474());

        // Half the cores.
        int threads = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "Farfield generation spike noise");
            t.setDaemon(true);
            return t;
        });

        try {
            for (Mode mode : Mode.values()) {
                // Adding 8 puts each column at a chunk's centre block, and the 16-block spacing
                // gives one column per chunk.
                int x0 = farChunk(random) * 16 + 8;
                int z0 = farChunk(random) * 16 + 8;
                // Untimed warm-up pass on a neighbouring square.
                sampleSquare(pool, noise, mode, x0, z0 + 2048);

                // The warm-up square starts 2,048 blocks further in z, past this square's 64 × 16
                // = 1,024-block extent, so the two squares share no columns.
                long start = System.nanoTime();
                long checksum = sampleSquare(pool, noise, mode, x0, z0);
                double seconds = (System.nanoTime() - start) / 1e9;

                int columns = NOISE_SIDE * NOISE_SIDE;
                // For example, 4,096 columns in 0.5 s is 8,192 columns/s; on 4 threads that is 0.5
                // × 4 × 1e6 / 4,096 ≈ 488 us per column and thread.
                double rate = columns / seconds;

                // Only the low byte of the checksum is printed. Using the checksum at all is what
                // keeps the samples from being discarded.
                String line = String.format(Locale.ROOT, "Noise preview (%s): %,d columns, one per chunk,"
                                + " in %.2f s on %d threads (%,.0f columns/s, %.0f us per column and thread);"
                                + " a 1,000-chunk radius horizon would take %.0f s [checksum %d]",
                        mode.label,
                        columns,
                        seconds,
                        threads,
                        rate,
                        seconds * threads * 1e6 / columns,
                        HORIZON_COLUMNS / rate,
                        checksum & 0xff);
                Farfield.LOG.info(line);
                report.accept(line);
            }

            // A fresh region compared against the generator's heightmap gives the accuracy of each approach.
            accuracy(noise, farChunk(random) * 16 + 8, farChunk(random) * 16 + 8, report);
        } finally {
            // Runs even when a row throws; shutdown lets rows already submitted finish on the
            // daemon threads.
            pool.shutdown();
        }
    }

    /**
     * Density thresholds tried by {@link #surface}; the first is the one {@link #preliminarySurface} uses.
     */
    private static final double[] THRESHOLDS = {0.390625, 0.2, 0.1, 0.0};

    /**
     * Compares each variant's surface against the generator's ocean-floor heightmap on every other column of the grid: the preliminary surface, the preliminary density refined by bisection at each threshold, and the final density refined at zero.
     *
     * <p>Runs on one thread and compares every variant on the same columns, so both the timings and the error means are directly comparable.
     */
    private static void accuracy(Noise noise, int x0, int z0, Consumer<String> report) {
        // Index 0 is the preliminary surface, 1 to 4 are THRESHOLDS in order, and 5 is the final
        // density: 6 variants.
        int variants = THRESHOLDS.length + 2;
        long[] nanos = new long[variants];
        int columns = 0;
        long[] sum = new long[variants];
        long[] signed = new long[variants];
        int[] max = new int[variants];
        int[] within4 = new int[variants];

        // A step of 2 in both directions compares 32 × 32 = 1,024 columns.
        for (int row = 0; row < NOISE_SIDE; row += 2) {
            for (int col = 0; col < NOISE_SIDE; col += 2) {
                int x = x0 + col * 16;
                int z = z0 + row * 16;
                // The reference height is taken outside the timed section, so nanos holds only the
                // variant's own cost.
                int exact = noise.generator.method_16397(x, z, class_2902.class_2903.field_13195, noise.level, noise.state);
                columns++;

                for (int v = 0; v < variants; v++) {
                    long t0 = System.nanoTime();
                    int found = v == 0 ? preliminarySurface(noise, x, z)
                            : v <= THRESHOLDS.length ? surface(noise, noise.density, x, z, THRESHOLDS[v - 1])
                            : surface(noise, noise.finalDensity, x, z, 0.0);
                    nanos[v] += System.nanoTime() - t0;

                    // A positive d means the variant puts the surface above the reference.
                    int d = found - exact;
                    sum[v] += Math.abs(d);
                    signed[v] += d;
                    max[v] = Math.max(max[v], Math.abs(d));
                    within4[v] += Math.abs(d) <= 4 ? 1 : 0;
                }
            }
        }

        for (int v = 0; v < variants; v++) {
            String label = v == 0 ? "preliminary surface"
                    : v <= THRESHOLDS.length ? "threshold " + THRESHOLDS[v - 1] + " refined" : "final density refined";
            String line = String.format(Locale.ROOT, "Noise preview accuracy (%s): minus the ocean floor"
                            + " over %d columns: mean %.1f blocks (signed %.1f), max %d, %d%% within 4 blocks;"
                            + " %.0f us per column on one thread",
                    label,
                    columns,
                    (double) sum[v] / columns,
                    (double) signed[v] / columns,
                    max[v],
                    within4[v] * 100 / columns,
                    nanos[v] / 1e3 / columns);
            Farfield.LOG.info(line);
            report.accept(line);
        }
    }

    /**
     * One above the highest block at which {@code density} is greater than {@code threshold} in a column, found coarse cell by coarse cell with a bisection inside the crossing cell.
     */
    private static int surface(Noise noise, class_6910 density, int x, int z, double threshold) {
        int minY = noise.settings.comp_173();
        int step = noise.settings.method_39545();
        // Scans from minY plus comp_174 down to minY in steps of method_39545, so only one sample
        // per step is tested before the bisection.
        for (int y = minY + noise.settings.comp_174(); y >= minY; y -= step) {
            if (density.method_40464(new class_6910.class_6914(x, y, z)) > threshold) {
                // The crossing is inside [y, y + step): every cell above this one was not above, by the top-down scan.
                int lo = y;
                int hi = y + step;
                while (hi - lo > 1) {
                    int mid = (lo + hi) >>> 1;
                    if (density.method_40464(new class_6910.class_6914(x, mid, z)) > threshold)
                        lo = mid;
                    else
                        hi = mid;
                }
                return lo + 1;
            }
        }
        // No sample in the column exceeded the threshold.
        return minY;
    }

    private static long sampleSquare(ExecutorService pool, Noise noise, Mode mode, int x0, int z0) throws Exception {
        List<Future<Long>> rows = new ArrayList<>();
        // One task per row: 64 tasks of 64 columns each, shared across the pool.
        for (int row = 0; row < NOISE_SIDE; row++) {
            int z = z0 + row * 16;
            rows.add(pool.submit(() -> sampleRow(noise, mode, x0, z)));
        }

        long checksum = 0;
        // An exception in any row is rethrown here and aborts the whole spike. The sum does not
        // depend on the order in which rows finish.
        for (Future<Long> f : rows)
            checksum += f.get();
        return checksum;
    }

    /**
     * Samples every column of one row of block coordinates and returns a checksum of the results. The checksum keeps the work observable: the JIT cannot discard a sample whose result is summed.
     */
    private static long sampleRow(Noise noise, Mode mode, int x0, int z) {
        long checksum = 0;
        for (int col = 0; col < NOISE_SIDE; col++) {
            int x = x0 + col * 16;

            // The surface each variant produces: the heightmap, or the quantized crossing of the preliminary density.
            int height = mode == Mode.BASE_HEIGHT_AND_BIOME ? noise.generator.method_16397(x, z, class_2902.class_2903.field_13195, noise.level, noise.state) : preliminarySurface(noise, x, z);
            // Multiplying by 31 keeps height and biome contributions from cancelling in simple
            // ways.
            checksum += height * 31L;

            // Biome at the picked surface with the generator's own sampler, so every sample is consumed by the sum.
            if (mode != Mode.PRELIMINARY) {
                class_6880<class_1959> biome = noise.biomes.method_38109(class_5742.method_33100(x), class_5742.method_33100(height), class_5742.method_33100(z), noise.sampler);
                checksum += biome.hashCode();
            }
        }
        return checksum;
    }

    /**
     * Highest sampled block of a column, going down in cell-height steps, at which the preliminary density exceeds 0.390625; the minimum height when none does.
     */
    private static int preliminarySurface(Noise noise, int x, int z) {
        int minY = noise.settings.comp_173();
        for (int y = minY + noise.settings.comp_174(); y >= minY; y -= noise.settings.method_39545()) {
            // This must stay equal to THRESHOLDS[0], which the accuracy report labels as this
            // variant's threshold.
            if (noise.density.method_40464(new class_6910.class_6914(x, y, z)) > 0.390625)
                return y;
        }
        return minY;
    }

    /**
     * Grows a {@code side} by {@code side} square of never-generated chunks to {@code status} and reports the throughput.
     */
    private static void generate(class_3218 level, class_2806 status, int cx, int cz, int side, Consumer<String> report) throws Exception {
        MinecraftServer server = level.method_8503();
        // A side of 0 gives an empty area. allOf then completes at once, and the per-chunk figure
        // divides by max(ok, 1).
        List<class_1923> area = new ArrayList<>(side * side);
        for (int dz = 0; dz < side; dz++)
            for (int dx = 0; dx < side; dx++)
                area.add(new class_1923(cx + dx, cz + dz));

        // Ticket distance at which a chunk is generated up to status.
        int distance = class_8563.method_51828(class_3194.field_44855) - class_8563.method_51829(status);

        // This is process-wide CPU time, so it includes every server thread. The figure is 0 on
        // both reads when the com.sun bean is absent.
        long cpu = processCpuNanos();
        long start = System.nanoTime();

        // Tickets and requests are issued inside the task given to method_5385, and get() blocks
        // this thread until that task returns the request list.
        List<CompletableFuture<class_9259<class_2791>>> futures = server.method_5385(() -> {
            class_3215 chunks = level.method_14178();
            // All tickets first, then the requests.
            List<CompletableFuture<class_9259<class_2791>>> requests = new ArrayList<>(area.size());

            for (class_1923 p : area)
                chunks.method_17297(TICKET, p, distance, p);

            for (class_1923 p : area)
                requests.add(chunks.method_17299(p.field_9181, p.field_9180, status, true));

            return requests;
        }).get();

        try {
            // A timeout or failure propagates as an exception after the finally block below, and
            // start reports it.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get(30, TimeUnit.MINUTES);
        } finally {
            // Runs on success, timeout or failure alike, so the area is never left ticketed. The
            // get() waits until every ticket is gone.
            server.method_20493(() -> {
                for (class_1923 p : area)
                    level.method_14178().method_17300(TICKET, p, distance, p);
            }).get();
        }

        double seconds = (System.nanoTime() - start) / 1e9;
        // For example, 40 s of CPU time over 10 s of wall time reports 4.0 cores busy.
        double cores = (processCpuNanos() - cpu) / 1e9 / seconds;
        // This line is reached only when allOf completed normally, so join returns without
        // blocking.
        long ok = futures.stream().filter(f -> f.join().method_57122()).count();

        String line = String.format(Locale.ROOT, "Generation up to %s: %d of %d chunks at %d,%d in %.1f s"
                        + " (%.1f chunks/s, %.1f ms per chunk; %.1f cores busy on average)",
                status.method_60550(), ok, area.size(), cx, cz, seconds, ok / seconds, seconds * 1000 / Math.max(ok, 1), cores);
        Farfield.LOG.info(line);
        report.accept(line);
    }

    /**
     * Process CPU time, 0 on a runtime without the com.sun extension.
     */
    private static long processCpuNanos() {
        return ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean os ? os.getProcessCpuTime() : 0;
    }
}
