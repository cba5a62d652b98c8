package io.garremex.farfield.core.mesh;

import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.NibbleBricks;
import io.garremex.farfield.core.util.Bits;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Meshes a {@link LodSection} into greedy-merged quads using binary greedy meshing: opaque,
 * translucent and partial cells are held as per-(y,z) row bitmasks over x, each axis gets its
 * columns through 32x32 bit-matrix transposes, faces are culled bitwise against the optional
 * neighbour border planes, and the visible faces of each depth plane are merged per
 * (material, biome, light). Scratch state is per instance; an instance is not thread-safe.
 */
public final class BinaryGreedyMesher {
    /**
     * Section edge in cells; one int row holds one bit per cell along x, so everything here
     * assumes exactly 32.
     */
    private static final int S = 32;

    private static final int PLANE = S * S;

    // per-palette-entry class flags (1 when the entry has that class)
    private int[] opaque = new int[64];
    private int[] translucent = new int[64];
    private int[] partial = new int[64];
    private boolean anyTinted;

    // working bit state
    private final int[] rowsOpaque = new int[PLANE];       // [y * 32 + z] bits over X
    private final int[] rowsTranslucent = new int[PLANE];
    private final int[] rowsPartial = new int[PLANE];
    private final int[] colOpaque = new int[PLANE];        // rows for the current axis, bits over its depth
    private final int[] colTranslucent = new int[PLANE];
    private final int[] colPartial = new int[PLANE];
    private final int[] faces = new int[PLANE];            // visible faces, [u * 32 + v] bits over depth
    private final int[] planes = new int[PLANE];           // visible faces transposed, [depth * 32 + u] bits over v
    private final int[] scratch = new int[S];

    // per-plane material slots: visibility re-keyed by (palette index, biome, light)
    private int[] slotIndex = new int[16];
    private int[] slotBiome = new int[16];
    private int[] slotLight = new int[16];
    private int[] slotRows = new int[16 * S];
    private int slotCount;
    private boolean splitBiomes;
    private int sectionBiome;
    private long facesEmitted;

    /** Meshes the section without tints or neighbour solid planes. */
    public void mesh(LodSection section, MaterialClassifier classifier, int[][] neighborOpaque,
                     MeshBuffer out) {
        mesh(section, classifier, null, neighborOpaque, null, out);
    }

    /** Neighbour planes are indexed {@code [2 * axis + positiveSide]}; {@code neighborSolid} marks
     *  the neighbour cells that hide translucent faces. Palette entries accepted by {@code tinted}
     *  carry a biome on their quads. */
    public void mesh(LodSection section, MaterialClassifier classifier, IntPredicate tinted,
                     int[][] neighborOpaque, int[][] neighborSolid, MeshBuffer out) {
        out.clear();
        facesEmitted = 0;
        // When no palette entry is visible, or every uniform brick holds an invisible entry, the
        // cleared buffer is the result and only the opaque rows are cleared, for copyOpaqueRows.
        if (!classify(section, classifier)) {
            Arrays.fill(rowsOpaque, 0);
            return;
        }
        classifyTints(section, tinted);
        buildRows(section);
        // Must run after buildRows and before any buildColumns, because the columns are copied
        // from the rows as they stand.
        splitPartialFill(section);
        for (int axis = 0; axis < 3; ++axis) {
            // Columns are built once per axis and shared by both face directions of that axis.
            buildColumns(axis);
            for (int sign = 0; sign < 2; ++sign) {
                int dir = axis * 2 + sign;
                // Neighbour arrays are indexed by 2 * axis + sign; a null array, or a null entry
                // in it, means no neighbour cell hides a border face.
                int[] minus = neighborOpaque == null ? null : neighborOpaque[axis * 2];
                int[] plus = neighborOpaque == null ? null : neighborOpaque[axis * 2 + 1];
                int[] minusSolid = neighborSolid == null ? null : neighborSolid[axis * 2];
                int[] plusSolid = neighborSolid == null ? null : neighborSolid[axis * 2 + 1];
                // Directions with no visible face skip the transpose and the merge.
                if (!cullFaces(axis == 1, sign == 1, minus, plus, minusSolid, plusSolid)) continue;
                buildPlanes();
                mergePlanes(section, dir, out);
            }
        }
    }

