package io.garremex.farfield.core.mesh;

import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.NibbleBricks;
import io.garremex.farfield.core.util.Bits;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * Binary greedy mesher: transposes the section's 32×32 occupancy into bit columns once, then finds
 * visible faces with a few word ops and merges them with row-wise greedy.
 *
 * <p>Reusable; not thread-safe.
 */
public final class BinaryGreedyMesher {
    private static final int S = 32;
    /**
     * One 32×32 layer of rows or columns.
     */
    private static final int PLANE = 1024;

    /**
     * Per palette entry 1 or 0 rather than boolean, so the value shifts straight into a row bit.
     */
    private int[] opaque = new int[64];
    private int[] translucent = new int[64];
    /** Per palette entry: 1 = partially filled cell. */
    private int[] partial = new int[64];
    /** Per palette entry: 1 = shaped cell, meshed box by box. */
    private int[] shaped = new int[64];
    /** Per palette entry: 1 = fluid. Subset of {@link #translucent}. */
    private int[] fluid = new int[64];
    /** Per palette entry: 1 = plant, emitted as two crossed quads, never as a cube. */
    private int[] plant = new int[64];
    /** faceMaterial[i] = the material the entry's faces show: a translucent entry's fluid, else the entry. */
    private int[] faceMaterial = new int[64];
    private boolean anyShaped;
    private boolean anyPlant;

    /**
     * When set, vertical columns that hold nothing at all count as solid when culling faces along x
     * and z.
     */
    private boolean emptyColumnsUnknown;

    /**
     * Must be set before mesh, since it governs both emptyColumns and cullFaces.
     */
    public void setEmptyColumnsUnknown(boolean value) { emptyColumnsUnknown = value; }
    private boolean mixedTranslucent;

    // Cell rows indexed y * 32 + z: bit x set when the cell is opaque (rowsOpaque) / translucent (rowsTranslucent) / partial (rowsPartial) / shaped (rowsShaped).
    private final int[] rowsOpaque = new int[PLANE];
    private final int[] rowsTranslucent = new int[PLANE];
    private final int[] rowsPartial = new int[PLANE];
    private final int[] rowsShaped = new int[PLANE];
    /** Fluid cells; only filled when fluid meets other translucent materials. */
    private final int[] rowsFluid = new int[PLANE];
    /** Plant cells — drawn as crossed quads instead of faces, so they never reach a bit column. */
    private final int[] rowsPlant = new int[PLANE];
    // Bit columns for the current axis: bit set along the axis when the cell is opaque / translucent / partial.
    private final int[] colOpaque = new int[PLANE];
    private final int[] colTranslucent = new int[PLANE];
    private final int[] colPartial = new int[PLANE];
    /** Fluid bit columns; filled only when fluid meets other translucent materials. */
    private final int[] colFluid = new int[PLANE];
    /** rowsOpaque | rowsPartial — a cell below one of these has its top covered. */
    private final int[] solidRows = new int[PLANE];
    /**
     * Visible faces of the current direction, indexed u*32+v, with bits along the axis.
     */
    private final int[] faces = new int[PLANE];
    // Bits set where a whole vertical column holds nothing: emptyAlongX is indexed by z with bit x,
    // emptyAlongZ is its transpose. Only filled when emptyColumnsUnknown is set.
    private final int[] emptyAlongX = new int[32];
    private final int[] emptyAlongZ = new int[32];
    // Face bits of every depth plane as row bitmasks, indexed depth * 32 + u; merged only along rows.
    private final int[] planes = new int[PLANE];
    /**
     * Shared by transposeGather and buildPlanes. Each fills all 32 words before use.
     */
    private final int[] scratch = new int[32];

    // Quads per slot, split by material inside one plane depth. slotRows is slot-major with stride 32 so
    // slots can grow by array copy and clear with one fill. The slot also carries the face's tint biome
    // and light.
    private int[] slotIndex = new int[16];
    private int[] slotBiome = new int[16];
    /** The face's light per slot: skylight in bits 4-7, blocklight in bits 0-3, fill height in eighths from bit 8. */
    private int[] slotLight = new int[16];
    private int[] slotRows = new int[16 * 32];

    /** By palette index: whether quads of this material carry a tint. */
    private boolean[] tintedIndex = new boolean[64];

    private boolean anyTinted;
    /** Tinted faces exist and the section carries biome cells, so faces split by biome cell. */
    private boolean splitBiomes;

    /** The section's uniform biome, used for tinted faces when they are not split by biome cell. */
    private int sectionBiome;

    private int slotCount;

    /**
     * Counts face area: width × height per merged quad, 2 per plant cell and 1 per shaped box
     * face.
     */
    private long facesEmitted;

    /** Light planes of the neighbouring sections, indexed by direction; null when unknown. */
    private byte[][] neighborLight;

    public void mesh(LodSection section, MaterialClassifier classifier, int[][] neighborOpaque, MeshBuffer out) {
        mesh(section, classifier, null, neighborOpaque, null, out);
    }

