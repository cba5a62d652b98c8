package io.garremex.farfield.core.preview;

import io.garremex.farfield.core.util.ByteReader;
import io.garremex.farfield.core.util.ByteWriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One tile's preview, on a fixed 4-block grid: the tile's grid-point heights,
 * surface materials, water and ice, per-chunk biomes, trees, buildings and
 * plant scatter.
 */
public final class PreviewTile {

    /** tile edge length in blocks */
    public static final int BLOCKS = 512;
    /** block interval between grid points */
    public static final int GRID = 4;
    /** grid points per side (128 cells at the default grid) */
    public static final int SAMPLES = BLOCKS / GRID + 1;
    /**
     * This is 128 at the default grid, with SAMPLES at 129.
     */
    public static final int CELLS = SAMPLES - 1;
    /** 16×16-block chunks per tile side */
    public static final int CHUNKS = 32;
    public static final int FILLER_DEPTH = 3;

    private static final int FORMAT = 10;

    /**
     * Plant kinds live in the low byte of an entry, so indices 0..254 must fit there.
     */
    public static final int MAX_PLANT_KINDS = 0xFF;

    /** heights, SAMPLES×SAMPLES, indexed [sz * SAMPLES + sx] */
    private final short[] heights = new short[SAMPLES * SAMPLES];
    // the grid the renderer draws at: how many blocks between zoomed cells
    private int grid = GRID;
    // surface materials per cell, CELLS×CELLS, indexed [cz * CELLS + cx]
    private final int[] top = new int[CELLS * CELLS];
    private final int[] filler = new int[CELLS * CELLS];
    // biome per 16×16-block chunk, 32×32, indexed [cz * 32 + cx]
    private final int[] biomes = new int[CHUNKS * CHUNKS];
    private int below; // material under the filler blocks

    private int water = -1; // -1 = no water in this tile
    private int seaLevel; // blocks
    private int ice = -1; // -1 = freezing off; flat frozen waterbodies
    private int iceberg = -1; // -1 = none
    /**
     * This is 128 × 128 bits, which is 256 longs.
     */
    private final long[] frozen = new long[(CELLS * CELLS + 63) / 64]; // bit per cell

    private final List<TreeKind> kinds = new ArrayList<>();
    private static final int[] NO_TREES = new int[0];
    /** trees per 16×16 chunk, indexed [cz * 32 + cx]; null = none */
    private final int[][] trees = new int[CHUNKS * CHUNKS][];
    public static final int MAX_KINDS = 0xFF;
    /** tree shapes */
    public static final int BLOB = 0;
    public static final int CONE = 1;
    public static final int FLAT = 2;
    public static final int COLUMN = 3;
    public static final int TIERED = 4;

    public record Building(int x, int z, int width, int depth, int floor, int top, int wall, int roof) {
    }

    private final List<Building> buildings = new ArrayList<>();

    public void addBuilding(Building building) { buildings.add(building); }
    public List<Building> buildings() { return buildings; }

    // visual tree kind; snow -1 = no snow cap
    public record TreeKind(int trunk, int leaves, int height, int radius, int crownHeight, int shape, int snow) {
        /** materials + shape, no snow cap. */
        public TreeKind(int trunk, int leaves, int height, int radius, int crownHeight, int shape) {
            this(trunk, leaves, height, radius, crownHeight, shape, -1);
        }
    }

    /** the kind's index, adding it on first use; -1 once the table is full */
    public int kind(TreeKind kind) {
        // Record equality means equal fields share one index. The lookup is a linear scan.
        int i = kinds.indexOf(kind);
        if (i >= 0) return i;
        if (kinds.size() >= MAX_KINDS) return -1;
        kinds.add(kind);
        return kinds.size() - 1;
    }

    public TreeKind treeKind(int index) { return kinds.get(index); }

    /** the tree at blocks (bx, bz) */
    public void addTree(int bx, int bz, int kind) {
        int c = ((bz >> 4) * CHUNKS) + (bx >> 4);
        int[] old = trees[c];
        // Arrays stay exactly sized, growing by one copy for each added tree.
        int[] next = old == null ? new int[1] : Arrays.copyOf(old, old.length + 1);
        // x takes bits 0-3, z bits 4-7 and the kind bits 8 and up. bx and bz must be tile-local in
        // 0..511.
        next[next.length - 1] = (bx & 15) | ((bz & 15) << 4) | (kind << 8);
        trees[c] = next;
    }

