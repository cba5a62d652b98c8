package io.garremex.farfield.core.lod;

import java.util.Arrays;

/**
 * Builds a parent section by downsampling the eight child sections beneath it.
 * Each child collapses into a 16³ octant of the parent, and each parent voxel
 * samples the 2×2×2 child voxels beneath it.
 *
 * <p>Materials are decided by a weighted occupancy vote followed by a vote
 * among the four columns under the parent voxel. Sky light and block light are
 * downsampled by maximum, cover heights are re-derived per column, and biomes
 * take the most frequent known value of the 2×2×2 child cells.
 */
public final class MipBuilder {

    /**
     * Per-material mesh shape used by the votes.
     */
    @FunctionalInterface
    public interface Shapes {
        int EMPTY = 0;
        int SPARSE = 1;
        int COVER = 2;
        int FULL = 3;

        /**
         * Must return one of the four constants above: the result indexes WEIGHT and drives the
         * rank ladder in pick.
         */
        int shapeOf(int material);

        /**
         * The cover height of a material, in sixteenths of a block: a full
         * block for shapes from {@link #COVER} up, nothing otherwise.
         */
        default int heightOf(int material) {
            int shape = shapeOf(material);
            return shape >= COVER ? 16 : 0;
        }
    }

    /** Per-shape vote weight, indexed by shape. */
    private static final int[] WEIGHT = {0, 1, 2, 4};

    /** Total weight a 2×2×2 group needs to produce a non-air parent voxel. */
    private static final int SOLID_WEIGHT = 8;

    /**
     * Edge of one child's region in parent voxels: 4 bricks of 8 voxels per child axis, halved.
     */
    private static final int OCTANT = 16;

    private final int airMaterial;
    private final Shapes shapes;

    /** Palette entry -> shape / cover height, refilled per child. */
    private int[] shapeOfIndex = new int[16];
    private int[] heightOfIndex = new int[16];

    /**
     * Read by height() while a build runs; this field and the scratch arrays below make each
     * instance single-use at a time.
     */
    private boolean childrenFinest;

    /**
     * 16³ octant scratch indexed ((y * 16 + z) * 16 + x); every entry is rewritten for each child
     * before writeOctant reads it.
     */
    private final byte[] octantFill = new byte[4096];
    /**
     * One 8³ child brick, indexed by voxel().
     */
    private final int[] heights = new int[512];
    private final int[] indices = new int[512];
    private final int[] octantMaterials = new int[4096];
    private final byte[] octantSky = new byte[4096];
    private final byte[] octantBlock = new byte[4096];
    /**
     * One packed parent brick; it can be reused because setBrick stores a copy.
     */
    private final byte[] nibbles = new byte[256];

    /**
     * Scratch for voting on one parent voxel, one entry per column beneath it:
     * {@code rank << 20 | paletteIndex}, or {@code -1} where the column holds
     * nothing visible.
     */
    private final int[] candidates = new int[4];
    /** Whether each candidate came from the upper cell of its column. */
    private final boolean[] candidateUpper = new boolean[4];
    private final int[] biomeVotes = new int[8];

    public MipBuilder(int airMaterial, Shapes shapes) {
        this.airMaterial = airMaterial;
        this.shapes = shapes;
    }

    /**
     * {@code children[((oy * 2 + oz) * 2) + ox]} — the section beneath the
     * parent slot at octant {@code (ox, oy, oz)}, or null where nothing loaded.
     * Missing children stay air.
     */
    public LodSection build(LodSection[] children) {
        return build(children, true);
    }

    /**
     * @param childrenFinest {@code true} when the cover heights of the children
     *                       come from their palette shapes; {@code false} when
     *                       they are read from the children's fill nibbles.
     */
    public LodSection build(LodSection[] children, boolean childrenFinest) {
        this.childrenFinest = childrenFinest;
        LodSection parent = new LodSection(airMaterial);

        for (int oy = 0; oy < 2; oy++) {
            for (int oz = 0; oz < 2; oz++) {
                for (int ox = 0; ox < 2; ox++) {
                    // Slot layout: x varies fastest, then z, then y.
                    LodSection child = children[(oy * 2 + oz) * 2 + ox];
                    // The octant under a missing child keeps whatever the new parent was built
                    // with.
                    if (child == null) continue;
                    downsample(child, parent, ox * OCTANT, oy * OCTANT, oz * OCTANT);
                }
            }
        }

        parent.compact();
        parent.compactBiomes();
        return parent;
    }