    /**
     * With {@code tinted}, faces of matching materials carry a biome for tinting; {@code neighborSolid}
     * planes also hide translucent faces at the section edge.
     */
    public void mesh(LodSection section, MaterialClassifier classifier, IntPredicate tinted, int[][] neighborOpaque, int[][] neighborSolid, MeshBuffer out) {
        mesh(section, classifier, tinted, neighborOpaque, neighborSolid, null, out);
    }

    /** {@code neighborLight} holds the neighbours' border light planes (see {@link #borderLight}), used
     *  for faces at the section edge. */
    public void mesh(LodSection section, MaterialClassifier classifier, IntPredicate tinted, int[][] neighborOpaque, int[][] neighborSolid, byte[][] neighborLight, MeshBuffer out) {
        // neighborLight is kept until the next mesh call.
        this.neighborLight = neighborLight;
        out.clear();
        facesEmitted = 0;
        // When no cell is visible, out stays empty, facesEmitted stays 0 and no opaque row is left.
        if (!classify(section, classifier)) {
            Arrays.fill(rowsOpaque, 0);
            return;
        }
        // classifyTints reads faceMaterial, so it must follow classify.
        classifyTints(section, tinted);
        buildRows(section);
        emptyColumns();
        // This must run before buildColumns, because the columns and the partial-face rules read
        // the split rows.
        splitPartialFill(section);
        for (int axis = 0; axis < 3; axis++) {
            buildColumns(axis);
            for (int sign = 0; sign < 2; sign++) {
                int direction = axis * 2 + sign;
                // neighborOpaque is indexed by direction (see Quad); a null slot reads as air.
                int[] minus = neighborOpaque == null ? null : neighborOpaque[axis * 2];
                int[] plus = neighborOpaque == null ? null : neighborOpaque[axis * 2 + 1];
                int[] minusSolid = neighborSolid == null ? null : neighborSolid[axis * 2];
                int[] plusSolid = neighborSolid == null ? null : neighborSolid[axis * 2 + 1];
                if (cullFaces(axis, sign == 1, minus, plus, minusSolid, plusSolid)) {
                    buildPlanes();
                    mergePlanes(section, direction, out);
                }
            }
        }
        if (anyShaped) meshShaped(section, classifier, neighborOpaque, out);
        if (anyPlant) meshPlants(section, out);
    }

    /**
     * Two crossed quads (directions 6 and 7) for every plant cell, lit by the cell itself. No culling.
     */
    private void meshPlants(LodSection section, MeshBuffer out) {
        for (int row = 0; row < PLANE; row++) {
            int bits = rowsPlant[row];
            int y = row / S;
            int z = row % S;
            while (bits != 0) {
                int x = Integer.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                int index = section.paletteIndex(x, y, z);
                int material = section.paletteEntry(index);
                // A biome cell spans 4 cells per axis, so x >> 2 picks one of 8. -1 marks an
                // untinted quad.
                int biome = !tintedIndex[index] ? -1 : splitBiomes ? section.biome(x >> 2, y >> 2, z >> 2) : sectionBiome;
                int sky = section.skyLight().get(x, y, z);
                int block = section.blockLight().get(x, y, z);
                // Along both diagonals.
                out.add(MeshBuffer.PLANTS, Quad.pack(x, y, z, 1, 1, Quad.DIAGONAL_A, material, biome, sky, block, Quad.FULL_FILL));
                // Both quads go into list 6. The direction field, 6 or 7, tells the diagonals
                // apart, and 8 is full height.
                out.add(MeshBuffer.PLANTS, Quad.pack(x, y, z, 1, 1, Quad.DIAGONAL_B, material, biome, sky, block, Quad.FULL_FILL));
                facesEmitted += 2;
            }
        }
    }

    /**
     * One quad per box (at most 8) and face for every shaped cell. Faces on the cell boundary are
     * dropped against an opaque neighbour and otherwise lit from the neighbouring cell.
     */
    private void meshShaped(LodSection section, MaterialClassifier classifier, int[][] neighborOpaque, MeshBuffer out) {
        for (int row = 0; row < PLANE; row++) {
            int bits = rowsShaped[row];
            int y = row / S;
            int z = row % S;
            while (bits != 0) {
                int x = Integer.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                int index = section.paletteIndex(x, y, z);
                int material = section.paletteEntry(index);
                int biome = !tintedIndex[index] ? -1 : splitBiomes ? section.biome(x >> 2, y >> 2, z >> 2) : sectionBiome;
                int own = section.skyLight().get(x, y, z) << 4 | section.blockLight().get(x, y, z);
                // A cell yields at most eight boxes, whatever boxCount reports.
                int boxes = Math.min(classifier.boxCount(material), ShapeBoxes.MAX);
                for (int b = 0; b < boxes; b++) {
                    int box = classifier.box(material, b);
                    for (int d = 0; d < Quad.DIRECTIONS; d++) {
                        // Only a face on the cell boundary is culled and lit from the neighbouring cell.
                        int light = own;
                        if (ShapeBoxes.touches(box, d)) {
                            // Inside the section only rowsOpaque culls, and after splitPartialFill
                            // it no longer holds lowered cells.
                            if (opaqueNeighbor(x, y, z, d, neighborOpaque)) continue;
                            light = light(section, x, y, z, index, Quad.axis(d), Quad.positive(d) ? 1 : -1);
                        }
                        // Unmerged; the last field carries the box number.
                        out.add(d, Quad.pack(x, y, z, 1, 1, d, material, biome, light >> 4 & 0xF, light & 0xF, b + 1));
                        facesEmitted++;
                    }
                }
            }
        }
    }

