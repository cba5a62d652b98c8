package io.garremex.farfield.core.lod;

import io.garremex.farfield.core.anvil.SectionData;
import io.garremex.farfield.core.util.IntIntMap;

import java.util.Arrays;

/**
 * ### BRICK STORAGE
 *
 * #### PURPOSE
 * One LOD section: a 32³ grid of material ids. Storage is a per-section material palette
 * with 4³ bit-packed bricks that collapse to a single palette entry when uniform, plus
 * brick-organised light and fill maps and an 8³ biome grid.
 *
 * #### LAYOUT
 * - Voxel `(x,y,z)` lives in brick `(x>>3, y>>3, z>>3)`, voxel `((y&7)<<6)|((z&7)<<3)|(x&7)`.
 * - Brick index is `((by*4)+bz)*4+bx`. Bits-per-entry is the smallest power of two in
 *   `{1,2,4,8,16}` that addresses the palette.
 * - A brick is either uniform (single palette index, no data) or packed: entry `v` sits
 *   at word `v >>> (6 - log2(bits))`, bit offset `(v & ((1<<(6-log2(bits))) - 1)) * bits`.
 *
 * #### PALETTE
 * - Indices are assigned in first-addition order and are not sorted by id.
 * - Capped at 65536 entries (16 bits).
 *
 * #### LIGHT
 * - Sky light defaults to full, block light to dark. {@code compact()} also compacts the
 *   light and fill maps.
 *
 * #### BIOMES
 * - An 8³ biome grid, one cell per 4³ voxels. The single-value case is a scalar.
 *
 * #### INVARIANTS
 * - `bits` only grows while the palette grows; {@code prunePalette()} narrows it again.
 */
public final class LodSection {

    public static final int SIZE = 32;
    public static final int BRICK_SIZE = 8;
    public static final int BRICKS_PER_AXIS = 4;
    public static final int BRICK_COUNT = BRICKS_PER_AXIS * BRICKS_PER_AXIS * BRICKS_PER_AXIS;
    public static final int BRICK_VOLUME = BRICK_SIZE * BRICK_SIZE * BRICK_SIZE;

    /** 16-bit palette indices. */
    public static final int MAX_PALETTE = 1 << 16;

    private int[] palette;
    private int paletteSize;
    private final IntIntMap paletteLookup;

    /** Bits per dense brick, a power of two in {1,2,4,8,16}. */
    private int bits = 1;

    /** Per brick: a packed payload, or {@code null} for the uniform representation. */
    private final long[][] bricks = new long[BRICK_COUNT][];

    /** Per brick: the palette index when {@code bricks[i]} is {@code null}. */
    private final int[] uniform = new int[BRICK_COUNT];

    // ---- light & biome ----

    public static final int BIOME_CELLS_PER_AXIS = 8;
    public static final int BIOME_CELLS = BIOME_CELLS_PER_AXIS * BIOME_CELLS_PER_AXIS * BIOME_CELLS_PER_AXIS;

    private final NibbleBricks skyLight = new NibbleBricks(15);
    private final NibbleBricks blockLight = new NibbleBricks(0);

    /** Per-brick fill levels, defaulting to 15. */
    private final NibbleBricks fill = new NibbleBricks(15);

    /** Row-major {@code [(y*8+z)*8+x]}, or {@code null} for the uniform representation. */
    private int[] biomes;
    /**
     * -1 is the biome every cell reports until a biome is assigned.
     */
    private int uniformBiome = -1;

    /** Per-voxel palette-index scratch for one brick. */
    private final int[] scratch = new int[BRICK_VOLUME];

    /** Per-nibble (byte) scratch for brick-sized light copies. */
    private final byte[] nibbleScratch = new byte[BRICK_VOLUME / 2];

    /** Chunk-palette to section-palette mapping scratch for {@link #writeChunkSection}. */
    private int[] remap = new int[16];

    /**
     * @param fillMaterial the section's default material — every voxel starts there.
     */
    public LodSection(int fillMaterial) {
        this.palette = new int[8];
        this.paletteLookup = new IntIntMap(8);
        // The fill material becomes palette index 0, which every brick's zero-initialised uniform
        // entry already points at.
        paletteIndexOf(fillMaterial);
    }