    /** Copies the opaque row masks built by the last {@link #mesh} into {@code out}. */
    public void copyOpaqueRows(int[] out) {
        System.arraycopy(rowsOpaque, 0, out, 0, PLANE);
    }

    public long facesEmitted() { return facesEmitted; }

    /** Palette -> classes; false when no palette entry is visible, or every brick is uniform
     *  with an invisible entry. */
    private boolean classify(LodSection section, MaterialClassifier classifier) {
        int size = section.paletteSize();
        if (opaque.length < size) {
            // The palette-indexed arrays grow at least twofold and stay equal in length, since the
            // same palette index reads all three.
            opaque = new int[Math.max(size, opaque.length * 2)];
            translucent = new int[opaque.length];
            partial = new int[opaque.length];
        }
        boolean anyVisible = false;
        for (int i = 0; i < size; ++i) {
            int c = classifier.classOf(section.paletteEntry(i));
            opaque[i] = c == MaterialClassifier.OPAQUE ? 1 : 0;
            translucent[i] = c == MaterialClassifier.TRANSLUCENT ? 1 : 0;
            partial[i] = c == MaterialClassifier.PARTIAL ? 1 : 0;
            anyVisible |= c != MaterialClassifier.AIR;
        }
        if (!anyVisible) return false;
        // 64 bricks of 8x8x8. A non-uniform brick returns true at once, without looking at its
        // cells.
        for (int b = 0; b < 64; ++b) {
            if (!section.isUniform(b)) return true;
            int i = section.uniformIndex(b);
            if (opaque[i] != 0 || translucent[i] != 0 || partial[i] != 0) return true;
        }
        return false;
    }

    /** Marks which palette entries are tinted; biomes are split per cell only when something is
     *  tinted and the section has biome cells, otherwise the section's uniform biome is used. */
    private void classifyTints(LodSection section, IntPredicate tinted) {
        int size = section.paletteSize();
        if (tintedIndex.length < size) tintedIndex = new boolean[Math.max(size, tintedIndex.length * 2)];
        anyTinted = false;
        for (int i = 0; i < size; ++i) {
            boolean t = tinted != null && tinted.test(section.paletteEntry(i));
            tintedIndex[i] = t;
            anyTinted |= t;
        }
        splitBiomes = anyTinted && section.biomeCells() != null;
        sectionBiome = section.uniformBiome();
    }

    private boolean[] tintedIndex = new boolean[64];

    /** Rows per class: uniform bricks fill whole byte lanes, other bricks decode their packed
     *  palette indices sequentially. */
    private void buildRows(LodSection section) {
        Arrays.fill(rowsOpaque, 0);
        Arrays.fill(rowsTranslucent, 0);
        Arrays.fill(rowsPartial, 0);
        int bits = section.bits();
        // Indices never straddle two longs. For example, with 5 bits, 12 indices fit per long and
        // the top 4 bits go unused.
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        for (int by = 0; by < 4; ++by)
            for (int bz = 0; bz < 4; ++bz)
                for (int bx = 0; bx < 4; ++bx) {
                    int b = LodSection.brickIndex(bx, by, bz);
                    // Brick bx owns bits bx*8 .. bx*8+7 of each x row.
                    int xShift = bx * 8;
                    long[] data = section.brickData(b);
                    if (data == null) {
                        int i = section.uniformIndex(b);
                        // The classes are exclusive, so a uniform brick fills at most one row set.
                        int[] target = opaque[i] != 0 ? rowsOpaque
                            : translucent[i] != 0 ? rowsTranslucent
                            : partial[i] != 0 ? rowsPartial : null;
                        if (target != null) {
                            int byteMask = 0xFF << xShift;
                            for (int ly = 0; ly < 8; ++ly) {
                                int row = (by * 8 + ly) * S + bz * 8;
                                for (int lz = 0; lz < 8; ++lz) target[row + lz] |= byteMask;
                            }
                        }
                        continue;
                    }
                    // The packed order is x fastest, then z, then y, matching the loop nesting
                    // below.
                    int word = 0;
                    long current = data[0];
                    int left = perLong;
                    for (int ly = 0; ly < 8; ++ly) {
                        int row = (by * 8 + ly) * S + bz * 8;
                        for (int lz = 0; lz < 8; ++lz) {
                            int op = 0, tr = 0, pa = 0;
                            for (int lx = 0; lx < 8; ++lx) {
                                if (left == 0) { current = data[++word]; left = perLong; }
                                int i = (int) (current & mask);
                                current >>>= bits;
                                --left;
                                // Class flags are 0 or 1, so the shift sets exactly bit lx.
                                op |= opaque[i] << lx;
                                tr |= translucent[i] << lx;
                                pa |= partial[i] << lx;
                            }
                            rowsOpaque[row + lz] |= op << xShift;
                            rowsTranslucent[row + lz] |= tr << xShift;
                            rowsPartial[row + lz] |= pa << xShift;
                        }
                    }
                }
    }

