package io.garremex.farfield.core.nbt;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A zero-allocation reader for Minecraft's binary NBT format (big-endian,
 * uncompressed). It reads in place over a byte array and only ever
 * materializes the string you ask it to.
 *
 * The intended pattern is: {@code reset(...)} once per buffer, then move
 * around with {@link #seek} and probe the current position, and
 * {@link #skipPayload} whatever you're not interested in.
 */
public final class NbtReader {

    /** The longest nesting accepted. Past this depth a payload is treated as malformed. */
    public static final int MAX_DEPTH = 512;

    /**
     * Big-endian views read a multi-byte value in one call at any byte offset; plain get has no
     * alignment rule, and an index past the array throws IndexOutOfBoundsException.
     */
    private static final VarHandle SHORT_BE =
            MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT_BE =
            MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONG_BE =
            MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);

    /**
     * Empty until reset, so every read before then fails the bounds check.
     */
    private byte[] buf = new byte[0];
    /**
     * pos and limit are absolute indexes into buf, not relative to the offset given to reset.
     */
    private int pos;
    private int limit;

    /** Point the reader at {@code data[offset .. offset + length)}. */
    public void reset(byte[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            throw new IllegalArgumentException("range outside the array");
        }
        this.buf = data;
        this.pos = offset;
        this.limit = offset + length;
    }

    public byte[] buffer() {
        return buf;
    }

    public int position() {
        return pos;
    }

    /**
     * Positions are absolute, the same values position() returns; the limit itself is allowed and
     * leaves nothing to read.
     */
    public void seek(int position) {
        if (position < 0 || position > limit) {
            throw new NbtFormatException("seek outside the data: " + position);
        }
        this.pos = position;
    }

    public int remaining() {
        return limit - pos;
    }

    private void require(int n) {
        // Compared against the remaining count so pos + n is never computed and cannot overflow; a
        // negative n is rejected too.
        if (n < 0 || n > limit - pos) {
            throw new NbtFormatException(
                    "truncated NBT: need " + n + " bytes at " + pos + ", have " + (limit - pos));
        }
    }

    // --- primitives -----------------------------------------------------------

    /** Reads the next tag type, validating it as a known id (0 to 12). */
    public int readTagType() {
        require(1);
        // Bytes are signed, so 0x80 and above read as negative and fail the range check.
        int type = buf[pos++];
        if (type < 0 || type > 12) {
            throw new NbtFormatException("unknown tag type " + type + " at " + (pos - 1));
        }
        return type;
    }

    public byte readByte() {
        require(1);
        return buf[pos++];
    }

    public short readShort() {
        require(2);
        short v = (short) SHORT_BE.get(buf, pos);
        pos += 2;
        return v;
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        require(4);
        int v = (int) INT_BE.get(buf, pos);
        pos += 4;
        return v;
    }

    public long readLong() {
        require(8);
        long v = (long) LONG_BE.get(buf, pos);
        pos += 8;
        return v;
    }

    /** Reads a long at an absolute position without moving the cursor. */
    public long longAt(int position) {
        // Only the array's own bounds apply here, not the range given to reset.
        return (long) LONG_BE.get(buf, position);
    }

    /** Reads an array length prefix, rejecting negative values. */
    public int readArrayLength() {
        int n = readInt();
        if (n < 0) {
            throw new NbtFormatException("negative array length " + n + " at " + (pos - 4));
        }
        return n;
    }

    public void skip(int n) {
        require(n);
        pos += n;
    }

    // --- strings (MUTF-8)-------------------------------------------

    /**
     * Reads a string's length prefix and checks that its bytes are present.
     * The cursor is left at the first byte of the string.
     */
    public int readStringLength() {
        int len = readUnsignedShort();
        // The check covers the whole body, so callers may index buf[pos .. pos + len) directly.
        require(len);
        return len;
    }

    /** Compares the current string's MUTF-8 bytes to {@code expected} without allocating. */
    public boolean readStringEquals(byte[] expected) {
        int len = readStringLength();
        // The cursor moves past the string whether or not it matches, so the caller can go on to
        // the tag's payload.
        boolean equal = len == expected.length
                && Arrays.equals(buf, pos, pos + len, expected, 0, len);
        pos += len;
        return equal;
    }

    /** Reads and materializes the string under the cursor. */
    public String readString() {
        int len = readStringLength();
        String s = decodeModifiedUtf8(buf, pos, len);
        pos += len;
        return s;
    }

    // --- skipping ---------------------------------------------------------

    public void skipPayload(int type) {
        skipPayload(type, 0);
    }

    private void skipPayload(int type, int depth) {
        // depth counts list and compound nesting, so deeply nested input fails with this exception
        // instead of overflowing the stack.
        if (depth > MAX_DEPTH) {
            throw new NbtFormatException("NBT nested deeper than " + MAX_DEPTH);
        }
        switch (type) {
            case 1 -> skip(1); // byte
            case 2 -> skip(2); // short
            case 3, 5 -> skip(4); // int, float
            case 4, 6 -> skip(8); // long, double
            case 7 -> skip(readArrayLength()); // byte array
            case 8 -> skip(readUnsignedShort()); // string
            case 9 -> { // list
                int elementType = readTagType();
                int count = readArrayLength();
                int size = NbtTag.fixedSize(elementType);
                // A non-negative size means every element has that width, so the whole list is
                // skipped in one step.
                if (size >= 0) {
                    skipElements(count, size);
                } else {
                    for (int i = 0; i < count; i++) {
                        skipPayload(elementType, depth + 1);
                    }
                }
            }
            case 10 -> { // compound, terminated by an end tag (0)
                int fieldType;
                // Each field is a type byte, a length-prefixed name, then the payload; type 0 ends
                // the compound.
                while ((fieldType = readTagType()) != 0) {
                    skip(readUnsignedShort());
                    skipPayload(fieldType, depth + 1);
                }
            }
            case 11 -> skipElements(readArrayLength(), 4); // int array
            case 12 -> skipElements(readArrayLength(), 8); // long array
            // Type 0 lands here too, since it has no payload to skip.
            default -> throw new NbtFormatException("cannot skip tag type " + type);
        }
    }

    private void skipElements(int count, int size) {
        // Computed in long: 600,000,000 elements of 8 bytes is 4.8e9, which would wrap an int. A
        // product that fits still has to pass the remaining-bytes check in skip.
        long bytes = (long) count * size;
        if (bytes > Integer.MAX_VALUE) {
            throw new NbtFormatException("array too large: " + count + " elements");
        }
        skip((int) bytes);
    }

    // --- MUTF-8 (modified UTF-8) -------------------------------------------

    /** Decodes MUTF-8, taking the plain 8-bit fast path when no byte has the high bit set. */
    public static String decodeModifiedUtf8(byte[] data, int offset, int length) {
        int end = offset + length;
        int i = offset;
        while (i < end && data[i] >= 0) {
            i++;
        }
        if (i == end) {
            // Every byte is below 0x80 here, and ISO-8859-1 maps each such byte to the same char.
            return new String(data, offset, length, StandardCharsets.ISO_8859_1);
        }
        // Each char takes at least one byte, so length chars always suffice; n ends at the real
        // count.
        char[] chars = new char[length];
        int n = 0;
        int j = offset;
        while (j < offset + length) {
            int b = data[j] & 0xFF;
            if (b < 0x80) {
                chars[n++] = (char) b;
                j += 1;
            } else if ((b & 0xE0) == 0xC0) {
                // The second byte must lie before end.
                if (j + 1 >= end) {
                    throw new NbtFormatException("truncated UTF-8 sequence");
                }
                // Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9. MUTF-8 writes NUL as 0xC0
                // 0x80, which decodes to 0 here.
                chars[n++] = (char) (((b & 0x1F) << 6) | (data[j + 1] & 0x3F));
                j += 2;
            } else if ((b & 0xF0) == 0xE0) {
                if (j + 2 >= end) {
                    throw new NbtFormatException("truncated UTF-8 sequence");
                }
                chars[n++] = (char) (((b & 0x0F) << 12) | ((data[j + 1] & 0x3F) << 6) | (data[j + 2] & 0x3F));
                j += 3;
            } else {
                // Reached for bytes 0x80 to 0xBF used as a lead and for leads 0xF0 and up; MUTF-8
                // writes supplementary characters as two 3-byte surrogates instead.
                throw new NbtFormatException("invalid modified UTF-8 byte " + b);
            }
        }
        return new String(chars, 0, n);
    }
}