    /** Downsamples one child into the {@code 16³} octant of the parent it occupies. */
    private void downsample(LodSection child, LodSection parent, int baseX, int baseY, int baseZ) {
        int paletteSize = child.paletteSize();
        // Grows to the next power of two at or above the palette size: 17 entries give 32, 32 give
        // 32.
        if (shapeOfIndex.length < paletteSize) {
            shapeOfIndex = new int[Integer.highestOneBit(paletteSize - 1) << 1];
            heightOfIndex = new int[shapeOfIndex.length];
        }
        // Palette indices are per child, so the tables are refilled before any brick of this child
        // is read.
        for (int i = 0; i < paletteSize; i++) {
            int material = child.paletteEntry(i);
            shapeOfIndex[i] = shapes.shapeOf(material);
            heightOfIndex[i] = shapes.heightOf(material);
        }

        for (int by = 0; by < 4; by++)
            for (int bz = 0; bz < 4; bz++)
                for (int bx = 0; bx < 4; bx++) {
                    int brick = LodSection.brickIndex(bx, by, bz);
                    if (child.isUniform(brick)) {
                        int index = child.uniformIndex(brick);
                        // A uniform SPARSE brick scores 8 × 1 = 8, exactly SOLID_WEIGHT, so
                        // copying the material agrees with what pick would give.
                        int material = shapeOfIndex[index] == Shapes.EMPTY ? airMaterial : child.paletteEntry(index);
                        fillOctant(octantMaterials, bx, by, bz, material);
                    } else {
                        downsampleBrick(child, brick, bx, by, bz);
                    }
                    downsampleLight(child.skyLight(), brick, bx, by, bz, octantSky);
                    downsampleLight(child.blockLight(), brick, bx, by, bz, octantBlock);
                    downsampleFill(child, brick, bx, by, bz);
                }

        // Only after all 64 bricks: the octant scratch is overwritten by the next child.
        writeOctant(parent, baseX, baseY, baseZ);
        downsampleBiomes(child, parent, baseX, baseY, baseZ);
    }

