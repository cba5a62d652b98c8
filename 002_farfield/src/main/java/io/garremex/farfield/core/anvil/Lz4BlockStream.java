package io.garremex.farfield.core.anvil;

import io.garremex.farfield.core.util.GrowableBytes;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

/**
 * The "LZ4Block" stream format for chunk bodies. A stream is one or more frames:
 *
 * <pre>
 *   "LZ4Block"        8-byte magic
 *   token             1 byte: low nibble = max-block-size exponent (1 KiB << n),
 *                              high nibble = method
 *   compressedSize     4-byte LE (block bytes, header excluded)
 *   originalSize       4-byte LE
 *   checksum           4-byte LE: xxhash32(decompressed block, seed 0x9747B28C) & 0x0FFFFFFF
 *   frame data         compressedSize bytes
 * </pre>
 *
 * A zero (original, compressed) size pair ends the stream. Method {@code 0x10} stores
 * the block raw; {@code 0x20} is LZ4 block-format data.
 */
final class Lz4BlockStream {

    private static final byte[] MAGIC = {'L', 'Z', '4', 'B', 'l', 'o', 'c', 'k'};
    private static final int HEADER_LENGTH = MAGIC.length + 1 + 4 + 4 + 4;

    private static final int METHOD_RAW = 0x10;
    private static final int METHOD_LZ4 = 0x20;
    private static final int BLOCK_SIZE_BASE = 10; // max block size = 1 << (BLOCK_SIZE_BASE + n)
    private static final int CHECKSUM_SEED = 0x9747B28C;
    private static final int CHECKSUM_MASK = 0x0FFFFFFF;

    private static final int MIN_MATCH = 4;
    private static final VarHandle INT_LE =
            MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    private Lz4BlockStream() {
    }

    static void decode(byte[] src, int offset, int length, GrowableBytes out) {
        final int end = offset + length;
        int p = offset;
        // The loop also ends without an end marker when the input runs out exactly on a frame
        // boundary.
        while (p < end) {
            if (end - p < HEADER_LENGTH) {
                throw new AnvilFormatException("truncated LZ4 block header");
            }
            for (int i = 0; i < MAGIC.length; i++) {
                if (src[p + i] != MAGIC[i]) {
                    throw new AnvilFormatException("bad LZ4 block magic");
                }
            }
            // Header offsets: magic at 0..7, token at 8, compressed size at 9, original size at
            // 13, checksum at 17 (21 bytes in all).
            final int token = src[p + 8] & 0xFF;
            final int compressedSize = (int) INT_LE.get(src, p + 9);
            final int originalSize = (int) INT_LE.get(src, p + 13);
            final int checksum = (int) INT_LE.get(src, p + 17);
            p += HEADER_LENGTH;

            final int method = token & 0xF0;
            // Example: low nibble 6 gives 1 << 16 = 64 KiB. The largest nibble, 15, gives 1 << 25,
            // which still fits in an int.
            final int maxBlockSize = 1 << (BLOCK_SIZE_BASE + (token & 0xF));

            // The end marker is checked before the method and size checks, so its token is never
            // validated. Bytes after it are ignored.
            if (originalSize == 0 && compressedSize == 0) {
                return;
            }
            if (originalSize < 0 || originalSize > maxBlockSize
                    || compressedSize < 0 || compressedSize > end - p) {
                throw new AnvilFormatException(
                        "bad LZ4 block sizes: " + compressedSize + " -> " + originalSize);
            }

            // out's length moves forward only after the checksum passes, so a failed block leaves
            // out.length() at start, even though dst may already hold its bytes.
            final int start = out.length();
            final byte[] dst = out.ensureCapacity(start + originalSize);
            if (method == METHOD_RAW) {
                if (compressedSize != originalSize) {
                    throw new AnvilFormatException("raw LZ4 block with mismatched sizes");
                }
                System.arraycopy(src, p, dst, start, originalSize);
            } else if (method == METHOD_LZ4) {
                decompressBlock(src, p, compressedSize, dst, start, originalSize);
            } else {
                throw new AnvilFormatException("unknown LZ4 block method 0x"
                        + Integer.toHexString(method));
            }
            p += compressedSize;

            // Only the low 28 bits are compared, so a stored checksum with any of its top four
            // bits set never matches.
            if ((XxHash32.hash(dst, start, originalSize, CHECKSUM_SEED) & CHECKSUM_MASK)
                    != checksum) {
                throw new AnvilFormatException("LZ4 block checksum mismatch");
            }
            out.setLength(start + originalSize);
        }
    }

