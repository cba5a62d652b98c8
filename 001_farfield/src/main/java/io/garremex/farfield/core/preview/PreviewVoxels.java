package io.garremex.farfield.core.preview;

import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.MipBuilder;

import java.util.Arrays;

/**
 * Builds the voxels of a preview section from {@link PreviewTile}s: terrain columns, water, plants,
 * trees and buildings, with chunks covered by real data reduced to mask materials.
 */
public final class PreviewVoxels {

    /** Keys for the ground and fluid mask materials. */
    public static final String MASK_GROUND_KEY = "farfield:preview_mask";
    public static final String MASK_FLUID_KEY = "farfield:preview_mask_fluid";

    /** Voxels per section edge. */
    private static final int S = 32;
    /**
     * Marks a missing height or ground; every real height compares greater.
     */
    private static final int NONE = Integer.MIN_VALUE;
    /**
     * When set, trees are stamped block by block at every level.
     */
    static boolean blockByBlockTrees;

    private PreviewVoxels() {}

    /** Provides the preview tile that covers tile position {@code (tileX, tileZ)}, or null. */
    @FunctionalInterface
    public interface Tiles {
        PreviewTile tile(int tileX, int tileZ);
    }

    /** Which chunks the real data already covers, with their ground height and fluid top. */
    @FunctionalInterface
    public interface Mask {
        boolean real(int chunkX, int chunkZ);

        /**
         * The default is NONE, which leaves real columns without mask materials.
         */
        default int ground(int chunkX, int chunkZ) {
            return NONE;
        }

        default int fluidTop(int chunkX, int chunkZ) {
            return ground(chunkX, chunkZ);
        }
    }

    /**
     * Builds the section at section position {@code (sx, sy, sz)} at level {@code level}, or null when it
     * stays empty. Columns over real chunks get {@code maskGround}/{@code maskFluid} (skipped when
     * {@code maskGround} is negative). {@code layerAxis} 0, 1 or 2 limits the build to the layer
     * {@code layerIndex} along x, y or z; a negative value builds the whole section.
     */
    public static LodSection build(
            int level,
            int sx,
            int sy,
            int sz,
            Tiles tiles,
            Mask mask,
            int air,
            int minY,
            int maskGround,
            int maskFluid,
            int layerAxis,
            int layerIndex) {
        return build(
                level,
                sx,
                sy,
                sz,
                tiles,
                mask,
                air,
                minY,
                maskGround,
                maskFluid,
                layerAxis,
                layerIndex,
                null);
    }