    private boolean opaqueNeighbor(int x, int y, int z, int direction, int[][] neighborOpaque) {
        int step = Quad.positive(direction) ? 1 : -1;
        int nx = x;
        int ny = y;
        int nz = z;
        switch (Quad.axis(direction)) {
            case 0: nx += step; break;
            case 1: ny += step; break;
            default: nz += step; break;
        }
        // Neighbours inside the section are read from rowsOpaque. Outside it the direction's plane
        // is used, and a null plane counts as not opaque.
        if (nx >= 0 && ny >= 0 && nz >= 0 && nx < S && ny < S && nz < S) {
            return (rowsOpaque[ny * S + nz] >>> nx & 1) != 0;
        }
        int[] plane = neighborOpaque == null ? null : neighborOpaque[direction];
        if (plane == null) return false;
        switch (Quad.axis(direction)) {
            // Plane layout per axis: x is indexed by y with bit z, y by z with bit x, z by x with
            // bit y.
            case 0: return (plane[y] >>> z & 1) != 0;
            case 1: return (plane[z] >>> x & 1) != 0;
            default: return (plane[x] >>> y & 1) != 0;
        }
    }

    /** Visible-face count of the most recent mesh (Σ quad width×height): a quality metric. */
    public long facesEmitted() {
        return facesEmitted;
    }

    /** Moves opaque cells whose fill is below 15 from the opaque rows into {@link #rowsPartial},
     *  unless an opaque or partial cell covers their top. */
    private void splitPartialFill(LodSection section) {
        NibbleBricks fill = section.fill();
        // What covers a cell's top: an opaque or a partial cell above it.
        for (int i = 0; i < PLANE; i++) solidRows[i] = rowsOpaque[i] | rowsPartial[i];
        for (int b = 0; b < 64; b++) {
            if (fill.isUniform(b) && fill.uniformValue(b) == 15) continue;
            // Bricks number x fastest, then z, then y. For example, b 37 is bx 1, bz 1, by 2.
            int bx = b % 4;
            int bz = b / 4 % 4;
            int by = b / 16;
            for (int ly = 0; ly < 8; ly++) for (int lz = 0; lz < 8; lz++) {
                int row = (by * 8 + ly) * S + bz * 8 + lz;
                int opaqueBits = rowsOpaque[row] >>> (bx * 8) & 0xFF;
                if (opaqueBits == 0) continue;
                int y = by * 8 + ly;
                // solidRows is taken before any cell moves, and a moved cell stays in it through
                // rowsPartial, so lowering one cell never uncovers the cell below it. Cells in the
                // top layer are never counted as covered.
                int covered = y + 1 < S ? solidRows[row + S] >>> (bx * 8) & 0xFF : 0;
                int lowered = 0;
                // A covered opaque cell stays full height even when its fill is below 15.
                opaqueBits &= ~covered;
                for (int lx = 0; lx < 8; lx++) {
                    if ((opaqueBits >> lx & 1) != 0 && fill.get(bx * 8 + lx, y, bz * 8 + lz) < 15) lowered |= 1 << lx;
                }
                rowsOpaque[row] &= ~(lowered << (bx * 8));
                rowsPartial[row] |= lowered << (bx * 8);
            }
        }
    }

    // --- classification ----------------------------------------------------

    /**
     * Copies the opaque cell rows into {@code out} (length ≥ 1024).
     */
    public void copyOpaqueRows(int[] out) {
        System.arraycopy(rowsOpaque, 0, out, 0, PLANE);
    }

