package net.minecraft;

import java.util.Optional;

/** Stand-in for Minecraft's ChunkResult: a chunk, or why there is none. */
public final class class_9259<T> {
    private final T value;
    private final String error;

    private class_9259(T value, String error) {
        this.value = value;
        this.error = error;
    }

    /** Host side: a result holding a value. */
    public static <T> class_9259<T> of(T value) {
        return new class_9259<>(value, null);
    }

    /** Host side: a result holding an error. */
    public static <T> class_9259<T> error(String error) {
        return new class_9259<>(null, error);
    }

    /** Whether there is a value. */
    public boolean method_57122() {
        return error == null;
    }

    /** Host side: the value, empty for an error. */
    public Optional<T> value() {
        return Optional.ofNullable(value);
    }

    @Override
    public String toString() {
        return error == null ? "Success[" + value + "]" : "Error[" + error + "]";
    }
}