    /**
     * As {@link #build}, with {@code covers}: at coarser levels a plant-bearing surface is shown
     * covered by its most common plant.
     */
    public static LodSection build(
            int level,
            int sx,
            int sy,
            int sz,
            Tiles tiles,
            Mask mask,
            int air,
            int minY,
            int maskGround,
            int maskFluid,
            int layerAxis,
            int layerIndex,
            MipBuilder.Shapes covers) {
        // Example: level 2 gives s = 4 blocks per voxel and 128 blocks per section edge, so sx =
        // -1 starts at x = -128.
        int s = 1 << level;
        int size = S * s;
        int ox = sx * size;
        int oy = sy * size;
        int oz = sz * size;
        TileCache cache = new TileCache(tiles);

        // Columns including a one-column border, for the neighbour heights.
        int n = (S + 2) * (S + 2);
        int[] h = new int[n];
        int[] cells = new int[n];
        boolean[] real = new boolean[n];
        int[] ground = new int[n];
        int[] fluid = new int[n];
        int[] cell = new int[1];
        // A layer along x or z needs only its own columns and one on each side for neighbour
        // heights. Otherwise the full range runs, including the border at -1 and S.
        int iMin = layerAxis == 0 ? layerIndex - 1 : -1;
        int iMax = layerAxis == 0 ? layerIndex + 1 : S;
        int kMin = layerAxis == 2 ? layerIndex - 1 : -1;
        int kMax = layerAxis == 2 ? layerIndex + 1 : S;
        for (int k = kMin; k <= kMax; k++) {
            for (int i = iMin; i <= iMax; i++) {
                // The +1 moves the border column at -1 to index 0.
                int c = (k + 1) * (S + 2) + (i + 1);
                int bx = ox + i * s;
                int bz = oz + k * s;
                h[c] = columnHeight(cache, bx, bz, s, cell);
                cells[c] = cell[0];
                // A column is judged by the chunk of its minimum corner, block coordinate >> 4.
                real[c] = mask != null && mask.real(bx >> 4, bz >> 4);
                if (real[c]) {
                    ground[c] = mask.ground(bx >> 4, bz >> 4);
                    fluid[c] = mask.fluidTop(bx >> 4, bz >> 4);
                }
            }
        }

        LodSection section = null;
        for (int k = 0; k < S; k++) {
            if (layerAxis == 2 && k != layerIndex) {
                continue;
            }
            for (int i = 0; i < S; i++) {
                if (layerAxis == 0 && i != layerIndex) {
                    continue;
                }
                int c = (k + 1) * (S + 2) + (i + 1);
                if (real[c]) {
                    // A negative maskGround, or a NONE ground, leaves a real column empty. Preview
                    // terrain is never built over real chunks.
                    if (maskGround >= 0 && ground[c] != NONE) {
                        section = mask(
                                section,
                                air,
                                i,
                                k,
                                oy,
                                s,
                                ground[c],
                                fluid[c],
                                minY,
                                maskGround,
                                maskFluid,
                                layerAxis,
                                layerIndex);
                    }
                    continue;
                }
                int height = h[c];
                if (height == NONE) {
                    continue;
                }
                // The column reaches down to its lowest neighbour, so cliffs show no gaps.
                int floor = Math.min(
                        Math.min(lower(height, c - 1, h, real, ground), lower(height, c + 1, h, real, ground)),
                        Math.min(lower(height, c - S - 2, h, real, ground), lower(height, c + S + 2, h, real, ground)));
                // Goes one voxel further below the lowest neighbour, but never below minY.
                floor = Math.max(floor - s, minY);
                int bx = ox + i * s;
                int bz = oz + k * s;
                // The tile is never null here: the height came from this same tile, and columns
                // without one were skipped.
                PreviewTile tile = cache.tile(Math.floorDiv(bx, PreviewTile.BLOCKS), Math.floorDiv(bz, PreviewTile.BLOCKS));
                int surface = tile.top(cells[c] % PreviewTile.CELLS, cells[c] / PreviewTile.CELLS);
                int filler = tile.filler(cells[c] % PreviewTile.CELLS, cells[c] / PreviewTile.CELLS);
                int water = tile.water();
                int seaLevel = tile.seaLevel();
                boolean frozen = tile.frozen(cells[c] % PreviewTile.CELLS, cells[c] / PreviewTile.CELLS);
                for (int vy = 0; vy < S; vy++) {
                    if (layerAxis == 1 && vy != layerIndex) {
                        continue;
                    }
                    int bottom = oy + vy * s;
                    if (bottom + s <= floor) {
                        continue;
                    }
                    int material;
                    int blocks;
                    if (bottom < height) {
                        blocks = Math.min(s, height - bottom);
                        // With s = 4 and height 70 (top block 69), the voxel at 68 holds the top
                        // block and gets the surface. The voxel at 64 reaches one of the three
                        // blocks under it and gets the filler. The voxel at 60 gets the deeper
                        // material.
                        if (height - 1 < bottom + s) {
                            material = surface;
                            if (level > 0
                                    && covers != null
                                    && surface == tile.plantGround()) {
                                material = coveredTop(tile, bx, bz, surface, covers);
                            }
                        } else if (bottom + s > height - 1 - PreviewTile.FILLER_DEPTH) {
                            material = filler;
                        } else {
                            // Below the filler: iceberg filler continues, anything else turns into the
                            // tile's deeper material.
                            material = filler == tile.iceberg() ? filler : tile.below();
                        }
                    } else if (water >= 0 && bottom < seaLevel) {
                        blocks = Math.min(s, seaLevel - bottom);
                        // Frozen water gets ice in the voxel that reaches the sea surface.
                        material = frozen && bottom + s >= seaLevel ? tile.ice() : water;
                    } else {
                        // Nothing lies above the terrain and the sea, so the higher voxels stay
                        // air.
                        break;
                    }
                    if (section == null) section = new LodSection(air);
                    section.set(i, vy, k, material);
                    // Fill height in sixteenths minus one, rounded up. With s = 4, one filled
                    // block gives (16 + 3) / 4 - 1 = 3 and four blocks give 15. Level 0 voxels are
                    // single blocks and get none.
                    if (level > 0) section.fill().set(i, vy, k, (blocks * 16 + s - 1) / s - 1);
                    if (bottom >= height) {
                        // Reached only for water voxels. Light uses the voxel's highest water
                        // block, min(bottom + s, sea level) - 1. With sea level 63 and s = 4, a
                        // voxel at 56 has its top water at 59 and gets 15 - 4 = 11, while one at
                        // 60 reaches above the surface and gets 15.
                        section.skyLight().set(i, vy, k, seaSkyLight(Math.min(bottom + s, seaLevel) - 1, seaLevel, bottom + s > seaLevel));
                    }
                }
                // At level 0 a plant may stand on a dry plant-bearing surface inside this section.
                if (level == 0 && surface == tile.plantGround() && surface >= 0
                        && (water < 0 || height >= seaLevel) && height >= oy && height < oy + S && layerAxis < 0) {
                    int plant = plantAt(tile, bx, bz);
                    if (plant >= 0) {
                        if (section == null) section = new LodSection(air);
                        section.set(i, height - oy, k, plant);
                    }
                }
            }
        }
        // Layer builds leave out trees and buildings.
        if (layerAxis < 0) section = trees(section, level, ox, oy, oz, cache, mask, air, layerAxis, layerIndex);
        if (section != null) {
            // Biomes are set per 4×4×4-voxel cell, eight per axis, from the block at the cell's
            // centre. The tile's biome grid is 16 blocks wide, and all eight cells of a column
            // share one biome.
            for (int cz = 0; cz < 8; cz++) {
                for (int cx = 0; cx < 8; cx++) {
                    int bx = ox + (cx * 4 + 2) * s;
                    int bz = oz + (cz * 4 + 2) * s;
                    PreviewTile tile = cache.tile(
                            Math.floorDiv(bx, PreviewTile.BLOCKS), Math.floorDiv(bz, PreviewTile.BLOCKS));
                    if (tile == null) continue;
                    int biome =
                            tile.biome(Math.floorMod(bx, PreviewTile.BLOCKS) >> 4, Math.floorMod(bz, PreviewTile.BLOCKS) >> 4);
                    for (int cy = 0; cy < 8; cy++) section.setBiome(cx, cy, cz, biome);
                }
            }
        }
        return section;
    }

