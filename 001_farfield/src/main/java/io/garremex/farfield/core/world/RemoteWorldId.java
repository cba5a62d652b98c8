package io.garremex.farfield.core.world;

import java.util.Locale;

/**
 * Folder names that identify a remote world: the server's address, the seed hash the server sends
 * and the dimension, each a safe folder name (see {@link RemoteWorldNames#sanitize}).
 */
public final class RemoteWorldId {
    /** The address folder when the client knows no server address. */
    public static final String UNKNOWN_ADDRESS = "unknown";

    private RemoteWorldId() {
    }

    /** {@code "Play.Example.com:25565"} becomes {@code "play.example.com_25565"}; {@code null} becomes {@value #UNKNOWN_ADDRESS}. */
    public static String addressFolder(String address) {
        String folder = RemoteWorldNames.sanitize(address);
        return folder == null ? UNKNOWN_ADDRESS : folder;
    }

    /** The seed hash as 16 hex digits, so negative hashes need no sign. */
    public static String seedFolder(long seedHash) {
        return String.format(Locale.ROOT, "%016x", seedHash);
    }

    /** {@code "minecraft:the_nether"} becomes {@code "minecraft_the_nether"}. */
    public static String dimensionFolder(String dimension) {
        return RemoteWorldNames.sanitize(dimension);
    }
}
