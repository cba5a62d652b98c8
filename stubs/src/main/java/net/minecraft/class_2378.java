package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** Stand-in for Minecraft's Registry: only what Farfield and the host call. */
public class class_2378<T> implements class_7225.class_7226<T>, Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    /** Host side: adds an entry. */
    public synchronized class_6880.class_6883<T> register(class_2960 id, T value) {
        class_6880.class_6883<T> holder = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        // A second value under an existing id replaces the first, where the game's registry
        // refuses a duplicate key.
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        return holder == null ? null : holder.method_40237().method_29177();
    }

    public T method_63535(class_2960 id) {
        class_6880.class_6883<T> holder = byId.get(id);
        return holder == null ? null : holder.comp_349();
    }

    public T method_10223(class_2960 id) {
        return method_63535(id);
    }

    public T method_29107(class_5321<T> key) {
        return method_63535(key.method_29177());
    }

    /**
     * Streams and iteration run over an identity map, so their order is unspecified, unlike the
     * game's registration order.
     */
    public Stream<T> method_10220() {
        return byValue.keySet().stream();
    }

    public class_7225.class_7226<T> method_46771() {
        return this;
    }

    @Override
    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entry) {
        return Optional.ofNullable(byId.get(entry.method_29177()));
    }

    @Override
    public Iterator<T> iterator() {
        return byValue.keySet().iterator();
    }
}