    private LodSection() {
        this.palette = new int[8];
        this.paletteLookup = new IntIntMap(8);
    }

    /**
     * Builds a section whose palette is exactly the first {@code count} materials, in order;
     * {@code palette[0]} need not be air.
     */
    public static LodSection withPalette(int[] materials, int count) {
        // At least one entry is needed, because every brick starts uniform at index 0.
        if (count < 1) throw new IllegalArgumentException("empty palette");
        LodSection section = new LodSection();
        for (int i = 0; i < count; i++) {
            // paletteIndexOf returns the existing index for a repeated material, so a mismatch
            // here means a duplicate.
            if (section.paletteIndexOf(materials[i]) != i)
                throw new IllegalArgumentException("duplicate palette entry " + materials[i]);
        }
        return section;
    }

    /** Makes a brick uniform at an existing palette index. */
    public void setUniform(int brick, int paletteIndex) {
        if (paletteIndex >= 0 && paletteIndex < paletteSize) {
            bricks[brick] = null;
            uniform[brick] = paletteIndex;
            return;
        }
        throw new IllegalArgumentException("palette index out of range: " + paletteIndex);
    }

    /** Installs a packed payload, which must match the current {@code bits}. */
    public void setBrickData(int brick, long[] data) {
        // The length must be 8*bits longs. The array is kept as given, and a later repack replaces
        // it with a new one rather than widening it.
        if (data.length != BRICK_VOLUME * bits / 64)
            throw new IllegalArgumentException("brick data of " + data.length + " longs for " + bits + " bits");
        bricks[brick] = data;
    }

    // ---- block access ----

    /** Brick coordinates, 0..3 on each axis, to brick index. */
    public static int brickIndex(int bx, int by, int bz) {
        // by is most significant; (bx,by,bz)=(1,2,3) gives (2*4+3)*4+1 = 45.
        return (by * BRICKS_PER_AXIS + bz) * BRICKS_PER_AXIS + bx;
    }

    /** 0..511: voxel position inside its brick. */
    static int voxelInBrick(int x, int y, int z) {
        // For example (x,y,z)=(10,3,5) gives (3<<6)|(5<<3)|2 = 234.
        return ((y & 7) << 6) | ((z & 7) << 3) | (x & 7);
    }

    public int paletteSize() {
        return paletteSize;
    }

    public int paletteEntry(int index) {
        return palette[index];
    }

    public int bits() {
        return bits;
    }

    public boolean isUniform(int brick) {
        return bricks[brick] == null;
    }

    public int uniformIndex(int brick) {
        return uniform[brick];
    }

    public long[] brickData(int brick) {
        return bricks[brick];
    }

    /** Reads the palette index stored at {@code voxel} inside {@code data}. */
    public static int unpack(long[] data, int bits, int voxel) {
        // shift is log2(64/bits), the number of entries per long. With bits 4, 16 entries share a
        // word, so voxel 37 is word 2 at bit offset 20.
        int shift = 6 - Integer.numberOfTrailingZeros(bits);
        int word = voxel >>> shift;
        int offset = (voxel & ((1 << shift) - 1)) * bits;
        return (int) (data[word] >>> offset) & ((1 << bits) - 1);
    }

    public int paletteIndex(int x, int y, int z) {
        int b = brickIndex(x >> 3, y >> 3, z >> 3);
        long[] data = bricks[b];
        return data == null ? uniform[b] : unpack(data, bits, voxelInBrick(x, y, z));
    }

    public int material(int x, int y, int z) {
        return palette[paletteIndex(x, y, z)];
    }