    /** The share of surface columns showing a plant, for the given expected plants per chunk. */
    static double plantCover(double perChunk) {
        // Plants are treated as scattered at random over a chunk's 256 columns. The share of
        // columns with at least one plant is 1 - e^(-n/256), so 256 plants per chunk cover about
        // 63%.
        return 1 - Math.exp(-perChunk / 256.0);
    }

    private static double plantsPerChunk(int[] entries) {
        double total = 0;
        // The bits above the low 8 hold the count in sixteenths, so (48 << 8) | 3 adds 3 plants.
        // The low 8 bits index the plant material.
        for (int e : entries) total += (e >>> 8) / 16.0;
        return total;
    }

    private static int[] plantsOf(PreviewTile tile, int bx, int bz) {
        return tile.plants(
                Math.floorMod(bx, PreviewTile.BLOCKS) >> 4, Math.floorMod(bz, PreviewTile.BLOCKS) >> 4);
    }

    /**
     * The plant material on a surface column, or {@code -1} for bare. A hash of the position decides
     * whether the column shows a plant and which entry, weighted by the entries' counts.
     */
    static int plantAt(PreviewTile tile, int bx, int bz) {
        int[] entries = plantsOf(tile, bx, bz);
        if (entries.length == 0) return -1;
        double total = plantsPerChunk(entries);
        // The top 53 bits give a uniform double in [0, 1). The first draw decides whether there is
        // a plant, and a second mix of the same hash picks the entry, so a position always gets
        // the same result.
        long h = mix(bx * 0x9E3779B97F4A7C15L ^ bz * 0xC2B2AE3D27D4EB4FL);
        if (((h >>> 11) * 0x1.0p-53) >= plantCover(total)) return -1;
        double r = ((mix(h) >>> 11) * 0x1.0p-53) * total;
        for (int e : entries) {
            r -= (e >>> 8) / 16.0;
            if (r < 0) return tile.plantMaterial(e & 0xFF);
        }
        // Reached only when floating-point rounding leaves r at zero or above after the last
        // entry.
        return tile.plantMaterial(entries[entries.length - 1] & 0xFF);
    }

    /**
     * The surface material covered by the chunk's most common plant, in quarters matching the plant
     * cover; the bare material when there is no cover.
     */
    private static int coveredTop(PreviewTile tile, int bx, int bz, int bare, MipBuilder.Shapes covers) {
        int[] entries = plantsOf(tile, bx, bz);
        if (entries.length == 0) return bare;
        // Cover in quarters, 0 to 4: 256 plants per chunk give round(0.63 * 4) = 3. The strict >
        // keeps the earlier entry on ties.
        int count = (int) Math.round(plantCover(plantsPerChunk(entries)) * 4.0);
        int top = entries[0];
        for (int e : entries) if (e >>> 8 > top >>> 8) top = e;
        return count > 0 ? covers.covered(bare, tile.plantMaterial(top & 0xFF), count) : bare;
    }