    private boolean classify(LodSection section, MaterialClassifier classifier) {
        int n = section.paletteSize();
        // All per-entry tables are sized from opaque.length and grow together, at least doubling.
        if (opaque.length < n) {
            opaque = new int[Math.max(n, opaque.length * 2)];
            translucent = new int[opaque.length];
            partial = new int[opaque.length];
            shaped = new int[opaque.length];
            fluid = new int[opaque.length];
            plant = new int[opaque.length];
            faceMaterial = new int[opaque.length];
        }
        boolean anyVisible = false;
        boolean anyFluid = false;
        boolean anyOtherTranslucent = false;
        anyShaped = false;
        anyPlant = false;
        // Classes: 0 air, 1 opaque, 2 translucent, 3 partial, 4 shaped, 5 plant.
        for (int i = 0; i < n; i++) {
            int m = section.paletteEntry(i);
            int c = classifier.classOf(m);
            opaque[i] = c == MaterialClassifier.OPAQUE ? 1 : 0;
            translucent[i] = c == MaterialClassifier.TRANSLUCENT ? 1 : 0;
            partial[i] = c == MaterialClassifier.PARTIAL ? 1 : 0;
            shaped[i] = c == MaterialClassifier.SHAPED ? 1 : 0;
            fluid[i] = c == MaterialClassifier.TRANSLUCENT && classifier.isFluid(section.paletteEntry(i)) ? 1 : 0;
            // A translucent entry holding a plant draws the plant as well.
            boolean submerged = c == MaterialClassifier.TRANSLUCENT && classifier.hasPlant(m);
            plant[i] = (c == MaterialClassifier.PLANT || submerged) ? 1 : 0;
            faceMaterial[i] = c == MaterialClassifier.TRANSLUCENT ? classifier.fluidOf(m) : m;
            anyVisible |= c != MaterialClassifier.AIR;
            anyShaped |= c == MaterialClassifier.SHAPED;
            anyPlant |= plant[i] != 0;
            anyFluid |= fluid[i] != 0;
            anyOtherTranslucent |= c == MaterialClassifier.TRANSLUCENT && fluid[i] == 0;
        }
        // Fluid is only tracked apart when it meets other translucent materials.
        mixedTranslucent = anyFluid && anyOtherTranslucent;
        if (!anyVisible) return false;
        // Skip sections whose bricks are all uniform and invisible.
        for (int b = 0; b < 64; b++) {
            // A brick with its own data may hold a visible cell, so meshing goes on.
            if (!section.isUniform(b)) return true;
            int i = section.uniformIndex(b);
            if (opaque[i] != 0 || translucent[i] != 0 || partial[i] != 0 || shaped[i] != 0 || plant[i] != 0) return true;
        }
        return false;
    }

    /** Resolve the tint flag per palette entry (one predicate call per entry, never per face) and
     *  whether the section's faces must split by biome cell. */
    private void classifyTints(LodSection section, IntPredicate tinted) {
        int n = section.paletteSize();
        // Grows at least twofold, so repeated palette growth stays cheap.
        if (tintedIndex.length < n) tintedIndex = new boolean[Math.max(n, tintedIndex.length * 2)];
        anyTinted = false;
        for (int i = 0; i < n; i++) {
            boolean t = tinted != null && tinted.test(faceMaterial[i]);
            tintedIndex[i] = t;
            anyTinted |= t;
        }
        // Splitting by biome cell needs both a tinted entry and biome cells on the section.
        splitBiomes = anyTinted && section.biomeCells() != null;
        sectionBiome = section.uniformBiome();
    }

    // --- building rows -----------------------------------------------------

    private void buildRows(LodSection section) {
        Arrays.fill(rowsOpaque, 0);
        Arrays.fill(rowsTranslucent, 0);
        Arrays.fill(rowsPartial, 0);
        Arrays.fill(rowsShaped, 0);
        if (mixedTranslucent) Arrays.fill(rowsFluid, 0);
        if (anyPlant) Arrays.fill(rowsPlant, 0);
        int bits = section.bits();
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1;
        for (int by = 0; by < 4; by++) for (int bz = 0; bz < 4; bz++) for (int bx = 0; bx < 4; bx++) {
            int b = LodSection.brickIndex(bx, by, bz);
            int xShift = bx * 8;
            long[] data = section.brickData(b);
            if (data == null) {
                int i = section.uniformIndex(b);
                // One target per uniform brick.
                int[] target = opaque[i] != 0 ? rowsOpaque : translucent[i] != 0 ? rowsTranslucent
                    : partial[i] != 0 ? rowsPartial : shaped[i] != 0 ? rowsShaped
                    : plant[i] != 0 ? rowsPlant : null;
                if (target == null) continue; // uniform air
                int byteMask = 0xFF << xShift;
                boolean fluidBrick = fluid[i] != 0 && mixedTranslucent;
                // A translucent entry holding a plant fills its translucent rows and rowsPlant as
                // well.
                boolean submergedBrick = plant[i] != 0 && target != rowsPlant;
                for (int ly = 0; ly < 8; ly++) {
                    int row = (by * 8 + ly) * S + bz * 8;
                    for (int lz = 0; lz < 8; lz++) {
                        target[row + lz] |= byteMask;
                        if (fluidBrick) rowsFluid[row + lz] |= byteMask;
                        if (submergedBrick) rowsPlant[row + lz] |= byteMask;
                    }
                }
            } else {
                int word = 0;
                long current = data[0];
                int left = perLong;
                for (int ly = 0; ly < 8; ly++) {
                    int row = (by * 8 + ly) * S + bz * 8;
                    for (int lz = 0; lz < 8; lz++) {
                        int op = 0, tr = 0, pa = 0, sh = 0, fl = 0, pl = 0;
                        for (int lx = 0; lx < 8; lx++) {
                            // Indices are packed low bits first, with perLong whole entries per
                            // long. When bits does not divide 64, the spare high bits of each long
                            // are skipped. Inside a brick, x runs fastest, then z, then y.
                            if (left == 0) { current = data[++word]; left = perLong; }
                            int i = (int) (current & mask);
                            current >>>= bits;
                            left--;
                            // The per-entry tables hold 0 or 1, so they shift straight into row
                            // bits.
                            op |= opaque[i] << lx;
                            tr |= translucent[i] << lx;
                            pa |= partial[i] << lx;
                            sh |= shaped[i] << lx;
                            fl |= fluid[i] << lx;
                            pl |= plant[i] << lx;
                        }
                        rowsOpaque[row + lz] |= op << xShift;
                        rowsTranslucent[row + lz] |= tr << xShift;
                        rowsPartial[row + lz] |= pa << xShift;
                        rowsShaped[row + lz] |= sh << xShift;
                        if (mixedTranslucent) rowsFluid[row + lz] |= fl << xShift;
                        if (anyPlant) rowsPlant[row + lz] |= pl << xShift;
                    }
                }
            }
        }
    }

