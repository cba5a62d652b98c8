package io.garremex.farfield.core.anvil;

import io.garremex.farfield.core.util.GrowableBytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

/**
 * Decompresses one chunk payload by its Anvil compression byte. GZip, ZLib,
 * uncompressed and LZ4 are handled; any other type is rejected.
 *
 * <p>One {@link Inflater} is reused across calls, so an instance must not be
 * shared between threads.
 */
public final class ChunkDecompressor implements AutoCloseable {
    public static final int GZIP = 1;
    public static final int ZLIB = 2;
    public static final int NONE = 3;
    public static final int LZ4 = 4;
    public static final int CUSTOM = 127;

    private final Inflater inflater = new Inflater();

    /**
     * Decompress {@code length} bytes at {@code offset} into {@code out}
     * (reset first). Malformed or unsupported data surfaces as
     * {@link AnvilFormatException}.
     */
    public void decompress(int type, byte[] src, int offset, int length, GrowableBytes out) {
        out.setLength(0);
        switch (type) {
            case NONE -> {
                byte[] dst = out.ensureCapacity(length);
                System.arraycopy(src, offset, dst, 0, length);
                out.setLength(length);
            }
            case ZLIB -> inflate(src, offset, length, out);
            case GZIP -> gunzip(src, offset, length, out);
            case LZ4 -> Lz4BlockStream.decode(src, offset, length, out);
            default -> throw new AnvilFormatException("unsupported chunk compression type " + type);
        }
    }

    private void inflate(byte[] src, int offset, int length, GrowableBytes out) {
        inflater.reset();
        inflater.setInput(src, offset, length);
        byte[] dst = out.ensureCapacity(length * 6);
        int n = 0;
        try {
            while (!inflater.finished()) {
                if (n == dst.length) {
                    out.setLength(n);
                    dst = out.ensureCapacity(n * 2);
                }
                int k = inflater.inflate(dst, n, dst.length - n);
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    // no progress and nothing more to feed: the stream ended early
                    throw new AnvilFormatException("truncated zlib stream");
                }
                n += k;
            }
        } catch (DataFormatException e) {
            throw new AnvilFormatException("corrupt zlib stream", e);
        }
        out.setLength(n);
    }

    private static void gunzip(byte[] src, int offset, int length, GrowableBytes out) {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(src, offset, length))) {
            byte[] dst = out.ensureCapacity(length * 6);
            int n = 0;
            for (;;) {
                if (n == dst.length) {
                    out.setLength(n);
                    dst = out.ensureCapacity(n * 2);
                }
                int k = in.read(dst, n, dst.length - n);
                if (k < 0) {
                    break;
                }
                n += k;
            }
            out.setLength(n);
        } catch (IOException e) {
            throw new AnvilFormatException("corrupt gzip stream", e);
        }
    }

    @Override
    public void close() {
        inflater.end();
    }
}
