package io.garremex.farfield.core.world;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Names for remote worlds, mapping the automatic {@code <address>/<seed hash>} folders to a
 * chosen name; {@code /farfieldclient world name <name>} places the world in {@code named/<name>/}.
 */
public final class RemoteWorldNames {
    public static final String FILE_NAME = "identities.properties";

    public static final String NAMED_FOLDER = "named";

    public static final int MAX_NAME_LENGTH = 64;
    private final Path serversDir;
    private final Properties names = new Properties();

    private RemoteWorldNames(Path serversDir) {
        this.serversDir = serversDir;
    }

    public static RemoteWorldNames load(Path serversDir) throws IOException {
        RemoteWorldNames result = new RemoteWorldNames(serversDir);
        Path file = serversDir.resolve(FILE_NAME);
        // A missing file just means no world has been named yet.
        if (Files.exists(file)) {
            try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                result.names.load(in);
            }
        }
        return result;
    }

    /** Name set for this world by {@code /farfieldclient world name}, or {@code null} for the automatic folder. */
    public String nameOf(String addressFolder, String seedFolder) {
        return names.getProperty(key(addressFolder, seedFolder));
    }

    /** The directory of this world: {@code named/<name>/} when named,
     *  else the automatic {@code <address>/<seed hash>}. */
    public Path worldDir(String addressFolder, String seedFolder) {
        String name = nameOf(addressFolder, seedFolder);
        return name != null ? namedDir(name) : automaticDir(addressFolder, seedFolder);
    }

    public Path automaticDir(String addressFolder, String seedFolder) {
        return serversDir.resolve(addressFolder).resolve(seedFolder);
    }

    public Path namedDir(String name) {
        return serversDir.resolve(NAMED_FOLDER).resolve(name);
    }

    /** Names this world ({@code null} clears), persisting at once. */
    public void setName(String addressFolder, String seedFolder, String name) throws IOException {
        // The in-memory entry changes before saving, so it stays changed if the save throws.
        if (name == null) {
            names.remove(key(addressFolder, seedFolder));
        } else {
            names.setProperty(key(addressFolder, seedFolder), name);
        }
        save();
    }

    private void save() throws IOException {
        Files.createDirectories(serversDir);
        Path file = serversDir.resolve(FILE_NAME);
        // The file is written to a temporary first and then moved over the real one atomically, so
        // it is never left half-written.
        Path tmp = serversDir.resolve(FILE_NAME + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            out.write("# Names given to remote worlds with /farfieldclient world name <name>:\n");
            out.write("# <address>/<seed hash> = <name>, LODs in " + NAMED_FOLDER + "/<name>/.\n");
            // TreeMap: keys are written in sorted order.
            for (Map.Entry<Object, Object> e : new TreeMap<>(names).entrySet()) {
                out.write(escape(e.getKey().toString()) + "=" + e.getValue() + "\n");
            }
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Properties-file key escaping for backslash, colon, equals sign and space. */
    private static String escape(String key) {
        // Backslash must be escaped first, or the backslashes added for the other characters would
        // be doubled.
        return key.replace("\\", "\\\\").replace(":", "\\:").replace("=", "\\=").replace(" ", "\\ ");
    }

    /**
     * Entries are keyed by address folder and seed folder joined with '/'.
     */
    private static String key(String addressFolder, String seedFolder) {
        return addressFolder + "/" + seedFolder;
    }

    /**
     * Makes {@code name} a safe folder: lowercase letters, digits and {@code . - _}, every other
     * character replaced by {@code _}, max {@value #MAX_NAME_LENGTH}. Null when the result is
     * empty or only dots.
     */
    public static String sanitize(String name) {
        if (name == null) return null;
        // Locale.ROOT keeps lowercasing independent of the default locale.
        String normalized = name.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(Math.min(normalized.length(), MAX_NAME_LENGTH));
        // Output stops at 64 characters; e.g. "My World!" becomes "my_world_".
        for (int i = 0; i < normalized.length() && sb.length() < MAX_NAME_LENGTH; i++) {
            char c = normalized.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                || c == '.' || c == '-' || c == '_' ? c : '_');
        }
        String s = sb.toString();
        // Rejecting all-dot names keeps "." and ".." from resolving to the current or parent
        // folder.
        return s.isEmpty() || s.chars().allMatch(ch -> ch == '.') ? null : s;
    }

    public enum Switch { MOVED, EXISTING, EMPTY, SAME }

    /**
     * Moves the whole folder {@code from} to {@code to}, then deletes the old parent folder if it
     * is left empty. {@link Switch#EXISTING} means {@code to} already exists and nothing is moved.
     */
    public static Switch switchFolder(Path from, Path to) throws IOException {
        // Paths are compared after absolute normalisation, so two spellings of one folder count as
        // the same.
        if (from.toAbsolutePath().normalize().equals(to.toAbsolutePath().normalize())) {
            return Switch.SAME;
        }
        // An existing target is checked before a missing source and is never overwritten.
        if (Files.exists(to)) return Switch.EXISTING;
        if (!Files.exists(from)) return Switch.EMPTY;
        Files.createDirectories(to.getParent());
        Files.move(from, to);
        Path parent = from.getParent();
        // Only the old parent, such as an emptied address folder, is removed, and never the
        // destination's own parent.
        if (parent != null && !parent.equals(to.getParent()) && Files.isDirectory(parent)) {
            try (Stream<Path> entries = Files.list(parent)) {
                if (entries.findAny().isEmpty()) {
                    Files.delete(parent);
                }
            }
        }
        return Switch.MOVED;
    }
}
