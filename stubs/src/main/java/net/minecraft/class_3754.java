package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The default block wherever the settings' final density is above 0; the biomes' surface layers on
// top where the settings ask for them (grass and dirt; sand on beaches, in deserts and under water;
// stone on steep slopes; snow where it is cold); the default fluid up to sea level; then the
// biomes' vegetation features.
/** Stand-in for Minecraft's NoiseBasedChunkGenerator: terrain from a density function, with surface, fluid and vegetation. */
public final class class_3754 extends class_2794 {
    /** How far (blocks) outside a chunk a feature's origin may lie and still reach into it. */
    private static final int FEATURE_REACH = 8;
    /** A surface cell whose corners differ by this many blocks or more is bare stone. */
    private static final int STEEP_RISE = 8;

    private static final class_2680 AIR = class_2246.field_10124.method_9564();
    private static final class_2680 STONE = class_2246.field_10340.method_9564();
    private static final class_2680 GRASS = class_2246.field_10219.method_9564().method_11657(class_2741.field_12512, false);
    private static final class_2680 SNOWY_GRASS = class_2246.field_10219.method_9564().method_11657(class_2741.field_12512, true);
    private static final class_2680 DIRT = class_2246.field_10566.method_9564();
    private static final class_2680 SAND = class_2246.field_10102.method_9564();
    private static final class_2680 SANDSTONE = class_2246.field_9979.method_9564();
    private static final class_2680 GRAVEL = class_2246.field_10255.method_9564();
    private static final class_2680 SNOW = class_2246.field_10477.method_9564().method_11657(class_2741.field_12536, 1);
    private static final class_2680 ICE = class_2246.field_10295.method_9564();

    private final class_6880<class_5284> settings;

    public class_3754(class_1966 biomeSource, class_6880<class_5284> settings, List<class_6880<class_7059>> structureSets) {
        super(biomeSource, structureSets);
        this.settings = settings;
    }

    /** Host side: the overworld's generator: hills, seas, beaches, plains, forest, snowy taiga, desert; villages. */
    public static class_3754 overworld() {
        return new class_3754(new class_4766(class_7887.overworldBiomes()), class_7887.OVERWORLD,
                List.of(class_7887.VILLAGES));
    }

    /** Host side: the nether's generator: netherrack between a floor and a ceiling, lava seas; no skylight wanted. */
    public static class_3754 nether() {
        return new class_3754(new class_4766(class_7887.netherBiomes()), class_7887.NETHER, List.of());
    }

    public class_6880<class_5284> method_41541() {
        return settings;
    }

    @Override
    public int method_16398() {
        return settings.comp_349().seaLevel();
    }

    @Override
    public int method_16397(int x, int z, class_2902.class_2903 type, class_1937 level, class_7138 randomState) {
        Shape shape = new Shape(randomState);
        return shape.height(type, shape.top(x, z));
    }

    @Override
    public void generate(class_2791 chunk, class_7138 randomState, class_2806 upTo) {
        new Filler(chunk, randomState).run(upTo);
    }

    @Override
    public String toString() {
        return "NoiseBasedChunkGenerator" + settings.method_40230().map(k -> "[" + k.method_29177() + "]").orElse("");
    }

    /** The terrain shape of one random state, for one thread: which blocks are solid, where a column's ground is. */
    private final class Shape {
        final class_5284 s = settings.comp_349();
        final int minY = s.comp_474().comp_173();
        /** One above the highest block. */
        final int maxY = minY + s.comp_474().comp_174();
        final int sea = s.seaLevel();
        /** The default fluid, null when it is air. */
        final class_2680 fluid = s.comp_476().method_26204() == class_2246.field_10124 ? null : s.comp_476();
        /**
         * The density as a + b with b bounded: where a alone settles the sign, b is not evaluated.
         * The answer is the same as evaluating the whole function.
         */
        final class_6910 a;
        final class_6910 b;
        final double bMin;
        final double bMax;

        Shape(class_7138 state) {
            class_6910 f = state.method_42370().comp_487().method_40469(new Caching());
            while (f instanceof class_6916.class_7052 marker) {
                f = marker.comp_469();
            }
            if (f instanceof class_6916.Ap2 sum && sum.op() == class_6916.Op.ADD) {
                a = sum.a();
                b = sum.b();
                bMin = b.comp_377();
                bMax = b.comp_378();
            } else {
                a = null;
                b = f;
                bMin = bMax = 0;
            }
        }

        /** Whether the final density is above 0 here. */
        boolean solid(int x, int y, int z) {
            class_6910.class_6914 at = new class_6910.class_6914(x, y, z);
            if (a == null) {
                return b.method_40464(at) > 0.0;
            }
            double va = a.method_40464(at);
            if (va + bMax <= 0.0) {
                return false;
            }
            if (va + bMin > 0.0) {
                return true;
            }
            return va + b.method_40464(at) > 0.0;
        }

