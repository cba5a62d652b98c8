package io.garremex.farfield.core.nbt;

/** Thrown by {@link NbtReader} on malformed or truncated Minecraft NBT data. */
public final class NbtFormatException extends RuntimeException {
    /**
     * Unchecked, so callers of the reader's methods need not declare it.
     */
    public NbtFormatException(String message) {
        super(message);
    }
}