    /** Moves opaque cells whose fill is below 15 and that are not covered by an opaque or partial
     *  cell above into the partial rows. */
    private void splitPartialFill(LodSection section) {
        NibbleBricks fill = section.fill();
        // Moving a cell from opaque to partial leaves this union unchanged, so covering does not
        // depend on processing order.
        for (int i = 0; i < PLANE; ++i) solidRows[i] = rowsOpaque[i] | rowsPartial[i];
        for (int b = 0; b < 64; ++b) {
            // A 4-bit fill of 15 means a full cell.
            if (fill.isUniform(b) && fill.uniformValue(b) == 15) continue; // every cell full
            // The brick index is read as x fastest, then z, then y.
            int bx = b % 4, bz = b / 4 % 4, by = b / 16;
            for (int ly = 0; ly < 8; ++ly)
                for (int lz = 0; lz < 8; ++lz) {
                    int row = (by * 8 + ly) * S + bz * 8 + lz;
                    int opaqueBits = (rowsOpaque[row] >>> (bx * 8)) & 0xFF;
                    if (opaqueBits == 0) continue;
                    int y = by * 8 + ly;
                    // The top layer (y = 31) is never treated as covered; the section above is not
                    // consulted.
                    int covered = y + 1 < S ? (solidRows[row + S] >>> (bx * 8)) & 0xFF : 0;
                    int lowered = 0;
                    for (int lx = 0; lx < 8; ++lx)
                        if (((opaqueBits & ~covered) >> lx & 1) != 0
                                && fill.get(bx * 8 + lx, y, bz * 8 + lz) < 15) {
                            lowered |= 1 << lx;
                        }
                    rowsOpaque[row] &= ~(lowered << (bx * 8));
                    rowsPartial[row] |= lowered << (bx * 8);
                }
        }
    }

    /** Columns for one axis: rows whose bits run along that axis. */
    private void buildColumns(int axis) {
        switch (axis) {
            case 0 -> { // rows already run along X
                System.arraycopy(rowsOpaque, 0, colOpaque, 0, PLANE);
                System.arraycopy(rowsTranslucent, 0, colTranslucent, 0, PLANE);
                System.arraycopy(rowsPartial, 0, colPartial, 0, PLANE);
            }
            case 1 -> { // bits along Y
                transposeGather(rowsOpaque, colOpaque, true);
                transposeGather(rowsTranslucent, colTranslucent, true);
                transposeGather(rowsPartial, colPartial, true);
            }
            default -> { // bits along Z
                transposeGather(rowsOpaque, colOpaque, false);
                transposeGather(rowsTranslucent, colTranslucent, false);
                transposeGather(rowsPartial, colPartial, false);
            }
        }
    }