    /**
     * Marks the vertical columns that hold no opaque, translucent, partial or shaped cell, in
     * {@link #emptyAlongX} and its transpose {@link #emptyAlongZ}. Only when
     * {@link #emptyColumnsUnknown} is set.
     */
    private void emptyColumns() {
        if (!emptyColumnsUnknown) return;
        for (int z = 0; z < S; z++) {
            int any = 0;
            for (int y = 0; y < S; y++) {
                int i = y * S + z;
                any |= rowsOpaque[i] | rowsTranslucent[i] | rowsPartial[i] | rowsShaped[i];
            }
            // Plant cells are not counted, so a column holding only plants and air is marked
            // empty.
            emptyAlongX[z] = ~any;
        }
        System.arraycopy(emptyAlongX, 0, emptyAlongZ, 0, S);
        // After the transpose, emptyAlongZ[x] holds bit z.
        Bits.transpose32(emptyAlongZ, 0);
    }

    /**
     * Adds to {@code plane} the vertical columns of the neighbour's border layer that hold only air:
     * along x each empty column's z bit is set in every row, along z each empty column's row is set
     * whole. Does nothing along y.
     * @param direction face direction as in {@link #borderPlane}; odd reads the neighbour's layer 0,
     *                  even its layer 31.
     */
    public static void addEmptyColumns(LodSection neighbor, int direction, MaterialClassifier classifier, int[] plane) {
        int axis = direction >> 1;
        if (axis == 1) return;
        // Odd directions face the plus side, where the neighbour's layer 0 touches this section.
        int layer = (direction & 1) != 0 ? 0 : S - 1;
        int emptyZ = 0;
        for (int w = 0; w < S; w++) {
            boolean empty = true;
            for (int y = 0; y < S && empty; y++) {
                int material = axis == 0 ? neighbor.material(layer, y, w) : neighbor.material(w, y, layer);
                empty = classifier.classOf(material) == MaterialClassifier.AIR;
            }
            if (empty) {
                // Along x, u is y and v is z, so an empty column at z sets bit z in every row.
                // Along z, u is x and v is y, so the column at x fills row x.
                if (axis == 0) emptyZ |= 1 << w; else plane[w] = -1;
            }
        }
        if (emptyZ != 0) for (int u = 0; u < S; u++) plane[u] |= emptyZ;
    }

    private void buildColumns(int axis) {
        // Columns for the current axis: the bit runs along the axis, the index over the other two
        // coordinates.
        switch (axis) {
            case 0:
                System.arraycopy(rowsOpaque, 0, colOpaque, 0, PLANE);
                System.arraycopy(rowsTranslucent, 0, colTranslucent, 0, PLANE);
                System.arraycopy(rowsPartial, 0, colPartial, 0, PLANE);
                if (mixedTranslucent) System.arraycopy(rowsFluid, 0, colFluid, 0, PLANE);
                break;
            case 1:
                transposeGather(rowsOpaque, colOpaque, true);
                transposeGather(rowsTranslucent, colTranslucent, true);
                transposeGather(rowsPartial, colPartial, true);
                if (mixedTranslucent) transposeGather(rowsFluid, colFluid, true);
                break;
            default:
                transposeGather(rowsOpaque, colOpaque, false);
                transposeGather(rowsTranslucent, colTranslucent, false);
                transposeGather(rowsPartial, colPartial, false);
                if (mixedTranslucent) transposeGather(rowsFluid, colFluid, false);
                break;
        }
    }