    /**
     * Standard LZ4 block-format decoder: {@code srcLength} compressed bytes at
     * {@code srcOffset} into exactly {@code originalSize} bytes at {@code dstOffset}.
     * Match copies go byte-by-byte when the source and destination ranges overlap
     * (offset &lt; match length), replicating the run.
     */
    static void decompressBlock(byte[] src, int srcOffset, int srcLength,
                                         byte[] dst, int dstOffset, int originalSize) {
        int sp = srcOffset;
        final int srcEnd = srcOffset + srcLength;
        int dp = dstOffset;
        final int dstEnd = dstOffset + originalSize;

        while (true) {
            if (sp >= srcEnd) {
                throw new AnvilFormatException("truncated LZ4 sequence");
            }
            final int token = src[sp++] & 0xFF;

            int literals = token >>> 4;
            // A nibble of 15 means extension bytes follow, each added in turn until one is below
            // 255. Example: 15, 255, 10 gives 280 literals.
            if (literals == 15) {
                int b;
                do {
                    if (sp >= srcEnd) {
                        throw new AnvilFormatException("truncated LZ4 literal length");
                    }
                    b = src[sp++] & 0xFF;
                    literals += b;
                } while (b == 255);
            }
            // Literals are checked against both the remaining input and the remaining output
            // before copying.
            if (literals > srcEnd - sp || literals > dstEnd - dp) {
                throw new AnvilFormatException("LZ4 literals overflow");
            }
            System.arraycopy(src, sp, dst, dp, literals);
            sp += literals;
            dp += literals;

            // The last sequence carries literals only; it must end exactly at the
            // original size.
            if (sp == srcEnd) {
                if (dp != dstEnd) {
                    throw new AnvilFormatException("LZ4 block decoded to " + (dp - dstOffset)
                            + " bytes, expected " + originalSize);
                }
                return;
            }

            if (srcEnd - sp < 2) {
                throw new AnvilFormatException("truncated LZ4 match offset");
            }
            final int matchOffset = (src[sp] & 0xFF) | ((src[sp + 1] & 0xFF) << 8);
            sp += 2;
            // Offset 0 and any offset reaching before dstOffset are rejected, so a match can only
            // copy bytes this block already produced, never output from earlier blocks in the same
            // buffer.
            if (matchOffset == 0 || matchOffset > dp - dstOffset) {
                throw new AnvilFormatException("bad LZ4 match offset " + matchOffset);
            }
            int matchLength = token & 0xF;
            if (matchLength == 15) {
                int b;
                do {
                    if (sp >= srcEnd) {
                        throw new AnvilFormatException("truncated LZ4 match length");
                    }
                    b = src[sp++] & 0xFF;
                    matchLength += b;
                } while (b == 255);
            }
            // The stored length leaves out the 4-byte minimum, so nibble 0 means a 4-byte match.
            matchLength += MIN_MATCH;
            if (matchLength > dstEnd - dp) {
                throw new AnvilFormatException("LZ4 match overflow");
            }

            final int from = dp - matchOffset;
            // Overlapping matches must go byte by byte: with offset 1 and length 5 the last byte
            // is repeated five times. arraycopy would copy the source range as it was before the
            // copy and not repeat the run.
            if (matchOffset >= matchLength) {
                System.arraycopy(dst, from, dst, dp, matchLength);
                dp += matchLength;
            } else {
                for (int i = 0; i < matchLength; i++) {
                    dst[dp++] = dst[from + i];
                }
            }
        }
    }
}