    /**
     * The SplitMix64 finalizer, which spreads neighbouring positions over all 64 bits.
     */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Stamps the trees and buildings around this section into it. */
    private static LodSection trees(
            LodSection section,
            int level,
            int ox,
            int oy,
            int oz,
            TileCache cache,
            Mask mask,
            int air,
            int layerAxis,
            int layerIndex) {
        int s = 1 << level;
        int size = S * s;
        Stamp stamp = new Stamp(section, level, ox, oy, oz, size, mask, air, layerAxis, layerIndex);
        // Scans one chunk beyond the section on every side, since crowns of trees rooted there can
        // reach in.
        for (int chunkZ = (oz >> 4) - 1; chunkZ <= ((oz + size - 1) >> 4) + 1; chunkZ++) {
            for (int chunkX = (ox >> 4) - 1; chunkX <= ((ox + size - 1) >> 4) + 1; chunkX++) {
                PreviewTile tile = cache.tile(Math.floorDiv(chunkX, PreviewTile.CHUNKS), Math.floorDiv(chunkZ, PreviewTile.CHUNKS));
                if (tile == null || (mask != null && mask.real(chunkX, chunkZ))) continue;
                for (int t :
                        tile.trees(Math.floorMod(chunkX, PreviewTile.CHUNKS), Math.floorMod(chunkZ, PreviewTile.CHUNKS))) {
                    // Low 4 bits give x in the chunk, the next 4 give z, and the bits above 8 give
                    // the kind.
                    PreviewTile.TreeKind k = tile.treeKind(t >>> 8);
                    int bx = chunkX * 16 + (t & 0xF);
                    int bz = chunkZ * 16 + ((t >> 4) & 0xF);
                    int ground = tile.height(
                            Math.floorMod(bx, PreviewTile.BLOCKS), Math.floorMod(bz, PreviewTile.BLOCKS));
                    stamp.tree(k, bx, ground, bz, chunkX, chunkZ);
                }
            }
        }
        // Scans the tiles touching the section widened by 16 blocks.
        for (int tz = Math.floorDiv(oz - 16, PreviewTile.BLOCKS); tz <= Math.floorDiv(oz + size + 16, PreviewTile.BLOCKS); tz++) {
            for (int tx = Math.floorDiv(ox - 16, PreviewTile.BLOCKS); tx <= Math.floorDiv(ox + size + 16, PreviewTile.BLOCKS); tx++) {
                PreviewTile tile = cache.tile(tx, tz);
                if (tile == null) continue;
                for (PreviewTile.Building b : tile.buildings()) {
                    int bx = tx * PreviewTile.BLOCKS + b.x();
                    int bz = tz * PreviewTile.BLOCKS + b.z();
                    // Buildings over real chunks are left to the real data.
                    if (mask != null && mask.real(bx >> 4, bz >> 4)) continue;
                    stamp.building(b, bx, bz);
                }
            }
        }
        return stamp.finish();
    }

    /**
     * Places trees and buildings into the section: block by block at level 0 or near real chunks,
     * otherwise counted per voxel and set where enough blocks fall into it.
     */
    private static final class Stamp {
        private final int level;
        private final int s;
        private final int ox;
        private final int oy;
        private final int oz;
        private final int size;
        private final Mask mask;
        private final int air;
        private final int layerAxis;
        private final int layerIndex;
        private final int[] counts;
        private final int[] materials;
        private int[] snowBlocks;
        private int[] snow;
        private int[] snowLayers = new int[0];
        private int snowCount;
        private int[] radii = new int[17];
        private int[] widest = new int[17];
        private LodSection section;

        Stamp(
                LodSection section,
                int level,
                int ox,
                int oy,
                int oz,
                int size,
                Mask mask,
                int air,
                int layerAxis,
                int layerIndex) {
            this.section = section;
            this.level = level;
            this.s = 1 << level;
            this.ox = ox;
            this.oy = oy;
            this.oz = oz;
            this.size = size;
            this.mask = mask;
            this.air = air;
            this.layerAxis = layerAxis;
            this.layerIndex = layerIndex;
            // Counts exist only above level 0; at level 0 blocks are written directly.
            this.counts = level > 0 ? new int[S * S * S] : null;
            this.materials = level > 0 ? new int[S * S * S] : null;
        }