    /** For each outer coordinate: copy the 32-row block, skip all-zero blocks, else 32-bit transpose. */
    private void transposeGather(int[] rows, int[] columns, boolean yAxis) {
        int[] m = scratch;
        for (int outer = 0; outer < S; outer++) {
            int any = 0;
            for (int inner = 0; inner < S; inner++) {
                // For y, the block at a fixed z gathers rows across y, giving columns indexed
                // z*32+x with bits along y. For z, the block at a fixed y gives columns indexed
                // x*32+y with bits along z.
                int v = yAxis ? rows[inner * S + outer] : rows[outer * S + inner];
                m[inner] = v;
                any |= v;
            }
            // An all-zero block transposes to zeros, so the transpose is skipped and zeros are
            // written.
            if (any != 0) Bits.transpose32(m, 0);
            for (int x = 0; x < S; x++) {
                int v = any == 0 ? 0 : m[x];
                if (yAxis) columns[outer * S + x] = v;
                else columns[x * S + outer] = v;
            }
        }
    }

    // --- face culling ------------------------------------------------------

    /**
     * Computes the visible faces of one direction into {@link #faces}, one word per column. The
     * neighbour planes supply the cells just outside the section. Returns whether any face is visible.
     */
    private boolean cullFaces(int axis, boolean positive, int[] minusNeighbor, int[] plusNeighbor, int[] minusSolid, int[] plusSolid) {
        boolean yAxis = axis == 1;
        int any = 0;
        for (int u = 0; u < S; u++) {
            int minusRow = minusNeighbor == null ? 0 : minusNeighbor[u];
            int plusRow = plusNeighbor == null ? 0 : plusNeighbor[u];
            int minusSolidRow = minusSolid == null ? 0 : minusSolid[u];
            int plusSolidRow = plusSolid == null ? 0 : plusSolid[u];
            for (int v = 0; v < S; v++) {
                int i = u * S + v;
                int op = colOpaque[i];
                int tr = colTranslucent[i];
                int pa = colPartial[i];
                // A column with no cell of its own shows no face, whatever its neighbours hold.
                if ((op | tr | pa) == 0) { faces[i] = 0; continue; }
                // Bits 0 and 33 hold the neighbour cells just outside the section.
                long c = ((op & 0xffffffffL) << 1)
                    | (minusRow >>> v & 1)
                    | ((long) (plusRow >>> v & 1) << 33);
                long t = ((tr & 0xffffffffL) << 1)
                    | (minusSolidRow >>> v & 1)
                    | ((long) (plusSolidRow >>> v & 1) << 33);
                // Empty vertical columns count as solid when the surroundings are unknown.
                int unknown = emptyColumnsUnknown && !yAxis ? (axis == 0 ? emptyAlongX[v] : emptyAlongZ[u]) : 0;
                long solid = c | t | ((unknown & 0xffffffffL) << 1);
                long p = ((pa & 0xffffffffL) << 1);
                // Upward opaque faces are also hidden by a partial cell above.
                long hidesOpaque = yAxis && positive ? c | p : c;
                long visible;
                if (mixedTranslucent) {
                    // A fluid face is hidden by anything solid except other translucent cells, and an
                    // other translucent face by anything solid except fluid.
                    long f = ((colFluid[i] & 0xffffffffL) << 1);
                    // The mask clears neighbour bits 0 and 33. A solid neighbour cell is then
                    // never taken for fluid or other translucent, so it hides faces of both kinds.
                    long other = t & ~f & 0x1fffffffeL;
                    long hidesFluid = solid & ~other;
                    long hidesOther = solid & ~f;
                    // A positive face compares each cell with the next: the right shift brings
                    // cell k+1's bit onto cell k, and a negative face's left shift brings cell
                    // k-1's. Only upward opaque faces count a partial cell as cover; a partial
                    // face is hidden only by an opaque cell.
                    visible = positive
                        ? c & ~(hidesOpaque >>> 1) | f & ~(hidesFluid >>> 1) | other & ~(hidesOther >>> 1) | p & ~(c >>> 1)
                        : c & ~(c << 1) | f & ~(hidesFluid << 1) | other & ~(hidesOther << 1) | p & ~(c << 1);
                } else {
                    visible = positive
                        ? c & ~(hidesOpaque >>> 1) | t & ~(solid >>> 1) | p & ~(c >>> 1)
                        : c & ~(c << 1) | t & ~(solid << 1) | p & ~(c << 1);
                }
                // Dropping bit 0 and casting to int discards the two neighbour positions, so only
                // the section's own 32 cells yield faces. For example, a plus-neighbour bit at 33
                // becomes bit 32 and is cut off.
                int f = (int) (visible >>> 1);
                faces[i] = f;
                any |= f;
            }
        }
        return any != 0;
    }

    // --- plane building and greedy merge -----------------------------------

    /**
     * Gather the face bits of one direction into {@link #planes}: per u a 32×32 bit-matrix (lu = depth,
     * lv = v) built in a scratch word, transposed in place, scattered into the plane store.
     */
    private void buildPlanes() {
        int[] m = scratch;
        for (int u = 0; u < S; u++) {
            int any = 0;
            for (int v = 0; v < S; v++) {
                int f = faces[u * S + v];
                m[v] = f;
                any |= f;
            }
            if (any != 0) {
                // After the transpose, m[depth] holds a bit v per face at that depth, so each
                // plane row lists its faces along v.
                Bits.transpose32(m, 0);
                for (int depth = 0; depth < S; depth++) planes[depth * S + u] = m[depth];
            } else {
                for (int depth = 0; depth < S; depth++) planes[depth * S + u] = 0;
            }
        }
    }