        /** The highest solid block of a column, minY - 1 when there is none. */
        int top(int x, int z) {
            for (int y = maxY - 1; y >= minY; y--) {
                if (solid(x, y, z)) {
                    return y;
                }
            }
            return minY - 1;
        }

        int height(class_2902.class_2903 type, int top) {
            int h = top + 1;
            return type.countsFluid && fluid != null ? Math.max(h, sea) : h;
        }
    }

    /** A column's surface layers: its top block, what lies under it, and whether snow lies on it. */
    private record Surface(class_2680 top, class_2680 filler, int fillerDepth, class_2680 under, int underDepth,
            boolean snow) {
    }

    /** Generates one chunk; it is also the world its features see. */
    private final class Filler implements class_3031.Target {
        final class_2791 chunk;
        final class_7138 state;
        final Shape shape;
        final class_5284 s;
        final class_6544.class_6552 sampler;
        final int cx, cz, x0, z0;
        /** The blocks of the chunk the generator fills: lo to hi - 1. */
        final int lo, hi;
        /** Highest solid block per column of the chunk (z * 16 + x). */
        final int[] ground = new int[256];
        final Map<Long, Integer> tops = new HashMap<>();
        final Map<Long, Surface> surfaces = new HashMap<>();

        Filler(class_2791 chunk, class_7138 state) {
            this.chunk = chunk;
            this.state = state;
            this.shape = new Shape(state);
            this.s = shape.s;
            this.sampler = state.method_42371();
            this.cx = chunk.method_12004().field_9181;
            this.cz = chunk.method_12004().field_9180;
            this.x0 = cx << 4;
            this.z0 = cz << 4;
            this.lo = Math.max(chunk.method_31607(), shape.minY);
            this.hi = Math.min(chunk.method_31607() + chunk.method_31605(), shape.maxY);
        }

        void run(class_2806 upTo) {
            if (upTo.method_12165(class_2806.field_12794)) {
                biomes();
            }
            if (upTo.method_12165(class_2806.field_12804)) {
                noise();
            }
            if (upTo.method_12165(class_2806.field_12796) && s.surface()) {
                surface();
            }
            if (upTo.method_12165(class_2806.field_12795)) {
                features();
                if (s.surface()) {
                    snowOnLeaves();
                }
            }
        }

        /** Every biome cell of every section, from the biome source. */
        private void biomes() {
            class_2826[] sections = chunk.method_12006();
            int minSection = chunk.method_32891();
            for (int i = 0; i < sections.length; i++) {
                class_2841<class_6880<class_1959>> cells = sections[i].biomes();
                int qy0 = (minSection + i) << 2;
                for (int qy = 0; qy < 4; qy++) {
                    for (int qz = 0; qz < 4; qz++) {
                        for (int qx = 0; qx < 4; qx++) {
                            cells.method_12334(qx, qy, qz, biomeSource.method_38109((x0 >> 2) + qx, qy0 + qy,
                                    (z0 >> 2) + qz, sampler));
                        }
                    }
                }
            }
        }