    /** Returns the palette index of {@code material}, adding it and widening {@code bits} if absent. */
    public int paletteIndexOf(int material) {
        int index = paletteLookup.get(material);
        if (index >= 0) return index;
        if (paletteSize == MAX_PALETTE)
            throw new IllegalStateException("section palette full");
        index = paletteSize;
        if (index == palette.length) palette = Arrays.copyOf(palette, index * 2);
        palette[index] = material;
        paletteLookup.put(material, index);
        paletteSize++;
        int needed = bitsFor(paletteSize);
        // Widen before returning so existing packed bricks can hold the new index before any
        // caller writes it.
        if (needed > bits) repack(needed);
        return index;
    }

    /** Smallest power of two in {1,2,4,8,16} that addresses {@code paletteSize} entries. */
    static int bitsFor(int paletteSize) {
        int log = paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
        // Rounds ceil(log2(paletteSize)) up to a power of two. For example 2 entries give 1 bit, 3
        // give 2, 5 give 4, 17 give 8, and 257 up to 65536 give 16.
        return log <= 1 ? 1 : Integer.highestOneBit(log - 1) << 1;
    }

    private void repack(int newBits) {
        int oldBits = bits;
        bits = newBits;
        for (int b = 0; b < BRICK_COUNT; b++) {
            long[] data = bricks[b];
            // Uniform bricks store no bits and need no repack.
            if (data == null) continue;
            for (int v = 0; v < BRICK_VOLUME; v++) scratch[v] = unpack(data, oldBits, v);
            bricks[b] = pack(scratch, newBits);
        }
    }

    private static long[] pack(int[] entries, int bits) {
        int perLong = 64 / bits;
        // A packed brick holds 8*bits longs; with bits 4 that is 32.
        long[] data = new long[BRICK_VOLUME / perLong];
        for (int v = 0; v < BRICK_VOLUME; v++)
            data[v / perLong] |= (long) entries[v] << ((v % perLong) * bits);
        return data;
    }

    public void set(int x, int y, int z, int material) {
        // Resolve the palette index before reading bricks[b], because adding a material can repack
        // and replace every packed brick array, which would leave a local reference stale.
        int index = paletteIndexOf(material);
        int b = brickIndex(x >> 3, y >> 3, z >> 3);
        long[] data = bricks[b];
        if (data == null) {
            // Writing the brick's own material leaves it uniform; otherwise the brick is inflated
            // at the current bits. set never folds a brick back; compact does.
            if (uniform[b] == index) return;
            Arrays.fill(scratch, uniform[b]);
            data = pack(scratch, bits);
            bricks[b] = data;
        }
        int v = voxelInBrick(x, y, z);
        int shift = 6 - Integer.numberOfTrailingZeros(bits);
        int word = v >>> shift;
        int offset = (v & ((1 << shift) - 1)) * bits;
        long mask = ((1L << bits) - 1) << offset;
        data[word] = (data[word] & ~mask) | (((long) index) << offset);
    }

    /** Sets a whole brick to one material. */
    public void fillBrick(int brick, int material) {
        int index = paletteIndexOf(material);
        // Any packed payload is dropped, so the brick costs no data until written again.
        bricks[brick] = null;
        uniform[brick] = index;
    }

    // ---- chunk-tile bulk write ----