    /**
     * Row-wise greedy merge within one face direction: per depth plane, split the face rows into slots
     * ({@link #splitByMaterial}) and merge each slot separately, so faces of different materials,
     * biomes or light are never joined into one quad.
     */
    private void mergePlanes(LodSection section, int direction, MeshBuffer out) {
        int axis = direction >> 1;
        for (int depth = 0; depth < S; depth++) {
            int base = depth * S;
            int any = 0;
            for (int u = 0; u < S; u++) any |= planes[base + u];
            if (any == 0) continue;
            // Odd directions are positive, so the light is read from the cell at depth + 1.
            splitByMaterial(section, axis, (direction & 1) != 0 ? 1 : -1, depth, base);
            for (int slot = 0; slot < slotCount; slot++) {
                int index = slotIndex[slot];
                // Untinted faces carry biome -1.
                int biome = !tintedIndex[index] ? -1 : splitBiomes ? slotBiome[slot] : sectionBiome;
                greedy(slotRows, slot * S, direction, axis, depth, faceMaterial[index], biome, slotLight[slot], out);
            }
        }
    }

    /**
     * Split one plane's face rows into slots keyed by face material, biome and light. Per set bit the
     * palette index, biome and light are read and the bit routed into the matching slot, a new one
     * if none matched.
     */
    private void splitByMaterial(LodSection section, int axis, int depthStep, int depth, int base) {
        // Slots live for one plane depth only.
        slotCount = 0;
        // Consecutive faces mostly share a slot, so the last one is tried first.
        int lastIndex = -1;
        int lastSlot = -1;
        for (int u = 0; u < S; u++) {
            int row = planes[base + u];
            while (row != 0) {
                int v = Integer.numberOfTrailingZeros(row);
                row &= row - 1;
                int x, y, z;
                // This is the same u/v layout as the columns: axis x maps to (y, z), y to (z, x),
                // and z to (x, y).
                switch (axis) {
                    case 0: x = depth; y = u; z = v; break;
                    case 1: x = v; y = depth; z = u; break;
                    default: x = u; y = v; z = depth; break;
                }
                int index = section.paletteIndex(x, y, z);
                int biome = splitBiomes && tintedIndex[index] ? section.biome(x >> 2, y >> 2, z >> 2) : -1;
                // The fill height in eighths is part of the light key, so one slot never mixes face heights.
                boolean full = (rowsOpaque[y * S + z] >>> x & 1) != 0;
                // Fill 0 to 15 rounds to eighths. Fill 6 gives 4 and fill 14 gives 8. A cell still
                // in rowsOpaque after the partial split is full height, 8.
                int fillEighths = full ? Quad.FULL_FILL : (section.fill().get(x, y, z) + 2) >> 1;
                // The light nibbles sit in bits 0 to 7 and the fill in bits 8 and up. greedy
                // unpacks the same layout.
                int light = light(section, x, y, z, index, axis, depthStep) | (fillEighths << 8);
                int material = faceMaterial[index];
                int slot;
                // The first face always takes the search path because lastIndex starts at -1.
                // lastSlot is therefore never read while it is -1.
                if (index != lastIndex || slotBiome[lastSlot] != biome || slotLight[lastSlot] != light) {
                    slot = -1;
                    for (int s = 0; s < slotCount; s++) {
                        // Slots match on face material, not palette index, so entries that share a
                        // face material merge. The slot keeps the first entry's index. Its tint
                        // flag holds for all of them, since tintedIndex depends only on the face
                        // material.
                        if (faceMaterial[slotIndex[s]] == material && slotBiome[s] == biome && slotLight[s] == light) { slot = s; break; }
                    }
                    if (slot < 0) slot = newSlot(index, biome, light);
                    lastIndex = index;
                    lastSlot = slot;
                } else {
                    slot = lastSlot;
                }
                slotRows[slot * S + u] |= 1 << v;
            }
        }
    }

    /**
     * The light of the cell a face looks into, packed skylight:blocklight nibbles. Outside the section
     * the neighbour's light plane is used when given; otherwise an opaque cell's face gets full
     * skylight and any other cell its own light.
     */
    private int light(LodSection section, int x, int y, int z, int index, int axis, int step) {
        int nx = x;
        int ny = y;
        int nz = z;
        switch (axis) {
            case 0: nx += step; break;
            case 1: ny += step; break;
            default: nz += step; break;
        }
        if (nx < 0 || ny < 0 || nz < 0 || nx >= S || ny >= S || nz >= S) {
            // Border planes are indexed by direction, in the u*32+v layout that borderLight
            // writes.
            byte[] border = neighborLight == null ? null : neighborLight[axis * 2 + (step > 0 ? 1 : 0)];
            if (border != null) {
                int uv;
                switch (axis) {
                    case 0: uv = y * S + z; break;
                    case 1: uv = z * S + x; break;
                    default: uv = x * S + y; break;
                }
                // The mask undoes sign extension, because a skylight of 8 or more makes the byte
                // negative.
                return border[uv] & 0xFF;
            }
            if (translucent[index] == 0 && partial[index] == 0 && shaped[index] == 0) {
                // 240 packs skylight 15 with blocklight 0.
                return 240;
            }
            return section.skyLight().get(x, y, z) << 4 | section.blockLight().get(x, y, z);
        }
        return section.skyLight().get(nx, ny, nz) << 4 | section.blockLight().get(nx, ny, nz);
    }

