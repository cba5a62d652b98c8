package net.minecraft;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

/** Stand-in for Minecraft's Holder (RegistryEntry): only what Farfield and the host call. */
public interface class_6880<T> {
    T comp_349();

    Optional<class_5321<T>> method_40230();

    default boolean method_40225(class_5321<T> key) {
        return method_40230().map(k -> k == key).orElse(false);
    }

    boolean method_40220(class_6862<T> tag);

    /** A registered entry: its key, value and tags. */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;
        final Set<class_6862<T>> tags = new HashSet<>();

        public class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /**
         * Returns null if given null, whereas Minecraft's Reference throws for an unbound value.
         */
        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.of(key); }
        @Override public boolean method_40220(class_6862<T> tag) { return tags.contains(tag); }
        public class_5321<T> method_40237() { return key; }
        @Override public String toString() { return "Reference{" + key.method_29177() + "}"; }
    }

    /** An unregistered value. */
    static <T> class_6880<T> method_40223(T value) {
        // Compares by identity, unlike Minecraft's Direct record, where equal values give equal
        // holders.
        return new class_6880<>() {
            @Override public T comp_349() { return value; }
            @Override public Optional<class_5321<T>> method_40230() { return Optional.empty(); }
            @Override public boolean method_40220(class_6862<T> tag) { return false; }
        };
    }
}
