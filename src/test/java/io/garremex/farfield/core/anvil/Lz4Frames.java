/*
 * Builds an LZ4Block byte stream for tests: the whole input is compressed as one block behind a
 * 21-byte header (magic, token, compressed length, raw length, checksum), followed by a header
 * with zero lengths that ends the stream.
 */
package io.garremex.farfield.core.anvil;

import io.airlift.compress.lz4.Lz4Compressor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Test fixture: writes Minecraft's "LZ4Block" stream (one LZ4 frame plus the end marker). */
public final class Lz4Frames {

    private Lz4Frames() {
    }

    public static byte[] encode(byte[] data) {
        Lz4Compressor lz4 = new Lz4Compressor();
        byte[] block = new byte[lz4.maxCompressedLength(data.length)];
        block = Arrays.copyOf(block, lz4.compress(data, 0, data.length, block, 0, block.length));
        // The level grows with input size: 1024 bytes gives max(0, 32 - 22 - 10) = 0, and 4096
        // bytes gives 2.
        int level = Math.max(0, 32 - Integer.numberOfLeadingZeros(data.length - 1) - 10);
        ByteBuffer out = ByteBuffer.allocate(2 * 21 + block.length).order(ByteOrder.LITTLE_ENDIAN);
        out.put("LZ4Block".getBytes()).put((byte) (0x20 | level))
                .putInt(block.length).putInt(data.length)
                .putInt(XxHash32.hash(data, 0, data.length, 0x9747B28C) & 0x0FFFFFFF)
                .put(block);
        out.put("LZ4Block".getBytes()).put((byte) 0x10).putInt(0).putInt(0).putInt(0);
        return out.array();
    }
}