    /** Ensures slot capacity and returns a fresh zeroed slot keyed by palette index, biome and light. */
    private int newSlot(int index, int biome, int light) {
        // The slot arrays double together, and slotRows keeps its stride of 32.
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
        // A reused slot may still hold rows from an earlier plane, so it is zeroed.
        Arrays.fill(slotRows, slot * S, slot * S + S, 0);
        return slot;
    }

    /** Row-wise greedy merge of one slot's rows; merged bits are cleared from the slot's own rows. */
    private void greedy(int[] rows, int off, int direction, int axis, int depth, int material, int biome, int light, MeshBuffer out) {
        for (int u = 0; u < S; u++) {
            int row = rows[off + u];
            while (row != 0) {
                int v = Integer.numberOfTrailingZeros(row);
                // Inverting the shifted row makes the run's end its lowest set bit. For example,
                // row 0b0111_0000 with v 4 gives width 3.
                int width = Integer.numberOfTrailingZeros(~(row >>> v));
                // Java masks shift counts to five bits, so 1 << 32 would be 1. A full-width run
                // needs -1 spelled out.
                int runMask = width == 32 ? -1 : ((1 << width) - 1) << v;
                row &= ~runMask;
                int height = 1;
                // The run grows along u while the next row holds all of it. Absorbed bits are
                // cleared in place so they are not emitted twice, which means a slot's rows can be
                // merged only once.
                while (u + height < S && (rows[off + u + height] & runMask) == runMask) {
                    rows[off + u + height] &= ~runMask;
                    height++;
                }
                facesEmitted += (long) width * height;
                long quad;
                switch (axis) {
                    case 0: quad = Quad.pack(depth, u, v, height, width, direction, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8); break;
                    case 1: quad = Quad.pack(v, depth, u, height, width, direction, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8); break;
                    default: quad = Quad.pack(u, v, depth, height, width, direction, material, biome, light >> 4 & 0xF, light & 0xF, light >> 8); break;
                }
                out.add(direction, quad);
            }
        }
    }

    // --- neighbour boundary helpers ----------------------------------------

    /**
     * The light plane of the neighbour's border layer, 32x32 bytes packed like {@link #light}; odd
     * directions read the neighbour's layer 0, even ones its layer 31.
     */
    public static byte[] borderLight(LodSection neighbor, int direction, byte[] out) {
        byte[] plane = out != null ? out : new byte[S * S];
        int axis = direction >> 1;
        int layer = (direction & 1) != 0 ? 0 : S - 1;
        NibbleBricks sky = neighbor.skyLight();
        NibbleBricks block = neighbor.blockLight();
        for (int u = 0; u < S; u++) for (int v = 0; v < S; v++) {
            int x, y, z;
            switch (axis) {
                case 0: x = layer; y = u; z = v; break;
                case 1: x = v; y = layer; z = u; break;
                default: x = u; y = v; z = layer; break;
            }
            // Packed as skylight << 4 | blocklight. Readers mask with 0xFF.
            plane[u * S + v] = (byte) (sky.get(x, y, z) << 4 | block.get(x, y, z));
        }
        return plane;
    }

    /** Opaque cells only. */
    public static int[] borderPlane(LodSection neighbor, int direction, MaterialClassifier classifier, int[] out) {
        return borderPlane(neighbor, direction, classifier, false, out);
    }

    /** The neighbour's border layer as 32 row masks of opaque cells; with {@code solid}, translucent cells count too. */
    public static int[] borderPlane(LodSection neighbor, int direction, MaterialClassifier classifier, boolean solid, int[] out) {
        int[] plane = out != null ? out : new int[S];
        Arrays.fill(plane, 0);
        int axis = direction >> 1;
        int layer = (direction & 1) != 0 ? 0 : S - 1;
        for (int u = 0; u < S; u++) {
            int row = 0;
            for (int v = 0; v < S; v++) {
                int material;
                switch (axis) {
                    case 0: material = neighbor.material(layer, u, v); break;
                    case 1: material = neighbor.material(v, layer, u); break;
                    default: material = neighbor.material(u, v, layer); break;
                }
                int c = classifier.classOf(material);
                // Classes as in classify: 1 is opaque and 2 is translucent.
                if (c == MaterialClassifier.OPAQUE || (solid && c == MaterialClassifier.TRANSLUCENT)) row |= 1 << v;
            }
            plane[u] = row;
        }
        return plane;
    }

}