    /**
     * Writes the 16³ chunk section at chunk offset {@code (cx,cy,cz)} into the eight
     * bricks it covers: light, biome and blocks, each when present. Existing content in
     * those regions is overwritten.
     */
    public void writeChunkSection(int cx, int cy, int cz, SectionData chunk) {
        if (chunk.hasSkyLight()) writeLight(cx, cy, cz, chunk.skyLight(), skyLight);
        if (chunk.hasBlockLight()) writeLight(cx, cy, cz, chunk.blockLight(), blockLight);
        if (chunk.hasBiomes()) {
            // One biome cell covers 4³ voxels, so a chunk section spans 4 cells per axis, at cell
            // offset c*4.
            for (int y = 0; y < 4; y++)
                for (int z = 0; z < 4; z++)
                    for (int x = 0; x < 4; x++)
                        setBiome(cx * 4 + x, cy * 4 + y, cz * 4 + z, chunk.biomeAt(x, y, z));
        }
        // Light and biomes are written first, so a chunk without blocks still updates them.
        if (!chunk.hasBlocks()) return;

        int n = chunk.blockPaletteSize();
        if (remap.length < n) remap = new int[Math.max(n, remap.length * 2)];
        // All chunk palette entries are added up front, so any widening happens here and bits is
        // final when the bricks below are packed. Every chunk entry lands in the section palette,
        // even one no index uses; prunePalette drops those later.
        for (int i = 0; i < n; i++) remap[i] = paletteIndexOf(chunk.blockPaletteEntry(i));
        short[] indices = chunk.blockIndices();

        for (int dy = 0; dy < 2; dy++)
            for (int dz = 0; dz < 2; dz++)
                for (int dx = 0; dx < 2; dx++) {
                    // cx, cy and cz must be 0 or 1 so that brick coordinates stay within 0..3.
                    int b = brickIndex(cx * 2 + dx, cy * 2 + dy, cz * 2 + dz);
                    // A uniform chunk section is taken to have its one block at chunk palette
                    // entry 0.
                    if (chunk.isUniform()) {
                        bricks[b] = null;
                        uniform[b] = remap[0];
                        continue;
                    }
                    // -1 works as a "no value yet" marker because section palette indices are
                    // never negative.
                    int first = -1;
                    boolean same = true;
                    int v = 0;
                    for (int ly = 0; ly < 8; ly++) {
                        // Chunk indices are (y<<8)|(z<<4)|x over 16³. The d* offsets select which
                        // half of each axis this brick covers.
                        int sy = ((dy * 8 + ly) << 8);
                        for (int lz = 0; lz < 8; lz++) {
                            int row = sy | ((dz * 8 + lz) << 4) | (dx * 8);
                            for (int lx = 0; lx < 8; lx++) {
                                int index = remap[indices[row + lx]];
                                scratch[v++] = index;
                                if (index != first) {
                                    if (first < 0) first = index;
                                    else same = false;
                                }
                            }
                        }
                    }
                    if (same) {
                        bricks[b] = null;
                        uniform[b] = first;
                    } else {
                        bricks[b] = pack(scratch, bits);
                    }
                }
    }

    /**
     * Copies a chunk-section nibble array into the eight section bricks it covers. Both
     * orders index x fastest, so each 8-voxel brick row is one contiguous 4-byte copy.
     */
    private void writeLight(int cx, int cy, int cz, byte[] chunkNibbles, NibbleBricks target) {
        for (int dy = 0; dy < 2; dy++)
            for (int dz = 0; dz < 2; dz++)
                for (int dx = 0; dx < 2; dx++) {
                    int b = brickIndex(cx * 2 + dx, cy * 2 + dy, cz * 2 + dz);
                    byte[] out = nibbleScratch;
                    int v = 0;
                    for (int ly = 0; ly < 8; ly++)
                        for (int lz = 0; lz < 8; lz++) {
                            int row = ((dy * 8 + ly) << 8) | ((dz * 8 + lz) << 4) | (dx * 8);
                            // Two voxels share a byte. Each row starts at an even voxel (dx*8), so
                            // its 8 voxels are exactly 4 whole bytes.
                            System.arraycopy(chunkNibbles, row >> 1, out, v >> 1, 4);
                            v += 8;
                        }
                    target.setBrick(b, out);
                }
    }

    // ---- light & biome access ----

    public NibbleBricks skyLight() {
        return skyLight;
    }

    public NibbleBricks blockLight() {
        return blockLight;
    }

    public NibbleBricks fill() {
        return fill;
    }

    public int biome(int bx, int by, int bz) {
        return biomes == null ? uniformBiome : biomes[(by * BIOME_CELLS_PER_AXIS + bz) * BIOME_CELLS_PER_AXIS + bx];
    }

    /** Raw 8³ grid, {@code [(y*8+z)*8+x]}; null when {@link #uniformBiome()} applies. */
    public int[] biomeCells() {
        return biomes;
    }

    /** The biome of every cell when {@link #biomeCells()} is null. */
    public int uniformBiome() {
        return uniformBiome;
    }

    /** Wholesale biome assignment. */
    public void fillBiome(int biome) {
        this.biomes = null;
        this.uniformBiome = biome;
    }