    /** packed trees in chunk (cx, cz): x|z<<4|kind<<8 */
    public int[] trees(int cx, int cz) {
        // This returns the stored array itself, so edits by the caller change the tile.
        int[] c = trees[cz * CHUNKS + cx];
        return c == null ? NO_TREES : c;
    }

    private final List<Integer> plantKinds = new ArrayList<>();
    /**
     * One slot per 16×16 chunk, 32 × 32, indexed like trees.
     */
    private final int[][] plants = new int[1024][];
    private int plantGround = -1; // -1 = none

    /** the material's plant kind index, adding it on first use; -1 once the table is full */
    public int plantKind(int material) {
        int i = plantKinds.indexOf(material);
        if (i >= 0) return i;
        if (plantKinds.size() >= MAX_PLANT_KINDS) return -1;
        plantKinds.add(material);
        return plantKinds.size() - 1;
    }


    public int plantMaterial(int kind) { return plantKinds.get(kind); }


    public void setPlants(int cx, int cz, int[] packed) {
        // The input is copied. An empty array is stored as null, so plants() returns the shared
        // empty array.
        plants[cz * CHUNKS + cx] = packed.length == 0 ? null : packed.clone();
    }

    public int[] plants(int cx, int cz) {
        int[] c = plants[cz * CHUNKS + cx];
        return c == null ? NO_TREES : c;
    }

    /** packed plant entry: kind in the low byte, per-chunk quantity ×16 above it */
    public static int plantEntry(int kind, double avgQty) {
        // Quantity is rounded to sixteenths and capped at 24 bits so it fits above the kind byte.
        // For avgQty 2.5 that gives 40, stored as 40 << 8 | kind.
        return kind | ((int) Math.min(0xFF_FFFFL, Math.round(avgQty * 16)) << 8);
    }

    public void setPlantGround(int top) { plantGround = top; }
    public int plantGround() { return plantGround; }


    /** The block spacing the renderer draws cells at. */
   public int grid() { return grid; }

   /**
    * Stored and carried into Summary and the encoding. height() and summary() step by GRID
    * instead.
    */
   public void setGrid(int blocks) { grid = blocks; }

    /** Fills the samples between every step-th grid point by bilinear interpolation. */
    public void fillBetweenSamples(int step) {
        if (step <= 1) return;
        for (int sz = 0; sz < SAMPLES; sz++)
            for (int sx = 0; sx < SAMPLES; sx++) {
                if (sx % step == 0 && sz % step == 0) continue; // kept grid point
                // Each end is clamped to the last grid point. For step 8 and sx = 5: x0 = 0, x1 =
                // 8, tx = 0.625. When step divides CELLS, only kept points are read, so writing in
                // place does not disturb later reads.
                int x0 = (sx / step) * step, x1 = Math.min(x0 + step, CELLS);
                int z0 = (sz / step) * step, z1 = Math.min(z0 + step, CELLS);
                float tx = x1 == x0 ? 0 : (float) (sx - x0) / (x1 - x0);
                float tz = z1 == z0 ? 0 : (float) (sz - z0) / (z1 - z0);
                float u = sample(x0, z0) * (1 - tx) + sample(x1, z0) * tx;
                float v = sample(x0, z1) * (1 - tx) + sample(x1, z1) * tx;
                setHeight(sx, sz, Math.round(u * (1 - tz) + v * tz));
            }
    }



    /**
     * The cast keeps only the low 16 bits of y.
     */
    public void setHeight(int sx, int sz, int y) { heights[sz * SAMPLES + sx] = (short) y; }

    public int sample(int sx, int sz) { return heights[sz * SAMPLES + sx]; }

    /**
     * Block centres sit at odd half-block positions, 8 half-units to a cell. For bx = 5: cx = 11,
     * a = 1, cella = 3, so sample 1 weighs 5/8 and sample 2 weighs 3/8. bx and bz must lie in
     * 0..511 so that a + 1 stays at most 128. This steps by the GRID constant, not the grid field.
     */
    public int height(int bx, int bz) { // grid-point heights interpolated to a block
        // block centers in half-block units, so the interpolation stays integer
        int cx = bx * 2 + 1, cz = bz * 2 + 1;
        int a = cx / (GRID * 2), b = cz / (GRID * 2);
        int cella = cx - a * GRID * 2, cellb = cz - b * GRID * 2;
        int cellSize = GRID * 2;
        int h00 = sample(a, b);
        int h10 = sample(a + 1, b);
        int h01 = sample(a, b + 1);
        int h11 = sample(a + 1, b + 1);
        int row0 = h00 * (cellSize - cella) + h10 * cella;
        int row1 = h01 * (cellSize - cella) + h11 * cella;
        int weighted = row0 * (cellSize - cellb) + row1 * cellb;
        // The weights total 64, so adding 32 and flooring rounds to the nearest block, with halves
        // going up, for negative heights too.
        return Math.floorDiv(weighted + cellSize * cellSize / 2, cellSize * cellSize);
    }

