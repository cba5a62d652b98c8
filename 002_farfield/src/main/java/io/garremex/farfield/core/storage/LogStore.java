package io.garremex.farfield.core.storage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32C;

/**
 * A single append-only, crash-safe record file keyed by a {@code long}.
 *
 * <p>Record layout (little-endian): {@code magic | key | length | crc32c | payload}.
 * An in-memory index maps key to the record offset and payload length. Opening
 * replays the log and truncates any torn tail; writes are appends and never
 * overwrite, so a crash can leave at most a torn final record, which the next
 * open discards.
 *
 * <p>Overwriting a key leaves the old record as dead space in the file.
 * Compaction ({@link #compact}) rewrites only the live records.
 */
public final class LogStore implements AutoCloseable {
    static final int MAGIC = 0x314C4646; // "FFL1" as stored little-endian
    static final int HEADER = 4 + 8 + 4 + 4; // magic, key, length, crc32c
    private static final int INDEX_MAGIC = 0x58444946; // "FIDX" as stored little-endian: the persisted index
    /**
     * Offsets fill the top 38 bits of a location, so the file can reach 2^38 bytes (256 GiB).
     */
    private static final int MAX_RECORD = 64 * 1024 * 1024; // offset in the top 38 bits

    private final Path file;
    private final FileChannel channel;
    private final ConcurrentLinkedQueue<FileChannel> readers = new ConcurrentLinkedQueue<>();
    private final List<FileChannel> allReaders = Collections.synchronizedList(new ArrayList<>());
    /**
     * Key to packed location (record offset and payload length); see location().
     */
    private final Map<Long, Long> index = new ConcurrentHashMap<>();
    /**
     * Used only by scan, which runs inside open before the store is returned.
     */
    private final ByteBuffer header = ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN);
    private final CRC32C crc = new CRC32C();
    private long end;
    private long liveBytes;
    private int corruptRecords;
    private long truncatedBytes;

    private LogStore(Path file, FileChannel channel) {
        this.file = file;
        this.channel = channel;
    }

    /** Opens the store, replaying the log and recovering from a torn tail. */
    public static LogStore open(Path file) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
        LogStore store = new LogStore(file, channel);
        long from = store.loadSnapshot();
        // Replays only records appended after the snapshot's covered offset, or the whole file
        // when no snapshot was usable.
        store.scan(from);
        // The snapshot is not kept while the store is open; close() writes a fresh one.
        Files.deleteIfExists(indexFile(file));
        return store;
    }

    /** The snapshot beside the log: everything needed to open without a scan. */
    static Path indexFile(Path file) {
        return file.resolveSibling(file.getFileName() + ".idx");
    }

    private static long location(long offset, int length) {
        // Example: offset 1000 and length 300 give 1000 * 2^26 + 300; offsetOf and lengthOf split
        // it back.
        return (offset << 26) | length; // lengths below 64 MiB fit in bits 0-25
    }

    private static long offsetOf(long location) {
        return location >>> 26;
    }

    private static int lengthOf(long location) {
        return (int) (location & ((1 << 26) - 1));
    }

    /**
     * Loads the persisted index if present and intact. Any failure (missing,
     * truncated, or a CRC mismatch) falls back to the full scan, because the
     * snapshot is an accelerator whose correctness is never assumed.
     *
     * @return the offset where the scan should continue (0 for full scan)
     */
    private long loadSnapshot() throws IOException {
        Path idx = indexFile(file);
        if (!Files.exists(idx)) {
            return 0;
        }
        byte[] bytes = Files.readAllBytes(idx);
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // Header is magic, covered end, live bytes and count, 24 bytes, with a 4-byte CRC32C at
        // the very end.
        if (bytes.length < 4 + 8 + 8 + 4 + 4 || b.getInt(0) != INDEX_MAGIC) {
            return 0;
        }
        long covered = b.getLong(4);
        long live = b.getLong(12);
        int count = b.getInt(20);
        // Entries are two longs each: 3 entries need 24 + 4 + 48 = 76 bytes. A covered offset past
        // the file's end means the log is shorter than the snapshot describes.
        if (bytes.length != 24 + 4 + count * 16L || covered > channel.size()) {
            return 0;
        }
        CRC32C check = new CRC32C();
        check.update(bytes, 0, bytes.length - 4);
        if ((int) check.getValue() != b.getInt(bytes.length - 4)) {
            return 0;
        }
        for (int i = 0; i < count; i++) {
            index.put(b.getLong(24 + i * 16), b.getLong(32 + i * 16));
        }
        liveBytes = live;
        return covered;
    }

    private void scan(long from) throws IOException {
        long size = channel.size();
        long pos = from;
        ByteBuffer payload = ByteBuffer.allocate(64 * 1024);
        // Fewer than HEADER bytes left counts as a torn tail.
        while (pos < size && size - pos >= HEADER) {
            header.clear();
            readFully(header, pos);
            int magic = header.getInt(0);
            long key = header.getLong(4);
            int length = header.getInt(12);
            int expected = header.getInt(16);
            // A bad header or a record running past the file's end stops the scan; everything from
            // here on is cut off below.
            if (magic != MAGIC || length < 0 || length > MAX_RECORD || pos + HEADER + length > size) {
                break;
            }
            if (payload.capacity() < length) {
                payload = ByteBuffer.allocate(Math.max(length, payload.capacity() * 2));
            }
            payload.clear().limit(length);
            readFully(payload, pos + HEADER);
            // A record failing its checksum is counted and stepped over but stays in the file; its
            // key keeps any earlier location.
            if (checksum(key, length, payload.array(), 0, length) == expected) {
                Long previous = index.put(key, location(pos, length));
                if (previous != null) {
                    // A replaced record no longer counts as live.
                    liveBytes -= HEADER + lengthOf(previous);
                }
                liveBytes += HEADER + length;
            } else {
                corruptRecords++;
            }
            pos += HEADER + length;
        }
        if (pos < size) {
            truncatedBytes = size - pos;
            // Cutting the tail makes the next append start right after the last whole record.
            channel.truncate(pos);
            channel.force(true);
        }
        end = pos;
    }

    private int checksum(long key, int length, byte[] data, int offset, int count) {
        crc.reset();
        // Key and length are hashed in the header's little-endian layout, so get can check header
        // bytes 4 to 15 in place.
        ByteBuffer meta = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        meta.putLong(key).putInt(length);
        crc.update(meta.array(), 0, 12);
        crc.update(data, offset, count);
        return (int) crc.getValue();
    }

    /** Appends a record for the key, replacing any previous record in the index. */
    public synchronized void put(long key, byte[] data, int offset, int length) throws IOException {
        // A length of MAX_RECORD itself would not fit in the 26 length bits of a location.
        if (length >= MAX_RECORD) {
            throw new IllegalArgumentException("record too large: " + length);
        }
        ByteBuffer record = ByteBuffer.allocate(HEADER + length).order(ByteOrder.LITTLE_ENDIAN);
        record.putInt(MAGIC).putLong(key).putInt(length).putInt(checksum(key, length, data, offset, length));
        record.put(data, offset, length).flip();
        // The index and end move only after the whole record is written, so get is never handed a
        // location before its bytes exist; if a write throws, the next put overwrites the partial
        // bytes.
        long pos = end;
        while (record.hasRemaining()) {
            pos += channel.write(record, pos);
        }
        Long previous = index.put(key, location(end, length));
        if (previous != null) {
            liveBytes -= HEADER + lengthOf(previous);
        }
        liveBytes += HEADER + length;
        end = pos;
    }

    /** Reads the key's payload, or null when absent. Verifies its checksum. Thread-safe. */
    public byte[] get(long key) throws IOException {
        // Not synchronized: it uses the concurrent index and pooled read channels, never the
        // writer's channel.
        Long location = index.get(key);
        if (location == null) {
            return null;
        }
        long offset = offsetOf(location);
        int length = lengthOf(location);
        ByteBuffer record = ByteBuffer.allocate(HEADER + length).order(ByteOrder.LITTLE_ENDIAN);
        // A channel serves one caller at a time: taken from the pool or opened, and returned in
        // finally even when the read fails.
        FileChannel reader = readers.poll();
        if (reader == null) {
            reader = FileChannel.open(file, StandardOpenOption.READ);
            allReaders.add(reader);
        }
        try {
            long pos = offset;
            while (record.hasRemaining()) {
                int k = reader.read(record, pos);
                if (k < 0) {
                    throw new IOException("unexpected end of " + file.getFileName());
                }
                pos += k;
            }
        } finally {
            readers.add(reader);
        }
        byte[] bytes = record.array();
        int expected = record.getInt(16);
        CRC32C check = new CRC32C();
        check.update(bytes, 4, 12); // key + length, same as the write path
        check.update(bytes, HEADER, length);
        // Magic and key are checked too, so a location pointing at another record's bytes fails
        // here.
        if (record.getInt(0) != MAGIC || record.getLong(4) != key
                || (int) check.getValue() != expected) {
            throw new IOException("corrupt record for key " + Long.toHexString(key) + " in " + file.getFileName());
        }
        byte[] payload = new byte[length];
        System.arraycopy(bytes, HEADER, payload, 0, length);
        return payload;
    }

    public boolean contains(long key) {
        return index.containsKey(key);
    }

    public int size() {
        return index.size();
    }

    public long fileBytes() {
        return end;
    }

    /** Bytes backing the records currently in the index; the rest of the file is dead. */
    public long liveBytes() {
        return liveBytes;
    }

    public int corruptRecords() {
        return corruptRecords;
    }

    public long truncatedBytes() {
        return truncatedBytes;
    }

    public Iterable<Long> keys() {
        return index.keySet();
    }

    public void sync() throws IOException {
        channel.force(false);
    }

    /** Rewrites the log keeping only live records, then atomically replaces it. */
    public static void compact(Path file) throws IOException {
        Path tmp = file.resolveSibling(file.getFileName() + ".compact");
        Files.deleteIfExists(tmp);
        Files.deleteIfExists(indexFile(tmp));
        try (LogStore source = LogStore.open(file); LogStore copy = LogStore.open(tmp)) {
            // Only indexed keys are copied, so overwritten records and those that failed their
            // checksum are dropped.
            for (long key : source.index.keySet()) {
                byte[] payload = source.get(key);
                copy.put(key, payload, 0, payload.length);
            }
        }
        // The old snapshot describes the old layout and must not outlive it.
        Files.deleteIfExists(indexFile(file));
        // Both stores closed at the end of the try, so the temporary snapshot exists. If the
        // process stops between the two moves, the log has no snapshot and the next open scans it
        // in full.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        Files.move(indexFile(tmp), indexFile(file), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private void readFully(ByteBuffer dst, long position) throws IOException {
        long pos = position;
        while (dst.hasRemaining()) {
            int k = channel.read(dst, pos);
            if (k < 0) {
                throw new IOException("unexpected end of " + file.getFileName());
            }
            pos += k;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // A second close returns here.
        if (!channel.isOpen()) {
            return;
        }
        try {
            channel.force(true);
            // Persist the index after the data is durable, so that a reopen loads
            // instead of scanning; an interrupted persist is detected by the CRC.
            int count = index.size();
            // Layout: magic, end, live bytes, count, key/location pairs, then a CRC32C over all of it;
            // loadSnapshot reads the same layout.
            ByteBuffer b = ByteBuffer.allocate(4 + 8 + 8 + 4 + count * 16 + 4).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(INDEX_MAGIC).putLong(end).putLong(liveBytes).putInt(count);
            for (var e : index.entrySet()) {
                b.putLong(e.getKey()).putLong(e.getValue());
            }
            CRC32C check = new CRC32C();
            check.update(b.array(), 0, b.position());
            b.putInt((int) check.getValue());
            Path idx = indexFile(file);
            Path tmp = idx.resolveSibling(idx.getFileName() + ".tmp");
            // Written under a temporary name and moved atomically, so the .idx path never holds a
            // half-written file.
            Files.write(tmp, b.array());
            Files.move(tmp, idx, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // The files close even when the snapshot cannot be written.
            channel.close();
            synchronized (allReaders) {
                for (var reader : allReaders) {
                    reader.close();
                }
                allReaders.clear();
            }
        }
    }
}
