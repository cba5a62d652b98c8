package io.garremex.farfield.core.storage;

import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.lod.NibbleBricks;
import io.garremex.farfield.core.util.ByteReader;
import io.garremex.farfield.core.util.ByteWriter;
import io.garremex.farfield.core.util.IntIntMap;

import java.util.Arrays;

/**
 * Binary codec for one {@link LodSection} (the format for {@link SectionStore} files).
 *
 * <p>Layout, in order: {@code version} byte, palette ({@code size} + entries), {@code bits} byte,
 * the 64 brick descriptors (varint: even = uniform material index, odd = packed brick), the
 * sky-light, block-light and fill maps (64 bytes each, 16 = packed), the biome table ({@code even}
 * varint = uniform {@code biome+1}, {@code odd} = palette of {@code {size, entries}} followed by
 * one index per cell), then the packed material bricks as longs, then the packed sky-light,
 * block-light and fill bricks as bytes.
 *
 * <p><b>Not thread-safe</b>: {@link #encode}/{@link #decode} mutate reused scratch state (the biome
 * lookup, a palette copy, a nibble buffer). {@link SectionStore} confines it to a per-thread
 * instance.
 */
public final class SectionCodec {

    /// Payload format version — the first byte of every record.
    public static final int VERSION = 2;

    /// Light map value meaning "brick data follows".
    private static final int PACKED_LIGHT = 16;

    /// biome id → palette slot; cleared per encode.
    private final IntIntMap biomeLookup = new IntIntMap(16);
    /// Palette slot → biome id; filled with the lookup, reused.
    private int[] biomePalette = new int[16];
    /// Palette snapshot for [LodSection#withPalette]; grown to the largest seen palette.
    private int[] materials = new int[64];
    /// Scratch for reading a packed light brick.
    private final byte[] nibbles = new byte[NibbleBricks.BRICK_BYTES];

    /// Write [section] into [out]. Reads the section only.
    public void encode(LodSection section, ByteWriter out) {
        out.writeByte(VERSION);

        int n = section.paletteSize();
        out.writeVarInt(n);
        for (int i = 0; i < n; i++) out.writeVarInt(section.paletteEntry(i));

        out.writeByte(section.bits());
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            // Low bit tags the entry: even means uniform with the material index in the upper bits
            // (index 3 → 6), odd means a packed brick whose longs follow later.
            out.writeVarInt(section.isUniform(b) ? section.uniformIndex(b) << 1 : 1);
        }

        // light: the three nibble maps; their packed bricks follow the material bricks
        writeLightMap(section.skyLight(), out);
        writeLightMap(section.blockLight(), out);
        writeLightMap(section.fill(), out);

        writeBiomes(section, out);