        /** The default block where the density is above 0, the fluid in the open below sea level. */
        private void noise() {
            class_2680 block = s.comp_475();
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int x = x0 + lx, z = z0 + lz;
                    int top = shape.minY - 1;
                    for (int y = shape.maxY - 1; y >= shape.minY; y--) {
                        if (shape.solid(x, y, z)) {
                            if (top < shape.minY) {
                                top = y;
                            }
                            if (y >= lo && y < hi) {
                                chunk.setBlock(x, y, z, block);
                            }
                        } else if (shape.fluid != null && y < shape.sea && y >= lo && y < hi) {
                            chunk.setBlock(x, y, z, shape.fluid);
                        }
                    }
                    ground[lz * 16 + lx] = top;
                }
            }
        }

        /** The biomes' layers on each column's ground, snow on cold ground, ice on cold water. */
        private void surface() {
            boolean water = shape.fluid != null && shape.fluid.method_26204() == class_2246.field_10382;
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int x = x0 + lx, z = z0 + lz;
                    int ts = ground[lz * 16 + lx];
                    if (ts < shape.minY) {
                        continue;
                    }
                    Surface sf = surfaceOf(x, z, ts);
                    chunk.setBlock(x, ts, z, sf.top());
                    int y = ts - 1;
                    for (int d = 0; d < sf.fillerDepth() && layerable(x, y, z); d++, y--) {
                        chunk.setBlock(x, y, z, sf.filler());
                    }
                    for (int d = 0; d < sf.underDepth() && layerable(x, y, z); d++, y--) {
                        chunk.setBlock(x, y, z, sf.under());
                    }
                    if (sf.snow() && ts + 1 < hi && chunk.method_8320(new class_2338(x, ts + 1, z)).method_26204() == class_2246.field_10124) {
                        chunk.setBlock(x, ts + 1, z, SNOW);
                    }
                    if (water && ts + 1 < shape.sea && shape.sea - 1 >= lo && shape.sea - 1 < hi) {
                        class_2338 at = new class_2338(x, shape.sea - 1, z);
                        if (!biomeAt(x, shape.sea - 1, z).comp_349().method_39927(at)) {
                            chunk.setBlock(x, shape.sea - 1, z, ICE);
                        }
                    }
                }
            }
        }

        /** Whether a block of the chunk is the default block, which surface layers replace. */
        private boolean layerable(int x, int y, int z) {
            return y >= lo && y < hi && chunk.method_8320(new class_2338(x, y, z)) == s.comp_475();
        }

        /**
         * The vegetation of this chunk and of its neighbours (whose trees and patches reach into it),
         * each chunk's features from the biome at its centre, seeded by the world seed, the chunk and
         * the feature's place in the list, so every chunk sees its neighbours' features alike.
         */
        private void features() {
            int vegetal = class_2893.class_2895.field_13178.ordinal();
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int ncx = cx + dx, ncz = cz + dz;
                    int bx = ncx << 4, bz = ncz << 4;
                    class_6880<class_1959> biome = biomeAt(bx + 8, topAt(bx + 8, bz + 8) + 1, bz + 8);
                    List<class_6885<class_6796>> steps = biome.comp_349().method_30970().method_30983();
                    if (steps.size() <= vegetal) {
                        continue;
                    }
                    int index = 0;
                    for (class_6880<class_6796> placed : steps.get(vegetal)) {
                        long seed = state.seed() ^ (ncx * 341873128712L + ncz * 132897987541L)
                                ^ (++index * 0x9E3779B97F4A7C15L);
                        placed.comp_349().place(this, class_5819.method_43049(seed), new class_2338(bx, 0, bz));
                    }
                }
            }
        }

        /** A snow layer on leaves that top a column where it is cold enough to snow. */
        private void snowOnLeaves() {
            for (int lz = 0; lz < 16; lz++) {
                for (int lx = 0; lx < 16; lx++) {
                    int x = x0 + lx, z = z0 + lz;
                    int y = Math.min(hi - 2, ground[lz * 16 + lx] + 40);
                    while (y > lo && chunk.method_8320(new class_2338(x, y, z)).method_26204() == class_2246.field_10124) {
                        y--;
                    }
                    if (chunk.method_8320(new class_2338(x, y, z)).method_26204() instanceof class_2397) {
                        class_2338 above = new class_2338(x, y + 1, z);
                        if (biomeAt(x, y + 1, z).comp_349().method_33599(above)) {
                            chunk.setBlock(x, y + 1, z, SNOW);
                        }
                    }
                }
            }
        }

        private class_6880<class_1959> biomeAt(int x, int y, int z) {
            return biomeSource.method_38109(x >> 2, y >> 2, z >> 2, sampler);
        }

        /** The highest solid terrain block of any column (the chunk's own from its noise). */
        private int topAt(int x, int z) {
            if (contains(x, z)) {
                return ground[((z - z0) << 4) + (x - x0)];
            }
            return tops.computeIfAbsent(class_1923.method_8331(x, z), k -> shape.top(x, z));
        }

        /** The surface layers of a column whose ground is at ts. */
        private Surface surfaceOf(int x, int z, int ts) {
            if (!contains(x, z)) {
                Surface known = surfaces.get(class_1923.method_8331(x, z));
                if (known != null) {
                    return known;
                }
            }
            int surfaceY = ts + 1;
            class_6880<class_1959> biome = biomeAt(x, surfaceY, z);
            class_1959 b = biome.comp_349();
            Surface sf;
            if (shape.fluid != null && surfaceY < shape.sea) {
                class_2680 floor = b.method_8712() < 0.15f ? GRAVEL : SAND;
                sf = new Surface(floor, floor, 3, null, 0, false);
            } else if (biome.method_40220(class_6908.field_36510)) {
                sf = new Surface(SAND, SAND, 3, SANDSTONE, 2, false);
            } else if (biome.method_40225(class_1972.field_9424)) {
                sf = new Surface(SAND, SAND, 2, SANDSTONE, 3, false);
            } else if (steep(x, z)) {
                sf = new Surface(STONE, STONE, 0, null, 0, false);
            } else if (b.method_33599(new class_2338(x, surfaceY, z))) {
                sf = new Surface(SNOWY_GRASS, DIRT, 3, null, 0, true);
            } else {
                sf = new Surface(GRASS, DIRT, 3, null, 0, false);
            }
            if (!contains(x, z)) {
                surfaces.put(class_1923.method_8331(x, z), sf);
            }
            return sf;
        }

        /** Whether the 4x4 cell holding a column rises STEEP_RISE or more between its corners. */
        private boolean steep(int x, int z) {
            int cellX = x & ~3, cellZ = z & ~3;
            int a = topAt(cellX, cellZ), b = topAt(cellX + 4, cellZ);
            int c = topAt(cellX, cellZ + 4), d = topAt(cellX + 4, cellZ + 4);
            return Math.max(Math.max(a, b), Math.max(c, d)) - Math.min(Math.min(a, b), Math.min(c, d)) >= STEEP_RISE;
        }

        /** A block of the terrain outside the chunk, before any feature. */
        private class_2680 terrainBlock(int x, int y, int z) {
            int ts = topAt(x, z);
            Surface sf = s.surface() && ts >= shape.minY ? surfaceOf(x, z, ts) : null;
            if (y > ts) {
                if (shape.fluid != null && y < shape.sea) {
                    return shape.fluid;
                }
                return sf != null && sf.snow() && y == ts + 1 ? SNOW : AIR;
            }
            if (!shape.solid(x, y, z)) {
                return shape.fluid != null && y < shape.sea ? shape.fluid : AIR;
            }
            if (sf != null) {
                int depth = ts - y;
                if (depth == 0) {
                    return sf.top();
                }
                if (depth <= sf.fillerDepth()) {
                    return sf.filler();
                }
                if (depth <= sf.fillerDepth() + sf.underDepth()) {
                    return sf.under();
                }
            }
            return s.comp_475();
        }

        @Override
        public class_2680 getBlock(int x, int y, int z) {
            if (y < shape.minY || y >= shape.maxY) {
                return AIR;
            }
            return contains(x, z) ? chunk.method_8320(new class_2338(x, y, z)) : terrainBlock(x, y, z);
        }

        @Override
        public void setBlock(int x, int y, int z, class_2680 state) {
            if (contains(x, z) && y >= lo && y < hi) {
                chunk.setBlock(x, y, z, state);
            }
        }

        @Override
        public int height(class_2902.class_2903 type, int x, int z) {
            return shape.height(type, topAt(x, z));
        }

        @Override
        public boolean contains(int x, int z) {
            return x >> 4 == cx && z >> 4 == cz;
        }

        @Override
        public boolean near(int x, int z) {
            return x >= x0 - FEATURE_REACH && x < x0 + 16 + FEATURE_REACH
                    && z >= z0 - FEATURE_REACH && z < z0 + 16 + FEATURE_REACH;
        }

        @Override
        public int minY() {
            return lo;
        }

        @Override
        public int maxY() {
            return hi;
        }
    }

    /**
     * Puts caches in place of the cache markers while the generator evaluates a density tree
     * (Minecraft's NoiseChunk does the same): flat_cache and cache_2d keep the value of the last
     * column, cache_once the value of the last position.
     */
    private static final class Caching implements class_6910.class_6915 {
        private final Map<class_6910, class_6910> made = new HashMap<>();

        @Override
        public class_6910 apply(class_6910 function) {
            if (function instanceof class_6916.class_7052 marker) {
                switch (marker.comp_383()) {
                    case FLAT_CACHE, CACHE_2D -> {
                        return made.computeIfAbsent(function, f -> new LastValue(marker.comp_469(), true));
                    }
                    case CACHE_ONCE -> {
                        return made.computeIfAbsent(function, f -> new LastValue(marker.comp_469(), false));
                    }
                    default -> {
                        return function;
                    }
                }
            }
            return function;
        }
    }

    /** The value at the last column (or position) asked for, kept; for one thread. */
    private static final class LastValue implements class_6910 {
        private final class_6910 wrapped;
        private final boolean column;
        private boolean valid;
        private int lastX, lastY, lastZ;
        private double value;

        LastValue(class_6910 wrapped, boolean column) {
            this.wrapped = wrapped;
            this.column = column;
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            int x = context.comp_371(), y = column ? 0 : context.comp_372(), z = context.comp_373();
            if (!valid || x != lastX || y != lastY || z != lastZ) {
                value = wrapped.method_40464(context);
                lastX = x;
                lastY = y;
                lastZ = z;
                valid = true;
            }
            return value;
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new LastValue(wrapped.method_40469(visitor), column));
        }

        @Override
        public double comp_377() {
            return wrapped.comp_377();
        }

        @Override
        public double comp_378() {
            return wrapped.comp_378();
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return wrapped.method_41062();
        }
    }
}