        void tree(PreviewTile.TreeKind k, int x, int ground, int z, int chunkX, int chunkZ) {
            int top = ground + k.height();
            // The top crown row lies at top and its snow at top + 1. Nothing can reach the section
            // when that is below it, or when the trunk starts above it.
            if (top + 1 < oy || ground >= oy + size) return;
            // Area counting is used only for whole-section builds above level 0 whose crown is
            // clear of other real chunks. Otherwise each block goes through voxel(), which drops
            // blocks over real chunks.
            if (level > 0 && layerAxis < 0 && !blockByBlockTrees && !overReal(x, z, k.radius(), chunkX, chunkZ)) {
                treeByArea(k, x, ground, top, z);
                return;
            }
            // The trunk is placed before the leaves; at level 0 the first block in a voxel is
            // kept.
            for (int y = ground; y < top; y++) put(x, y, z, k.trunk(), chunkX, chunkZ);
            if (k.shape() == PreviewTile.COLUMN) return;
            int rows = crown(k);
            for (int r = 0; r <= rows; r++) {
                int y = top - rows + r;
                int radius = radii[r];
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (rounded(k, radius) && Math.abs(dx) == radius && Math.abs(dz) == radius) continue;
                        if (dx == 0 && dz == 0 && y < top) continue; // the trunk fills the centre below the top
                        put(x + dx, y, z + dz, k.leaves(), chunkX, chunkZ);
                    }
                }
            }
            if (k.snow() >= 0) snowBlockByBlock(k, x, top, z, rows, chunkX, chunkZ);
        }

        /**
         * Fills the crown's row radii, indexed bottom up, and for each row the widest radius of the
         * rows above it ({@code -1} for none). Returns the index of the top row.
         */
        private int crown(PreviewTile.TreeKind k) {
            int rows = k.shape() == PreviewTile.FLAT ? 0 : k.crownHeight();
            if (radii.length <= rows) {
                radii = new int[rows + 1];
                widest = new int[rows + 1];
            }
            int tier = 0;
            int tierWidest = 1;
            int start = 0;
            int above = -1;
            // Rows are walked top down so that above holds the widest radius over each row. Shape
            // 4 builds tiers that widen by one and restart narrower: radius 3 gives, from the top,
            // 0,1,0,1,2,1,2,3,1,2,3 and then repeats 1,2,3. Other shapes apart from 1 keep the
            // full radius, one less on the top row when there are several rows.
            for (int r = rows; r >= 0; r--) {
                int radius;
                if (k.shape() == PreviewTile.TIERED) {
                    radius = Math.min(tier, k.radius());
                    if (tier >= tierWidest) {
                        tier = start;
                        start = 1;
                        tierWidest = Math.min(tierWidest + 1, k.radius());
                    } else {
                        tier++;
                    }
                } else if (k.shape() == PreviewTile.CONE) {
                    // Shape 1 is a cone from 0 on the top row to the full radius on the bottom
                    // row: radius 2 over rows 0 to 4 gives, from the top, 0,1,1,2,2.
                    radius = Math.round((float) (k.radius() * (rows - r)) / Math.max(1, rows));
                } else {
                    radius = r == rows && rows > 0 ? Math.max(0, k.radius() - 1) : k.radius();
                }
                radii[r] = radius;
                // widest[r] is the widest row strictly above r, and -1 for the top row.
                widest[r] = above;
                above = Math.max(above, radius);
            }
            return rows;
        }

        /** Whether the row drops its corner blocks. */
        private static boolean rounded(PreviewTile.TreeKind k, int radius) {
            // Shapes 1 and 4 drop corners from radius 1 on, giving a plus. Other shapes drop them
            // only from radius 2 on, so their radius 1 rows stay full 3×3 squares.
            return radius > (k.shape() == PreviewTile.CONE || k.shape() == PreviewTile.TIERED ? 0 : 1);
        }

        private static boolean inRow(PreviewTile.TreeKind k, int radius, int dx, int dz) {
            if (Math.abs(dx) > radius || Math.abs(dz) > radius) return false;
            return !rounded(k, radius) || Math.abs(dx) != radius || Math.abs(dz) != radius;
        }

        /** Snow on top of each crown row, where no row above covers it. */
        private void snowBlockByBlock(PreviewTile.TreeKind k, int x, int top, int z, int rows, int chunkX, int chunkZ) {
            for (int r = 0; r <= rows; r++) {
                int y = top - rows + r;
                int radius = radii[r];
                int above = widest[r];
                // A row of equal radius has the same footprint, so a row under an equal or wider
                // one gets no snow.
                if (above >= radius) continue;
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        if (!inRow(k, radius, dx, dz)) continue;
                        if (above >= 0 && inRow(k, above, dx, dz)) continue;
                        int i = voxel(x + dx, y + 1, z + dz, chunkX, chunkZ);
                        if (i >= 0) snowOn(i, 1, k.snow());
                    }
                }
            }
        }

        private void snowOn(int i, int blocks, int material) {
            if (level == 0) {
                // Deferred until every tree is stamped, so snow only takes voxels the trees left as air.
                if (snowCount + 2 > snowLayers.length) snowLayers = Arrays.copyOf(snowLayers, Math.max(64, snowLayers.length * 2));
                snowLayers[snowCount++] = i;
                snowLayers[snowCount++] = material;
                return;
            }
            if (snow == null) {
                snow = new int[S * S * S];
                snowBlocks = new int[S * S * S];
            }
            // Above level 0, snow adds up blocks per voxel, and the last material written wins.
            snowBlocks[i] += blocks;
            snow[i] = material;
        }

        private boolean overReal(int x, int z, int radius, int chunkX, int chunkZ) {
            if (mask == null) return false;
            for (int cz = (z - radius) >> 4; cz <= (z + radius) >> 4; cz++) {
                for (int cx = (x - radius) >> 4; cx <= (x + radius) >> 4; cx++) {
                    if ((cx != chunkX || cz != chunkZ) && mask.real(cx, cz)) return true;
                }
            }
            return false;
        }

        private void treeByArea(PreviewTile.TreeKind k, int x, int ground, int top, int z) {
            int lx = x - ox;
            int lz = z - oz;
            if (lx >= 0 && lz >= 0 && lx < size && lz < size) {
                int y = Math.max(ground, oy);
                // The trunk is split at voxel boundaries. With s = 4, oy = 0, ground 5 and top 14,
                // voxel 1 gets 3 blocks, voxel 2 gets 4 and voxel 3 gets 2.
                while (y < Math.min(top, oy + size)) {
                    int vy = (y - oy) >> level;
                    int end = Math.min(Math.min(top, oy + size), oy + (vy + 1) * s);
                    add(lx >> level, vy, lz >> level, end - y, k.trunk());
                    y = end;
                }
            }
            if (k.shape() == PreviewTile.COLUMN) return;
            int rows = crown(k);
            for (int r = 0; r <= rows; r++) {
                int y = top - rows + r;
                int radius = radii[r];
                int above = widest[r];
                boolean snowy = k.snow() >= 0 && above < radius && y + 1 >= oy && y + 1 < oy + size;
                boolean leaves = y >= oy && y < oy + size;
                if (!leaves && !snowy) continue;
                int vy = (y - oy) >> level;
                int snowVy = (y + 1 - oy) >> level;
                boolean rounded = rounded(k, radius);
                // The row is clipped to the section in local block coordinates. Each voxel then
                // takes the part a0..a1 by b0..b1 that falls inside it.
                int x0 = Math.max(lx - radius, 0);
                int x1 = Math.min(lx + radius, size - 1);
                int z0 = Math.max(lz - radius, 0);
                int z1 = Math.min(lz + radius, size - 1);
                for (int vz = z0 >> level; vz <= z1 >> level; vz++) {
                    int a0 = Math.max(z0, vz * s);
                    int a1 = Math.min(z1, vz * s + s - 1);
                    for (int vx = x0 >> level; vx <= x1 >> level; vx++) {
                        int b0 = Math.max(x0, vx * s);
                        int b1 = Math.min(x1, vx * s + s - 1);
                        int blocks = (a1 - a0 + 1) * (b1 - b0 + 1);
                        if (rounded) {
                            // A dropped corner is subtracted only from the voxel whose rectangle
                            // holds it.
                            blocks -= inside(lx - radius, lz - radius, b0, b1, a0, a1)
                                    + inside(lx + radius, lz - radius, b0, b1, a0, a1)
                                    + inside(lx - radius, lz + radius, b0, b1, a0, a1)
                                    + inside(lx + radius, lz + radius, b0, b1, a0, a1);
                        }
                        // Snow only on the part of the row that no row above covers.
                        if (snowy) {
                            // The open count is taken before the trunk's centre is removed below,
                            // because rowBlocks for the row above also counts the centre; taken
                            // after, open would be one too high under every row.
                            int open = blocks - (above >= 0 ? rowBlocks(k, above, lx, lz, b0, b1, a0, a1) : 0);
                            if (open > 0) snowOn((snowVy * S + vz) * S + vx, open, k.snow());
                        }
                        if (!leaves) continue;
                        // Below the top the trunk takes the centre block.
                        if (y < top) blocks -= inside(lx, lz, b0, b1, a0, a1);
                        if (blocks > 0) add(vx, vy, vz, blocks, k.leaves());
                    }
                }
            }
        }

        /** The blocks of a crown row of the given radius inside the rectangle. */
        private static int rowBlocks(PreviewTile.TreeKind k, int radius, int lx, int lz, int x0, int x1, int z0, int z1) {
            int w = Math.min(x1, lx + radius) - Math.max(x0, lx - radius) + 1;
            int d = Math.min(z1, lz + radius) - Math.max(z0, lz - radius) + 1;
            if (w <= 0 || d <= 0) return 0;
            int blocks = w * d;
            if (rounded(k, radius)) {
                blocks -= inside(lx - radius, lz - radius, x0, x1, z0, z1)
                        + inside(lx + radius, lz - radius, x0, x1, z0, z1)
                        + inside(lx - radius, lz + radius, x0, x1, z0, z1)
                        + inside(lx + radius, lz + radius, x0, x1, z0, z1);
            }
            return blocks;
        }

        private static int inside(int x, int z, int x0, int x1, int z0, int z1) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1 ? 1 : 0;
        }

        private void add(int vx, int vy, int vz, int blocks, int material) {
            int i = (vy * S + vz) * S + vx;
            counts[i] += blocks;
            materials[i] = material;
        }

        void building(PreviewTile.Building b, int x, int z) {
            if (b.top() < oy || b.floor() >= oy + size) return;
            int chunkX = x >> 4;
            // The origin chunk was checked not to be real. Blocks spilling into other real chunks
            // are dropped by voxel().
            int chunkZ = z >> 4;
            for (int y = Math.max(b.floor(), oy); y <= Math.min(b.top(), oy + size - 1); y++) {
                int material = y == b.top() ? b.roof() : b.wall();
                for (int dz = 0; dz < b.depth(); dz++)
                    for (int dx = 0; dx < b.width(); dx++) put(x + dx, y, z + dz, material, chunkX, chunkZ);
            }
        }

        /** A single block: set directly at level 0, counted per voxel above it. */
        private void put(int x, int y, int z, int material, int chunkX, int chunkZ) {
            int i = voxel(x, y, z, chunkX, chunkZ);
            if (i < 0) return;
            if (level == 0) {
                setIfAir(i, material);
            } else {
                // The last material to land in a voxel stands for all of its counted blocks.
                counts[i]++;
                materials[i] = material;
            }
        }

        /**
         * The voxel index of a block, or -1 when it lies outside the section, over a real chunk other
         * than its own, or off the built layer.
         */
        private int voxel(int x, int y, int z, int chunkX, int chunkZ) {
            int lx = x - ox;
            int ly = y - oy;
            int lz = z - oz;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= size || ly >= size || lz >= size) return -1;
            if (mask != null && ((x >> 4) != chunkX || (z >> 4) != chunkZ) && mask.real(x >> 4, z >> 4)) return -1;
            int vx = lx >> level;
            int vy = ly >> level;
            int vz = lz >> level;
            if ((layerAxis == 0 && vx != layerIndex)
                    || (layerAxis == 1 && vy != layerIndex)
                    || (layerAxis == 2 && vz != layerIndex)) return -1;
            return (vy * S + vz) * S + vx;
        }

        /** Terrain already built into a voxel is kept; trees and buildings yield to it. */
        private void setIfAir(int i, int material) {
            int vx = i % S;
            int vz = (i / S) % S;
            int vy = i / (S * S);
            if (section == null) section = new LodSection(air);
            // Terrain is built before any stamping, so it always wins. Among stamped blocks, the
            // first to reach a voxel wins.
            if (section.material(vx, vy, vz) == air) section.set(vx, vy, vz, material);
        }

        LodSection finish() {
            if (level == 0) {
                // Snow is applied last so it never replaces trunks, leaves or buildings.
                for (int j = 0; j < snowCount; j += 2) setIfAir(snowLayers[j], snowLayers[j + 1]);
                return section;
            }
            // A voxel shows a stamp once a quarter of its blocks are filled: 2 of 8 at s = 2, 16
            // of 64 at s = 4. Snow takes over once it covers half a voxel face, 8 blocks at s = 4.
            int threshold = Math.max(1, (s * s * s) / 4);
            int snowy = (s * s) / 2;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] >= threshold) setIfAir(i, snow != null && snowBlocks[i] >= snowy ? snow[i] : materials[i]);
            }
            return section;
        }
    }

    /**
     * The sky light of a water voxel: full where the voxel reaches above the sea surface, otherwise
     * one less per block of depth below it.
     */
    static int seaSkyLight(int y, int seaLevel, boolean openSky) {
        return openSky ? 15 : Math.max(0, 15 - (seaLevel - y));
    }

    // ------------------------------------------------------------------ terrain

    /** The lower of a height and a neighbour's, using the real ground for masked neighbours; missing ones don't count. */
    private static int lower(int height, int n, int[] h, boolean[] real, int[] ground) {
        // A real neighbour counts with its real ground. A NONE neighbour leaves the height
        // unchanged.
        int neighbor = real[n] ? ground[n] : h[n];
        return neighbor == NONE ? height : Math.min(height, neighbor);
    }

    /**
     * A column the real data covers: fills from just below its ground up to its fluid top with the
     * mask materials, ground below the ground height and fluid above it.
     */
    private static LodSection mask(
            LodSection section,
            int air,
            int i,
            int k,
            int oy,
            int s,
            int ground,
            int fluid,
            int minY,
            int maskGround,
            int maskFluid,
            int layerAxis,
            int layerIndex) {
        int floor = Math.max(ground - s, minY);
        // Fluid below the ground adds nothing. With the default fluidTop, only ground is filled.
        int top = Math.max(ground, fluid);
        for (int vy = 0; vy < S; vy++) {
            if (layerAxis == 1 && vy != layerIndex) continue;
            int bottom = oy + vy * s;
            if (bottom + s <= floor) continue;
            if (bottom >= top) break;
            if (section == null) section = new LodSection(air);
            section.set(i, vy, k, bottom < ground ? maskGround : maskFluid);
        }
        return section;
    }

    /** The highest heightmap sample over a column footprint of {@code s} blocks, and its cell. */
    static int columnHeight(TileCache cache, int bx, int bz, int s, int[] cell) {
        PreviewTile tile = cache.tile(Math.floorDiv(bx, PreviewTile.BLOCKS), Math.floorDiv(bz, PreviewTile.BLOCKS));
        if (tile == null) return NONE;
        int lx = Math.floorMod(bx, PreviewTile.BLOCKS);
        int lz = Math.floorMod(bz, PreviewTile.BLOCKS);
        int best = NONE;
        int last = 127;
        if (s < PreviewTile.GRID) {
            // Small footprints: scan every covered block.
            for (int dz = 0; dz < s; dz++) {
                for (int dx = 0; dx < s; dx++) {
                    int v = tile.height(lx + dx, lz + dz);
                    if (v > best) {
                        best = v;
                        // Cells are 4×4 blocks, 128 to a row of the 512-block tile: block (9, 5)
                        // is cell 1 * 128 + 2 = 130.
                        cell[0] = ((lz + dz) / PreviewTile.GRID) * PreviewTile.CELLS + (lx + dx) / PreviewTile.GRID;
                    }
                }
            }
        } else {
            // From 4 blocks up, read the 4×4-block samples instead of every block.
            for (int k = lz / PreviewTile.GRID; k <= (lz + s) / PreviewTile.GRID; k++) {
                for (int i = lx / PreviewTile.GRID; i <= (lx + s) / PreviewTile.GRID; i++) {
                    int v = tile.sample(i, k);
                    if (v > best) {
                        best = v;
                        // i and k can reach 128 when the footprint ends at the tile's far edge: s
                        // = 8 at lx = 504 reads up to sample 128. The cell is clamped to 127 so
                        // that the top, filler and frozen lookups stay within the tile's 128 cells
                        // per row.
                        cell[0] = Math.min(k, last) * PreviewTile.CELLS + Math.min(i, last);
                    }
                }
            }
        }
        return best;
    }

    /** Remembers the last tile asked for, since neighbouring lookups mostly hit the same one. */
    static final class TileCache {
        private final Tiles tiles;
        private int lastX = Integer.MIN_VALUE;
        private int lastZ;
        private PreviewTile last;

        TileCache(Tiles tiles) {
            this.tiles = tiles;
        }

        PreviewTile tile(int x, int z) {
            // lastX starts at Integer.MIN_VALUE so the first call fetches. Null tiles are
            // remembered like any other.
            if (x != lastX || z != lastZ) {
                lastX = x;
                lastZ = z;
                last = tiles.tile(x, z);
            }
            return last;
        }
    }
}