    public void setBiome(int bx, int by, int bz, int biome) {
        if (biomes == null) {
            // Setting the current uniform biome keeps the scalar form. Otherwise the grid is
            // created pre-filled with it.
            if (biome == uniformBiome) return;
            biomes = new int[BIOME_CELLS];
            Arrays.fill(biomes, uniformBiome);
        }
        biomes[(by * BIOME_CELLS_PER_AXIS + bz) * BIOME_CELLS_PER_AXIS + bx] = biome;
    }

    /** Collapses to the scalar representation when every cell names the same biome. */
    public void compactBiomes() {
        if (biomes == null) return;
        int first = biomes[0];
        for (int b : biomes) if (b != first) return;
        fillBiome(first);
    }

    // ---- maintenance ----

    /** Compacts the light and fill maps and folds all-equal dense bricks to uniform. */
    public void compact() {
        skyLight.compact();
        blockLight.compact();
        fill.compact();
        for (int b = 0; b < BRICK_COUNT; b++) {
            long[] data = bricks[b];
            if (data == null) continue;
            int first = unpack(data, bits, 0);
            boolean same = true;
            // The loop stops at the first mismatch. Palette and bits are left unchanged;
            // prunePalette handles those.
            for (int v = 1; v < BRICK_VOLUME && same; v++)
                same = unpack(data, bits, v) == first;
            if (same) {
                bricks[b] = null;
                uniform[b] = first;
            }
        }
    }

    /** Drops palette entries no voxel references and narrows {@code bits}. */
    public void prunePalette() {
        // count is never 0, since every brick references at least one index.
        boolean[] used = new boolean[paletteSize];
        int count = 0;
        for (int b = 0; b < BRICK_COUNT; b++) {
            long[] data = bricks[b];
            if (data == null) {
                if (!used[uniform[b]]) { used[uniform[b]] = true; count++; }
                continue;
            }
            for (int v = 0; v < BRICK_VOLUME; v++) {
                int index = unpack(data, bits, v);
                if (!used[index]) { used[index] = true; count++; }
            }
        }
        if (count == paletteSize) return;

        int[] newIndex = new int[paletteSize];
        // Capacity is the next power of two at or above count, at least 8. For example 5 gives 8,
        // 16 gives 16 and 20 gives 32.
        int[] newPalette = new int[Math.max(8, Integer.highestOneBit(Math.max(1, count - 1)) << 1)];
        paletteLookup.clear();
        int n = 0;
        // Survivors keep their relative order, so first-addition order is preserved.
        for (int i = 0; i < paletteSize; i++) {
            if (!used[i]) continue;
            newIndex[i] = n;
            newPalette[n] = palette[i];
            paletteLookup.put(palette[i], n);
            n++;
        }
        int oldBits = bits;
        int newBits = bitsFor(n);
        for (int b = 0; b < BRICK_COUNT; b++) {
            long[] data = bricks[b];
            if (data == null) {
                uniform[b] = newIndex[uniform[b]];
                continue;
            }
            // Brick data is still encoded at the old width here; bits is only updated after every
            // brick is rewritten.
            for (int v = 0; v < BRICK_VOLUME; v++) scratch[v] = newIndex[unpack(data, oldBits, v)];
            bricks[b] = pack(scratch, newBits);
        }
        palette = newPalette;
        paletteSize = n;
        bits = newBits;
    }

    // ---- introspection ----

    /** Bricks stored as a single palette entry rather than a packed payload. */
    public int uniformBrickCount() {
        int n = 0;
        for (long[] data : bricks) if (data == null) n++;
        return n;
    }

    /** Estimated size: palette entries, a fixed 128-byte overhead and packed brick payloads. */
    public int payloadBytes() {
        // For example 3 palette entries, bits 2 and 10 packed bricks of 16 longs give 12+128+1280
        // = 1420 bytes.
        int bytes = paletteSize * 4 + 128;
        for (long[] data : bricks) if (data != null) bytes += data.length * 8;
        return bytes;
    }
}