    /**
     * For the Y axis each slice is a fixed z with rows gathered over y, so columns[z * 32 + x] has
     * bits over y. For Z a slice is a fixed y, giving columns[x * 32 + y] with bits over z.
     */
    private void transposeGather(int[] rows, int[] columns, boolean yAxis) {
        int[] m = scratch;
        for (int outer = 0; outer < S; ++outer) {
            int any = 0;
            for (int inner = 0; inner < S; ++inner) {
                int v = yAxis ? rows[inner * S + outer] : rows[outer * S + inner];
                m[inner] = v;
                any |= v;
            }
            if (any != 0) Bits.transpose32(m, 0);
            for (int x = 0; x < S; ++x) {
                int v = any == 0 ? 0 : m[x]; // empty slice: the transpose was skipped
                if (yAxis) columns[outer * S + x] = v; else columns[x * S + outer] = v;
            }
        }
    }

    /** Visible faces for one direction into {@code faces}. Each column is widened to 34 bits with
     *  the neighbour cells at both ends; opaque faces hide behind opaque cells (and, on +Y, behind
     *  partial ones), translucent faces behind any opaque or translucent cell, partial faces behind
     *  opaque cells. Returns whether any face survived. */
    private boolean cullFaces(boolean yAxis, boolean positive, int[] minusNeighbor, int[] plusNeighbor,
                              int[] minusSolid, int[] plusSolid) {
        int any = 0;
        for (int u = 0; u < S; ++u) {
            int minusRow = minusNeighbor == null ? 0 : minusNeighbor[u];
            int plusRow = plusNeighbor == null ? 0 : plusNeighbor[u];
            int minusSolidRow = minusSolid == null ? 0 : minusSolid[u];
            int plusSolidRow = plusSolid == null ? 0 : plusSolid[u];
            for (int v = 0; v < S; ++v) {
                int i = u * S + v;
                int op = colOpaque[i];
                int tr = colTranslucent[i];
                int pa = colPartial[i];
                // faces is reused between directions, so empty columns must be zeroed explicitly.
                if (op == 0 && tr == 0 && pa == 0) { faces[i] = 0; continue; }
                // bit 0 = minus neighbour, bits 1..32 = this column, bit 33 = plus neighbour
                long c = ((op & 0xFFFFFFFFL) << 1) | (minusRow >>> v & 1) | (((long) plusRow >>> v & 1) << 33);
                // Translucent faces at the border are hidden by the solid neighbour planes. Opaque
                // neighbour cells hide them through the c bits in solid.
                long t = ((tr & 0xFFFFFFFFL) << 1) | (minusSolidRow >>> v & 1) | (((long) plusSolidRow >>> v & 1) << 33);
                long solid = c | t;
                long p = (pa & 0xFFFFFFFFL) << 1;
                // On +Y a partial cell above hides the top face of the opaque cell below it.
                long hidesOpaque = (yAxis && positive) ? c | p : c;
                // A right shift brings the bit of the next cell (depth + 1) under each cell, and a
                // left shift brings the previous one. Faces appearing on the neighbour bits 0 and
                // 33 are dropped by the shift and the int cast.
                long visible = positive
                    ? (c & ~(hidesOpaque >>> 1)) | (t & ~(solid >>> 1)) | (p & ~(c >>> 1))
                    : (c & ~(c << 1)) | (t & ~(solid << 1)) | (p & ~(c << 1));
                int f = (int) (visible >>> 1);
                faces[i] = f;
                any |= f;
            }
        }
        return any != 0;
    }

    /** Transposes each u-line of {@code faces} so {@code planes[d * 32 + u]} holds the visible
     *  faces at depth d. */
    private void buildPlanes() {
        int[] m = scratch;
        for (int u = 0; u < S; ++u) {
            int any = 0;
            for (int v = 0; v < S; ++v) { int f = faces[u * S + v]; m[v] = f; any |= f; }
            if (any != 0) {
                Bits.transpose32(m, 0);
                for (int d = 0; d < S; ++d) planes[d * S + u] = m[d];
            } else { // empty u-line: all 32 depth words stay empty
                for (int d = 0; d < S; ++d) planes[d * S + u] = 0;
            }
        }
    }

