package io.garremex.farfield.core.storage;

import io.airlift.compress.zstd.ZstdCompressor;
import io.airlift.compress.zstd.ZstdDecompressor;
import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.util.ByteWriter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * On-disk store of section payloads: one {@link LogStore} per {@code 32×32}-section region, under
 * one directory per level.
 *
 * <pre>{@code
 * <dir>/L0/r.<regionX>.<regionZ>.ffl
 * <dir>/L1/r.<regionX>.<regionZ>.ffl
 * }</pre>
 *
 * <p>Each record is a 4-byte little-endian uncompressed length followed by the zstd-compressed
 * {@link SectionCodec} payload.
 *
 * <p><b>Pooled buffers:</b> {@link #readEncoded} and {@link #encode} hand back scratch owned by the
 * calling thread (a thread-local {@link SectionCodec} plus reused compressor/buffers), valid only
 * until the caller's next call into this store.
 */
public final class SectionStore implements AutoCloseable {

    /// log2 of sections per region side (32×32 sections per region).
    public static final int REGION_SHIFT = 5;

    /// Hook run before {@link #writeEncoded} compresses and stores a record.
    @FunctionalInterface
    public interface BeforeWrite {
        void run() throws IOException;
    }

    /// Per-thread codec with its scratch state: encode buffer, compressor, decompressor, buffers.
    private static final class Buffers {
        final SectionCodec codec = new SectionCodec();
        final ByteWriter raw = new ByteWriter(64 * 1024);
        final ZstdCompressor compressor = new ZstdCompressor();
        final ZstdDecompressor decompressor = new ZstdDecompressor();
        /// Compressed payload + 4-byte header; grows to the working size.
        byte[] compressed = new byte[16 * 1024];
        /// Decompressed payload; grows to the working size.
        byte[] decompressed = new byte[64 * 1024];
    }

    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.ffl");

    private static final ThreadLocal<Buffers> BUFFERS = ThreadLocal.withInitial(Buffers::new);

    private final Path dir;
    private final BeforeWrite beforeWrite;
    private final ConcurrentHashMap<Long, LogStore> open = new ConcurrentHashMap<>();
    /// Region keys that have a file on disk (scanned at open; grown when a store is opened).
    private final Set<Long> existing = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    public SectionStore(Path dir, BeforeWrite beforeWrite) throws IOException {
        this.dir = dir;
        this.beforeWrite = beforeWrite;
        Files.createDirectories(dir);
        // scan for existing region files so reads find them without opening every file
        try (Stream<Path> levels = Files.list(dir)) {
            for (Path levelDir : (Iterable<Path>) levels::iterator) {
                String name = levelDir.getFileName().toString();
                if (!Files.isDirectory(levelDir) || !name.matches("L\\d+")) continue;
                int level = Integer.parseInt(name.substring(1));
                try (Stream<Path> files = Files.list(levelDir)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                        if (m.matches()) {
                            existing.add(regionKey(level, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))));
                        }
                    }
                }
            }
        }
    }

    /// A region viewed as a {@link LodKey} with only {@code x}/{@code z} in use.
    private static long regionKey(int level, int rx, int rz) {
        // Regions have no vertical extent; y is fixed at 0 so one key names a level's whole column
        // of sections.
        return LodKey.pack(level, rx, 0, rz);
    }

    private static long regionOf(long key) {
        // Arithmetic shift floors negative coordinates: x = -1 lands in region -1, x = 33 in
        // region 1.
        return regionKey(LodKey.level(key), LodKey.x(key) >> REGION_SHIFT, LodKey.z(key) >> REGION_SHIFT);
    }

    private Path fileOf(long region) {
        return dir.resolve("L" + LodKey.level(region))
                .resolve("r." + LodKey.x(region) + "." + LodKey.z(region) + ".ffl");
    }

    /**
     * The region's log store — opens (and records) the file when {@code create}, otherwise only
     * when it is already known to exist.
     *
     * @param create open a store file if absent
     * @return the open store, or null when the region has no data and creation was not requested
     */
    private LogStore store(long region, boolean create) throws IOException {
        if (closed) throw new IOException("section store closed");
        LogStore store = open.get(region);
        // Lock-free fast path for regions already open.
        if (store != null) return store;
        // Reads and contains checks on a region without a file return null instead of creating an
        // empty file.
        if (!create && !existing.contains(region)) return null;
        try {
            // computeIfAbsent keeps one LogStore per region when threads race to open it.
            store = open.computeIfAbsent(region, r -> {
                try {
                    LogStore opened = LogStore.open(fileOf(r));
                    existing.add(r);
                    return opened;
                } catch (IOException ex) {
                    // The lambda cannot throw a checked exception; it is wrapped here and
                    // unwrapped below so callers still see the IOException.
                    throw new UncheckedIOException(ex);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
        // A close that began meanwhile may have passed this store by: it is closed here instead.
        if (closed) {
            store.close();
            throw new IOException("section store closed");
        }
        return store;
    }

    /// Visit every stored section key at [level] across all its region files.
    public void forEachKey(int level, LongConsumer action) throws IOException {
        for (long region : existing) {
            if (LodKey.level(region) != level) continue;
            LogStore store = store(region, false);
            if (store == null) continue;
            for (long key : store.keys()) action.accept(key);
        }
    }

    /**
     * Decompress the payload for [key] into the calling thread's scratch. The returned array is
     * valid until this thread's next call into {@code SectionStore}; its length is in [length].
     *
     * @return the thread's decompressed buffer (payload in {@code [0, length[0])}), or null when absent
     */
    public byte[] readEncoded(long key, int[] length) throws IOException {
        LogStore store = store(regionOf(key), false);
        byte[] record = store == null ? null : store.get(key);
        if (record == null) return null;
        // Little-endian uncompressed length, as written by writeEncoded.
        int rawLength = (record[0] & 0xff) | (record[1] & 0xff) << 8
                | (record[2] & 0xff) << 16 | (record[3] & 0xff) << 24;
        Buffers b = BUFFERS.get();
        // Grows to the power of two above the need: 70000 bytes → 131072.
        if (b.decompressed.length < rawLength) b.decompressed = new byte[Integer.highestOneBit(rawLength) << 1];
        int n = b.decompressor.decompress(record, 4, record.length - 4, b.decompressed, 0, rawLength);
        // A size that differs from the header means the record is damaged.
        if (n != rawLength) throw new IOException("bad record length for " + LodKey.toString(key));
        length[0] = n;
        return b.decompressed;
    }

    /// Whether [key] has a stored section, answered without decompressing the payload.
    public boolean contains(long key) throws IOException {
        LogStore store = store(regionOf(key), false);
        return store != null && store.contains(key);
    }

    /// Decode the section for [key], or null when absent.
    public LodSection read(long key) throws IOException {
        int[] length = new int[1];
        byte[] raw = readEncoded(key, length);
        // Decoded at once, because readEncoded's buffer belongs to this thread and the next store
        // call may overwrite it.
        return raw == null ? null : BUFFERS.get().codec.decode(raw, 0, length[0]);
    }

    /**
     * Encode [section] into the calling thread's scratch buffer and return it — valid until this
     * thread's next call into {@code SectionStore}.
     */
    public ByteWriter encode(LodSection section) {
        Buffers b = BUFFERS.get();
        b.raw.reset();
        b.codec.encode(section, b.raw);
        return b.raw;
    }

    /// Decode a payload into a fresh section with the calling thread's codec.
    public LodSection decode(byte[] raw, int offset, int length) {
        return BUFFERS.get().codec.decode(raw, offset, length);
    }

    /// Compress [length] bytes of [raw] and store the record for [key].
    public void writeEncoded(long key, byte[] raw, int length) throws IOException {
        // Runs before any work; if it throws, nothing is compressed or stored.
        beforeWrite.run();
        Buffers b = BUFFERS.get();
        // Room for the compressed worst case plus the 4-byte length header.
        int max = b.compressor.maxCompressedLength(length) + 4;
        if (b.compressed.length < max) b.compressed = new byte[Integer.highestOneBit(max) << 1];
        // Compressed data starts at offset 4, leaving the header slots free.
        int n = b.compressor.compress(raw, 0, length, b.compressed, 4, b.compressed.length - 4);
        b.compressed[0] = (byte) length;
        b.compressed[1] = (byte) (length >>> 8);
        b.compressed[2] = (byte) (length >>> 16);
        b.compressed[3] = (byte) (length >>> 24);
        store(regionOf(key), true).put(key, b.compressed, 0, n + 4);
    }

    /// Encode and compress [section] and store it as the record for [key].
    public void write(long key, LodSection section) throws IOException {
        ByteWriter raw = encode(section);
        // writeEncoded uses only the compressed buffer, so the thread's encode buffer passed here
        // stays intact while it is read.
        writeEncoded(key, raw.array(), raw.length());
    }

    /// Sync every open region ({@link LogStore#sync} per store).
    public void sync() throws IOException {
        for (LogStore store : open.values()) store.sync();
    }

    /// `{openRegions, records, fileBytes}` over open regions only.
    public long[] openStats() {
        long records = 0;
        long bytes = 0;
        for (LogStore store : open.values()) {
            records += store.size();
            bytes += store.fileBytes();
        }
        // Counts open regions only; regions known on disk but never opened are not included.
        return new long[]{open.size(), records, bytes};
    }

    /// Close all open region files; later accesses fail.
    @Override
    public void close() throws IOException {
        // Set first so later store() calls fail instead of reopening regions while they are being
        // closed.
        closed = true;
        IOException failure = null;
        for (LogStore store : open.values()) {
            try {
                store.close();
            } catch (IOException e) {
                // The first failure is kept and the remaining stores are still closed.
                failure = failure == null ? e : failure;
            }
        }
        // Cleared even after a failure, so a second close does not reach the same stores again.
        open.clear();
        if (failure != null) throw failure;
    }
}
