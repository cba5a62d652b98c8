package io.garremex.farfield.core.anvil;

import java.util.Arrays;

/**
 * A chunk section decoded to palette form — palettes plus per-position indices.
 *
 * <p>Mutable and reused: palettes live in growable {@code int[]}s
 * ({@link #blockPaletteSize}/{@link #biomePaletteSize} say how many entries are
 * meaningful; the arrays may be longer) and the index and light arrays are allocated
 * once at their final size and overwritten.
 */
public final class SectionData {

    public static final int BLOCK_COUNT = 4096;
    public static final int BIOME_COUNT = 4 * 4 * 4;
    public static final int LIGHT_BYTES = 2048;

    int y;

    boolean hasBlocks;
    int blockPaletteSize;
    int[] blockPalette = new int[16];
    /** Meaningful at {@code x | z << 4 | yInSec << 8}; allocated once, overwritten per use. */
    final short[] blockIndices = new short[BLOCK_COUNT];

    boolean hasBiomes;
    int biomePaletteSize;
    int[] biomePalette = new int[4];
    /** Meaningful at {@code cx | cz << 2 | yInSec << 4}; allocated once, overwritten per use. */
    final byte[] biomeIndices = new byte[BIOME_COUNT];

    boolean hasSkyLight;
    final byte[] skyLight = new byte[LIGHT_BYTES];
    boolean hasBlockLight;
    final byte[] blockLight = new byte[LIGHT_BYTES];

    /**
     * Only flags and sizes are cleared. The arrays keep stale data, which is why reads are gated
     * on the has* flags.
     */
    void reset() {
        y = 0;
        hasBlocks = false;
        blockPaletteSize = 0;
        hasBiomes = false;
        biomePaletteSize = 0;
        hasSkyLight = false;
        hasBlockLight = false;
    }

    // ---- decode hooks ---------------------------------------------------------------

    /** Palette array with room for {@code n} entries (grown by doubling when needed). */
    int[] ensureBlockPalette(int n) {
        if (blockPalette.length < n) {
            // The palette grows to at least double its size. Example: length 16 with n = 20 gives
            // 32, with n = 40 gives 40. Old entries are not carried over.
            blockPalette = new int[Math.max(n, blockPalette.length * 2)];
        }
        return blockPalette;
    }

    int[] ensureBiomePalette(int n) {
        if (biomePalette.length < n) {
            biomePalette = new int[Math.max(n, biomePalette.length * 2)];
        }
        return biomePalette;
    }

    // ---- write access ---------------------------------------------------------------

    /** Install the block palette (copied). {@link #blockIndices()} then holds the indices. */
    public void setBlockPalette(int[] ids, int count) {
        System.arraycopy(ids, 0, ensureBlockPalette(count), 0, count);
        blockPaletteSize = count;
        hasBlocks = true;
    }

    /** Writable block-index array (same order as {@link #blockIndices()}). */
    public short[] blockIndicesForWrite() {
        return blockIndices;
    }

    /** Install the biome palette (copied). {@link #biomeIndicesForWrite()} then holds the indices. */
    public void setBiomePalette(int[] ids, int count) {
        System.arraycopy(ids, 0, ensureBiomePalette(count), 0, count);
        biomePaletteSize = count;
        hasBiomes = true;
    }

    /** Writable biome-index array ({@link #BIOME_COUNT} values). */
    public byte[] biomeIndicesForWrite() {
        return biomeIndices;
    }

    /** Install sky light (copied): {@value #LIGHT_BYTES} nibble-packed bytes. */
    public void setSkyLight(byte[] nibbles) {
        // nibbles must hold at least LIGHT_BYTES bytes.
        System.arraycopy(nibbles, 0, skyLight, 0, LIGHT_BYTES);
        hasSkyLight = true;
    }

    /** Install block light (copied): {@value #LIGHT_BYTES} nibble-packed bytes. */
    public void setBlockLight(byte[] nibbles) {
        System.arraycopy(nibbles, 0, blockLight, 0, LIGHT_BYTES);
        hasBlockLight = true;
    }

    // ---- access ---------------------------------------------------------------------

    /** The section number. */
    public int y() {
        return y;
    }

    public boolean hasBlocks() {
        return hasBlocks;
    }

    /** Number of meaningful block palette entries. */
    public int blockPaletteSize() {
        return blockPaletteSize;
    }

    /** One block palette entry. */
    public int blockPaletteEntry(int i) {
        return blockPalette[i];
    }

    public boolean isUniform() {
        return blockPaletteSize == 1;
    }

    /** {@link #BLOCK_COUNT} palette indices at {@code x | z << 4 | yInSec << 8}. */
    public short[] blockIndices() {
        return blockIndices;
    }

    /** Encoded block id at linear position {@code x | z << 4 | yInSec << 8}. */
    public int blockAt(int index) {
        // A one-entry palette ignores the indices, so a uniform section needs no index writes.
        return blockPaletteSize == 1 ? blockPalette[0] : blockPalette[blockIndices[index]];
    }

    public int blockAt(int x, int y, int z) {
        // The argument order is x, y, z but the packing is x | z << 4 | y << 8. Coordinates must
        // be 0..15 because nothing masks them.
        return blockAt(x | z << 4 | y << 8);
    }

    public boolean hasBiomes() {
        return hasBiomes;
    }

    public int biomePaletteSize() {
        return biomePaletteSize;
    }

    public int biomePaletteEntry(int i) {
        return biomePalette[i];
    }

    /** Biome id at the 4×4×4 cell (each axis 0..3). */
    public int biomeAt(int cellX, int cellY, int cellZ) {
        // Example: cell (1, 2, 3) packs to 1 | 3 << 2 | 2 << 4 = 45.
        return biomePaletteSize == 1 ? biomePalette[0]
                : biomePalette[biomeIndices[cellX | cellZ << 2 | cellY << 4]];
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }

    /** When block light is absent it reads as full dark. */
    public boolean hasBlockLight() {
        return hasBlockLight;
    }

    /** Sky light at linear position {@code x | z << 4 | yInSec << 8}, 0..15. */
    public int skyLightAt(int index) {
        // Absent light reads as 0.
        return hasSkyLight ? nibble(skyLight, index) : 0;
    }

    /** Block light at linear position {@code x | z << 4 | yInSec << 8}, 0..15. */
    public int blockLightAt(int index) {
        return hasBlockLight ? nibble(blockLight, index) : 0;
    }

    /** Raw light arrays: {@value #LIGHT_BYTES} nibble-packed bytes each. */
    public byte[] skyLight() {
        return skyLight;
    }

    public byte[] blockLight() {
        return blockLight;
    }

    private static int nibble(byte[] data, int index) {
        // An even index is the low nibble and an odd index the high one. Example: index 5 is the
        // high nibble of byte 2.
        return (data[index >> 1] >> ((index & 1) << 2)) & 0xF;
    }

    @Override
    public String toString() {
        return "Section[y=" + y + ", blocks=" + (hasBlocks ? blockPaletteSize + " states" : "none")
                + ", biomes=" + (hasBiomes ? biomePaletteSize : 0)
                + ", sky=" + hasSkyLight + ", block=" + hasBlockLight + "]";
    }

    public int[] blockPaletteCopy() {
        // Only the meaningful entries are copied, not the spare capacity.
        return Arrays.copyOf(blockPalette, blockPaletteSize);
    }
}
