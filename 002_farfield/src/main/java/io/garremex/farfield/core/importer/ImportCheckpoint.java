package io.garremex.farfield.core.importer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Append-only record of regions whose import has completed, enabling resumption after restarts.
 *
 * <p>Each line contains the region file name, size and last-modified time. A region is skipped on
 * resume only when all three values still match, so editing or replacing a region automatically
 * invalidates its previous completion record. Entries are written with a direct, forced append.
 */
public final class ImportCheckpoint implements AutoCloseable {

    /**
     * Lines starting with "#" are skipped on load, so this header is never taken for a region
     * record.
     */
    static final String HEADER = "# farfield import checkpoint v1";

    private final Map<String, String> done = new HashMap<>();
    private final FileChannel out;

    private ImportCheckpoint(FileChannel out) {
        this.out = out;
    }

    /**
     * Opens an existing checkpoint or creates one, ignoring lines that do not have exactly three
     * fields.
     */
    public static ImportCheckpoint open(Path file) throws IOException {
        Map<String, String> entries = new HashMap<>();
        // The existing entries are read before the channel is opened; a missing file just leaves
        // the map empty.
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (String line : lines) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Splits on single spaces, so a line needs exactly name, size and millis. For a
                // repeated name the later line replaces the earlier one in the map.
                String[] parts = line.split(" ");
                if (parts.length == 3) {
                    // The whole line is stored so that isDone can compare all three fields with
                    // one string equality.
                    entries.put(parts[0], line);
                }
            }
        } catch (NoSuchFileException ignored) {
            // A missing checkpoint means no regions have been marked complete yet.
        }
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Must run before FileChannel.open with CREATE, since afterwards the file always exists
        // and the header would never be written.
        boolean fresh = !Files.exists(file) || Files.size(file) == 0L;
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.APPEND);
        ImportCheckpoint checkpoint = new ImportCheckpoint(channel);
        checkpoint.done.putAll(entries);
        if (fresh) {
            checkpoint.write(HEADER + "\n");
        } else if (!endsWithNewline(file)) {
            checkpoint.write("\n");
        }
        return checkpoint;
    }

    private static boolean endsWithNewline(Path file) throws IOException {
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            if (size == 0) {
                return true;
            }
            ByteBuffer last = ByteBuffer.allocate(1);
            // A positional read, so it leaves no position state behind for the append channel.
            ch.read(last, size - 1);
            return last.get(0) == '\n';
        }
    }

    /** Whether the region file with this name, size and modification time has been imported before. */
    public synchronized boolean isDone(Path region) throws IOException {
        String line = done.get(region.getFileName().toString());
        // A different size or modification time gives a different line, so a changed region reads
        // as not done.
        return line != null && line.equals(entry(region));
    }

    /** Durably records a region as imported. */
    public synchronized void markDone(Path region) throws IOException {
        String line = entry(region);
        done.put(region.getFileName().toString(), line);
        write(line + "\n");
    }

    /** Number of region records currently known to the checkpoint. */
    public synchronized int size() {
        return done.size();
    }

    private static String entry(Path region) throws IOException {
        return region.getFileName()
            + " " + Files.size(region)
            + " " + Files.getLastModifiedTime(region).toMillis();
    }

    private void write(String text) throws IOException {
        ByteBuffer bytes = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
        // FileChannel.write may write fewer bytes than remain, so it loops until the buffer is
        // drained.
        while (bytes.hasRemaining()) {
            this.out.write(bytes);
        }
        // Forces the content to storage before markDone returns. false skips forcing file
        // metadata.
        this.out.force(false);
    }

    @Override
    public synchronized void close() throws IOException {
        this.out.close();
    }
}
