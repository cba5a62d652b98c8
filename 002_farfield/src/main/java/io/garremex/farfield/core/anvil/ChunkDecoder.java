/*
 * Decodes one uncompressed chunk NBT payload into a reused ChunkData in two phases. decodeHeader
 * walks the root compound, records the header fields and the byte position of the sections list,
 * and flags legacy chunks. decodeSections then seeks back to that position and walks each section
 * compound. All parsing goes through one NbtReader cursor, and tag names are compared as bytes in
 * place. Block states and biomes become ids from the two KeyRegistry instances, and packed indices
 * are unpacked into the section arrays. The cursor, the key builder, the property arrays and the
 * two phase fields are instance state, so decodeSections must follow decodeHeader on the same
 * instance, and an instance handles one chunk at a time.
 */
package io.garremex.farfield.core.anvil;

import io.garremex.farfield.core.nbt.NbtFormatException;
import io.garremex.farfield.core.nbt.NbtReader;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Hand-rolled Anvil chunk decoder: no intermediate tag objects, one reused
 * {@link NbtReader}. Only what is needed is materialised — block states and
 * biomes as registry ids, packed indices unpacked into dense per-section
 * arrays — everything else is skipped in place. Malformed chunk data surfaces
 * as {@link NbtFormatException}.
 *
 * <p>Accepted: data version {@link #MIN_DATA_VERSION} and newer without a
 * {@code Level} wrapper. Anything else is reported as legacy, not migrated.
 */
public final class ChunkDecoder {
    /** Oldest data version decoded; older chunks are treated as legacy. */
    public static final int MIN_DATA_VERSION = 2844;

    /**
     * Tag names as US-ASCII bytes, matched against the buffer by is(), so no String is built for
     * names that are then skipped.
     */
    private static final byte[] DATA_VERSION = ascii("DataVersion");
    private static final byte[] X_POS = ascii("xPos");
    private static final byte[] Z_POS = ascii("zPos");
    private static final byte[] STATUS = ascii("Status");
    private static final byte[] SECTIONS = ascii("sections");
    private static final byte[] LEVEL = ascii("Level");
    private static final byte[] IS_LIGHT_ON = ascii("isLightOn");
    private static final byte[] LAST_UPDATE = ascii("LastUpdate");
    private static final byte[] Y = ascii("Y");
    private static final byte[] BLOCK_STATES = ascii("block_states");
    private static final byte[] BIOMES = ascii("biomes");
    private static final byte[] PALETTE = ascii("palette");
    private static final byte[] DATA = ascii("data");
    private static final byte[] SKY_LIGHT = ascii("SkyLight");
    private static final byte[] BLOCK_LIGHT = ascii("BlockLight");
    private static final byte[] NAME = ascii("Name");
    private static final byte[] PROPERTIES = ascii("Properties");

    /** NBT tag type ids. */
    private static final class NbtConstants {
        static final int END = 0;
        static final int BYTE = 1;
        static final int INT = 3;
        static final int LONG = 4;
        static final int BYTE_ARRAY = 7;
        static final int STRING = 8;
        static final int LIST = 9;
        static final int COMPOUND = 10;
        static final int LONG_ARRAY = 12;

        private NbtConstants() {}
    }

    private final KeyRegistry blockStates;
    private final KeyRegistry biomes;
    /**
     * Each helper expects the cursor to sit just after a tag name (or at a compound's first tag)
     * and leaves it just past the payload it consumed.
     */
    private final NbtReader reader = new NbtReader();
    private final StringBuilder keyBuilder = new StringBuilder(64);
    /**
     * Scratch arrays for readBlockStateKey, doubled as needed; only the first properties entries
     * of the current call are meaningful.
     */
    private String[] propertyNames = new String[8];
    private String[] propertyValues = new String[8];

    /**
     * Offset of the sections list's element-type byte, or -1 when the last header had no sections
     * list; with legacy, this carries state from decodeHeader to decodeSections.
     */
    private int sectionsPosition;
    private boolean legacy;

    public ChunkDecoder(KeyRegistry blockStates, KeyRegistry biomes) {
        this.blockStates = blockStates;
        this.biomes = biomes;
    }

    public KeyRegistry blockStates() {
        return blockStates;
    }

    public KeyRegistry biomes() {
        return biomes;
    }

    /**
     * Parse the chunk's top-level fields into {@code out} and remember where
     * the sections list starts.
     *
     * @return false when the chunk is legacy (a {@code Level} wrapper or a data
     *         version below {@link #MIN_DATA_VERSION}); true when
     *         {@link #decodeSections} may follow
     */
    public boolean decodeHeader(byte[] nbt, int offset, int length, int chunkX, int chunkZ, ChunkData out) {
        // The caller's coordinates are written up front; xPos and zPos from the NBT are only
        // compared against them, never stored.
        out.reset();
        out.chunkX = chunkX;
        out.chunkZ = chunkZ;
        sectionsPosition = -1;
        legacy = false;
        NbtReader r = reader;
        r.reset(nbt, offset, length);

        if (r.readTagType() != NbtConstants.COMPOUND) {
            throw new NbtFormatException("chunk root is not a compound");
        }
        // Skips the root compound's own name, whose length is an unsigned short.
        r.skip(r.readUnsignedShort());

        // Defaulting to the expected coordinates means a chunk lacking xPos or zPos is not flagged
        // as misplaced.
        int storedX = chunkX;
        int storedZ = chunkZ;
        int type;
        while ((type = r.readTagType()) != NbtConstants.END) {
            int nameLength = r.readStringLength();
            // The name's buffer offset is kept before skipping it, so is() can compare the bytes
            // in place after the cursor has moved on.
            int name = r.position();
            r.skip(nameLength);
            // A match needs both the type and the name; a DataVersion stored with another type
            // falls to the final branch, leaving dataVersion at 0, and the chunk is then treated
            // as legacy.
            if (type == NbtConstants.INT && is(name, nameLength, DATA_VERSION)) {
                out.dataVersion = r.readInt();
            } else if (type == NbtConstants.INT && is(name, nameLength, X_POS)) {
                storedX = r.readInt();
            } else if (type == NbtConstants.INT && is(name, nameLength, Z_POS)) {
                storedZ = r.readInt();
            } else if (type == NbtConstants.STRING && is(name, nameLength, STATUS)) {
                out.status = r.readString();
            } else if (type == NbtConstants.LIST && is(name, nameLength, SECTIONS)) {
                // Only the position is kept: tags may appear in any order, so sections are decoded
                // later, once the whole header, including DataVersion, has been read.
                sectionsPosition = r.position();
                r.skipPayload(type);
            } else if (type == NbtConstants.BYTE && is(name, nameLength, IS_LIGHT_ON)) {
                out.lightOn = r.readByte() != 0;
            } else if (type == NbtConstants.LONG && is(name, nameLength, LAST_UPDATE)) {
                out.lastUpdate = r.readLong();
            } else {
                if (type == NbtConstants.COMPOUND && is(name, nameLength, LEVEL)) {
                    legacy = true; // older chunks keep their data inside a Level wrapper
                }
                r.skipPayload(type);
            }
        }
        if (storedX != chunkX || storedZ != chunkZ) {
            out.warnings |= ChunkData.WARN_MISPLACED;
        }

        // Warnings such as WARN_MISPLACED stay set on out even when false is returned.
        if (legacy || out.dataVersion < MIN_DATA_VERSION) {
            legacy = true;
            return false;
        }
        return true;
    }

    /**
     * Decode the sections found by the last {@link #decodeHeader} into
     * {@code out}. Sections without a Y or without any payload are dropped.
     */
    public void decodeSections(ChunkData out) {
        // Calling this after a header that returned false throws rather than decoding sections of
        // an unknown layout.
        if (legacy) {
            throw new IllegalStateException("legacy chunk format");
        }
        // A chunk with no sections list yields zero sections, not an error.
        if (sectionsPosition < 0) {
            return;
        }
        NbtReader r = reader;
        // The cursor is past the root's END tag by now, so it must jump back to the saved list
        // position.
        r.seek(sectionsPosition);
        int elementType = r.readTagType();
        int count = checkedCount(r.readArrayLength());
        // An empty list is accepted before the element type is checked, so an empty sections list
        // of any element type passes.
        if (count == 0) {
            return;
        }
        if (elementType != NbtConstants.COMPOUND) {
            throw new NbtFormatException("sections is not a list of compounds");
        }
        // addSection reuses section objects; a rejected section is popped again, so sectionCount
        // counts only kept sections.
        for (int i = 0; i < count; i++) {
            SectionData s = out.addSection();
            if (!decodeSection(s, out)) {
                out.dropLastSection();
            }
        }
    }

    private boolean decodeSection(SectionData s, ChunkData chunk) {
        NbtReader r = reader;
        boolean hasY = false;
        int type;
        while ((type = r.readTagType()) != NbtConstants.END) {
            int nameLength = r.readStringLength();
            int name = r.position();
            r.skip(nameLength);
            // Y is accepted as either a byte or an int tag; any other type under that name is
            // skipped, and without a Y the section is dropped.
            if (is(name, nameLength, Y) && (type == NbtConstants.BYTE || type == NbtConstants.INT)) {
                s.y = type == NbtConstants.BYTE ? r.readByte() : r.readInt();
                hasY = true;
            } else if (type == NbtConstants.COMPOUND && is(name, nameLength, BLOCK_STATES)) {
                decodeBlockStates(s, chunk);
            } else if (type == NbtConstants.COMPOUND && is(name, nameLength, BIOMES)) {
                decodeBiomes(s, chunk);
            } else if (type == NbtConstants.BYTE_ARRAY && is(name, nameLength, SKY_LIGHT)) {
                s.hasSkyLight = readLight(s.skyLight, chunk);
            } else if (type == NbtConstants.BYTE_ARRAY && is(name, nameLength, BLOCK_LIGHT)) {
                s.hasBlockLight = readLight(s.blockLight, chunk);
            } else {
                r.skipPayload(type);
            }
        }
        // A section is kept only with a Y and at least one decoded payload; for example, a Y plus
        // a block_states without a palette is dropped.
        return hasY && (s.hasBlocks || s.hasBiomes || s.hasSkyLight || s.hasBlockLight);
    }

    private void decodeBlockStates(SectionData s, ChunkData chunk) {
        NbtReader r = reader;
        // -1 marks no palette seen; a missing palette and an empty one both fail the later
        // paletteSize <= 0 check.
        int paletteSize = -1;
        int dataPosition = -1;
        int dataLongs = 0;
        int type;
        while ((type = r.readTagType()) != NbtConstants.END) {
            int nameLength = r.readStringLength();
            int name = r.position();
            r.skip(nameLength);
            if (type == NbtConstants.LIST && is(name, nameLength, PALETTE)) {
                int elementType = r.readTagType();
                int count = checkedCount(r.readArrayLength());
                if (count > 0 && elementType != NbtConstants.COMPOUND) {
                    throw new NbtFormatException("block palette is not a list of compounds");
                }
                // Palette ids are stored in NBT order, so an unpacked index i refers to
                // palette[i].
                int[] palette = s.ensureBlockPalette(count);
                for (int i = 0; i < count; i++) {
                    // readBlockStateKey consumes the whole element compound, leaving the cursor on
                    // the next element.
                    palette[i] = blockStates.id(readBlockStateKey());
                }
                paletteSize = count;
            } else if (type == NbtConstants.LONG_ARRAY && is(name, nameLength, DATA)) {
                dataLongs = r.readArrayLength();
                // The data words are only located here, not decoded, because data may precede the
                // palette and the bit width depends on the palette size.
                dataPosition = r.position();
                // counts whose byte length would overflow an int skip by -1
                r.skip(dataLongs > (Integer.MAX_VALUE >>> 3) ? -1 : dataLongs * 8);
            } else {
                r.skipPayload(type);
            }
        }
        // Data without a palette is ignored and only the warning is raised.
        if (paletteSize <= 0) {
            chunk.warnings |= ChunkData.WARN_MISSING_PALETTE;
            return;
        }
        s.blockPaletteSize = paletteSize;
        if (paletteSize > 1) {
            // block indices are at least 4 bits wide and never cross a long boundary
            int bits = Math.max(4, ceilLog2(paletteSize));
            if (dataPosition < 0 || !unpackShorts(dataPosition, dataLongs, bits, s.blockIndices, paletteSize, chunk)) {
                chunk.warnings |= ChunkData.WARN_BAD_DATA_LENGTH;
                // Zeroing the size and returning before hasBlocks is set keeps a section with a
                // bad data length from looking like it has blocks.
                s.blockPaletteSize = 0;
                return;
            }
        }
        // paletteSize == 1: every cell is palette entry 0, nothing to unpack
        s.hasBlocks = true;
    }

    private void decodeBiomes(SectionData s, ChunkData chunk) {
        NbtReader r = reader;
        int paletteSize = -1;
        int dataPosition = -1;
        int dataLongs = 0;
        int type;
        while ((type = r.readTagType()) != NbtConstants.END) {
            int nameLength = r.readStringLength();
            int name = r.position();
            r.skip(nameLength);
            if (type == NbtConstants.LIST && is(name, nameLength, PALETTE)) {
                int elementType = r.readTagType();
                int count = checkedCount(r.readArrayLength());
                if (count > 0 && elementType != NbtConstants.STRING) {
                    throw new NbtFormatException("biome palette is not a list of strings");
                }
                int[] palette = s.ensureBiomePalette(count);
                for (int i = 0; i < count; i++) {
                    palette[i] = biomes.id(r.readString());
                }
                paletteSize = count;
            } else if (type == NbtConstants.LONG_ARRAY && is(name, nameLength, DATA)) {
                dataLongs = r.readArrayLength();
                dataPosition = r.position();
                r.skip(dataLongs > (Integer.MAX_VALUE >>> 3) ? -1 : dataLongs * 8);
            } else {
                r.skipPayload(type);
            }
        }
        if (paletteSize <= 0) {
            chunk.warnings |= ChunkData.WARN_MISSING_PALETTE;
            return;
        }
        s.biomePaletteSize = paletteSize;
        if (paletteSize > 1) {
            // A palette of 2 uses 1 bit and 64 indices per long; a palette of 3 or 4 uses 2 bits
            // and 32 per long.
            int bits = ceilLog2(paletteSize); // no minimum width for biome indices
            if (dataPosition < 0 || !unpackBytes(dataPosition, dataLongs, bits, s.biomeIndices, paletteSize, chunk)) {
                chunk.warnings |= ChunkData.WARN_BAD_DATA_LENGTH;
                s.biomePaletteSize = 0;
                return;
            }
        }
        s.hasBiomes = true;
    }

    /**
     * Build the registry identity for the block-state compound at the reader
     * cursor: {@code Name[key=value,...]} with string properties sorted by key,
     * so the order in the NBT does not matter.
     */
    private String readBlockStateKey() {
        NbtReader r = reader;
        String blockName = null;
        int properties = 0;
        int type;
        while ((type = r.readTagType()) != NbtConstants.END) {
            int nameLength = r.readStringLength();
            int name = r.position();
            r.skip(nameLength);
            if (type == NbtConstants.STRING && is(name, nameLength, NAME)) {
                blockName = r.readString();
            } else if (type == NbtConstants.COMPOUND && is(name, nameLength, PROPERTIES)) {
                int propertyType;
                while ((propertyType = r.readTagType()) != NbtConstants.END) {
                    // The property name is read as a string whatever its type; non-string
                    // properties are then skipped and left out of the key.
                    String key = r.readString();
                    if (propertyType != NbtConstants.STRING) {
                        r.skipPayload(propertyType);
                        continue;
                    }
                    // Doubling starts from 8 entries, so a ninth property grows both arrays to 16.
                    if (properties == propertyNames.length) {
                        propertyNames = Arrays.copyOf(propertyNames, properties * 2);
                        propertyValues = Arrays.copyOf(propertyValues, properties * 2);
                    }
                    propertyNames[properties] = key;
                    propertyValues[properties] = r.readString();
                    properties++;
                }
            } else {
                r.skipPayload(type);
            }
        }
        if (blockName == null) {
            throw new NbtFormatException("block state without a Name");
        }
        // A block with no string properties is keyed by its bare Name.
        if (properties == 0) {
            return blockName;
        }
        // insertion sort by key: property sets are small
        for (int i = 1; i < properties; i++) {
            String n = propertyNames[i];
            String v = propertyValues[i];
            int j = i - 1;
            while (j >= 0 && propertyNames[j].compareTo(n) > 0) {
                propertyNames[j + 1] = propertyNames[j];
                propertyValues[j + 1] = propertyValues[j];
                j--;
            }
            propertyNames[j + 1] = n;
            propertyValues[j + 1] = v;
        }
        // Reusing the builder is fine because toString copies its contents into a new String.
        StringBuilder sb = keyBuilder;
        sb.setLength(0);
        sb.append(blockName).append('[');
        for (int i = 0; i < properties; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(propertyNames[i]).append('=').append(propertyValues[i]);
        }
        return sb.append(']').toString();
    }

    private boolean readLight(byte[] target, ChunkData chunk) {
        NbtReader r = reader;
        int length = r.readArrayLength();
        // Only arrays of exactly SectionData.LIGHT_BYTES are copied; on any other length the flag
        // stays false, so the old contents of target are not treated as valid.
        if (length != SectionData.LIGHT_BYTES) {
            r.skip(length); // malformed length: ignore the array rather than guess
            chunk.warnings |= ChunkData.WARN_BAD_LIGHT;
            return false;
        }
        int at = r.position();
        r.skip(length);
        // The offset was taken before the skip, so the copy reads the array's bytes from the
        // reader's backing buffer.
        System.arraycopy(r.buffer(), at, target, 0, length);
        return true;
    }

    /**
     * Unpack {@code out.length} {@code bits}-wide indices from padded long
     * words (no value crosses a long boundary). Values at or beyond
     * {@code paletteSize} fold to palette 0 and raise {@link ChunkData#WARN_BAD_INDEX}.
     *
     * @return false if {@code longs} does not match the expected word count
     */
    private boolean unpackShorts(int position, int longs, int bits, short[] out, int paletteSize, ChunkData chunk) {
        // For example, 4096 values at 5 bits fit 12 per long and need ceil(4096 / 12) = 342 longs;
        // the caller treats any other word count as WARN_BAD_DATA_LENGTH.
        int perLong = 64 / bits;
        int count = out.length;
        if (longs != (count + perLong - 1) / perLong) {
            return false;
        }
        NbtReader r = reader;
        long mask = (1L << bits) - 1;
        boolean bad = false;
        for (int w = 0, i = 0; w < longs; w++) {
            // Word w starts 8 * w bytes after the array start.
            long word = r.longAt(position + (w << 3));
            // The last word may be only partly used; n caps it, and its leftover high bits are
            // ignored.
            int n = Math.min(perLong, count - i);
            for (int j = 0; j < n; j++) {
                int v = (int) (word & mask);
                word >>>= bits;
                // An index past the palette is replaced with 0 instead of failing the section, so
                // every stored value is a valid palette slot.
                if (v >= paletteSize) {
                    v = 0;
                    bad = true;
                }
                out[i++] = (short) v;
            }
        }
        if (bad) {
            chunk.warnings |= ChunkData.WARN_BAD_INDEX;
        }
        return true;
    }

    /**
     * Mirrors unpackShorts with the same layout and word-count check, but writes biome indices as
     * bytes.
     */
    private boolean unpackBytes(int position, int longs, int bits, byte[] out, int paletteSize, ChunkData chunk) {
        int perLong = 64 / bits;
        int count = out.length;
        if (longs != (count + perLong - 1) / perLong) {
            return false;
        }
        NbtReader r = reader;
        long mask = (1L << bits) - 1;
        boolean bad = false;
        for (int w = 0, i = 0; w < longs; w++) {
            long word = r.longAt(position + (w << 3));
            int n = Math.min(perLong, count - i);
            for (int j = 0; j < n; j++) {
                int v = (int) (word & mask);
                word >>>= bits;
                if (v >= paletteSize) {
                    v = 0;
                    bad = true;
                }
                out[i++] = (byte) v;
            }
        }
        if (bad) {
            chunk.warnings |= ChunkData.WARN_BAD_INDEX;
        }
        return true;
    }

    private int checkedCount(int count) {
        // Bounding the count by the bytes left rejects a huge count before any loop or palette
        // array is sized from it.
        if (count > reader.remaining()) {
            // a list can't hold more elements than bytes follow
            throw new NbtFormatException("list of " + count + " elements in " + reader.remaining() + " bytes");
        }
        return count;
    }

    /**
     * Bits needed to index n entries: 1 gives 0, 2 gives 1, 5 gives 3, 16 gives 4, 17 gives 5.
     */
    static int ceilLog2(int n) {
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }

    /** Length-checked, case-sensitive byte comparison. */
    private boolean is(int position, int length, byte[] expected) {
        // Comparing lengths first keeps the range passed to Arrays.equals within expected's
        // bounds.
        return length == expected.length
                && Arrays.equals(reader.buffer(), position, position + length, expected, 0, length);
    }

    /**
     * Only used for the fixed tag names, which are plain ASCII.
     */
    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }
}