        // Packed material bricks are written in brick order, with no per-brick length, so decode
        // must walk the same 64 descriptors in the same order to find them.
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            long[] data = section.brickData(b);
            if (data != null) out.writeLongs(data);
        }

        writeLightData(section.skyLight(), out);
        writeLightData(section.blockLight(), out);
        writeLightData(section.fill(), out);
    }

    private static void writeLightMap(NibbleBricks light, ByteWriter out) {
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            out.writeByte(light.isUniform(b) ? light.uniformValue(b) : PACKED_LIGHT);
        }
    }

    private static void writeLightData(NibbleBricks light, ByteWriter out) {
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            byte[] data = light.brickData(b);
            if (data != null) out.writeBytes(data, 0, data.length);
        }
    }

    private void writeBiomes(LodSection section, ByteWriter out) {
        int[] cells = section.biomeCells();
        if (cells == null) {
            // Adding 1 lets a biome of -1 encode as 0; the result is shifted so the low bit stays
            // 0 for "uniform" (biome 4 → 10).
            out.writeVarInt(((section.uniformBiome() + 1) << 1)); // {0, biome}
            return;
        }
        out.writeVarInt(1); // {1, {size, entries, indexes}}
        biomeLookup.clear();
        int size = 0;
        for (int biome : cells) {
            // A negative lookup means the biome is not in the palette yet; palette slots are
            // assigned in order of first appearance.
            if (biomeLookup.get(biome) < 0) {
                // Palette doubles when full; it is kept between calls, so later sections reuse the
                // larger array.
                if (size == biomePalette.length) biomePalette = Arrays.copyOf(biomePalette, size * 2);
                biomeLookup.put(biome, size);
                biomePalette[size++] = biome;
            }
        }
        out.writeVarInt(size);
        for (int i = 0; i < size; i++) out.writeVarInt(biomePalette[i] + 1);
        // Past 256 distinct biomes one byte no longer holds an index, so each index takes two
        // bytes, low byte first; decode applies the same size > 256 test.
        boolean wide = size > 256;
        for (int biome : cells) {
            int index = biomeLookup.get(biome);
            out.writeByte(index);
            if (wide) out.writeByte(index >>> 8);
        }
    }

    /// Decode a payload into a fresh [LodSection].
    public LodSection decode(byte[] data, int offset, int length) {
        ByteReader in = new ByteReader().reset(data, offset, length);
        int version = in.readByte();
        // version 1 has no fill map (the third nibble map)
        if (version != VERSION && version != 1) {
            throw new IllegalStateException("unknown section format version " + version);
        }
        int n = in.readVarInt();
        // Each palette entry takes at least one byte, so a count larger than the remaining bytes
        // is rejected before any array is sized from it.
        if (n < 1 || n > LodSection.MAX_PALETTE || n > in.remaining()) {
            throw new IllegalStateException("bad palette size " + n);
        }
        // The array only grows; withPalette gets n, so stale entries past n are not part of the
        // palette.
        if (materials.length < n) materials = new int[n];
        for (int i = 0; i < n; i++) materials[i] = in.readVarInt();
        LodSection section = LodSection.withPalette(materials, n);

        int bits = in.readByte();
        // The width is fixed by the palette size, so a stored width that disagrees means the
        // packed longs would be mis-sized.
        if (bits != section.bits()) {
            throw new IllegalStateException("bits " + bits + " do not match a palette of " + n);
        }

        int[] brickEntries = new int[LodSection.BRICK_COUNT];
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) brickEntries[b] = in.readVarInt();

        byte[] skyMap = new byte[LodSection.BRICK_COUNT];
        byte[] blockMap = new byte[LodSection.BRICK_COUNT];
        in.readBytes(skyMap, 0, skyMap.length);
        in.readBytes(blockMap, 0, blockMap.length);
        byte[] fillMap = null;
        if (version >= 2) {
            fillMap = new byte[LodSection.BRICK_COUNT];
            in.readBytes(fillMap, 0, fillMap.length);
        }

        // biome: one uniform biome, or a per-cell palette
        readBiomes(section, in);

        // 512 cells per brick at bits each, in 64-bit longs: bits 4 gives 32 longs.
        int longs = LodSection.BRICK_VOLUME * bits / 64;
        long limit = (1L << bits) - 1;
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            int entry = brickEntries[b];
            if ((entry & 1) == 0) { // uniform material
                section.setUniform(b, entry >>> 1);
            } else {                // packed material brick
                long[] packed = new long[longs];
                in.readLongs(packed);
                // When n equals limit + 1 every packable value is a valid index and the scan is
                // skipped; with n = 5 and bits 3, values 5 to 7 would be out of range.
                if (n <= limit) {
                    // the packed width can hold values the section palette does not
                    for (int v = 0; v < LodSection.BRICK_VOLUME; v++) {
                        if (LodSection.unpack(packed, bits, v) >= n) {
                            throw new IllegalStateException("palette index out of range in brick " + b);
                        }
                    }
                }
                section.setBrickData(b, packed);
            }
        }

        // Light bricks follow all material bricks, in sky, block, fill order, each only where its
        // map says packed.
        readLightData(section.skyLight(), skyMap, in);
        readLightData(section.blockLight(), blockMap, in);
        if (fillMap != null) readLightData(section.fill(), fillMap, in);
        // Leftover bytes mean the layout was not followed, so the payload is rejected rather than
        // partly trusted.
        if (in.remaining() != 0) {
            throw new IllegalStateException((in.remaining()) + " trailing bytes");
        }
        return section;
    }

    private void readLightData(NibbleBricks light, byte[] map, ByteReader in) {
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            // Map bytes are signed; a stored value of 128 or more reads negative and falls through
            // to the error.
            int entry = map[b];
            if (entry == PACKED_LIGHT) {
                // 256 bytes hold the brick's 512 four-bit values.
                in.readBytes(nibbles, 0, nibbles.length);
                light.setBrick(b, nibbles);
            } else if (entry >= 0 && entry < PACKED_LIGHT) {
                light.setUniform(b, entry);
            } else {
                throw new IllegalStateException("bad light entry " + entry);
            }
        }
    }

    private void readBiomes(LodSection section, ByteReader in) {
        int biomeFlag = in.readVarInt();
        if ((biomeFlag & 1) == 0) {
            section.fillBiome((biomeFlag >>> 1) - 1);
            return;
        }
        int size = in.readVarInt();
        // A brick has 512 cells, so a palette never needs more than 512 biomes.
        if (size < 1 || size > LodSection.BIOME_CELLS) throw new IllegalStateException("bad biome palette size " + size);
        int[] palette = new int[size];
        for (int i = 0; i < size; i++) palette[i] = in.readVarInt() - 1;
        boolean wide = size > 256;
        for (int cell = 0; cell < LodSection.BIOME_CELLS; cell++) {
            int index = in.readByte();
            if (wide) index |= in.readByte() << 8;
            if (index >= size) throw new IllegalStateException("biome index out of range");
            // cells are stored [x | z << 3 | y << 6]
            section.setBiome(cell & 7, cell >> 6, (cell >> 3) & 7, palette[index]);
        }
    }
}