    /** Per non-empty depth plane: splits the faces into slots, then greedily merges each slot. */
    private void mergePlanes(LodSection section, int dir, MeshBuffer out) {
        int axis = dir >> 1;
        for (int d = 0; d < S; ++d) {
            int base = d * S;
            int any = 0;
            for (int u = 0; u < S; ++u) any |= planes[base + u];
            if (any == 0) continue;
            // The step points from the face's cell toward the cell it faces, and is used to sample
            // light there.
            splitByMaterial(section, axis, (dir & 1) != 0 ? 1 : -1, d, base);
            for (int slot = 0; slot < slotCount; ++slot) {
                int index = slotIndex[slot];
                // only tinted entries carry a biome; untinted keep -1
                int biome = !tintedIndex[index] ? -1 : splitBiomes ? slotBiome[slot] : sectionBiome;
                greedy(slotRows, slot * S, dir, axis, d,
                    section.paletteEntry(index), biome, slotLight[slot], out);
            }
        }
    }

    /** Re-keys one plane's visible cells by (palette index, biome, light with fill eighths in
     *  bits 8 and up) into slots; the last slot used is remembered to skip the search while a run
     *  continues. */
    private void splitByMaterial(LodSection section, int axis, int step, int d, int base) {
        slotCount = 0;
        int lastIndex = -1;
        int lastSlot = -1;
        for (int u = 0; u < S; ++u) {
            int row = planes[base + u];
            while (row != 0) {
                int v = Integer.numberOfTrailingZeros(row);
                // Clears the lowest set bit just read.
                row &= row - 1;
                int x, y, z;
                switch (axis) {
                    case 0 -> { x = d; y = u; z = v; }
                    case 1 -> { x = v; y = d; z = u; }
                    default -> { x = u; y = v; z = d; }
                }
                int index = section.paletteIndex(x, y, z);
                // Biomes have one cell per 4x4x4 block of cells.
                int biome = splitBiomes && tintedIndex[index] ? section.biome(x >> 2, y >> 2, z >> 2) : -1;
                boolean full = ((rowsOpaque[y * S + z] >>> x) & 1) != 0;
                // Only cells still in the opaque rows count as full. For example, fill 0 gives 1,
                // fill 7 gives 4, and fill 14 or 15 gives 8, so the result is always 1..8.
                int fillEighths = full ? Quad.FULL_FILL : (((section.fill().get(x, y, z) + 2) >> 1)); // 4-bit fill rounded to eighths
                // Bits 0-3 are block light, bits 4-7 sky light, and bits 8 and up the fill
                // eighths. Faces that differ in any of these never merge.
                int light = light(section, x, y, z, index, axis, step) | (fillEighths << 8);
                int slot;
                // lastSlot is only read once lastIndex has been set, because palette indices are
                // never -1.
                if (index == lastIndex && slotBiome[lastSlot] == biome && slotLight[lastSlot] == light) {
                    slot = lastSlot;
                } else {
                    slot = -1;
                    for (int s = 0; s < slotCount; ++s)
                        if (slotIndex[s] == index && slotBiome[s] == biome && slotLight[s] == light) { slot = s; break; }
                    if (slot < 0) slot = newSlot(index, biome, light);
                    lastIndex = index;
                    lastSlot = slot;
                }
                // Slot rows use the same layout as planes: [u] with bits over v.
                slotRows[slot * S + u] |= 1 << v;
            }
        }
    }

    private int light(LodSection section, int x, int y, int z, int index, int axis, int step) {
        int nx = x, ny = y, nz = z;
        switch (axis) {
            case 0 -> nx += step;
            case 1 -> ny += step;
            default -> nz += step;
        }
        // Light is taken from the cell the face looks into.
        if (nx >= 0 && ny >= 0 && nz >= 0 && nx < S && ny < S && nz < S)
            return (section.skyLight().get(nx, ny, nz) << 4) | section.blockLight().get(nx, ny, nz);
        // beyond the section: translucent/partial cells use their own light, opaque ones full sky
        return translucent[index] != 0 || partial[index] != 0
            ? (section.skyLight().get(x, y, z) << 4) | section.blockLight().get(x, y, z) : 0xF0;
    }

