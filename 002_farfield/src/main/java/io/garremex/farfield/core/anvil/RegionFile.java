package io.garremex.farfield.core.anvil;

import io.garremex.farfield.core.util.GrowableBytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reader for a single Anvil region file ({@code r.X.Z.mca}): 1024 chunk slots behind an
 * 8 KiB header of big-endian int arrays — 4 KiB of 24-bit sector offsets plus 1-byte
 * sector counts, then 4 KiB of timestamps.
 *
 * <p>Positional reads through a {@link FileChannel}, so no stream state is kept. A slot
 * holds a chunk if its location entry is non-zero; chunk coordinates come from
 * {@link #chunkX}/{@link #chunkZ}, i.e. the file name and slot index.
 */
public final class RegionFile implements AutoCloseable {

    /** Sector alignment and the unit of the header's sector-count byte. */
    public static final int SECTOR_BYTES = 4096;

    /** Chunks per side / per file dimension. */
    public static final int CHUNKS_PER_SIDE = 32;

    /** Slot count: {@code CHUNKS_PER_SIDE}². */
    public static final int CHUNK_COUNT = CHUNKS_PER_SIDE * CHUNKS_PER_SIDE;

    /** Set on the compression byte when the chunk body lives in an external {@code .mcc}. */
    public static final int EXTERNAL_FLAG = 0x80;

    /**
     * Coordinates may be negative, and matches() requires the whole name to fit the pattern.
     */
    private static final Pattern NAME = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.mca");
    private static final int HEADER_BYTES = 2 * SECTOR_BYTES;
    /**
     * The chunk header is a 4-byte big-endian length followed by 1 compression byte.
     */
    private static final int CHUNK_HEADER_BYTES = 5;

    private final Path path;
    private final FileChannel channel;
    private final long fileSize;
    private final int regionX;
    private final int regionZ;
    private final int[] locations = new int[CHUNK_COUNT];
    private final int[] timestamps = new int[CHUNK_COUNT];

    private RegionFile(Path path, FileChannel channel, int regionX, int regionZ)
            throws IOException {
        this.path = path;
        this.channel = channel;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.fileSize = channel.size();
        // A file shorter than the header leaves both arrays all zero, so every slot reads as
        // absent.
        if (fileSize >= HEADER_BYTES) {
            ByteBuffer header = ByteBuffer.allocate(HEADER_BYTES);
            readFully(header, 0);
            header.flip();
            // The first 1024 big-endian ints (ByteBuffer's default order) are locations and the
            // next 1024 are timestamps.
            header.asIntBuffer().get(locations).get(timestamps);
        }
    }

    /** Open a region file; the name must match {@code r.X.Z.mca}. */
    public static RegionFile open(Path path) throws IOException {
        int[] coords = parseName(path.getFileName().toString());
        if (coords == null) {
            throw new IllegalArgumentException("not a region file name: " + path.getFileName());
        }
        FileChannel channel = FileChannel.open(path, StandardOpenOption.READ);
        try {
            return new RegionFile(path, channel, coords[0], coords[1]);
        } catch (IOException | RuntimeException e) {
            // A header that cannot be read leaves no open file behind.
            channel.close();
            throw e;
        }
    }

    /** {@code [x, z]} if {@code fileName} is a region file name, else {@code null}. */
    public static int[] parseName(String fileName) {
        Matcher m = NAME.matcher(fileName);
        if (!m.matches()) {
            return null;
        }
        try {
            return new int[] {
                    Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))
            };
        } catch (NumberFormatException e) {
            return null; // overflowed coordinate — not a sane region file
        }
    }

    public Path path() {
        return path;
    }

    /** File-name region coordinates. */
    public int regionX() {
        return regionX;
    }

    public int regionZ() {
        return regionZ;
    }

    /**
     * index must be 0..CHUNK_COUNT-1. There is no range check beyond the array's own.
     */
    public boolean hasChunk(int index) {
        return locations[index] != 0;
    }

    public int chunkCount() {
        int n = 0;
        for (int location : locations) {
            if (location != 0) {
                n++;
            }
        }
        return n;
    }

    /** Write timestamp of slot {@code index}. */
    public int timestamp(int index) {
        return timestamps[index];
    }

    /** World chunk X of slot {@code index}, from its position in the file name. */
    public int chunkX(int index) {
        // The low 5 bits of the index are x within the region and index / 32 is z. Example:
        // regionX -1, index 33 gives chunkX -32 + 1 = -31.
        return regionX * CHUNKS_PER_SIDE + (index & (CHUNKS_PER_SIDE - 1));
    }

    /** World chunk Z of slot {@code index}, from its position in the file name. */
    public int chunkZ(int index) {
        return regionZ * CHUNKS_PER_SIDE + (index / CHUNKS_PER_SIDE);
    }

    /** The chunk body read from a slot: compression-tagged bytes. */
    public static final class RawChunk {

        /** Backing buffer; the body is the {@code [offset, offset + length)} slice. */
        public final GrowableBytes bytes = new GrowableBytes(64 * 1024);
        /** Compression scheme tag. */
        public int compression;
        public int offset;
        public int length;
        /** Write timestamp of the slot. */
        public int timestamp;
        /** True when the chunk body came from an external {@code .mcc} sibling file. */
        public boolean external;
    }

    /**
     * Read slot {@code index} into {@code out}. Returns false for an absent slot. Throws
     * {@link AnvilFormatException} on anything structurally impossible for this slot.
     */
    public boolean read(int index, RawChunk out) throws IOException {
        // out's buffer is reused, and any earlier contents are discarded.
        int location = locations[index];
        if (location == 0) {
            return false;
        }
        // Location is a 24-bit sector offset over an 8-bit sector count. Example: 0x000203 is
        // offset 2 × 4096 = 8192 with 3 sectors.
        long offset = (long) (location >>> 8) * SECTOR_BYTES;
        int sectors = location & 0xFF;
        // The body must start past the 8 KiB header and leave room for the 5-byte chunk header
        // inside the file.
        if (offset < HEADER_BYTES || sectors == 0
                || offset + CHUNK_HEADER_BYTES > fileSize) {
            throw new AnvilFormatException("bad location entry 0x" + Integer.toHexString(location));
        }
        // The span is clamped to the end of the file, so a final chunk whose sectors run past EOF
        // still reads. At most 255 × 4096 bytes, so the int cast holds.
        int span = (int) Math.min((long) sectors * SECTOR_BYTES, fileSize - offset);
        GrowableBytes bytes = out.bytes;
        bytes.setLength(0);
        byte[] buf = bytes.ensureCapacity(span);
        readFully(ByteBuffer.wrap(buf, 0, span), offset);

        // 4-byte big-endian chunk length (byte 4 is the compression scheme, included in
        // the count), padded to the sector allocation.
        int length = ((buf[0] & 0xFF) << 24) | ((buf[1] & 0xFF) << 16)
                | ((buf[2] & 0xFF) << 8) | (buf[3] & 0xFF);
        int type = buf[4] & 0xFF;
        // The length includes the compression byte, so the body is length - 1 bytes from byte 5
        // and must fit in span - 4.
        if (length < 1 || length > span - 4) {
            throw new AnvilFormatException("bad chunk length " + length + " (" + span
                    + " bytes of sectors)");
        }
        out.timestamp = timestamps[index];
        // For external chunks the in-region sector bytes are discarded: readExternal resets the
        // buffer and reads the whole .mcc file in their place.
        if ((type & EXTERNAL_FLAG) != 0) {
            out.compression = type & ~EXTERNAL_FLAG;
            out.external = true;
            readExternal(chunkX(index), chunkZ(index), out);
        } else {
            out.compression = type;
            out.external = false;
            out.offset = CHUNK_HEADER_BYTES;
            out.length = length - 1;
            bytes.setLength(CHUNK_HEADER_BYTES + out.length); // keep the 5-byte header; offset addresses the body
        }
        return true;
    }

    /** External ("large chunk") body: the whole {@code .mcc} file is the chunk payload. */
    private void readExternal(int chunkX, int chunkZ, RawChunk out) throws IOException {
        // The name uses world chunk coordinates, and the file is resolved next to this region
        // file.
        Path file = path.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc");
        try (FileChannel ext = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ext.size();
            // Sizes that cannot be held in an int-indexed array are rejected before the cast.
            if (size > Integer.MAX_VALUE - 8) {
                throw new AnvilFormatException("external chunk too large: " + file.getFileName());
            }
            int n = (int) size;
            out.bytes.setLength(0);
            byte[] buf = out.bytes.ensureCapacity(n);
            ByteBuffer bb = ByteBuffer.wrap(buf, 0, n);
            long pos = 0;
            // Positional reads may return fewer bytes than asked, so the loop continues. -1 means
            // the file is now shorter than the size read above.
            while (bb.hasRemaining()) {
                int k = ext.read(bb, pos);
                if (k < 0) {
                    throw new AnvilFormatException("external chunk file shrank: "
                            + file.getFileName());
                }
                pos += k;
            }
            out.bytes.setLength(n);
            out.offset = 0;
            out.length = n;
        } catch (NoSuchFileException e) {
            // A missing external file is reported as damaged chunk data.
            throw new AnvilFormatException("missing external chunk file " + file.getFileName(), e);
        }
    }

    /**
     * Positional reads leave the channel position unchanged. The loop repeats because one read may
     * fill only part of dst.
     */
    private void readFully(ByteBuffer dst, long position) throws IOException {
        long pos = position;
        while (dst.hasRemaining()) {
            int k = channel.read(dst, pos);
            if (k < 0) {
                throw new AnvilFormatException("unexpected end of region file " + path.getFileName());
            }
            pos += k;
        }
    }

    /** True if {@code path} names an existing {@code r.X.Z.mca} file. */
    public static boolean isRegionFile(Path path) {
        return parseName(path.getFileName().toString()) != null && Files.isRegularFile(path);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