    /** The material at cell (cx, cz): the surface block then its filler. */
    public void setCell(int cx, int cz, int topMaterial, int fillerMaterial) {
        top[cz * CELLS + cx] = topMaterial;
        filler[cz * CELLS + cx] = fillerMaterial;
    }

    public int top(int cx, int cz) { return top[cz * CELLS + cx]; }

    public int filler(int cx, int cz) { return filler[cz * CELLS + cx]; }

    /** This chunk's biome (16×16-block chunk coordinates). */
    public void setBiome(int cx, int cz, int color) { biomes[cz * CHUNKS + cx] = color; }

    public int biome(int cx, int cz) { return biomes[cz * CHUNKS + cx]; }

    /** The material under the filler blocks. */
    public void setBelow(int material) { below = material; }

    public int below() { return below; }

    /** Flat water up to sea level. */
    public void setWater(int material, int sea) {
        water = material;
        seaLevel = sea;
    }

    public int water() { return water; }

    public int seaLevel() { return seaLevel; }

    /** Material for frozen water. */
    public void setIce(int material) { ice = material; }

    public int ice() { return ice; }

    /** Iceberg material; -1 = none. */
    public void setIceberg(int material) { iceberg = material; }

    public int iceberg() { return iceberg; }

    /** Whether the cell's water is frozen. */
    public void setFrozen(int cx, int cz, boolean on) {
        int i = cz * CELLS + cx;
        // A long shift uses only the low six bits of i, so this sets bit i % 64 of word i / 64.
        // For example, cell 130 is word 2, bit 2.
        if (on) frozen[i >> 6] |= 1L << i;
        else frozen[i >> 6] &= ~(1L << i);
    }

    public boolean frozen(int cx, int cz) {
        int i = cz * CELLS + cx;
        // This reads false whenever ice is -1, even if the bit is set.
        return ice >= 0 && (frozen[i >> 6] >>> i & 1) != 0;
    }

    /** Per-chunk (16×16-block) bounds: min ground, max ceiling. */
    public Summary summary() {
        short[] min = new short[CHUNKS * CHUNKS];
        short[] max = new short[CHUNKS * CHUNKS];
        for (int cz = 0; cz < CHUNKS; cz++)
            for (int cx = 0; cx < CHUNKS; cx++) {
                int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
                // A 16-block chunk spans 4 cells at GRID 4, so it reads 5×5 grid points and shares
                // its edge points with its neighbours.
                for (int sz = cz * GRID; sz <= cz * GRID + GRID; sz++)
                    for (int sx = cx * GRID; sx <= cx * GRID + GRID; sx++) {
                        int h = sample(sx, sz);
                        lo = Math.min(lo, h);
                        hi = Math.max(hi, h);
                    }
                min[cz * CHUNKS + cx] = (short) lo;
                max[cz * CHUNKS + cx] = (short) hi;
            }
        // trees raise the ceiling of their chunk and its neighbours
        for (int cz = 0; cz < CHUNKS; cz++)
            for (int cx = 0; cx < CHUNKS; cx++)
                for (int p : trees(cx, cz)) {
                    TreeKind k = kinds.get(p >>> 8);
                    // The top is the ground under the trunk plus the tree height, plus one block,
                    // or two with a snow cap.
                    int tall = height(cx * 16 + (p & 15), cz * 16 + ((p >> 4) & 15))
                            + k.height() + (k.snow() >= 0 ? 2 : 1);
                    for (int nz = Math.max(0, cz - 1); nz <= Math.min(31, cz + 1); nz++)
                        for (int nx = Math.max(0, cx - 1); nx <= Math.min(31, cx + 1); nx++)
                            max[nz * CHUNKS + nx] = (short) Math.max(max[nz * CHUNKS + nx], tall);
                }
        // The footprint's chunk range is widened by one chunk on each side. The ceiling goes to
        // top + 1 and the floor to the building floor.
        for (Building b : buildings)
            for (int cz = Math.max(0, (b.z() >> 4) - 1); cz <= Math.min(31, ((b.z() + b.depth()) >> 4) + 1); cz++)
                for (int cx = Math.max(0, (b.x() >> 4) - 1); cx <= Math.min(31, ((b.x() + b.width()) >> 4) + 1); cx++) {
                    max[cz * CHUNKS + cx] = (short) Math.max(max[cz * CHUNKS + cx], b.top() + 1);
                    min[cz * CHUNKS + cx] = (short) Math.min(min[cz * CHUNKS + cx], b.floor());
                }
        // MIN_VALUE makes the sea never lift spans()' water level when the tile has no water.
        return new Summary(min, max, water >= 0 ? seaLevel : Integer.MIN_VALUE, grid);
    }

