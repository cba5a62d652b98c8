/*
 * Keeps preview tiles as files named by tile coordinates. Each file holds a 4-byte little-endian
 * uncompressed length, then the zstd-compressed tile encoding. The constructor loads each matching
 * file once to fill the summary map, which every lookup checks first. read serves tile bodies from
 * a 64-entry access-ordered cache or from disk. write replaces the file atomically, updates the
 * cache and the summary, then notifies listeners with the packed key.
 */
package io.garremex.farfield.core.preview;

import io.airlift.compress.zstd.ZstdCompressor;
import io.airlift.compress.zstd.ZstdDecompressor;
import io.garremex.farfield.core.util.ByteReader;
import io.garremex.farfield.core.util.ByteWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * プレビュータイルをディレクトリに zstd 圧縮で保存するストア。全タイルの
 * {@link PreviewTile.Summary} はメモリに保持し、タイル本体は最近使ったものを
 * {@link #CACHED_TILES} 枚までキャッシュする。読めないタイルファイルは起動時に削除する。
 */
public final class PreviewStore {

    /**
     * matches() needs the whole name, so a t.1.2.ffp.tmp left behind by write is skipped at
     * startup.
     */
    private static final Pattern TILE_FILE = Pattern.compile("t\\.(-?\\d+)\\.(-?\\d+)\\.ffp");
    private static final int CACHED_TILES = 64;

    private final Path dir;
    private final Map<Long, PreviewTile.Summary> summaries = new ConcurrentHashMap<>();
    /**
     * The access order (third argument true) plus removeEldestEntry make this an LRU: inserting a
     * 65th tile evicts the one least recently read or written. get reorders the entries, so every
     * use is under synchronized (cache).
     */
    private final Map<Long, PreviewTile> cache = new LinkedHashMap<>(CACHED_TILES, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, PreviewTile> eldest) {
            return size() > CACHED_TILES;
        }
    };
    private final List<LongConsumer> listeners = new CopyOnWriteArrayList<>();

    public PreviewStore(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir);
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Matcher m = TILE_FILE.matcher(f.getFileName().toString());
                if (!m.matches()) {
                    continue;
                }
                int x = Integer.parseInt(m.group(1));
                int z = Integer.parseInt(m.group(2));
                // Each tile is fully decompressed and decoded just for its summary. A file whose
                // load throws an IOException or RuntimeException is deleted rather than failing
                // construction.
                try {
                    summaries.put(key(x, z), load(f).summary());
                } catch (IOException | RuntimeException e) {
                    Files.deleteIfExists(f);
                }
            }
        }
    }

    /** タイル座標を 1 つの long キーに詰める（上位 32 bit が X、下位 32 bit が Z）。 */
    public static long key(int tileX, int tileZ) {
        // tileZ is masked so that a negative Z does not fill the X half with sign bits. For
        // example, key(1, -1) is 0x00000001FFFFFFFF; tileX's arithmetic shift and tileZ's
        // truncating cast give back 1 and -1.
        return ((long) tileX << 32) | (tileZ & 0xFFFFFFFFL);
    }

    public static int tileX(long key) {
        return (int) (key >> 32);
    }

    public static int tileZ(long key) {
        return (int) key;
    }

    public int size() {
        return summaries.size();
    }

    public boolean contains(int tileX, int tileZ) {
        return summaries.containsKey(key(tileX, tileZ));
    }

    /** タイルの要約。無ければ null。 */
    public PreviewTile.Summary summary(int tileX, int tileZ) {
        return summaries.get(key(tileX, tileZ));
    }

    /** タイルを読む。無ければ null。 */
    public PreviewTile read(int tileX, int tileZ) throws IOException {
        long key = key(tileX, tileZ);
        if (!summaries.containsKey(key)) {
            return null;
        }
        synchronized (cache) {
            PreviewTile t = cache.get(key);
            if (t != null) {
                return t;
            }
        }
        // The load runs outside the lock so disk I/O does not block other readers. Two threads may
        // load the same tile; the first put wins, so a tile a write cached meanwhile is kept.
        PreviewTile t = load(file(tileX, tileZ));
        synchronized (cache) {
            PreviewTile cached = cache.putIfAbsent(key, t);
            return cached != null ? cached : t;
        }
    }

    public void write(int tileX, int tileZ, PreviewTile tile) throws IOException {
        ByteWriter raw = new ByteWriter(65536);
        tile.encode(raw);
        ZstdCompressor compressor = new ZstdCompressor();
        // 先頭 4 バイトに非圧縮長（リトルエンディアン）、続けて圧縮データ。
        // 一時ファイルに書いてから置き換える。
        byte[] out = new byte[4 + compressor.maxCompressedLength(raw.length())];
        // out is sized for the worst case plus the header, and copyOf below trims it to the n
        // bytes produced.
        int n = compressor.compress(raw.array(), 0, raw.length(), out, 4, out.length - 4);
        int rawLen = raw.length();
        out[0] = (byte) rawLen;
        out[1] = (byte) (rawLen >>> 8);
        out[2] = (byte) (rawLen >>> 16);
        out[3] = (byte) (rawLen >>> 24);
        Path file = file(tileX, tileZ);
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, Arrays.copyOf(out, n + 4));
        // With ATOMIC_MOVE, a reader or a restart sees either the old file or the complete new
        // one.
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        long key = key(tileX, tileZ);
        // Listeners run last, on the writing thread, after both the cache and the summary hold the
        // new tile.
        synchronized (cache) {
            cache.put(key, tile);
        }
        summaries.put(key, tile.summary());
        for (LongConsumer l : listeners) {
            l.accept(key);
        }
    }

    /** {@link #write} でタイルが書き込まれるたびに、そのキーで通知を受ける。 */
    public void addListener(LongConsumer onTileWritten) {
        listeners.add(onTileWritten);
    }

    public void removeListener(LongConsumer onTileWritten) {
        listeners.remove(onTileWritten);
    }

    private Path file(int tileX, int tileZ) {
        return dir.resolve("t." + tileX + "." + tileZ + ".ffp");
    }

    private static PreviewTile load(Path file) throws IOException {
        byte[] data = Files.readAllBytes(file);
        if (data.length < 4) {
            throw new IOException("truncated preview tile " + file);
        }
        // 先頭 4 バイトは非圧縮長（リトルエンディアン）
        int rawLen = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8)
                | ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        // The length from the header sizes the output buffer exactly, and decode reads only those
        // rawLen bytes.
        byte[] raw = new byte[rawLen];
        new ZstdDecompressor().decompress(data, 4, data.length - 4, raw, 0, rawLen);
        return PreviewTile.decode(new ByteReader().reset(raw, 0, rawLen));
    }

}