    private int newSlot(int index, int biome, int light) {
        if (slotCount == slotIndex.length) {
            slotIndex = Arrays.copyOf(slotIndex, slotCount * 2);
            slotBiome = Arrays.copyOf(slotBiome, slotCount * 2);
            slotLight = Arrays.copyOf(slotLight, slotCount * 2);
            slotRows = Arrays.copyOf(slotRows, slotCount * 2 * S);
        }
        int slot = slotCount++;
        slotIndex[slot] = index;
        slotBiome[slot] = biome;
        slotLight[slot] = light;
        // Slot storage is reused between planes and directions, so a new slot starts empty.
        Arrays.fill(slotRows, slot * S, slot * S + S, 0);
        return slot;
    }

    /** Greedy over one slot's rows (clears as it goes): widen along v, then extend along u. */
    private void greedy(int[] rows, int off, int dir, int axis, int d, int material, int biome, int light, MeshBuffer out) {
        for (int u = 0; u < S; ++u) {
            int row = rows[off + u];
            while (row != 0) {
                int v = Integer.numberOfTrailingZeros(row);
                // Counts the unbroken run of ones starting at v.
                int width = Integer.numberOfTrailingZeros(~(row >>> v));
                // A run of 32 is special-cased because 1 << 32 is 1 in Java, not 0.
                int runMask = width == 32 ? -1 : (((1 << width) - 1) << v);
                row &= ~runMask;
                int height = 1;
                // The rectangle only grows while the next u row contains the whole run. Consumed
                // bits are cleared so they are never emitted twice.
                while (u + height < S && (rows[off + u + height] & runMask) == runMask) {
                    rows[off + u + height] &= ~runMask;
                    ++height;
                }
                // This counts unit faces, not quads.
                facesEmitted += (long) width * height;
                long quad = switch (axis) {
                    // The u extent (height) is packed as sizeU and the v run (width) as sizeV.
                    // light >> 8 is the fill in eighths.
                    case 0 -> Quad.pack(d, u, v, height, width, dir, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8);
                    case 1 -> Quad.pack(v, d, u, height, width, dir, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8);
                    default -> Quad.pack(u, v, d, height, width, dir, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8);
                };
                out.add(dir, quad);
            }
        }
    }

    /** Opaque cells of the neighbour's layer facing this section across {@code direction}, as
     *  rows {@code [u]} with bits over v, ready for {@link #mesh}'s neighbour parameters. */
    public static int[] borderPlane(LodSection neighbor, int direction, MaterialClassifier classifier, int[] out) {
        return borderPlane(neighbor, direction, classifier, false, out);
    }

    /** With {@code solid}, translucent cells are counted as well. */
    public static int[] borderPlane(LodSection neighbor, int direction, MaterialClassifier classifier,
                                    boolean solid, int[] out) {
        // One int row per u, 32 in all.
        int[] plane = out != null ? out : new int[PLANE / S];
        Arrays.fill(plane, 0);
        int axis = direction >> 1;
        int layer = (direction & 1) != 0 ? 0 : S - 1; // the neighbour's face layer touching us
        for (int u = 0; u < S; ++u) {
            int row = 0;
            for (int v = 0; v < S; ++v) {
                int material = switch (axis) {
                    case 0 -> neighbor.material(layer, u, v);
                    case 1 -> neighbor.material(v, layer, u);
                    default -> neighbor.material(u, v, layer);
                };
                int c = classifier.classOf(material);
                if (c == MaterialClassifier.OPAQUE || (solid && c == MaterialClassifier.TRANSLUCENT)) row |= 1 << v;
            }
            plane[u] = row;
        }
        return plane;
    }

    // opaque | partial rows, used to find cells covered from above
    private final int[] solidRows = new int[PLANE];
}