    /** Per-chunk vertical bounds, with the sea level (MIN_VALUE when there is no water). */
    public record Summary(short[] chunkMin, short[] chunkMax, int sea, int grid) {
        /**
         * Whether a section over the chunk range and the block range y0..y1 can
         * hold terrain or water. The floor is read over the chunk range plus a
         * one-chunk ring, the ceiling over the chunk range itself.
         */
        public boolean spans(int cx0, int cz0, int cx1, int cz1, int y0, int y1, int voxel) {
            return spans(cx0, cz0, cx1, cz1, y0, y1, voxel, Integer.MAX_VALUE);
        }

        /**
         * As {@link #spans}, but the floor is never read above {@code lowest}.
         */
        public boolean spans(int cx0, int cz0, int cx1, int cz1,
                             int y0, int y1, int voxel, int lowest) {
            // The floor starts at lowest, so a caller's cap can only pull it down. Water starts at
            // sea, which is MIN_VALUE when there is none.
            int floor = lowest;
            int water = sea;
            for (int cz = Math.max(0, cz0 - 1); cz <= Math.min(31, cz1 + 1); cz++)
                for (int cx = Math.max(0, cx0 - 1); cx <= Math.min(31, cx1 + 1); cx++) {
                    floor = Math.min(floor, chunkMin[cz * CHUNKS + cx]);
                    if (cx >= cx0 && cx <= cx1 && cz >= cz0 && cz <= cz1)
                        water = Math.max(water, chunkMax[cz * CHUNKS + cx]);
                }
            // The section counts if it starts below the higher of sea and ceiling and reaches
            // above a floor lowered by two voxels. With floor 60 and voxel 4, y1 must exceed 52.
            return y0 < water && y1 > floor - 2 * voxel;
        }
    }

    /**
     * The write order is the format. decode must read the same order, and any change needs a new
     * FORMAT.
     */
    public void encode(ByteWriter out) {
        out.writeVarInt(FORMAT);
        out.writeVarInt(grid);
        out.writeVarInt(below);
        // Shifted by one so the -1 sentinel is written as 0; decode subtracts it back.
        out.writeVarInt(water + 1);
        out.writeInt(seaLevel);
        out.writeVarInt(ice + 1);
        out.writeVarInt(iceberg + 1);
        for (long bits : frozen) out.writeLong(bits);
        for (int sz = 0; sz < SAMPLES; sz++) {
            // each row starts from the first sample of the row before
            int previous = sz == 0 ? 0 : sample(0, sz - 1);
            for (int sx = 0; sx < SAMPLES; sx++) {
                int h = sample(sx, sz);
                out.writeVarInt(zigZag(h - previous)); // height deltas run tiny; varint packs them
                previous = h;
            }
        }
        for (int m : top) out.writeVarInt(m);
        for (int m : filler) out.writeVarInt(m);
        for (int c : biomes) out.writeVarInt(c + 1);
        out.writeVarInt(kinds.size());
        for (TreeKind k : kinds) {
            out.writeVarInt(k.trunk());
            out.writeVarInt(k.leaves());
            out.writeVarInt(k.height());
            out.writeVarInt(k.radius());
            out.writeVarInt(k.crownHeight());
            out.writeVarInt(k.shape());
            out.writeVarInt(k.snow() + 1);
        }
        // A count is written for all 1024 chunks, including empty ones, so decode can read a fixed
        // number of counts.
        for (int[] c : trees) {
            int n = c == null ? 0 : c.length;
            out.writeVarInt(n);
            for (int i = 0; i < n; i++) out.writeVarInt(c[i]);
        }
        out.writeVarInt(buildings.size());
        for (Building b : buildings) {
            out.writeInt(b.x()); out.writeInt(b.z());
            out.writeVarInt(b.width()); out.writeVarInt(b.depth());
            out.writeInt(b.floor()); out.writeInt(b.top());
            out.writeVarInt(b.wall()); out.writeVarInt(b.roof());
        }
        out.writeVarInt(plantGround + 1);
        out.writeVarInt(plantKinds.size());
        for (int material : plantKinds) out.writeVarInt(material);
        for (int[] c : plants) {
            int n = c == null ? 0 : c.length;
            out.writeVarInt(n);
            for (int i = 0; i < n; i++) out.writeVarInt(c[i]);
        }
    }