    private static void fillOctant(int[] target, int bx, int by, int bz, int value) {
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++) {
                int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
                Arrays.fill(target, row, row + 4, value);
            }
    }

    /**
     * Resolves the 64 parent voxels of one mixed brick, each from the 2×2×2
     * child voxels beneath it.
     */
    private void downsampleBrick(LodSection child, int brick, int bx, int by, int bz) {
        long[] data = child.brickData(brick);
        int bits = child.bits();
        // Unpacked once because pick reads each voxel more than once.
        for (int v = 0; v < 512; v++) {
            indices[v] = LodSection.unpack(data, bits, v);
        }

        for (int py = 0; py < 4; py++)
            for (int pz = 0; pz < 4; pz++)
                for (int px = 0; px < 4; px++) {
                    // Parent voxel (px, py, pz) covers child voxels 2px..2px+1 on each axis.
                    int material = pick(child, px * 2, py * 2, pz * 2);
                    octantMaterials[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] = material;
                }
    }

    /**
     * What the parent voxel at child-local {@code (x, y, z)} becomes.
     *
     * <p>The weighted occupancy of the eight child voxels decides whether
     * anything survives. The material is then voted among the four columns:
     * each column resolves to its upper or lower cell, preferring shapes from
     * COVER up over SPARSE ones, and only candidates of the best rank take
     * part. A candidate scores for every column it appears in, plus one if any
     * of those came from an upper cell.
     */
    private int pick(LodSection child, int x, int y, int z) {
        int weight = 0;
        for (int i = 0; i < 8; i++) {
            // Bit 0 of i steps x, bit 1 steps z, bit 2 steps y. Two FULL voxels (4 + 4) survive;
            // seven SPARSE ones (7) do not.
            weight += WEIGHT[shapeOfIndex[indices[voxel(x + (i & 1), y + (i >> 2), z + ((i >> 1) & 1))]]];
        }
        // Reaching 8 needs a non-EMPTY voxel, so some column ranks at least 1 and best is always
        // set below.
        if (weight < SOLID_WEIGHT) return airMaterial;

        int bestRank = 0;
        for (int c = 0; c < 4; c++) {
            int cx = x + (c & 1);
            int cz = z + (c >> 1);
            int upper = indices[voxel(cx, y + 1, cz)];
            int lower = indices[voxel(cx, y, cz)];
            int su = shapeOfIndex[upper];
            int sl = shapeOfIndex[lower];
            int chosen;
            int rank;
            boolean isUpper;
            // COVER and up outranks SPARSE; within a rank the upper cell wins.
            if (su >= Shapes.COVER) {chosen = upper; rank = 2; isUpper = true;}
            else if (sl >= Shapes.COVER) {chosen = lower; rank = 2; isUpper = false;}
            else if (su == Shapes.SPARSE) {chosen = upper; rank = 1; isUpper = true;}
            else if (sl == Shapes.SPARSE) {chosen = lower; rank = 1; isUpper = false;}
            else {chosen = -1; rank = 0; isUpper = false;}
            if (rank > bestRank) bestRank = rank;
            // The palette index must fit in 20 bits; equal keys mean the same rank and palette
            // entry.
            candidates[c] = rank == 0 ? -1 : rank << 20 | chosen;
            candidateUpper[c] = isUpper;
        }

        /* Tally identical candidates; the first maximum wins. */
        int best = -1;
        int bestScore = -1;
        for (int c = 0; c < 4; c++) {
            int candidate = candidates[c];
            // Only candidates of the best rank compete.
            if (candidate < 0 || candidate >>> 20 != bestRank) continue;
            int score = 0;
            boolean upper = false;
            for (int d = 0; d < 4; d++) {
                if (candidates[d] == candidate) {
                    // A material in two columns scores 4 and beats one in a single upper column
                    // (3), which beats a single lower one (2). Equal scores keep the earlier
                    // column.
                    score += 2;
                    upper |= candidateUpper[d];
                }
            }
            if (upper) score++;
            if (score > bestScore) {
                bestScore = score;
                // Low 20 bits hold the palette index.
                best = candidate & 0xFFFFF;
            }
        }
        return child.paletteEntry(best);
    }

    /**
     * Downsamples the cover heights of one brick into fill nibbles.
     *
     * <p>A uniform brick is written whole when heights come from the palette
     * or the child's fill for the brick is uniform as well; otherwise each
     * parent voxel takes the highest column among the four beneath it.
     */
    private void downsampleFill(LodSection child, int brick, int bx, int by, int bz) {
        NibbleBricks fill = child.fill();
        boolean fillUniform = fill.isUniform(brick);
        int uniformFill = fill.uniformValue(brick);
        byte[] fillData = fill.brickData(brick);

        // The whole brick then has one height, so all 64 parent voxels get the same nibble.
        if (child.isUniform(brick) && (childrenFinest || fillUniform)) {
            int index = child.uniformIndex(brick);
            int h = height(index, uniformFill);
            // Same result as the per-column path: the upper cell holds h on a full lower cell. h =
            // 16 gives 32 and nibble 15; h = 8 gives 24 and nibble 11.
            int column = h == 0 ? 0 : 16 + h;
            byte value = (byte) (toFill(column) & 0xF);
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++) {
                    int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
                    Arrays.fill(octantFill, row, row + 4, value);
                }
            return;
        }

        long[] data = child.brickData(brick);
        int bits = child.bits();
        // data is null here only for a uniform brick whose fill varies while childrenFinest is
        // false.
        int uniformIndex = data == null ? child.uniformIndex(brick) : 0;
        for (int v = 0; v < 512; v++) {
            int index = data == null ? uniformIndex : LodSection.unpack(data, bits, v);
            // Even v sits in the low nibble, odd v in the high; the mask drops sign extension.
            int f = fillData == null ? uniformFill : fillData[v >> 1] >> ((v & 1) << 2) & 0xF;
            heights[v] = height(index, f);
        }

        for (int py = 0; py < 4; py++)
            for (int pz = 0; pz < 4; pz++)
                for (int px = 0; px < 4; px++) {
                    /* An occupied upper cell stacks on a full lower one. */
                    int best = 0;
                    for (int c = 0; c < 4; c++) {
                        int cx = px * 2 + (c & 1);
                        int cz = pz * 2 + (c >> 1);
                        int lower = heights[voxel(cx, py * 2, cz)];
                        int upper = heights[voxel(cx, py * 2 + 1, cz)];
                        // Column height runs 0..32: an occupied upper cell counts its lower cell
                        // as 16.
                        best = Math.max(best, upper > 0 ? 16 + upper : lower);
                    }
                    octantFill[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] = (byte) (toFill(best) & 0xF);
                }
    }

    /**
     * Cover height of a child voxel in sixteenths: nothing for an empty shape,
     * otherwise the palette height when the children are finest, or the stored
     * fill nibble plus one.
     */
    private int height(int paletteIndex, int fillNibble) {
        // An empty shape has no height, whatever its fill nibble says.
        if (shapeOfIndex[paletteIndex] == Shapes.EMPTY) return 0;
        // A fill nibble of 0..15 means 1..16 sixteenths.
        return childrenFinest ? heightOfIndex[paletteIndex] : fillNibble + 1;
    }

    /**
     * A two-cell column height to a fill nibble of the parent, rounded up
     * (0..15 means a height of nibble + 1).
     */
    private static int toFill(int column) {
        // Column 17 gives 9, nibble 8; column 32 gives 16, nibble 15.
        int sixteenths = (column + 1) / 2;    // ceil(column / 2)
        // Column 0 clamps to 1 and yields nibble 0, the same as one sixteenth; only the material
        // tells them apart.
        return Math.max(1, Math.min(16, sixteenths)) - 1;
    }

    private static int voxel(int x, int y, int z) {
        // x, y and z each run 0..7; this order matches the nibble packing in writeLightBrick.
        return (y << 6) | (z << 3) | x;
    }

    /**
     * Maximum, not average: one lit child voxel in eight is enough for the
     * parent voxel to be lit.
     */
    private static void downsampleLight(NibbleBricks light, int brick, int bx, int by, int bz, byte[] target) {
        // All nibbles are equal, so the maximum is the value itself.
        if (light.isUniform(brick)) {
            byte value = (byte) light.uniformValue(brick);
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++) {
                    int row = ((by * 4 + y) * OCTANT + bz * 4 + z) * OCTANT + bx * 4;
                    Arrays.fill(target, row, row + 4, value);
                }
            return;
        }
        byte[] d = light.brickData(brick);
        for (int py = 0; py < 4; py++)
            for (int pz = 0; pz < 4; pz++)
                for (int px = 0; px < 4; px++) {
                    int max = 0;
                    for (int i = 0; i < 8; i++) {
                        int v = voxel(px * 2 + (i & 1), py * 2 + (i >> 2), pz * 2 + ((i >> 1) & 1));
                        max = Math.max(max, d[v >> 1] >> ((v & 1) << 2) & 0xF);
                    }
                    target[((by * 4 + py) * OCTANT + bz * 4 + pz) * OCTANT + bx * 4 + px] = (byte) max;
                }
    }

    /** Writes the 16³ octant into the eight parent bricks it covers. */
    private void writeOctant(LodSection parent, int baseX, int baseY, int baseZ) {
        for (int qy = 0; qy < 2; qy++)
            for (int qz = 0; qz < 2; qz++)
                for (int qx = 0; qx < 2; qx++) {
                    // Octant base 16 maps to parent brick coordinate 2, so each child fills bricks
                    // 0..1 or 2..3 per axis.
                    int brick = LodSection.brickIndex((baseX >> 3) + qx,
                            (baseY >> 3) + qy,
                            (baseZ >> 3) + qz);
                    int ox = qx * 8;
                    int oy = qy * 8;
                    int oz = qz * 8;

                    int first = octantMaterials[(oy * OCTANT + oz) * OCTANT + ox];
                    boolean uniform = true;
                    for (int y = 0; y < 8 && uniform; y++)
                        for (int z = 0; z < 8 && uniform; z++) {
                            int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
                            for (int x = 0; x < 8; x++) {
                                if (octantMaterials[row + x] != first) {
                                    uniform = false;
                                    break;
                                }
                            }
                        }

                    if (uniform) {
                        // Air is skipped because the parent starts as air and each parent brick is
                        // written by one child only.
                        if (first != airMaterial) {
                            parent.fillBrick(brick, first);
                        }
                    } else {
                        for (int y = 0; y < 8; y++)
                            for (int z = 0; z < 8; z++) {
                                int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
                                for (int x = 0; x < 8; x++) {
                                    int material = octantMaterials[row + x];
                                    if (material != airMaterial) {
                                        parent.set(baseX + ox + x, baseY + oy + y, baseZ + oz + z, material);
                                    }
                                }
                            }
                    }

                    // Light and fill are written for every brick, uniform or not.
                    writeLightBrick(parent.skyLight(), brick, octantSky, ox, oy, oz);
                    writeLightBrick(parent.blockLight(), brick, octantBlock, ox, oy, oz);
                    writeLightBrick(parent.fill(), brick, octantFill, ox, oy, oz);
                }
    }

    private void writeLightBrick(NibbleBricks light, int brick, byte[] source, int ox, int oy, int oz) {
        for (int y = 0; y < 8; y++)
            for (int z = 0; z < 8; z++) {
                int row = ((oy + y) * OCTANT + oz + z) * OCTANT + ox;
                for (int x = 0; x < 8; x += 2) {
                    // Even x goes to the low nibble, odd x to the high; the byte cast cuts off any
                    // sign bits shifted up.
                    nibbles[(y * 64 + z * 8 + x) >> 1] = (byte) ((source[row + x] & 0xF) | source[row + x + 1] << 4);
                }
            }
        light.setBrick(brick, nibbles);
    }

    /** 4³ biome cells of the parent octant, each a majority of eight child cells. */
    private void downsampleBiomes(LodSection child, LodSection parent, int baseX, int baseY, int baseZ) {
        // 16 voxels per octant axis over 4 voxels per biome cell.
        int cellsPerAxis = 4;
        int[] cells = child.biomeCells();
        for (int cy = 0; cy < cellsPerAxis; cy++)
            for (int cz = 0; cz < cellsPerAxis; cz++)
                for (int cx = 0; cx < cellsPerAxis; cx++) {
                    int biome;
                    if (cells == null) {
                        // No cell array means the child has one biome everywhere.
                        biome = child.uniformBiome();
                    } else {
                        /* the 2×2×2 child biome cells beneath this cell */
                        for (int i = 0; i < 8; i++) {
                            // Same bit layout as in pick: bit 0 x, bit 1 z, bit 2 y.
                            biomeVotes[i] = child.biome(cx * 2 + (i & 1), cy * 2 + (i >> 2), cz * 2 + ((i >> 1) & 1));
                        }
                        biome = mostFrequentKnown(biomeVotes);
                    }
                    // Octant base 16 maps to parent biome cell 4.
                    parent.setBiome(baseX / 4 + cx,
                            baseY / 4 + cy,
                            baseZ / 4 + cz,
                            biome);
                }
    }

    /** The most frequent value other than -1, or -1 if there is none. */
    private static int mostFrequentKnown(int[] values) {
        int best = -1;
        int bestCount = 0;
        for (int i = 0; i < values.length; i++) {
            int v = values[i];
            if (v == -1) continue;
            int count = 0;
            // Counting from i gives a value's first occurrence its full count and later ones
            // fewer, so a value never beats itself; ties keep the earliest value.
            for (int j = i; j < values.length; j++) {
                if (values[j] == v) count++;
            }
            if (count > bestCount) {
                bestCount = count;
                best = v;
            }
        }
        return best;
    }
}