    public static PreviewTile decode(ByteReader in) {
        int format = in.readVarInt();
        // No other format is accepted; older data must be regenerated.
        if (format != FORMAT) throw new IllegalArgumentException("unknown preview tile format " + format);
        PreviewTile t = new PreviewTile();
        t.grid = in.readVarInt();
        t.below = in.readVarInt();
        t.water = in.readVarInt() - 1;
        t.seaLevel = in.readInt();
        t.ice = in.readVarInt() - 1;
        t.iceberg = in.readVarInt() - 1;
        for (int i = 0; i < t.frozen.length; i++) t.frozen[i] = in.readLong();
        for (int sz = 0; sz < SAMPLES; sz++) {
            int previous = sz == 0 ? 0 : t.sample(0, sz - 1);
            for (int sx = 0; sx < SAMPLES; sx++) {
                previous += unZigZag(in.readVarInt());
                t.setHeight(sx, sz, previous);
            }
        }
        for (int i = 0; i < t.top.length; i++) t.top[i] = in.readVarInt();
        for (int i = 0; i < t.filler.length; i++) t.filler[i] = in.readVarInt();
        for (int i = 0; i < t.biomes.length; i++) t.biomes[i] = in.readVarInt() - 1;
        // This uses the same cap that kind() enforces when building the table.
        int kinds = readCount(in, MAX_KINDS);
        for (int i = 0; i < kinds; i++) t.kinds.add(new TreeKind(
                in.readVarInt(), in.readVarInt(), in.readVarInt(),
                in.readVarInt(), in.readVarInt(), in.readVarInt(), in.readVarInt() - 1));
        for (int c = 0; c < t.trees.length; c++) {
            int n = readCount(in, Integer.MAX_VALUE);
            if (n > 0) {
                int[] a = readEntries(in, n);
                // Kinds are checked against the table so that summary()'s kinds.get cannot be
                // handed an out-of-range index.
                for (int p : a)
                    if ((p >>> 8) >= kinds)
                        throw new IllegalArgumentException("unknown tree kind " + (p >>> 8));
                t.trees[c] = a;
            }
        }
        int buildings = readCount(in, Integer.MAX_VALUE);
        for (int i = 0; i < buildings; i++) t.buildings.add(new Building(
                in.readInt(), in.readInt(), in.readVarInt(), in.readVarInt(),
                in.readInt(), in.readInt(), in.readVarInt(), in.readVarInt()));
        t.plantGround = in.readVarInt() - 1;
        int plantKinds = readCount(in, MAX_PLANT_KINDS);
        for (int i = 0; i < plantKinds; i++) t.plantKinds.add(in.readVarInt());
        for (int c = 0; c < t.plants.length; c++) {
            int n = readCount(in, Integer.MAX_VALUE);
            if (n > 0) {
                t.plants[c] = readEntries(in, n);
            }
        }
        return t;
    }

    private static int readCount(ByteReader in, int max) {
        int n = in.readVarInt();
        // A varint can decode negative, so both bounds are checked.
        if (n < 0 || n > max) throw new IllegalArgumentException("bad preview tile count " + n);
        return n;
    }

    // grows with the entries actually read rather than trusting the stated count up front
    private static int[] readEntries(ByteReader in, int n) {
        // For a stated count of 1000, the array grows 256 → 512 → 1000. Input that runs short
        // fails before any large allocation.
        int[] a = new int[Math.min(n, 256)];
        for (int i = 0; i < n; i++) {
            if (i == a.length) a = Arrays.copyOf(a, (int) Math.min(n, a.length * 2L));
            a[i] = in.readVarInt();
        }
        return a;
    }

    /**
     * Maps small signed deltas to small unsigned ones: 0→0, -1→1, 1→2, -2→3.
     */
    private static int zigZag(int v) { return (v << 1) ^ (v >> 31); }

    private static int unZigZag(int v) { return (v >>> 1) ^ -(v & 1); }
}
